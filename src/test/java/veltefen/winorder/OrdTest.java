/*
 * End-to-end tests of the order fair screens. They start from the logged-in main window that
 * MainWindowTest provides and follow each activity a screen starts: the fair list OrdIndex, a
 * fair's orders in OrdBespeak, an order in OrdMain with tabbed style grids, and the quantity
 * editors OrdEdit and OrdEditRat. Start takes the next started intent of the wanted class from a
 * form and builds that activity, so each step needs the screen before it to have started it.
 * TestLogin.Await polls until data that fills after start has arrived, and TestLogin.Press taps a
 * view. Fair and Order chain these steps so each test begins at a fair's order list or at an open
 * order.
 */
package veltefen.winorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import veltefen.control.GridViewPage;
import veltefen.winui.DataEdit;
import veltefen.winui.FormMain;
import veltefen.winui.MainWindowTest;
import veltefen.winui.MatrixTest;
import veltefen.winui.R;
import veltefen.winui.RecordActionsTest;
import veltefen.winui.TestLogin;

/** The order fair, from the module 手机订货会 as FormMain opens it, against the stand-in. */
public class OrdTest extends MainWindowTest {
	@Before
	public void spinners() {
		// The order matrix's page list answers its selection as Android does: later, once, with its view.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/**
	 * Cleared after each test so the property does not carry over into other test classes run in
	 * the same JVM.
	 */
	@After
	public void spinnersBack() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The next activity of that class the form started, built as the system would. */
	static <T extends Activity> T Start(Activity form, Class<T> cls) {
		// Takes started intents from the form's queue until one names cls. Intents of other
		// classes taken along the way are dropped. Returns null when the queue runs out without a
		// match.
		for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return Robolectric.buildActivity(cls, intent).setup().get();
		return null;
	}

	/**
	 * Reads the R.id.text label of a grid item, the line that shows a style's number, code, name
	 * and ordered quantity.
	 */
	static String Text(View view) {
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	/** The fairs from the module, and the orders of the fair at that place. */
	OrdBespeak Fair(int place) throws Exception {
		// Module 1006 starts OrdIndex, as FormMainTest also checks.
		main.OpenModule(1006);
		OrdIndex fairs = Start(main, OrdIndex.class);
		// The fair grid fills after the activity starts, so the tap waits until both fairs are
		// there.
		TestLogin.Await(() -> fairs.grid.getChildCount() == 2);
		TestLogin.Press(fairs.grid.getChildAt(place));
		return Start(fairs, OrdBespeak.class);
	}

	@Test
	public void fairOpensAndAnOrderIsStarted() throws Exception {
		OrdBespeak orders = Fair(0);
		// The first fair already holds one unsubmitted order of 6 pieces, and the count label and
		// grid fill asynchronously.
		TestLogin.Await(() -> "合计：1 单 ".equals(orders.txCount.getText().toString()) && orders.grid.getChildCount() == 1);
		assertEquals("2025春夏订货会", orders.getTitle().toString());
		assertEquals("DH25010101　6件　未提交", Text(orders.grid.getChildAt(0)));
		TestLogin.Press(orders.findViewById(R.id.btInsert));
		OrdMain order = Start(orders, OrdMain.class);
		assertEquals("2025春夏订货会", order.getTitle().toString());
		// A new order gets the number DH plus eight digits, shows as unsubmitted and has zero
		// styles, pieces and amount.
		assertTrue(order.lbMsg.getText().toString().matches("DH\\d{8}（未提交）　已订0款 0件 金额0"));
		// btSelect goes back to the fair's order list, which now counts the new order, making two.
		shadowOf(order).clickMenuItem(R.id.btSelect);
		OrdBespeak again = Start(order, OrdBespeak.class);
		TestLogin.Await(() -> "合计：2 单 ".equals(again.txCount.getText().toString()));
	}

	/** The order at that place of the fair, its first tab's styles shown. */
	OrdMain Order(int fair, int place) throws Exception {
		OrdBespeak orders = Fair(fair);
		// Waits for the order list to reach the place, then for OrdMain's first tab grid to exist
		// and hold styles.
		TestLogin.Await(() -> orders.grid.getChildCount() > place);
		TestLogin.Press(orders.grid.getChildAt(place));
		OrdMain order = Start(orders, OrdMain.class);
		TestLogin.Await(() -> order.GRIDS.get(0) != null && order.GRIDS.get(0).getChildCount() > 0);
		return order;
	}

	/** The texts of a table's row. */
	static String Row(TableLayout table, int i) {
		TableRow row = (TableRow) table.getChildAt(i);
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < row.getChildCount(); j++) sb.append(j > 0 ? "|" : "").append(((TextView) row.getChildAt(j)).getText());
		return sb.toString();
	}

	@Test
	public void quantitiesOrderedForAStyleShowInTheOrderMatrix() throws Exception {
		OrdMain order = Order(0, 0);
		GridViewPage styles = order.GRIDS.get(0);
		// A style item reads number, code and name, with "订" and the quantity added once the style
		// has been ordered.
		assertEquals("1 F001 连衣裙", Text(styles.getChildAt(0)));
		assertEquals("2 F002 衬衫 订6", Text(styles.getChildAt(1)));
		TestLogin.Press(styles.getChildAt(0));
		// The intent is taken directly rather than through Start, because the same request is
		// needed later to deliver OrdEdit's result back to the order.
		Intent request = shadowOf(order).getNextStartedActivity();
		OrdEdit edit = Robolectric.buildActivity(OrdEdit.class, request).setup().get();
		assertEquals(8, edit.arRb.size());
		assertEquals("8", edit.arRb.get(0).getHint().toString());
		// Types 3 into the second cell and 5 into the seventh on the number pad, so the style's
		// saved total is 3 + 5 = 8.
		TestLogin.Press(edit.arRb.get(1));
		MatrixTest.Keys(edit.findViewById(R.id.plNum));
		TestLogin.Press(edit.findViewById(R.id.plNum).findViewWithTag("3"));
		TestLogin.Press(edit.arRb.get(6));
		TestLogin.Press(edit.findViewById(R.id.plNum).findViewWithTag("5"));
		TestLogin.Press(edit.findViewById(R.id.btSave2));
		TestLogin.Await(() -> "8".equals(((TextView) edit.findViewById(R.id.lbQty)).getText().toString()));
		edit.onBackPressed();
		// Delivers OrdEdit's result to OrdMain as the system would once the editor finishes, which
		// updates the style's item to show 订8.
		shadowOf(order).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("1 F001 连衣裙 订8", Text(styles.getChildAt(0)));
		// The second tab shows the order matrix, and the second child of plMain holds the quantity
		// table of the ordered styles.
		TestLogin.PressTab(order._indicator, 1);
		TestLogin.Await(() -> order.plMain != null && order.plMain.getChildCount() > 1);
		TableLayout cells = order.plMain.getChildAt(1).findViewById(R.id.plQty);
		assertEquals("M|L| 数量 | 订货价 | 订货金额 ", Row(cells, 0));
		// Each amount is quantity times order price: 3 × 239 = 717, 5 × 239 = 1195, and 6 × 159 =
		// 954 for F002 across two sizes.
		assertEquals("3||3|239|717", Row(cells, 1));
		assertEquals("|5|5|239|1195", Row(cells, 2));
		assertEquals("2|4|6|159|954", Row(cells, 3));
	}

	@Test
	public void packsOrderedByRatioGiveEachSizeItsShare() throws Exception {
		// The second fair orders its styles by size ratio, so tapping a style starts OrdEditRat
		// rather than OrdEdit.
		OrdBespeak orders = Fair(1);
		TestLogin.Press(orders.findViewById(R.id.btInsert));
		OrdMain order = Start(orders, OrdMain.class);
		TestLogin.Await(() -> order.GRIDS.get(0) != null && order.GRIDS.get(0).getChildCount() == 2);
		TestLogin.Press(order.GRIDS.get(0).getChildAt(0));
		OrdEditRat edit = Start(order, OrdEditRat.class);
		TableLayout colours = edit.findViewById(R.id.plClr), packs = edit.findViewById(R.id.plQty);
		assertEquals("1-2-2-1", edit.ddlRatio.getSelectedItem());
		// Two packs of the 1-2-2-1 ratio come to 2 × (1 + 2 + 2 + 1) = 12 pieces, as lbQty shows
		// after saving.
		TestLogin.Press(((TableRow) packs.getChildAt(0)).getChildAt(0));
		TestLogin.Press(edit.findViewById(R.id.plNum).findViewWithTag("2"));
		TestLogin.Press(edit.findViewById(R.id.btSave2));
		TestLogin.Await(() -> "12".equals(((TextView) edit.findViewById(R.id.lbQty)).getText().toString()));
		TestLogin.Press(((TableRow) colours.getChildAt(0)).getChildAt(0));
		// Tapping the colour lists each size's share, which is the ratio times the packs: S 1×2, M
		// 2×2, L 2×2, XL 1×2.
		assertEquals("S：2\r\nM：4\r\nL：4\r\nXL：2\r\n", TestLogin.Dialog());
		TestLogin.Press(edit.findViewById(R.id.btRefresh));
		TableRow white = (TableRow) ((TableLayout) edit.findViewById(R.id.plQty)).getChildAt(0);
		// After a refresh, the first cell of the first colour row shows the 2 packs that were
		// saved.
		assertEquals("2", ((TextView) ((ViewGroup) white.getChildAt(0)).getChildAt(0)).getText().toString());
		MatrixTest.Level(colours, packs);
		// Adds a ratio record through DataEdit. It counts as saved once ItemId is positive and the
		// form has left add mode. After the form closes, a refresh lists three ratios.
		TestLogin.Press(edit.findViewById(R.id.btAdd));
		DataEdit ratio = Start(edit, DataEdit.class);
		TestLogin.Await(() -> ratio.B != null && ratio.B._editPanels != null);
		RecordActionsTest.Field(ratio, "SIZEGID").SetText("女装码");
		RecordActionsTest.Field(ratio, "RATIO").SetText("2-2-2-2");
		RecordActionsTest.Field(ratio, "RATIOS").SetText("2,2,2,2");
		TestLogin.Press(ratio.findViewById(R.id.plAction).findViewById(R.drawable.bt_save));
		TestLogin.Await(() -> ratio.ItemId > 0 && ratio.B._editPanels != null && !ratio.B._IsAdd);
		TestLogin.Press(ratio.findViewById(R.id.plAction).findViewById(R.drawable.bt_close));
		TestLogin.Press(edit.findViewById(R.id.btRefresh));
		assertEquals(3, edit.ddlRatio.Count());
	}

	@Test
	public void stylesAreFilteredByAnAttribute() throws Exception {
		// Tapping the attribute value tagged 1604 and searching narrows the first tab to the two
		// styles that carry it.
		OrdMain order = Order(0, 0);
		View page = order.VIEWS.get(0);
		TestLogin.Press(page.findViewById(R.id.btAttrib));
		TestLogin.Press(page.findViewWithTag(1604));
		TestLogin.Press(page.findViewById(R.id.btSearch));
		TextView count = page.findViewById(R.id.txCount);
		TestLogin.Await(() -> "共2款".equals(count.getText().toString()));
		GridViewPage styles = order.GRIDS.get(0);
		TestLogin.Await(() -> styles.getChildCount() == 2);
		assertEquals("2 F002 衬衫 订6", Text(styles.getChildAt(0)));
		assertEquals("3 F003 针织衫", Text(styles.getChildAt(1)));
	}

	/** Opens the style at that place of the first tab, types the number into its first cell and saves. */
	OrdEdit Edit(OrdMain order, int place, String number) throws Exception {
		TestLogin.Press(order.GRIDS.get(0).getChildAt(place));
		OrdEdit edit = Start(order, OrdEdit.class);
		TestLogin.Press(edit.arRb.get(0));
		TestLogin.Press(edit.findViewById(R.id.plNum).findViewWithTag(number));
		TestLogin.Press(edit.findViewById(R.id.btSave2));
		return edit;
	}

	@Test
	public void submittedOrderCannotBeEditedUntilUnsubmitted() throws Exception {
		OrdMain order = Order(0, 0);
		shadowOf(order).clickMenuItem(R.id.btSubmit);
		assertEquals("确认要提交订单吗？", TestLogin.Yes());
		// After the confirmation, lbMsg shows the order as submitted, holding F002's 6 pieces at 6
		// × 159 = 954.
		TestLogin.Await(() -> order.lbMsg.getText().toString().equals("DH25010101（已提交）　已订1款 6件 金额954"));
		OrdEdit edit = Edit(order, 1, "1");
		// Saving into a submitted order is refused with this dialog.
		assertEquals("订单已提交，不能修改", TestLogin.Dialog());
		edit.onBackPressed();
		shadowOf(order).clickMenuItem(R.id.btUnsubmit);
		assertEquals("确认要撤销提交订单吗？", TestLogin.Yes());
		TestLogin.Await(() -> order.lbMsg.getText().toString().startsWith("DH25010101（未提交）"));
		OrdEdit again = Edit(order, 1, "1");
		// Once unsubmitted, the same edit goes through, and F002's quantity reads 7 after the
		// save.
		TestLogin.Await(() -> "7".equals(((TextView) again.findViewById(R.id.lbQty)).getText().toString()));
	}
}
