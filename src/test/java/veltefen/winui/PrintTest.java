/*
 * Drives printing through the app's own screens under Robolectric, with a fresh StubServer logged
 * in before each test and the app's parameters refreshed before and after it. Each test stores
 * parameter codes and values through Main and opens the main window, then reaches printing either
 * from a till sale (Till, then Sell) or from the delivery note list's 更多 menu (Note). Printer
 * output is checked by waiting for a file under the app's files directory, named by the device
 * address and decoded with the charset the test gives; the server queue is checked through the
 * sysprint table. Till, Note and List all read the main field, so Main must run first.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import stubserver.StubServer;
import veltefen.winfrag.DataList;
import veltefen.winpos.PrintSet;
import veltefen.winpos.PrintView;
import veltefen.winpos.Printer;
import veltefen.winpos.pay.PosPay;

/**
 * Printing: a paid retail ticket's receipt previewed and printed on the Bluetooth
 * printer chosen (the ESC/POS stand-in), a delivery note's label on the label printer (the JCAPI
 * stand-in) and the note sent to the back end's print queue, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostTabs.Host.class, HostTabs.Spec.class })
public class PrintTest {
	// The item and total lines end in \r\n; tests append the payment line or splice printer
	// control bytes after each line break, so these endings are part of what is matched.
	static final String RECEIPT = "A001 圆领T恤 白色/S  1 x 99.00 = 99.00\r\nA001 圆领T恤 黑色/M  1 x 99.00 = 99.00\r\n合计：数量 2  金额 198.00\r\n";
	// JUnit makes a new instance for each test, so each test gets its own server, stopped in stop.
	final StubServer server = new StubServer();
	FormMain main;

	@Before
	public void start() throws Exception {
		TestLogin.Licensed(TestLogin.Server(server));
		FormBase.FM.OnRefresh(); // the tables and parameters of this stand-in, as at a start
	}

	@After
	public void stop() throws Exception {
		// JUnit runs @After even when the test failed, so the server is stopped either way.
		server.stop();
		FormBase.FM.OnRefresh(); // the parameters set here stay here
	}

	/** Sets the company's parameters (code, value, ...) as the app saves them and opens the main window. */
	void Main(Object... parms) throws Exception {
		// Arguments are read in pairs, an Integer code then its value: Main(3902, "1", 3220, "2")
		// makes two SetSysVar calls, and Main() makes none. An odd count throws
		// ArrayIndexOutOfBoundsException at parms[i + 1], and a code that is not an Integer throws
		// ClassCastException.
		for (int i = 0; i < parms.length; i += 2) FormBase.FM.SetSysVar((Integer) parms[i], parms[i + 1]);
		// The parameters are stored before FormMain is built, so the window reads them from its
		// first setup.
		main = Robolectric.buildActivity(FormMain.class).setup().get();
		TestLogin.Dialog();
		shadowOf(main).getNextStartedActivity(); // the permission request
	}

	PosMain Till() throws Exception {
		PosTest.Store("S01", "1");
		main.OpenModule(1001);
		// OpenModule only records the intent FormMain started; Robolectric launches nothing, so
		// the PosMain activity is built here from that intent.
		PosMain pos = Robolectric.buildActivity(PosMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Sell scans right away, so the till's item and table must be loaded first.
		TestLogin.Await(() -> pos.ItemId > 0 && pos.DataTable != null);
		return pos;
	}

	/** Two T-shirts scanned and paid in cash; waits for the next ticket. */
	static void Sell(PosMain pos) throws Exception {
		PosTest.Scan(pos, "A00101S");
		PosTest.Scan(pos, "A00102M");
		// Both lines must be in the table before the pay screen opens, or the ticket would be paid
		// with only one item.
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		PosPay pay = PayTest.Pay(pos);
		TestLogin.Press(pay.findViewById(R.id.btAdd));
		PayTest.Submit(pos, pay);
	}

	/** Selects the delivery note FH24010101 (module 1003) and chooses that item of the list's 更多 menu. */
	void Note(int item) throws Exception {
		main.OpenModule(1003);
		TestLogin.Await(() -> List() != null && List().B != null && List().B.DataTable() != null);
		// A tap count of 1 selects row 2 without opening it (Open in RecordActionsTest passes 2 to
		// open a record); the 更多 menu then acts on that selected note.
		TestLogin.PressRow((ListView) List().getView().findViewById(R.id.listViewEx), 2, 1);
		TestLogin.Press(main.findViewById(R.id.plAction).findViewById(R.drawable.bt_others));
		// In the tests below, item -11 makes FormMain start PrintSet and item -10 sends the note
		// to the server's queue.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	DataList List() {
		// The fragment's tag is the module number as text; it is null until the module's fragment
		// has been added, which is why Note tests for null before reading B.
		return (DataList) main.getSupportFragmentManager().findFragmentByTag("1003");
	}

	static String Printed(File file, String charset) throws Exception {
		// Only the file's existence is awaited; all its bytes are then decoded with the charset
		// given: GBK for the receipt printer's .bin, UTF-8 for the label printer's .txt.
		TestLogin.Await(file::exists);
		return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
	}

	@Test
	public void paidTicketsReceiptIsPreviewed() throws Exception {
		Main(3902, "1");
		PosMain pos = Till();
		Sell(pos);
		TextView text = PosTest.Child(pos, PrintView.class).findViewById(R.id.txOutput);
		TestLogin.Await(text::isShown);
		// The preview must hold RECEIPT directly followed by the cash line 现金 198.00, the two
		// 99.00 shirts paid in full; contains leaves room for text before and after.
		assertTrue(text.getText().toString(), text.getText().toString().contains(RECEIPT + "现金 198.00\r\n"));
	}

	@Test
	public void receiptPrintsOnTheBluetoothPrinterChosen() throws Exception {
		Main(3902, "1", 3220, "2");
		PosMain pos = Till();
		// PrintSet is opened from the till's menu before any sale, so the printer is chosen before
		// the receipt exists.
		shadowOf(pos).clickMenuItem(R.id.btPrint);
		PrintSet set = PosTest.Child(pos, PrintSet.class);
		// Child 0 of plTemp is the first template listed, here 小票.
		assertEquals("小票", ((TextView) ((ViewGroup) set.findViewById(R.id.plTemp)).getChildAt(0)).getText().toString()); // the receipt's template
		TestLogin.Press(set.findViewById(R.id.btPrinter));
		Printer printer = PosTest.Child(set, Printer.class);
		Connect(printer, "XP-58", "00:11:22:33:44:55");
		printer.onBackPressed();
		// The Printer screen finished with onBackPressed, and its result is handed back to
		// PrintSet, which then shows the chosen printer.
		PosTest.Back(set, printer);
		assertEquals("打印机：XP-58|00:11:22:33:44:55", PayTest.Text(set, R.id.btPrinter));
		set.onBackPressed();
		Sell(pos);
		// The receipt printer writes under lvrenyang, in a file named after the device address,
		// with a .bin extension.
		String printed = Printed(new File(main.getFilesDir(), "lvrenyang/00:11:22:33:44:55.bin"), "GBK");
		// The expected text is RECEIPT with the same control bytes inserted after every \r\n, the
		// last one included, so "…= 99.00\r\nA001…" becomes "…= 99.00\r\n" + bytes + "A001…".
		assertTrue(printed, printed.contains(RECEIPT.replace("\r\n", "\r\n\u001b$\0\0\u001d!\0\u001bM\0")));
	}

	/** Searches in the printers' screen, where the platform's discovery finds the printer, and presses it: connected. */
	static void Connect(Printer printer, String name, String address) throws Exception {
		TestLogin.Press(printer.findViewById(R.id.btSearch));
		// getRemoteDevice gives a device for the address, and its shadow gets the name the
		// printers' list shows.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The ACTION_FOUND broadcast is sent after btSearch was pressed, so the screen is already
		// searching when the device is reported.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ViewGroup devices = printer.findViewById(R.id.pldevices);
		// The wait is for exactly one row, the device reported here, before it is pressed.
		TestLogin.Await(() -> devices.getChildCount() == 1);
		TestLogin.Press(devices.getChildAt(0));
		// The connection completes asynchronously; btDisconnect becoming enabled is the only sign
		// the test waits on.
		TestLogin.Await(printer.findViewById(R.id.btDisconnect)::isEnabled);
	}

	@Test
	public void labelPrinterFoundInThePrintersPrintsItsSampleAndDisconnects() throws Exception {
		Main(3220, "3");
		Note(-11);
		// Started gives the intent main started for PrintSet, and the activity is built from it as
		// Robolectric launches nothing itself.
		PrintSet set = Robolectric.buildActivity(PrintSet.class, GenericScreensTest.Started(main, PrintSet.class)).setup().get();
		TestLogin.Press(set.findViewById(R.id.btPrinter));
		Printer printer = PosTest.Child(set, Printer.class);
		Connect(printer, "标签机", "00:11:22:33:44:88");
		TestLogin.Press(printer.findViewById(R.id.btPrint));
		// The label printer writes its calls as tab-separated lines to jcapi/<address>.txt; the
		// printer's own sample shows up there as a drawText line.
		assertTrue(Printed(new File(main.getFilesDir(), "jcapi/00:11:22:33:44:88.txt"), "UTF-8").contains("drawText\t示例商号"));
		TestLogin.Press(printer.findViewById(R.id.btDisconnect));
		// Once disconnected, search is enabled again.
		assertTrue(printer.findViewById(R.id.btSearch).isEnabled());
	}

	@Test
	public void deliveryNotesLabelPrintsOnTheLabelPrinter() throws Exception {
		// Parameter 3100 already holds the label printer as name|address, so PrintSet shows it
		// without any search or connection.
		Main(3220, "3", 3100, "标签机|00:11:22:33:44:66");
		Note(-11);
		PrintSet set = Robolectric.buildActivity(PrintSet.class, GenericScreensTest.Started(main, PrintSet.class)).setup().get();
		assertEquals("打印机：标签机|00:11:22:33:44:66", PayTest.Text(set, R.id.btPrinter));
		TestLogin.Press(((ViewGroup) set.findViewById(R.id.plTemp)).getChildAt(1)); // 发货标签
		PrintView view = PosTest.Child(set, PrintView.class);
		TestLogin.Press(view.findViewById(R.id.btPrint));
		// The whole file is compared, so any extra, missing or reordered call fails: one job of
		// one page with the note number as text and as barcode, then its quantity of 4.
		assertEquals("startJob\t50.0\t30.0\t3\t1\t1\nstartPage\ndrawText\t总店 FH24010101\t2.0\t2.0\t46.0\t6.0\t3.0\t0.0\t1.0\t0\t0\t0\ttrue\t\n"
				+ "drawBarCode\tFH24010101\t20\t2.0\t10.0\t46.0\t12.0\t3.0\t0\t0\ndrawText\t数量 4\t2.0\t24.0\t46.0\t5.0\t3.0\t0.0\t1.0\t0\t0\t0\ttrue\t\n"
				+ "endPage\ncommitJob\t1\nendJob\n", Printed(new File(main.getFilesDir(), "jcapi/00:11:22:33:44:66.txt"), "UTF-8"));
	}

	@Test
	public void deliveryNoteIsSentToTheServersPrinter() throws Exception {
		// No parameters are set, so the note goes to the server's queue rather than to a local
		// printer.
		Main();
		Note(-10);
		TestLogin.Await(() -> "已提交远程打印机 办公室打印机".equals(ShadowToast.getTextOfLatestToast()));
		// The five sysprint columns are joined with ' ' into a single string, so one scalar query
		// checks table, document, template, printer and user together.
		assertEquals("9100 1 发货单A4 办公室打印机 1", FormBase.DB.ExecuteScalarStr("select tableid || ' ' || docid || ' ' || tempname || ' '"
				+ " || printer || ' ' || userid from sysprint"));
	}

	@Test
	public void firstReceiptAfterTheStartPrintsOnTheLabelPrinter() throws Exception {
		// Parameter 3900 names the label printer at address …:77, which is where the first sale
		// after the start must print.
		Main(3902, "1", 3220, "3", 3900, "标签机|00:11:22:33:44:77");
		Sell(Till());
		String printed = Printed(new File(main.getFilesDir(), "jcapi/00:11:22:33:44:77.txt"), "UTF-8");
		// Only the job's start is checked, so any label content passes.
		assertTrue(printed, printed.contains("startJob"));
	}

	@Test
	public void printWithNoPrinterChosenOpensThePrinters() throws Exception {
		// With no parameters, no printer has been chosen.
		Main();
		Note(-11);
		PrintSet set = Robolectric.buildActivity(PrintSet.class, GenericScreensTest.Started(main, PrintSet.class)).setup().get();
		TestLogin.Press(((ViewGroup) set.findViewById(R.id.plTemp)).getChildAt(1)); // 发货标签
		PrintView view = PosTest.Child(set, PrintView.class);
		TestLogin.Press(view.findViewById(R.id.btPrint));
		// Pressing print with no printer chosen starts the Printer screen from the preview instead
		// of printing.
		assertNotNull(GenericScreensTest.Started(view, Printer.class));
	}
}
