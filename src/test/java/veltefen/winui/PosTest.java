/*
 * Robolectric tests of the retail till (module 1001) and the wholesale ticket (module 1002): store
 * setup, scanning, returns, line edits, member and salespeople, promotions, pictures, held tickets
 * and submission. Store writes the settings the till reads at start, and Module opens a module and
 * builds the screen it started. Each child screen is built with Child from the intent its parent
 * started, and its result goes back with Back; nested screens return innermost first. Static
 * helpers here are also used by the payment and matrix tests.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import veltefen.control.PanelEx;
import veltefen.winpos.DisEdit;
import veltefen.winpos.DisEditEx;
import veltefen.winpos.DisList;
import veltefen.winpos.PosEdit;
import veltefen.winpos.PosEditSale;
import veltefen.winpos.PosEmps;
import veltefen.winpos.PosImage;
import veltefen.winpos.PosInput;
import veltefen.winpos.PosStore;
import veltefen.winpos.pay.PosPay;

/**
 * The retail till (module 1001, PosMain) and the wholesale ticket (module 1002, PosSale) with
 * their line, member, salesperson, store, picture and promotion screens, from the
 * modules as FormMain opens them, against the stand-in.
 */
public class PosTest extends MainWindowTest {

	/** What PosStore leaves in the app's settings (store code, POS number) on an earlier day. */
	static void Store(String store, String number) {
		// commit() writes at once, so the settings are in place before the till starts and reads
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("veltefen.winui", Context.MODE_PRIVATE).edit()
				.putString("Store", store).putString("StoreNo", number).commit();
	}

	<T extends FormBase> T Module(int id, Class<T> cls) {
		main.OpenModule(id);
		// The intent the module started is taken from main, and that screen is built and set up
		// from it.
		return Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The till of store S01, POS 1, with its first ticket shown. */
	PosMain Till() throws Exception {
		Store("S01", "1");
		PosMain pos = Module(1001, PosMain.class);
		// A positive ItemId and a loaded DataTable mean the first ticket is ready for scans.
		TestLogin.Await(() -> pos.ItemId > 0 && pos.DataTable != null);
		return pos;
	}

	/** The next screen the form started, of that class. */
	static <T extends Activity> T Child(Activity form, Class<T> cls) {
		return Robolectric.buildActivity(cls, GenericScreensTest.Started(form, cls)).setup().get();
	}

	/** Hands the closed child's result to the form that started it. */
	static void Back(Activity form, Activity child) throws Exception {
		// A child's result exists only once it has finished, so this waits first.
		TestLogin.Await(child::isFinishing);
		// An intent naming the child's class goes back with the child's result code and data, so
		// the form runs its result handling.
		shadowOf(form).receiveResult(new Intent(form, child.getClass()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Double-taps the row of the Selector the form opened and hands the choice back. */
	static void Pick(Activity form, int row) throws Exception {
		Selector selector = Child(form, Selector.class);
		// The selector's rows load later, so the double tap waits for its table.
		TestLogin.Await(() -> selector.B != null && selector.B.DataTable() != null);
		TestLogin.PressRow(selector.findViewById(R.id.listViewEx), row, 2);
		Back(form, selector);
	}

	/** Types the code in the form's SKU box and presses its add button. */
	static void Scan(Activity form, String sku) throws Exception {
		((EditText) form.findViewById(R.id.scanSku)).setText(sku);
		// Pressing add sends the typed code to the form.
		TestLogin.Press(form.findViewById(R.id.scanSkuAdd));
	}

	static PanelEx Panel(Activity form, int container, int index) {
		// The container's index-th child has to be a PanelEx.
		return (PanelEx) ((ViewGroup) form.findViewById(container)).getChildAt(index);
	}

	static String Count(Activity form) {
		return ((TextView) form.findViewById(R.id.txCount)).getText().toString();
	}

	@Test
	public void firstUseAsksForStoreAndPosNumber() throws Exception {
		PosMain pos = Module(1001, PosMain.class);
		// Yes answers the prompt and returns its message: with no store set, the till asks for
		// store and POS number first.
		assertEquals("首次使用时先设置店铺和POS机号", TestLogin.Yes());
		PosStore store = Child(pos, PosStore.class);
		assertEquals("设置店铺", store.getTitle().toString());
		Panel(store, R.id.plTop, 0).SetText("东门店");
		Panel(store, R.id.plTop, 1).SetText("2");
		TestLogin.Press(store.findViewById(R.id.btOK));
		// Saving the store closes the till, and a new till must be opened to use it.
		assertEquals("保存后将关闭POS收银，需重新打开！", TestLogin.Yes());
		Back(pos, store);
		assertTrue(pos.isFinishing());
		PosMain again = Module(1001, PosMain.class);
		TestLogin.Await(() -> again.ItemId > 0);
		// The reopened till shows the store and POS number just saved.
		assertEquals("东门店", again.B.GetPanel("STOREID").GetEditVal());
		assertEquals("2", again.B.GetPanel("STORENO").GetEditVal());
	}

	@Test
	public void storeThatDoesNotExistIsAskedForAgain() throws Exception {
		Store("S09", "1");
		PosMain pos = Module(1001, PosMain.class);
		// A store code that is not found is refused, and the setup screen opens again.
		assertEquals("店铺编号 S09 未找到，请重设！", TestLogin.Yes());
		assertEquals("设置店铺", Child(pos, PosStore.class).getTitle().toString());
		// The saved store code is cleared to empty.
		assertEquals("", pos.GetAppSet("Store"));
	}

	@Test
	public void twoSkusScannedShowTheirLinesAndTotal() throws Exception {
		PosMain pos = Till();
		assertEquals("零售收银 - 零售", pos.getTitle().toString());
		Scan(pos, "A00101S");
		Scan(pos, "A00102M");
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		assertEquals("A001 圆领T恤 黑色/M  1 x 99.00 = 99.00", pos.DataTable.get(1).get("Name"));
		// Two lines at 99.00 give quantity 2, amount 198.00.
		assertEquals("数量 2　金额 198.00", Count(pos));
	}

	@Test
	public void returnTypeTakesTheSkuBack() throws Exception {
		PosMain pos = Till();
		shadowOf(pos).clickMenuItem(R.id.btS8);
		assertEquals("零售收银 - 退货", pos.getTitle().toString());
		Scan(pos, "A00101S");
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		// In returns one scan counts as quantity -1, amount -99.00.
		assertEquals("数量 -1　金额 -99.00", Count(pos));
	}

	@Test
	public void unknownSkuIsRefusedWithTheBackEndsMessage() throws Exception {
		PosMain pos = Till();
		Scan(pos, "X999");
		assertEquals("条码 X999 不存在！", TestLogin.Dialog());
		// The unknown code adds no line.
		assertTrue(pos.NoData());
	}

	@Test
	public void lineQuantityChanged() throws Exception {
		PosMain pos = Till();
		Scan(pos, "A00101S");
		// A single tap selects the line, so F7 edits its quantity.
		TestLogin.PressRow(pos.findViewById(R.id.listView), 0, 1);
		TestLogin.Press(pos.findViewById(R.id.btF7));
		PosEdit edit = Child(pos, PosEdit.class);
		assertEquals("修改数量", edit.getTitle().toString());
		Panel(edit, R.id.plMain, 0).GetEditText().setText("3");
		TestLogin.Press(edit.findViewById(R.id.btOK));
		Back(pos, edit);
		// Quantity 3 at 99.00 gives 297.00.
		TestLogin.Await(() -> Count(pos).equals("数量 3　金额 297.00"));
	}

	/** Two salespeople by code and by initials (E01 WW), sharing as given. */
	static void Salespeople(PosMain pos, String first, String second) throws Exception {
		TestLogin.Press(pos.findViewById(R.id.btF1));
		PosInput emp = Child(pos, PosInput.class);
		// One input names both salespeople, one by code and one by initials.
		emp.txInput.setText("E01 WW");
		TestLogin.Press(emp.findViewById(R.id.btOK));
		PosEmps shares = Child(emp, PosEmps.class);
		ViewGroup rows = shares.findViewById(R.id.plMain);
		((EditText) ((TableRow) rows.getChildAt(0)).getChildAt(1)).setText(first);
		((EditText) ((TableRow) rows.getChildAt(1)).getChildAt(1)).setText(second);
		TestLogin.Press(shares.findViewById(R.id.btOK));
		// The shares screen reports to the input screen first, then the input screen to the till.
		Back(emp, shares);
		Back(pos, emp);
	}

	@Test
	public void memberAndSalespersonChosen() throws Exception {
		PosMain pos = Till();
		TestLogin.Press(pos.findViewById(R.id.btF3));
		PosInput vip = Child(pos, PosInput.class);
		vip.txInput.setText("V0002");
		TestLogin.Press(vip.findViewById(R.id.btSearch));
		TestLogin.Press(vip.findViewById(R.id.btOK));
		Back(pos, vip);
		assertEquals("李四", pos.B.GetPanel("VIPID").GetEditVal());

		Salespeople(pos, "60", "40");
		// The F1 button's caption lists both salespeople, and EMPNAMES adds their shares.
		assertEquals("李四,王五", ((TextView) pos.findViewById(R.id.btF1)).getText().toString());
		assertEquals("李四 60%,王五 40%", pos.B.GetPanel("EMPNAMES").GetEditVal());
	}

	@Test
	public void promotionAppliedChangesTheTotal() throws Exception {
		PosMain pos = Till();
		Scan(pos, "B00202L");
		// Scanning a SKU with a promotion opens the offer list.
		DisList offer = Child(pos, DisList.class);
		TestLogin.PressRow(offer.lsInput, 0, 1);
		TestLogin.Press(offer.findViewById(R.id.btOK));
		DisEdit set = Child(offer, DisEdit.class);
		View ok = set.findViewById(R.id.btOK);
		// The OK button stays invisible until the set needs no more items.
		assertEquals(View.INVISIBLE, ok.getVisibility()); // one pair of jeans: not yet
		Scan(set, "B00202M");
		TestLogin.Press(ok);
		Back(offer, set);
		Back(pos, offer);
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		// Two lines at 199 with 80% applied: 398 x 0.8 = 318.40.
		assertEquals("数量 2　金额 318.40", Count(pos)); // (199 + 199) x 80%
	}

	@Test
	public void exchangePromotionSellsTheGoodAtItsRate() throws Exception {
		PosMain pos = Till();
		Scan(pos, "B00202L");
		DisList offer = Child(pos, DisList.class);
		// Row 1 picks the exchange offer, where a second good is sold at its own rate.
		TestLogin.PressRow(offer.lsInput, 1, 1);
		TestLogin.Press(offer.findViewById(R.id.btOK));
		DisEdit set = Child(offer, DisEdit.class);
		TestLogin.Press(set.findViewById(R.id.btOK));
		DisEditEx goods = Child(set, DisEditEx.class);
		Scan(goods, "A00101S");
		TestLogin.Press(goods.findViewById(R.id.btOK));
		Back(set, goods);
		Back(offer, set);
		Back(pos, offer);
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		// 199 + 99 x 50% = 248.50.
		assertEquals("数量 2　金额 248.50", Count(pos)); // 199 + 99 x 50%
	}

	@Test
	public void promotionDeclinedTakesTheSkuAtItsPrice() throws Exception {
		PosMain pos = Till();
		Scan(pos, "B00202L");
		DisList offer = Child(pos, DisList.class);
		TestLogin.Press(offer.findViewById(R.id.btCancel));
		// Declining asks before the SKU is kept at its full price.
		assertEquals("不执行以上销售策略，是否继续？", TestLogin.Yes());
		Back(pos, offer);
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		assertEquals("数量 1　金额 199.00", Count(pos));
	}

	@Test
	public void stylePicturesOpen() throws Exception {
		PosMain pos = Till();
		Scan(pos, "A00101S");
		ListView lines = pos.findViewById(R.id.listView);
		TestLogin.Await(() -> lines.getChildCount() == 1);
		// The picture button on the line opens the style's pictures.
		TestLogin.Press(lines.getChildAt(0).findViewById(R.id.imgSku));
		PosImage images = Child(pos, PosImage.class);
		assertEquals("A001-图片", images.getTitle().toString());
		ViewPager pages = images.findViewById(R.id.vpTab);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("图片(2)", pages.getAdapter().getPageTitle(1));
		// The page with id 1 holds one view once the first picture has loaded.
		TestLogin.Await(() -> ((ViewGroup) pages.findViewById(1)).getChildCount() == 1); // the first picture loads
	}

	@Test
	public void ticketHeldAndRecalled() throws Exception {
		PosMain pos = Till();
		Scan(pos, "A00101S");
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		int held = pos.ItemId;
		shadowOf(pos).clickMenuItem(R.id.btF4);
		// Holding asks first, then starts a new empty ticket.
		assertEquals("确认挂单？", TestLogin.Yes());
		TestLogin.Await(() -> pos.ItemId != held && pos.NoData());
		shadowOf(pos).clickMenuItem(R.id.btF10);
		// F10 lists held tickets in a Selector; row 0 recalls the one held.
		Pick(pos, 0);
		assertEquals(held, pos.ItemId);
		assertEquals("数量 1　金额 99.00", Count(pos));
	}

	@Test
	public void paidTicketIsSubmittedAndANewOneBegins() throws Exception {
		PosMain pos = Till();
		Scan(pos, "A00101S");
		Scan(pos, "A00102M");
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		int paid = pos.ItemId;
		TestLogin.Press(pos.findViewById(R.id.btF5));
		PosPay pay = Child(pos, PosPay.class);
		// The 198 due is shown in words.
		assertEquals("壹佰玖拾捌元整", ((TextView) pay.findViewById(R.id.txSum)).getText().toString());
		// Add fills the amount due, so OK can submit the ticket.
		TestLogin.Press(pay.findViewById(R.id.btAdd));
		TestLogin.Press(pay.findViewById(R.id.btOK));
		Back(pos, pay);
		TestLogin.Await(() -> pos.ItemId != paid && pos.NoData());
	}

	/** The wholesale ticket of store S01, POS 1, sold to the first customer. */
	PosSale Sale() throws Exception {
		Store("S01", "1");
		PosSale sale = Module(1002, PosSale.class);
		TestLogin.Await(() -> sale.ItemId > 0 && sale.DataTable != null);
		// Row 0 of the selector is the first customer.
		Pick(sale, 0); // a new ticket asks for its customer
		assertEquals("城南服饰", sale.B.GetPanel("DEST").GetEditVal());
		return sale;
	}

	@Test
	public void wholesaleTicketWithTwoLinesSubmitted() throws Exception {
		PosSale sale = Sale();
		TestLogin.Press(sale.findViewById(R.id.btF6));
		// F6 offers discount types in an alert dialog list, where the 80% type is tapped.
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < types.getCount(); i++)
			if ("八折".equals(types.getItemAtPosition(i).toString())) TestLogin.PressRow(types, i, 1);
		assertEquals("八折", sale.B.GetPanel("DISTYPE").GetEditVal());
		Scan(sale, "A00101S");
		Scan(sale, "B00202L");
		TestLogin.Await(() -> sale.DataTable.size() == 2);
		// The 80% type applies to both lines: (99 + 199) x 0.8 = 238.40.
		assertEquals("数量 2　金额 238.40", Count(sale)); // (99 + 199) x 80%
		int ticket = sale.ItemId;
		TestLogin.Press(sale.findViewById(R.id.btF5));
		// F5 on a wholesale ticket asks to confirm the audit, then begins a new ticket.
		assertEquals("确认要审核吗？", TestLogin.Yes());
		TestLogin.Await(() -> sale.ItemId != ticket && sale.NoData());
		// The day's sales show the ticket just submitted.
		assertEquals("今日销售：数量 2　金额 238.40", ((TextView) sale.findViewById(R.id.txPayDay)).getText().toString());
	}

	@Test
	public void wholesaleLineAmountChanged() throws Exception {
		PosSale sale = Sale();
		Scan(sale, "B00202L");
		// A double tap on the line opens its edit screen.
		TestLogin.PressRow(sale.findViewById(R.id.listView), 0, 2);
		PosEditSale edit = Child(sale, PosEditSale.class);
		Panel(edit, R.id.plMain, 2).GetEditText().setText("150"); // the amount, between the percentage and the discount
		TestLogin.Press(edit.findViewById(R.id.btOK));
		Back(sale, edit);
		// The amount typed, 150, becomes the ticket total.
		TestLogin.Await(() -> Count(sale).equals("数量 1　金额 150.00"));
	}

	@Test
	public void salespersonWithNoShareKeepsTheirPlace() throws Exception {
		PosMain pos = Till();
		Salespeople(pos, "100", "0");
		// A share of 0 still keeps that salesperson in the list.
		assertEquals("李四 100%,王五 0%", pos.B.GetPanel("EMPNAMES").GetEditVal());
	}
}
