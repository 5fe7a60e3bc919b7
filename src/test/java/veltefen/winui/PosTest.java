package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import veltefen.control.PanelEx;
import veltefen.winpos.DisEdit;
import veltefen.winpos.DisList;
import veltefen.winpos.PosEdit;
import veltefen.winpos.PosImage;
import veltefen.winpos.PosInput;
import veltefen.winpos.PosListView;
import veltefen.winpos.PosStore;
import veltefen.winpos.pay.PosPay;

@RunWith(RobolectricTestRunner.class)
public class PosTest {
	final StubServer server = new StubServer();
	FormMain main;

	@Before
	public void start() throws Exception {
		TestLogin.Licensed(TestLogin.Server(server));
		main = Robolectric.buildActivity(FormMain.class).setup().get();
		TestLogin.Dialog();
		shadowOf(main).getNextStartedActivity();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/** What PosStore leaves in the app's settings: the store code and the POS number. */
	static void Store(String store, String number) {
		RuntimeEnvironment.getApplication().getSharedPreferences("veltefen.winui", Context.MODE_PRIVATE).edit()
				.putString("Store", store).putString("StoreNo", number).commit();
	}

	/** The till as its module opens it, with its first ticket shown. */
	PosMain Till() throws Exception {
		main.OpenModule(1001);
		PosMain pos = Robolectric.buildActivity(PosMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestLogin.Await(() -> pos.ItemId > 0 && pos.DataTable != null);
		return pos;
	}

	static <T extends Activity> T Child(Activity form, Class<T> cls) {
		return Robolectric.buildActivity(cls, GenericScreensTest.Started(form, cls)).setup().get();
	}

	/** Types the code in the till's SKU box and presses 确定. */
	static void Scan(PosMain pos, String sku) throws Exception {
		((EditText) pos.findViewById(R.id.scanSku)).setText(sku);
		TestLogin.Press(pos.findViewById(R.id.scanSkuAdd));
	}

	static String Count(Activity form) {
		return ((TextView) form.findViewById(R.id.txCount)).getText().toString();
	}

	@Test
	public void firstUseAsksForStoreAndPosNumber() throws Exception {
		main.OpenModule(1001);
		PosMain pos = Robolectric.buildActivity(PosMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("首次使用时先设置店铺和POS机号", TestLogin.Yes());
		PosStore store = Child(pos, PosStore.class);
		assertEquals("设置店铺", store.getTitle().toString());
		((PanelEx) ((android.view.ViewGroup) store.findViewById(R.id.plTop)).getChildAt(0)).SetText("东门店");
		((PanelEx) ((android.view.ViewGroup) store.findViewById(R.id.plTop)).getChildAt(1)).SetText("2");
		TestLogin.Press(store.findViewById(R.id.btOK));
		assertEquals("保存后将关闭POS收银，需重新打开！", TestLogin.Yes());
		assertTrue(store.isFinishing());
		PosMain again = Till();
		assertEquals("S02", again.Store);
		assertEquals(2, again.StoreId);
		assertEquals("零售收银 - 零售", again.getTitle().toString());
	}

	@Test
	public void twoSkusScannedShowTheirLinesAndTotal() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "A00101S");
		Scan(pos, "A00102M");
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		assertEquals("数量 2　金额 198.00", Count(pos));
		assertEquals("A001 圆领T恤 黑色/M  1 x 99.00 = 99.00", pos.DataTable.get(1).get("Name"));
	}

	@Test
	public void lineQuantityChanged() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "A00101S");
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		TestLogin.PressRow((PosListView) pos.findViewById(R.id.listView), 0, 1);
		TestLogin.Press(pos.findViewById(R.id.btF7));
		PosEdit edit = Child(pos, PosEdit.class);
		((EditText) ((PanelEx) ((android.view.ViewGroup) edit.findViewById(R.id.plMain)).getChildAt(0)).GetEditText()).setText("3");
		TestLogin.Press(edit.findViewById(R.id.btOK));
		assertTrue(edit.isFinishing());
		shadowOf(pos).receiveResult(shadowOf(pos).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestLogin.Await(() -> Count(pos).equals("数量 3　金额 297.00"));
	}

	@Test
	public void memberAndSalespersonChosen() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		TestLogin.Press(pos.findViewById(R.id.btF3));
		PosInput vip = Child(pos, PosInput.class);
		vip.txInput.setText("V0001");
		TestLogin.Press(vip.findViewById(R.id.btSearch));
		TestLogin.Press(vip.findViewById(R.id.btOK));
		Back(pos, vip);
		TestLogin.Press(pos.findViewById(R.id.btF1));
		PosInput emp = Child(pos, PosInput.class);
		emp.txInput.setText("E02");
		TestLogin.Press(emp.findViewById(R.id.btOK));
		Back(pos, emp);
		assertEquals("张三", pos.B.GetPanel("VIPID").GetEditVal());
		assertEquals("王五", pos.B.GetPanel("EMPNAMES").GetEditVal());
		assertEquals("王五", ((TextView) pos.findViewById(R.id.btF1)).getText().toString());
	}

	/** Hands the closed child's result to the form that started it. */
	static void Back(Activity form, Activity child) throws Exception {
		TestLogin.Await(child::isFinishing);
		shadowOf(form).receiveResult(new Intent(form, child.getClass()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void promotionAppliedChangesTheTotal() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "B00202L");
		DisList offer = Child(pos, DisList.class);
		TestLogin.PressRow(offer.lsInput, 0, 1);
		TestLogin.Press(offer.findViewById(R.id.btOK));
		DisEdit set = Child(offer, DisEdit.class);
		View ok = set.findViewById(R.id.btOK);
		assertEquals(View.INVISIBLE, ok.getVisibility());
		((EditText) set.findViewById(R.id.scanSku)).setText("B00202M");
		TestLogin.Press(set.findViewById(R.id.scanSkuAdd));
		TestLogin.Press(ok);
		Back(offer, set);
		Back(pos, offer);
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		assertEquals("数量 2　金额 318.40", Count(pos));
	}

	@Test
	public void stylePicturesOpen() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "A00101S");
		PosListView lines = pos.findViewById(R.id.listView);
		TestLogin.Await(() -> lines.getChildCount() == 1);
		TestLogin.Press(lines.getChildAt(0).findViewById(R.id.imgSku));
		PosImage images = Child(pos, PosImage.class);
		assertEquals("A001-图片", images.getTitle().toString());
		ViewPager pages = images.findViewById(R.id.vpTab);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("图片(2)", pages.getAdapter().getPageTitle(1));
		TestLogin.Await(() -> ((ViewGroup) pages.findViewById(1)).getChildCount() == 1);
	}

	@Test
	public void wholesaleTicketWithTwoLinesSubmitted() throws Exception {
		Store("S01", "1");
		main.OpenModule(1002);
		PosSale sale = Robolectric.buildActivity(PosSale.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestLogin.Await(() -> sale.ItemId > 0 && sale.DataTable != null);
		Intent request = GenericScreensTest.Started(sale, Selector.class);
		Selector buyers = Robolectric.buildActivity(Selector.class, request).setup().get();
		TestLogin.Await(() -> buyers.B != null && buyers.B.DataTable() != null);
		TestLogin.PressRow(buyers.findViewById(R.id.listViewEx), 0, 2);
		shadowOf(sale).receiveResult(request, shadowOf(buyers).getResultCode(), shadowOf(buyers).getResultIntent());
		assertEquals("城南服饰", sale.B.GetPanel("DEST").GetEditVal());
		TestLogin.Press(sale.findViewById(R.id.btF6));
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < types.getListView().getCount(); i++)
			if ("八折".equals(types.getListView().getItemAtPosition(i).toString())) TestLogin.PressRow(types.getListView(), i, 1);
		assertEquals("八折", sale.B.GetPanel("DISTYPE").GetEditVal());
		for (String sku : new String[] { "A00101S", "B00202L" }) {
			((EditText) sale.findViewById(R.id.scanSku)).setText(sku);
			TestLogin.Press(sale.findViewById(R.id.scanSkuAdd));
		}
		TestLogin.Await(() -> sale.DataTable.size() == 2);
		assertEquals("数量 2　金额 238.40", Count(sale));
		int ticket = sale.ItemId;
		TestLogin.Press(sale.findViewById(R.id.btF5));
		assertEquals("确认要审核吗？", TestLogin.Yes());
		TestLogin.Await(() -> sale.ItemId != ticket && sale.NoData());
		assertEquals("今日销售：数量 2　金额 238.40", ((TextView) sale.findViewById(R.id.txPayDay)).getText().toString());
	}

	@Test
	public void unknownSkuIsRefusedWithTheBackEndsMessage() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "X999");
		assertEquals("条码 X999 不存在！", TestLogin.Dialog());
		assertTrue(pos.NoData());
	}

	@Test
	public void storeThatDoesNotExistIsAskedForAgain() throws Exception {
		Store("S09", "1");
		main.OpenModule(1001);
		PosMain pos = Robolectric.buildActivity(PosMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("店铺编号 S09 未找到，请重设！", TestLogin.Yes());
		assertEquals("设置店铺", Child(pos, PosStore.class).getTitle().toString());
		assertEquals("", pos.GetAppSet("Store"));
	}

	@Test
	public void ticketHeldAndRecalled() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "A00101S");
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		int held = pos.ItemId;
		shadowOf(pos).clickMenuItem(R.id.btF4);
		assertEquals("确认挂单？", TestLogin.Yes());
		TestLogin.Await(() -> pos.ItemId != held && pos.NoData());
		shadowOf(pos).clickMenuItem(R.id.btF10);
		Intent request = GenericScreensTest.Started(pos, Selector.class);
		Selector tickets = Robolectric.buildActivity(Selector.class, request).setup().get();
		TestLogin.Await(() -> tickets.B != null && tickets.B.DataTable() != null);
		TestLogin.PressRow(tickets.findViewById(R.id.listViewEx), 0, 2);
		shadowOf(pos).receiveResult(request, shadowOf(tickets).getResultCode(), shadowOf(tickets).getResultIntent());
		assertEquals(held, pos.ItemId);
		assertEquals("数量 1　金额 99.00", Count(pos));
	}

	@Test
	public void paymentOpensForTheTicketsAmount() throws Exception {
		Store("S01", "1");
		PosMain pos = Till();
		Scan(pos, "A00101S");
		Scan(pos, "A00102M");
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		TestLogin.Press(pos.findViewById(R.id.btF5));
		Intent pay = GenericScreensTest.Started(pos, PosPay.class);
		assertEquals(pos.ItemId, pay.getIntExtra("MasterId", 0));
		assertEquals(198.0, pay.getDoubleExtra("FAmount", 0), 0.001);
	}
}
