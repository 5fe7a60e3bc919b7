/*
 * Exercises scanning through the app's screens under Robolectric: camera capture with drawn
 * preview frames, a handheld scanner's broadcast, continuous and fast scanning, unique codes,
 * scan-and-submit of pick lists and box codes. Before each test a back camera turned 90° is
 * registered; Capture starts the capture screen's preview by hand, Show draws a Code 128 barcode
 * into an NV21 frame and hands it to the camera, and Camera returns the capture screen's answer to
 * the form that opened it. Most tests open the delivery note FH24010201 on its 扫码 page through
 * Note and check the note's lines and their quantities in busoutdt through Qty.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.zxing.activity.CaptureActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import veltefen.common.Column;
import veltefen.winfrag.DataList;
import veltefen.winpos.ScanBatch;

/**
 * Scanning: the camera's capture screen, the handheld's broadcast, 连扫 and the fast
 * scan, unique codes, scan-and-submit and boxes, each from the screen the program opens it from,
 * against the stand-in. The device's camera is its back camera, turned a quarter as on a phone.
 */
public class ScanTest extends MainWindowTest {
	@Before
	public void camera() {
		// Camera 0 faces back with orientation 90, the turn Show undoes when it lays the bars
		// across the sensor.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The delivery note FH24010201 (one line) on its page 扫码. */
	DataEdit Note() throws Exception {
		main.OpenModule(1003);
		TestLogin.Await(() -> List(1003) != null && List(1003).B != null && List(1003).B.DataTable() != null);
		// Row 1 is the note FH24010201; a double tap opens it.
		TestLogin.PressRow((ListView) List(1003).getView().findViewById(R.id.listViewEx), 1, 2);
		DataEdit edit = PosTest.Child(main, DataEdit.class);
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		// Tab index 2 is the 扫码 page that Page looks in.
		TestLogin.PressTab(edit.B._indicator, 2);
		// The lines' table loads after the page is shown, so Note waits for it before any scan.
		TestLogin.Await(() -> Lines(edit) != null && Lines(edit).DataTable() != null);
		return edit;
	}

	DataList List(int module) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(module));
	}

	static Builder Lines(DataEdit edit) {
		// The note's lines are the Builder of the sub-table at index 1.
		return edit.B._SubTables.opt(1).B;
	}

	static View Page(DataEdit edit, int id) {
		// Ids are looked up inside the view tagged TAB_2 only, so Note must have selected that
		// page first.
		return edit.B._vpTab.findViewWithTag("TAB_2").findViewById(id);
	}

	/** The note's quantity of the SKU. */
	static String Qty(String sku) throws Exception {
		// Lines of note 2 are joined to the SKU codes and summed, so two lines of one SKU count
		// together; the sum comes back as text, e.g. "1" after one scan.
		return FormBase.DB.ExecuteScalarStr("select sum(d.qty) from busoutdt d, defsku k where d.masterid=2 and d.skuid=k.id and k.sku=:1", sku);
	}

	/** The capture screen the form started, its preview shown (the surface made). */
	static CaptureActivity Capture(Activity form) {
		CaptureActivity capture = PosTest.Child(form, CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The fake holder creates no surface by itself, so every registered callback is told by
		// hand that the surface exists, starting the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		return capture;
	}

	/**
	 * The camera sees the code's barcode: a preview frame (NV21) of the camera's size, the bars
	 * upright on the screen, so across the sensor turned a quarter.
	 */
	static void Show(CaptureActivity capture, String code) {
		Camera.Size size = capture.camera.getParameters().getPreviewSize();
		// The barcode is encoded preview-height wide and half the preview width tall, since it is
		// laid across the sensor turned a quarter.
		BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.height, size.width / 2);
		// NV21 holds width×height luma bytes plus half as many chroma bytes, hence ×3/2.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Every byte starts at 128, the neutral chroma; the luma part is then overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[x + y * size.width] = (byte) (x >= size.width / 4 && x < size.width / 4 + bars.getHeight()
						&& bars.get(size.height - 1 - y, x - size.width / 4) ? 0 : 255);
		// The frame goes to the preview callback the capture screen registered, as if the camera
		// had produced it.
		shadowOf(capture.camera).invokePreviewCallback(frame);
	}

	/** Scans the code with the camera the form opened and hands its answer back. */
	static void Camera(Activity form, String code) throws Exception {
		CaptureActivity capture = Capture(form);
		Show(capture, code);
		// Back finishes the capture screen and returns its result to the form.
		PosTest.Back(form, capture);
	}

	@Test
	public void barcodeSeenByTheCameraIsAddedToTheNotesLines() throws Exception {
		DataEdit edit = Note();
		TestLogin.Press(Page(edit, R.id.scanScan));
		Camera(edit, "A00101S");
		TestLogin.Await(() -> Lines(edit).DataTable().size() == 2);
		// The scanned SKU was not on the note, so it adds a second line with quantity 1.
		assertEquals("1", Qty("A00101S"));
	}

	@Test
	public void handheldScannerBroadcastAddsALine() throws Exception {
		main.OpenModule(1004);
		ChangePswd settings = PosTest.Child(main, ChangePswd.class);
		shadowOf(settings).clickMenuItem(R.id.btIData);
		// Yes answers the confirmation and returns its text; IData must be on before the note
		// opens, so the note registers for the scanner's broadcast.
		assertEquals("是否开启IData红外，请先安装驱动？", TestLogin.Yes());
		DataEdit edit = Note();
		// The device hands a receiver the activity that registered it; the host would hand its ContextImpl.
		Intent scan = new Intent("android.intent.action.SCANRESULT").putExtra("value", "A00102M");
		// Each receiver registered for that action gets the intent with the note's editor as its
		// context.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan)) receiver.onReceive(edit, scan);
		TestLogin.Await(() -> Lines(edit).DataTable().size() == 2);
		assertEquals("1", Qty("A00102M"));
	}

	@Test
	public void infraredTurnedOnWhileANoteIsOpenLetsTheNotePauseAndClose() throws Exception {
		DataEdit edit = Note();
		main.OpenModule(1004);
		shadowOf(PosTest.Child(main, ChangePswd.class)).clickMenuItem(R.id.btIData);
		assertEquals("是否开启IData红外，请先安装驱动？", TestLogin.Yes());
		// Pause and destroy are driven after IData was turned on while the note was open; the test
		// passes only if both run through.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(edit);
		assertTrue(edit.isDestroyed());
	}

	@Test
	public void emptyPlainFieldNamedInALinesQueryIsLeftEmpty() throws Exception {
		Builder lines = Lines(Note());
		Column qty = lines.T.Columns.get("QTY");
		// An empty field named in the query is replaced by nothing: "QTY=$…$" becomes "QTY=".
		assertEquals("QTY=", qty.GetReplaceVal("QTY=$" + qty.FullName + "$", lines));
	}

	@Test
	public void cameraScansOnAndTheFastScanTakesThreeCodesIntoTheNote() throws Exception {
		DataEdit edit = Note();
		TestLogin.Press(Page(edit, R.id.scanScanBatch));
		CaptureActivity capture = Capture(edit);
		Show(capture, "A00102M");
		// The title counts the codes taken so far in continuous scanning; one frame with A00102M
		// makes it 1.
		TestLogin.Await(() -> "连续扫码 1".equals(capture.getTitle().toString()));
		shadowOf(capture).clickMenuItem(R.id.btScanBatch);
		assertEquals("已启用急速扫码，请重新点击", TestLogin.Yes());
		// Turning on the fast scan closes the capture screen, so the next press opens ScanBatch
		// instead.
		TestLogin.Await(capture::isFinishing);
		TestLogin.Press(Page(edit, R.id.scanScanBatch));
		ScanBatch fast = PosTest.Child(edit, ScanBatch.class);
		for (String sku : new String[] { "A00101S", "A00102M", "A00101S" }) {
			((EditText) fast.findViewById(R.id.txSku)).setText(sku);
			TestLogin.Press(fast.findViewById(R.id.btOK));
		}
		// The title counts every code entered, three rows of one each, before they are merged into
		// the note.
		assertEquals("已扫描条码  行数：3，数量：3", ((TextView) fast.findViewById(R.id.txTitle)).getText().toString());
		TestLogin.Await(() -> Lines(edit).DataTable().size() == 3);
		// The codes merge by SKU: A00101S twice gives 2, and A00102M once from the camera plus
		// once here gives 2, so the note has its first line plus two, 3 lines.
		assertEquals("2", Qty("A00101S"));
		assertEquals("2", Qty("A00102M"));
	}

	@Test
	public void twoPickListsScannedAndSubmittedOneAfterTheOther() throws Exception {
		main.OpenModule(9172);
		TestLogin.Await(() -> List(9172) != null && List(9172).B != null && List(9172).B.DataTable() != null);
		TestLogin.Press(main.findViewById(R.id.plAction).findViewById(R.drawable.bt_others));
		// Item 91723 of the list's 更多 menu opens BatchScan.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(91723, 0);
		BatchScan batch = PosTest.Child(main, BatchScan.class);
		String[][] lists = { { "JH24030101", "A00101S", "A00101S" }, { "JH24030102", "B00202L" } };
		for (String[] list : lists) {
			batch.txDoc.setText(list[0]);
			// Done on the document box selects the pick list; each SKU is then entered the same
			// way.
			batch.txDoc.onEditorAction(EditorInfo.IME_ACTION_DONE);
			for (int i = 1; i < list.length; i++) {
				batch.txSku.setText(list[i]);
				batch.txSku.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
			TestLogin.Press(batch.findViewById(R.id.btOK));
			TestLogin.Await(() -> "提交成功，请扫下一张单据".equals(ShadowToast.getTextOfLatestToast()));
			// The toast is cleared so the next wait cannot be satisfied by this list's toast.
			ShadowToast.reset();
		}
		TestLogin.Press(batch.findViewById(R.id.btOK)); // no list chosen: nothing is submitted again
		assertEquals("请先选择一个单据", TestLogin.Dialog());
		// No toast since the reset means the second OK submitted nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("2,2", FormBase.DB.ExecuteScalarStr("select listagg(status, ',') within group (order by id) from buspick"));
		// Quantities out follow the codes scanned per list: two A00101S on the first, one B00202L
		// on the second.
		assertEquals("2,1", FormBase.DB.ExecuteScalarStr("select listagg(qtyout, ',') within group (order by id) from buspickdt"));
	}

	/** Types the SKU in the note's scan box and adds it: a style with unique codes opens MsScan. */
	static MsScan UniqueCodes(DataEdit edit, String... codes) throws Exception {
		((EditText) Page(edit, R.id.scanSku)).setText("E00502M");
		// The SKU typed is always E00502M, whatever codes are passed; its style has unique codes,
		// so MsScan opens.
		TestLogin.Press(Page(edit, R.id.scanSkuAdd));
		MsScan scan = PosTest.Child(edit, MsScan.class);
		for (String code : codes) {
			scan.txCode.setText(code);
			TestLogin.Press(scan.findViewById(R.id.btAdd));
		}
		// OK is pressed after all codes are added; the caller hands the result back with Back.
		TestLogin.Press(scan.findViewById(R.id.btOK));
		return scan;
	}

	@Test
	public void uniqueCodesAreRecordedAndOneGoneOutIsRefused() throws Exception {
		DataEdit edit = Note();
		PosTest.Back(edit, UniqueCodes(edit, "U001", "U002"));
		TestLogin.Await(() -> Lines(edit).DataTable().size() == 2);
		// Two unique codes make quantity 2 on a new line.
		assertEquals("2", Qty("E00502M"));
		assertEquals("U001,U002", FormBase.DB.ExecuteScalarStr("select listagg(mastercode, ',') within group (order by id) from busoutdtms"));
		MsScan again = UniqueCodes(edit, "U002");
		// U002 is already on this note, so adding it again is refused with that message.
		assertEquals("唯一码 U002 已在单据 FH24010201 中！", TestLogin.Dialog());
		// After the refusal MsScan stays open and the quantity is unchanged.
		assertEquals(false, again.isFinishing());
		assertEquals("2", Qty("E00502M"));
	}

	/** 扫码开箱 from the boxes' list: the camera opens for a box code. */
	void ScanBox(String code) throws Exception {
		main.OpenModule(9174);
		TestLogin.Await(() -> List(9174) != null && List(9174).B != null && List(9174).B.DataTable() != null);
		TestLogin.Press(main.findViewById(R.id.plAction).findViewById(R.drawable.bt_others));
		// Item 91745 of the boxes' 更多 menu is 扫码开箱, which starts the camera from main.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(91745, 0);
		Camera(main, code);
	}

	@Test
	public void boxScannedOpensItsRecord() throws Exception {
		ScanBox("BX0002");
		// A known box opens its record from main, showing its code and quantity 3.
		DataEdit box = PosTest.Child(main, DataEdit.class);
		TestLogin.Await(() -> box.B != null && box.B._editPanels != null);
		assertEquals("BX0002", box.B.GetPanel("MASTERID").GetEditVal());
		assertEquals("3", box.B.GetPanel("QTY").GetEditVal());
	}

	@Test
	public void unknownBoxCodeIsRefused() throws Exception {
		ScanBox("BX0099");
		// A code that matches no box shows this message.
		assertEquals("找不到箱码 BX0099", TestLogin.Dialog());
	}

	@Test
	public void shortNumberInTheCodeBoxIsTakenAsQuantityOnly() throws Exception {
		DataEdit edit = Note();
		((EditText) Page(edit, R.id.scanSku)).setText("E00502M");
		TestLogin.Press(Page(edit, R.id.scanSkuAdd));
		MsScan scan = PosTest.Child(edit, MsScan.class);
		scan.txCode.setText("5");
		// "5" sent with Done is read as a quantity, not a code.
		scan.txCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// No code row is added for it.
		assertEquals(0, scan.dataTable.Count());
		// The screen then closes by itself, and the note holds 5 of E00502M.
		TestLogin.Await(scan::isFinishing);
		assertEquals("5", Qty("E00502M"));
	}
}
