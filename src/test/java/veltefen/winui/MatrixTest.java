/*
 * Robolectric tests that drive the style, colour and size entry screens (grid, ratio packs, SKU
 * list, store allocation, style lookup, stock, analysis and retail) and check what they write back
 * into a document or show on screen. Document opens a module's list, double-taps its first record
 * and builds the DataEdit that tap started; Page then brings up one of its sub-table pages. Each
 * child screen is built from the intent its parent started. A screen that returns a result has it
 * handed back through receiveResult with that same intent, after which the test waits for the
 * document's line count to change. All helpers work on the shared main window from MainWindowTest.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import veltefen.common.Func;
import veltefen.control.ComboList;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;

/**
 * Matrix entry: the style x colour x size screens, each from the document or module
 * that opens it, against the stand-in.
 */
public class MatrixTest extends MainWindowTest {

	/** The module's first record, opened from its list with a double tap. */
	DataEdit Document(int module) throws Exception {
		// Opening a module only adds its list fragment, and that list loads its rows later, so the
		// next line polls until there is data to tap.
		main.OpenModule(module);
		// Each link of the chain is checked for null in turn, because the fragment, its binding
		// and its table show up one after the other.
		TestLogin.Await(() -> List(module) != null && List(module).B != null && List(module).B.DataTable() != null);
		// Two taps on row 0 make the double tap that opens the first record.
		TestLogin.PressRow(List(module).getView().findViewById(R.id.listViewEx), 0, 2);
		// The tap only records the intent it started; the editor is then built from that intent
		// and taken through its lifecycle with setup().
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, GenericScreensTest.Started(main, DataEdit.class)).setup().get();
		// Tests press fields and tabs right away, so this waits until the edit panels exist.
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		return edit;
	}

	/**
	 * Fragments are tagged with the module id as text, so 9130 is looked up as "9130"; the result
	 * is null until the module is open, which Document's wait relies on.
	 */
	DataList List(int module) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(module));
	}

	/** The document's sub-table page (1, 2 ...), shown with its lines. */
	View Page(DataEdit edit, int page) throws Exception {
		// Pages are counted from 1: page 1 is tab 1, _SubTables index 0 and the view tagged
		// "TAB_1".
		TestLogin.PressTab(edit.B._indicator, page);
		TestLogin.Await(() -> edit.B._SubTables.opt(page - 1).B != null && edit.B._SubTables.opt(page - 1).B.DataTable() != null);
		// Tests look up the page's own buttons, such as toolInsert, inside the view returned here.
		return edit.B._vpTab.findViewWithTag("TAB_" + page);
	}

	/** The screen the form started, of that class. */
	static <T extends Activity> T Screen(Activity form, Class<T> cls) {
		// Takes the intent the form started for that class and builds and sets up the activity
		// from it.
		return Robolectric.buildActivity(cls, GenericScreensTest.Started(form, cls)).setup().get();
	}

	/** Types into the picker, opens its drop-down and taps the first match. */
	static void Choose(Activity form, PanelEx field, String text) throws Exception {
		// The field's control has to be a ComboList, or the cast throws.
		ComboList box = (ComboList) field.Control();
		box.setText(text);
		// Pressing the drop-down image opens the matches in a popup window rather than inside the
		// form.
		TestLogin.Press(box.findViewById(R.id.dropview_image3));
		TestLogin.Await(() -> Popup(form) != null && Popup(form).getCount() > 0);
		// One tap picks the first match.
		TestLogin.PressRow(Popup(form), 0, 1);
	}

	static ListView Popup(Activity form) {
		// The drop-down is looked up through the shadow window manager's list of added window
		// views; the last one added is taken as the popup.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(form.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// With no windows this returns null instead of throwing, so the Await in Choose keeps
		// polling.
		return windows.isEmpty() ? null : GenericScreensTest.Last(windows.get(windows.size() - 1), ListView.class);
	}

	/** The texts of a grid's row (TableLayout row i). */
	static String Row(View grid, int i) {
		// The grid has to be a TableLayout whose row i is a TableRow of TextViews; the casts fail
		// otherwise.
		TableRow row = (TableRow) ((TableLayout) grid).getChildAt(i);
		StringBuilder sb = new StringBuilder();
		// Cells are joined with "|" and empty cells stay as empty fields, so "2|3|||1||6" holds
		// three blanks.
		for (int j = 0; j < row.getChildCount(); j++) sb.append(j > 0 ? "|" : "").append(((TextView) row.getChildAt(j)).getText());
		return sb.toString();
	}

	/** Each label of a grid's first column shows its text whole: the column has its width. */
	static void Labelled(TableLayout labels) {
		for (int i = 0; i < labels.getChildCount(); i++) {
			// Only column 0 of each row is checked.
			TextView label = (TextView) ((TableRow) labels.getChildAt(i)).getChildAt(0);
			// A label can hold several lines split by CRLF; each line's measured width must fit
			// the label's width minus its left and right padding, and the failing line is the
			// assertion message.
			for (String line : label.getText().toString().split("\r\n"))
				assertTrue(line, label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight() >= label.getPaint().measureText(line));
		}
	}

	/** Each label of a grid's first column stands level with its row of cells. */
	public static void Level(TableLayout labels, TableLayout cells) {
		// The two arrays are reused for every row; index 1 holds the top edge in window
		// coordinates.
		int[] label = new int[2], row = new int[2];
		// Rows are paired by index, so the cells table needs at least as many rows as the labels
		// table.
		for (int i = 0; i < labels.getChildCount(); i++) {
			labels.getChildAt(i).getLocationInWindow(label);
			cells.getChildAt(i).getLocationInWindow(row);
			// Matching heights and matching tops together mean the label row and its cell row line
			// up.
			assertEquals(labels.getChildAt(i).getHeight(), cells.getChildAt(i).getHeight());
			assertEquals(row[1], label[1]);
		}
	}

	/** Every key of the keypad is wide enough for a finger (48dp). */
	public static void Keys(TableLayout keypad) {
		// Every child of every row is read as a TextView, so the key's text can serve as the
		// failure message.
		for (int i = 0; i < keypad.getChildCount(); i++) {
			TableRow row = (TableRow) keypad.getChildAt(i);
			// Func.dip2px(48) gives the minimum key width in pixels for the current density.
			for (int j = 0; j < row.getChildCount(); j++)
				assertTrue(((TextView) row.getChildAt(j)).getText().toString(), row.getChildAt(j).getWidth() >= Func.dip2px(48));
		}
	}

	@Test
	public void quantitiesEnteredInTheGridBecomeTheDocumentsLines() throws Exception {
		// The first record of module 9130 starts with 2 lines on sub-table page 1.
		DataEdit order = Document(9130);
		View lines = Page(order, 1);
		assertEquals(2, order.B._SubTables.opt(0).B.DataTable().size());
		// Insert on the lines page starts the grid screen.
		TestLogin.Press(lines.findViewById(R.id.toolInsert));
		// The request intent is kept so the grid's result can be handed back against it.
		Intent request = GenericScreensTest.Started(order, MatrixGrid.class);
		MatrixGrid grid = Robolectric.buildActivity(MatrixGrid.class, request).setup().get();
		Choose(grid, grid.plStyle, "卫衣");
		// The style's cells have loaded once arRb holds 6 entries.
		TestLogin.Await(() -> grid.arRb.size() == 6);
		assertEquals("1", grid.arRb.get(0).getText().toString());
		// The fifth cell is selected, then keypad key "3" fills it.
		TestLogin.Press(grid.arRb.get(4));
		TestLogin.Press(grid.findViewById(R.id.plNum).findViewWithTag("3"));
		TestLogin.Press(grid.findViewById(R.id.btOK));
		// OK finishes the grid; only then are its result code and intent ready to hand back.
		TestLogin.Await(grid::isFinishing);
		shadowOf(order).receiveResult(request, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		// One more line is added, 2 to 3.
		TestLogin.Await(() -> order.B._SubTables.opt(0).B.DataTable().size() == 3);
	}

	@Test
	public void ratioPacksBecomeTheDocumentsRatioLines() throws Exception {
		DataEdit order = Document(9130);
		// Page 2 holds the ratio pack lines.
		View packs = Page(order, 2);
		TestLogin.Press(packs.findViewById(R.id.toolInsert));
		Intent request = GenericScreensTest.Started(order, MatrixRat.class);
		MatrixRat rat = Robolectric.buildActivity(MatrixRat.class, request).setup().get();
		Choose(rat, rat.plStyle, "卫衣");
		TableLayout colours = rat.findViewById(R.id.plClr), cells = rat.findViewById(R.id.plQty);
		// The colour table fills with two rows once the style is chosen.
		TestLogin.Await(() -> colours.getChildCount() == 2);
		TableRow white = (TableRow) cells.getChildAt(0);
		// First row (the white one): select its first cell and key in 2 packs.
		TestLogin.Press(white.getChildAt(0));
		TestLogin.Press(rat.findViewById(R.id.plNum).findViewWithTag("2"));
		// The ratio picked here sets the next row to 1-1-1 before its quantity is keyed in.
		PayTest.Choose(rat.findViewById(R.id.ddlRatio), "1-1-1");
		// Second row (the black one) gets 4 packs.
		TestLogin.Press(((TableRow) cells.getChildAt(1)).getChildAt(0));
		TestLogin.Press(rat.findViewById(R.id.plNum).findViewWithTag("4"));
		// The colour labels and the quantity rows must still line up after the edits.
		Level(colours, cells);
		// Tapping the white label shows its sizes: ratio 1-2-1 times 2 packs gives S 2, M 4, L 2.
		TestLogin.Press(((TableRow) colours.getChildAt(0)).getChildAt(0));
		assertEquals("S：2\r\nM：4\r\nL：2\r\n", TestLogin.Dialog());
		TestLogin.Press(rat.findViewById(R.id.btOK));
		TestLogin.Await(rat::isFinishing);
		shadowOf(order).receiveResult(request, shadowOf(rat).getResultCode(), shadowOf(rat).getResultIntent());
		// Two packs give two ratio lines.
		TestLogin.Await(() -> order.B._SubTables.opt(1).B.DataTable().size() == 2);
		ListView rows = GenericScreensTest.Last(packs, ListView.class);
		TestLogin.Await(() -> rows.getChildCount() == 3); // the two lines and the footer
		// Each list item is a TableLayout whose rows 0 and 1 are read; the black line with ratio
		// 1-1-1 and 4 packs comes first.
		assertEquals("卫衣|黑色 1-1-1|手数：4", Row(rows.getChildAt(0), 0) + " " + Row(rows.getChildAt(0), 1));
		assertEquals("卫衣|白色 1-2-1|手数：2", Row(rows.getChildAt(1), 0) + " " + Row(rows.getChildAt(1), 1));
	}

	@Test
	public void skusPickedFromTheListBecomeTheDocumentsLines() throws Exception {
		DataEdit order = Document(9130);
		View lines = Page(order, 1);
		TestLogin.Press(lines.findViewById(R.id.toolInsert));
		MatrixGrid grid = Screen(order, MatrixGrid.class);
		// From the grid the "others" button leads on to the SKU list.
		TestLogin.Press(grid.findViewById(R.id.btOthers));
		// The SKU list's request is looked up on the order, so its result is handed straight to
		// the order.
		Intent request = GenericScreensTest.Started(order, MatrixSku.class);
		MatrixSku list = Robolectric.buildActivity(MatrixSku.class, request).setup().get();
		list.txKey.setText("c003");
		TestLogin.Press(list.findViewById(R.id.btSearch));
		// More than 3 rows must show so that row 3 exists to be tapped.
		TestLogin.Await(() -> list.listView.getChildCount() > 3);
		// Searching "c003" finds 6 SKUs in all.
		assertEquals("总计：6", list.txCount.getText().toString());
		assertEquals("", Text(list.listView.getChildAt(0), R.id.txQty)); // nothing typed yet
		// Two taps on row 0's add button give it 2; one tap on row 3 gives it 1.
		TestLogin.Press(list.listView.getChildAt(0).findViewById(R.id.imgAdd));
		TestLogin.Press(list.listView.getChildAt(0).findViewById(R.id.imgAdd));
		TestLogin.Press(list.listView.getChildAt(3).findViewById(R.id.imgAdd));
		TestLogin.Press(list.findViewById(R.id.btOK));
		TestLogin.Await(list::isFinishing);
		shadowOf(order).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The document's lines grow from 2 to 3.
		TestLogin.Await(() -> order.B._SubTables.opt(0).B.DataTable().size() == 3);
	}

	@Test
	public void styleIsAllocatedToTheStoresOneTabEach() throws Exception {
		// Module 2125's first record is the allocation document.
		DataEdit allocation = Document(2125);
		// Pressing the MATRIX field's control starts the store allocation screen.
		TestLogin.Press(RecordActionsTest.Field(allocation, "MATRIX").Control());
		MatrixStores stores = Screen(allocation, MatrixStores.class);
		stores.txSku.setText("C00301S");
		TestLogin.Press(stores.findViewById(R.id.btSearch));
		// Moves the main looper's clock on 100 ms so that posted work that was delayed runs before
		// the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestLogin.Await(() -> stores.arRb.size() == 6);
		// The first cell shows 10 as its text and 20 as its hint.
		assertEquals("10", stores.arRb.get(0).getText().toString());
		assertEquals("20", stores.arRb.get(0).getHint().toString());
		Labelled(stores.plCorner);
		Labelled(stores.plClr);
		// Tab 1 adds the next store's 6 cells after the first 6, so index 6 is that store's first
		// cell.
		TestLogin.PressTab(stores._indicator, 1);
		TestLogin.Await(() -> stores.arRb.size() == 12);
		TestLogin.Press(stores.arRb.get(6));
		// The keypad keys are checked for width before one is used.
		Keys(stores.findViewById(R.id.plNum));
		TestLogin.Press(stores.findViewById(R.id.plNum).findViewWithTag("5"));
		TestLogin.Press(stores.btOK);
		// Saving is confirmed only by the toast, so the test polls for its text.
		TestLogin.Await(() -> "保存成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		TestLogin.Press(stores.findViewById(R.id.btSearch));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestLogin.Await(() -> stores.arRb.size() == 6);
		// Searching again brings the hint of the first cell from 20 to 15, that is 20 less the 5
		// allocated.
		assertEquals("15", stores.arRb.get(0).getHint().toString());
	}

	@Test
	public void styleLookupOpensItsStockByStore() throws Exception {
		// Module 1866 starts the style lookup screen.
		main.OpenModule(1866);
		MatrixStyle style = Screen(main, MatrixStyle.class);
		Choose(style, style.plStyle, "卫衣");
		TestLogin.Await(() -> "卫衣".equals(style.txStyleName.getText().toString()));
		// One picture of the style is shown.
		assertEquals(1, style.imgStyles.getChildCount());
		TestLogin.Press(style.findViewById(R.id.btStock));
		MatrixStock stock = Screen(style, MatrixStock.class);
		View cells = stock.findViewById(R.id.plQty);
		// Row totals: 10+20+10+5+8 = 53, written after an empty column.
		assertEquals("10|20|10|5|8||53", Row(cells, 0));
		assertEquals("2|3|||1||6", Row(cells, 1));
		// The last row adds up the two above it column by column: 10+2, 20+3, 10, 5, 8+1, and 53+6
		// = 59.
		assertEquals("12|23|10|5|9||59", Row(cells, 2));
	}

	@Test
	public void styleAnalysisShowsTheStoresStockThenItsRetail() throws Exception {
		// Module 742 starts the style analysis screen.
		main.OpenModule(742);
		MatrixStyleInfo info = Screen(main, MatrixStyleInfo.class);
		Choose(info, info.plStyle, "卫衣");
		// plQty may not exist at first, so it is checked for null before its two rows are counted.
		TestLogin.Await(() -> info.plQty != null && info.plQty.getChildCount() == 2);
		// Stock per column with its total: 10+20+10 = 40; the next row gives 5+8 = 13.
		assertEquals("10|20|10|40", Row(info.plQty, 0));
		assertEquals("5|8||13", Row(info.plQty, 1));
		Labelled(info.plCorner);
		Labelled(info.plClr);
		TestLogin.Await(() -> info.cmbTop.isShown());
		// Selection 1 of cmbTop switches the grid to retail, and row 0 becomes 2+2 = 4.
		info.cmbTop.setSelection(1);
		TestLogin.Await(() -> "2|2||4".equals(Row(info.plQty, 0)));
	}

	@Test
	public void styleRetailListsEachStore() throws Exception {
		// Module 1007 starts the style retail screen, one list row per store.
		main.OpenModule(1007);
		MatrixStyleRetail retail = Screen(main, MatrixStyleRetail.class);
		Choose(retail, retail.plStyle, "卫衣");
		TestLogin.Await(() -> retail.listView.getChildCount() == 2);
		View store = retail.listView.getChildAt(0);
		assertEquals("总店", ((TextView) store.findViewById(R.id.txStore)).getText().toString());
		// Quantity, amount, discount, the figures for 7 days, and stock are read from one store
		// row.
		assertEquals("4|572.4|0.90|3|445.2|53", Text(store, R.id.txQty, R.id.txAmt, R.id.txDis, R.id.txQty7, R.id.txAmt7, R.id.txStock));
	}

	/**
	 * A separator is added only once the builder already holds text.
	 */
	static String Text(View view, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) view.findViewById(id)).getText());
		return sb.toString();
	}

	@Test
	public void ratioPackScannedFillsEverySizeOfItsColour() throws Exception {
		DataEdit order = Document(9130);
		// The RATIOSCAN field's control starts the ratio scan screen for this order.
		TestLogin.Press(RecordActionsTest.Field(order, "RATIOSCAN").Control());
		BusSale_Ratio scan = Screen(order, BusSale_Ratio.class);
		TestLogin.Await(() -> scan.B != null && scan.B.DataTable() != null);
		// Scanning SKU C00302M with 2 packs.
		scan.txSku.setText("C00302M");
		scan.txQty.setText("2");
		TestLogin.Press(scan.btOK);
		TestLogin.Await(() -> scan.B.DataTable().size() == 1);
		// Page 1 is opened again so its lines are reloaded before they are counted.
		Page(order, 1);
		// The pack adds one line per size of its colour, so the lines grow from 2 to 5.
		assertEquals(5, order.B._SubTables.opt(0).B.DataTable().size());
	}

	@Test
	public void unknownSkuIsRefusedWithItsMessage() throws Exception {
		DataEdit order = Document(9130);
		TestLogin.Press(RecordActionsTest.Field(order, "RATIOSCAN").Control());
		BusSale_Ratio scan = Screen(order, BusSale_Ratio.class);
		TestLogin.Await(() -> scan.B != null && scan.B.DataTable() != null);
		scan.txSku.setText("X999");
		scan.txQty.setText("1");
		TestLogin.Press(scan.btOK);
		// The unknown code is refused with a dialog, and the scan table stays empty.
		assertEquals("条码(X999)不存在", TestLogin.Dialog());
		assertEquals(0, scan.B.DataTable().size());
	}

	@Test
	public void aNewSearchOfTheSkuListStartsWithNoQuantities() throws Exception {
		DataEdit order = Document(9130);
		// Insert on page 1 opens the grid, and from there the SKU list.
		TestLogin.Press(Page(order, 1).findViewById(R.id.toolInsert));
		MatrixGrid grid = Screen(order, MatrixGrid.class);
		TestLogin.Press(grid.findViewById(R.id.btOthers));
		MatrixSku list = Robolectric.buildActivity(MatrixSku.class, GenericScreensTest.Started(order, MatrixSku.class)).setup().get();
		list.txKey.setText("c003");
		TestLogin.Press(list.findViewById(R.id.btSearch));
		TestLogin.Await(() -> list.listView.getChildCount() > 3);
		TestLogin.Press(list.listView.getChildAt(0).findViewById(R.id.imgAdd));
		// One tap on add gives the first row a quantity of 1.
		assertEquals("1", Text(list.listView.getChildAt(0), R.id.txQty));
		TestLogin.Press(list.findViewById(R.id.btSearch));
		// A new search must load the rows afresh with no quantity typed in.
		TestLogin.Await(() -> "".equals(Text(list.listView.getChildAt(0), R.id.txQty)));
	}
}
