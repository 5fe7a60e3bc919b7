/*
 * Drives the main window's module screens the way a user does, with presses, double taps, toolbar
 * buttons and dialogs. Module opens a module through FormMain.OpenModule and waits until the
 * DataList fragment tagged with its id has loaded its builder's table. Robolectric only records
 * the activities the code starts, so Started pulls the recorded intent and each test builds
 * DataEdit, Selector or another activity itself. Results go back to the caller through
 * receiveResult, as in Pick. Since a reload replaces edit.B, Reload waits for a different builder
 * before fields are read.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import veltefen.common.Const;
import veltefen.common.flow.FlowConsole;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;

/**
 * The metadata-driven screens and the two generic lists of the main window,
 * from the modules as FormMain opens them, against the stand-in.
 */
public class GenericScreensTest extends MainWindowTest {
	/**
	 * Each condition guards the next dereference, because the fragment, its builder and the
	 * builder's table appear asynchronously after OpenModule; callers may read rows as soon as
	 * this returns.
	 */
	DataList Module(int id) throws Exception {
		main.OpenModule(id);
		TestLogin.Await(() -> Fragment(id) != null && Fragment(id).B != null && Fragment(id).B.DataTable() != null);
		return Fragment(id);
	}

	/**
	 * Fragments are tagged with the text of the id or name, so 1003 is looked up as "1003" and
	 * "Message" as itself; a closed module gives null.
	 */
	DataList Fragment(Object tag) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tag));
	}

	@Test
	public void listModuleFromTheMenuShowsTheRows() throws Exception {
		DataList list = Module(1003);
		assertEquals(3, list.B.DataTable().size());
		assertEquals("FH24010301", list.B.DataTable().get(0).get("F1"));
		assertEquals("总店", list.B.DataTable().get(0).get("F2"));
		// The footer joins the row count and the amount total of the loaded rows in one string, so
		// both parts and the full-width spaces must match.
		assertEquals("合计：3 行　　金额：694.00", ((TextView) list.getView().findViewById(R.id.listFoot)).getText().toString());
		ListView rows = list.getView().findViewById(R.id.listViewEx);
		// Colors are compared as full ARGB ints, so the alpha byte must be FF as well; the two
		// rows differ, which ties the color to each row's data.
		assertEquals(0xFF008000, Cell(rows, 0).getCurrentTextColor());
		assertEquals(0xFF888888, Cell(rows, 1).getCurrentTextColor());
	}

	@Test
	public void toolbarButtonsAreSquareWithTheirWordAndThoseBeyondTheEdgeScrollIn() throws Exception {
		DataList list = Module(1003);
		ViewGroup tool = list.getView().findViewById(R.id.plAction);
		List<Object> words = new ArrayList<>();
		for (int i = 0; i < tool.getChildCount(); i++) {
			View bt = tool.getChildAt(i);
			// Each button must already have been laid out (width above zero) and be square; its
			// tag holds its word, collected in child order, so the list also checks the order.
			assertTrue(bt.getWidth() > 0 && bt.getWidth() == bt.getHeight());
			words.add(bt.getTag());
		}
		assertEquals(List.of("查询", "添加", "修改", "作废", "提交", "撤销提交", "还原", "更多", "关闭"), words);
		// Toolbar buttons are found by their drawable id used as view id; closing removes the
		// fragment, which is why the lookup by tag turns null.
		TestLogin.Press(tool.findViewById(R.drawable.bt_close));
		TestLogin.Await(() -> Fragment(1003) == null);
	}

	/** The first text of the list's row view. */
	static TextView Cell(ListView rows, int position) {
		// The row view is built fresh through adapter.getView with no convertView, so no layout
		// pass of the ListView is needed; the first child of the row's first child must be a
		// TextView, or the cast fails.
		return (TextView) ((ViewGroup) ((ViewGroup) rows.getAdapter().getView(position, null, rows)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void searchByStoreNarrowsTheList() throws Exception {
		DataList list = Module(1003);
		// The search button shows the search panels, which must be open before one is filled.
		Tool(main, R.drawable.bt_search);
		Search(list, "STOREID").SetText("东门");
		TestLogin.Press(list.getView().findViewById(R.id.btSearch));
		// The search reloads in the background, so the test waits on the row count rather than
		// reading it at once.
		TestLogin.Await(() -> list.B.DataTable().size() == 1);
		assertEquals("FH24010201", list.B.DataTable().get(0).get("F1"));
	}

	/**
	 * A linear scan over the builder's search panels by column name; null when no panel has that
	 * column.
	 */
	static PanelEx Search(DataList list, String column) {
		for (PanelEx pl : list.B._SearchPanels)
			if (pl.C.ColumnName.equals(column)) return pl;
		return null;
	}

	/** A double tap on the row opens it in DataEdit, as the list does. */
	DataEdit Open(DataList list, int position) throws Exception {
		ListView rows = list.getView().findViewById(R.id.listViewEx);
		// Two presses on the row make the double tap that opens it; the list records the DataEdit
		// intent on main.
		TestLogin.PressRow(rows, position, 2);
		return Edit(Started(main, DataEdit.class));
	}

	DataEdit Edit(Intent intent) throws Exception {
		// setup runs create, start and resume; the wait covers the asynchronous load of the
		// panels, and the null check fails the test if a dialog came up while loading.
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, intent).setup().get();
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		assertNull(TestLogin.Shown());
		return edit;
	}

	/**
	 * Same scan as Search, but over the edit panels; null when the column has none.
	 */
	PanelEx Field(DataEdit edit, String column) {
		for (PanelEx pl : edit.B._editPanels)
			if (pl.C.ColumnName.equals(column)) return pl;
		return null;
	}

	void Tool(FormBase form, int button) throws InterruptedException {
		// The button is looked up only inside this form's plAction, so a button of the same
		// drawable elsewhere is never pressed.
		TestLogin.Press(form.findViewById(R.id.plAction).findViewById(button));
	}

	/** Runs what makes the form load again and waits for the new builder's fields. */
	interface Action {
		/**
		 * A separate interface lets the lambdas throw checked exceptions, which Runnable does not
		 * allow.
		 */
		void Run() throws Exception;
	}

	static void Reload(DataEdit edit, Action action) throws Exception {
		// The builder is captured before the action runs; capturing it after a fast reload would
		// make the wait below never end.
		Builder old = edit.B;
		action.Run();
		TestLogin.Await(() -> edit.B != old && edit.B._editPanels != null);
	}

	@Test
	public void editedRecordIsSavedAndReloaded() throws Exception {
		DataEdit edit = Open(Module(1003), 1);
		assertEquals("FH24010201", Field(edit, "DOCNO").GetEditVal());
		Field(edit, "MEMO").SetText("补发");
		Tool(edit, R.drawable.bt_save);
		// The toast text is the only sign of a finished save; the refresh then reads the memo back
		// from the saved record.
		TestLogin.Await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		Reload(edit, () -> Tool(edit, R.drawable.bt_refresh));
		assertEquals("补发", Field(edit, "MEMO").GetEditVal());
	}

	interface Choice {
		/**
		 * Receives the opened Selector and its list, so a test can double tap a row or check rows
		 * and press select.
		 */
		void Make(Selector selector, ListView rows) throws InterruptedException;
	}

	/** Taps the panel's selector button, makes the choice in the Selector and hands its answer back. */
	void Pick(FormBase form, PanelEx field, Choice choice) throws Exception {
		// The selector button is the last ImageViewEx of the panel, after any drop-down's arrow.
		TestLogin.Press(Last(field, ImageViewEx.class));
		Intent request = Started(form, Selector.class);
		Selector selector = Robolectric.buildActivity(Selector.class, request).setup().get();
		TestLogin.Await(() -> selector.B != null && selector.B.DataTable() != null);
		choice.Make(selector, selector.findViewById(R.id.listViewEx));
		// The Selector's result code and intent are delivered to the form's onActivityResult by
		// hand, since Robolectric does not return them itself.
		shadowOf(form).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	/** The next activity the form started of that class (permission requests skipped). */
	static Intent Started(android.app.Activity form, Class<?> cls) {
		// Drains getNextStartedActivity, dropping intents of other classes on the way; each call
		// consumes what it reads, so asking twice for the same start gives null.
		for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
		return null;
	}

	/** The last view of that class in the tree (a panel's selector button comes after a drop-down's arrow). */
	public static <T extends View> T Last(View view, Class<T> cls) {
		// Depth-first in child order, where each later match replaces the earlier one, so the
		// result is the last match in pre-order; the view itself counts only when none of its
		// descendants match.
		T found = cls.isInstance(view) ? cls.cast(view) : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T last = Last(((ViewGroup) view).getChildAt(i), cls);
				if (last != null) found = last;
			}
		return found;
	}

	@Test
	public void addedRecordTakesTheStorePickedInTheSelector() throws Exception {
		DataList list = Module(1003);
		Tool(main, R.drawable.bt_insert);
		DataEdit edit = Edit(Started(main, DataEdit.class));
		Pick(edit, Field(edit, "STOREID"), (selector, rows) -> {
			// A double tap on the first row picks that single store and closes the Selector.
			TestLogin.PressRow(rows, 0, 2);
		});
		assertEquals("东门店", Field(edit, "STOREID").GetEditVal());
		Field(edit, "MEMO").SetText("新单");
		Tool(edit, R.drawable.bt_save);
		// The save must have set ItemId, reloaded the panels and left add mode; 4 is the next id
		// after the module's three listed records.
		TestLogin.Await(() -> edit.ItemId > 0 && edit.B._editPanels != null && !edit.B._IsAdd);
		assertEquals(4, edit.ItemId);
		assertEquals("东门店", Field(edit, "STOREID").GetEditVal());
		// The document number is generated by the save, so only its prefix is checked.
		assertTrue(Field(edit, "DOCNO").GetEditVal().startsWith("FH"));
	}

	@Test
	public void deletedRecordReopensVoidedAndIsReverted() throws Exception {
		DataEdit edit = Open(Module(1003), 1);
		// Yes answers the open confirmation and returns its text.
		Tool(edit, R.drawable.bt_recycle);
		assertEquals("确定要作废吗？", TestLogin.Yes());
		TestLogin.Await(edit::isFinishing);
		// Fragment is used instead of Module because the list is still open; a voided record
		// reopens without a save button.
		DataEdit again = Open(Fragment(1003), 1);
		assertNull(again.findViewById(R.drawable.bt_save));
		Tool(again, R.drawable.bt_revert);
		// The form reloads only once the revert is confirmed, so the answer runs inside Reload.
		Reload(again, () -> assertEquals("确定要还原吗？", TestLogin.Yes()));
		assertNotNull(again.findViewById(R.drawable.bt_save));
	}

	@Test
	public void lineAddedToTheSubTable() throws Exception {
		DataEdit edit = Open(Module(1003), 1);
		// The sub table's builder loads only when its tab is shown, hence the wait.
		TestLogin.PressTab(edit.B._indicator, 1);
		TestLogin.Await(() -> edit.B._SubTables.opt(0).B != null && edit.B._SubTables.opt(0).B.DataTable() != null);
		assertEquals(1, edit.B._SubTables.opt(0).B.DataTable().size());
		TestLogin.Press(edit.findViewById(R.id.toolInsert));
		Intent request = Started(edit, DataEdit.class);
		DataEdit line = Edit(request);
		// The new line comes prefilled with the master's document number.
		assertEquals("FH24010201", Field(line, "MASTERID").GetEditVal());
		Field(line, "SKUID").SetText("A00101S");
		Field(line, "QTY").SetText("3");
		Tool(line, R.drawable.bt_save);
		TestLogin.Await(() -> !line.B._IsAdd && line.B._editPanels != null);
		// AMOUNT was not typed; the save fills it from SKUID and QTY.
		assertEquals("297", Field(line, "AMOUNT").GetEditVal());
		Tool(line, R.drawable.bt_close);
		// Closing the line sets its result, and handing that to the master makes the sub table
		// reload to two rows.
		shadowOf(edit).receiveResult(request, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
		TestLogin.Await(() -> edit.B._SubTables.opt(0).B.DataTable().size() == 2);
		Reload(edit, () -> Tool(edit, R.drawable.bt_refresh));
		assertEquals("496", Field(edit, "AMOUNT").GetEditVal());
	}

	@Test
	public void batchSubmitOfTwoRowsRefusesTheSubmittedThird() throws Exception {
		DataList list = Module(1003);
		ListView rows = list.getView().findViewById(R.id.listViewEx);
		// Checking rows through setItemChecked is what the batch action counts; the confirmation
		// names 3.
		for (int i = 0; i < 3; i++) rows.setItemChecked(i, true);
		Tool(main, R.drawable.bt_submit);
		assertEquals("确定要 提交 选中的 3 项？", TestLogin.Yes());
		// The rejection comes back in one dialog while the other rows still go through, which the
		// wait then shows.
		assertEquals(" 提交异常：状态为 未提交 才能提交！\r\n", TestLogin.Dialog());
		TestLogin.Await(() -> "2".equals(list.B.DataTable().get(1).get("F3")) && "2".equals(list.B.DataTable().get(2).get("F3")));
	}

	@Test
	public void submitAsksAgainForAnUrgentNote() throws Exception {
		DataEdit edit = Open(Module(1003), 2);
		((Switch) Field(edit, "URGENT").Control()).setChecked(true);
		// Submitting with URGENT on asks twice, and both answers are needed before the form
		// closes.
		Tool(edit, R.drawable.bt_submit);
		assertEquals("确认要提交吗?", TestLogin.Yes());
		assertEquals("加急单提交后立即发货，确定提交吗？", TestLogin.Yes());
		TestLogin.Await(edit::isFinishing);
		DataEdit again = Open(Fragment(1003), 2);
		assertEquals("已提交", Field(again, "STATUS").GetEditVal());
		assertEquals("1", Field(again, "URGENT").GetEditVal());
		// A submitted record reopens without a save button.
		assertNull(again.findViewById(R.drawable.bt_save));
	}

	@Test
	public void columnActionMarksTheNoteUrgent() throws Exception {
		DataEdit edit = Open(Module(1003), 1);
		// Pressing the column's control runs its action and reloads the form.
		Reload(edit, () -> TestLogin.Press(Field(edit, "URGENTSET").Control()));
		assertEquals("1", Field(edit, "URGENT").GetEditVal());
	}

	@Test
	public void saveIsRefusedForAnEmptyRequiredFieldOrAnUnknownStore() throws Exception {
		Module(1003);
		Tool(main, R.drawable.bt_insert);
		DataEdit edit = Edit(Started(main, DataEdit.class));
		// A save with the required store empty is refused before anything is stored.
		Tool(edit, R.drawable.bt_save);
		assertEquals("门店不能为空！", TestLogin.Dialog());
		Field(edit, "STOREID").SetText("西门店");
		Tool(edit, R.drawable.bt_save);
		assertEquals("门店(西门店)不存在或已作废", TestLogin.Dialog());
		// ItemId stays 0, so neither refused save created a record.
		assertEquals(0, edit.ItemId);
	}

	@Test
	public void searchByStoresPickedInTheSelector() throws Exception {
		DataList list = Module(1003);
		Tool(main, R.drawable.bt_search);
		Pick(main, Search(list, "STOREID"), (selector, rows) -> {
			// Checking a row and pressing select returns checked rows, unlike the double tap that
			// picks one.
			rows.setItemChecked(0, true);
			Tool(selector, R.drawable.bt_select);
		});
		TestLogin.Press(list.getView().findViewById(R.id.btSearch));
		TestLogin.Await(() -> list.B.DataTable().size() == 1);
		assertEquals("东门店", list.B.DataTable().get(0).get("F2"));
	}

	@Test
	public void cubeSummaryIsMadeAndListed() throws Exception {
		main.OpenModule(1008);
		// The cube fragment has two builders; B2 holds the summary, which must be loaded before
		// the search.
		TestLogin.Await(() -> Cube() != null && Cube().B2 != null && Cube().B2.DataTable() != null);
		ViewGroup dates = (ViewGroup) Cube().B._SearchPanels.get(0).Control();
		assertTrue(dates.getChildAt(2).isShown()); // the range's end
		Tool(main, R.drawable.bt_search);
		TestLogin.Await(() -> Cube().B2.DataTable().size() == 1);
		// The summary is shown as a web page whose Url extra is fetched over HTTP and read whole
		// as UTF-8.
		Intent web = Started(main, ViewWeb.class);
		String page = new String(new java.net.URL(web.getStringExtra("Url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<td>东门店</td><td>牛仔裤</td><td>1</td><td>199</td>"));
		assertTrue(page, page.contains("<td>总店</td><td>圆领T恤</td><td>5</td><td>495</td>"));
	}

	@Test
	public void biBoardShowsItsGridAndChart() throws Exception {
		main.OpenModule(1009);
		// Module 1009 starts a DataBI activity instead of a fragment, so it is built from the
		// recorded intent.
		DataBI bi = Robolectric.buildActivity(DataBI.class, Started(main, DataBI.class)).setup().get();
		// BS maps ids to builders, filled as each part loads.
		TestLogin.Await(() -> bi.BS.containsKey(9802) && bi.BS.get(9802).DataTable() != null);
		assertEquals(2, bi.BS.get(9802).DataTable().size());
		assertEquals("总店", bi.BS.get(9802).DataTable().get(0).get("F1"));
		assertEquals("495", bi.BS.get(9802).DataTable().get(0).get("F3"));
		// The chart tab builds its view only once selected, so the wait covers both the child view
		// and its data.
		bi._vpTab.setCurrentItem(1);
		LinearLayout day = bi._vpTab.findViewWithTag("TAB_9803");
		TestLogin.Await(() -> day.getChildCount() > 0 && ((LineChartView) day.getChildAt(0)).lineChartData != null);
		List<Line> lines = ((LineChartView) day.getChildAt(0)).lineChartData.getLines();
		assertEquals(2, lines.size());
		assertEquals(3, lines.get(1).values.size());
		// The delta of 0 requires the exact value.
		assertEquals(396f, lines.get(1).values.get(0).y, 0);
	}

	@Test
	public void reportGridShowsTheDetailAsAMatrix() throws Exception {
		DataList list = Module(1003);
		ListView rows = list.getView().findViewById(R.id.listViewEx);
		// A single press selects the row without opening it.
		TestLogin.PressRow(rows, 2, 1);
		Tool(main, R.drawable.bt_others);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-12, 0);
		RdlcGrid grid = Robolectric.buildActivity(RdlcGrid.class, Started(main, RdlcGrid.class)).setup().get();
		assertEquals("合计：1 款  数量：4  金额：396", ((TextView) grid.findViewById(R.id.lbMsg)).getText().toString());
		// Pressing ckAllSize in the grid must not change Const.SELECT_MULTI.
		TestLogin.Press(grid.findViewById(R.id.ckAllSize));
		assertFalse(Const.SELECT_MULTI()); // lists' 多选 stays as it was
	}

	@Test
	public void approvalStepSendsTheAdjustmentToTheReviewer() throws Exception {
		DataEdit edit = Open(Module(9105), 0);
		Tool(edit, R.drawable.bt_flow);
		TestLogin.Await(() -> edit.TableId == 371 && Console(edit) != null && Console(edit).findViewById(R.id.btNext).isShown());
		assertEquals("当前步骤为第1步 制单", ((TextView) Console(edit).findViewById(R.id.lbCur)).getText().toString());
		// The last CheckBox inside plNext is the next step's choice; the press must check it.
		CheckBox next = Last(Console(edit).findViewById(R.id.plNext), CheckBox.class);
		TestLogin.Press(next);
		assertEquals("审核", next.getText().toString());
		assertTrue(next.isChecked());
		TestLogin.Press(Console(edit).findViewById(R.id.btNext));
		assertEquals("确定要提交本流程？", TestLogin.Yes());
		TestLogin.Await(edit::isFinishing);
		DataEdit again = Open(Fragment(9105), 0);
		// After the step is passed on, the record reopens read-only for the sender.
		assertNull(again.findViewById(R.drawable.bt_save)); // the reviewer's step is not yet to do
		Tool(again, R.drawable.bt_flow);
		TestLogin.Await(() -> again.TableId == 371 && Console(again) != null && Console(again).findViewById(R.id.lbCur).isShown());
		assertEquals("当前步骤为第2步 审核", ((TextView) Console(again).findViewById(R.id.lbCur)).getText().toString());
	}

	static FlowConsole Console(DataEdit edit) {
		// Searches the whole window, so the console is found wherever it is attached; null while
		// it is not open.
		return Last(edit.getWindow().getDecorView(), FlowConsole.class);
	}

	DataCube Cube() {
		return (DataCube) main.getSupportFragmentManager().findFragmentByTag("1008");
	}

	@Test
	public void modulesOpenedFromAnotherScreenUseTheListAndCubeActivities() throws Exception {
		DataEdit edit = Open(Module(1003), 0);
		// Opened from DataEdit, a module starts its own DataList_UI activity rather than a
		// fragment in main.
		edit.OpenModule(1003);
		DataList_UI list = Robolectric.buildActivity(DataList_UI.class, Started(edit, DataList_UI.class)).setup().get();
		TestLogin.Await(() -> list.B != null && list.B.DataTable() != null);
		assertEquals(3, list.B.DataTable().size());
		edit.OpenModule(1008);
		DataCube_UI cube = Robolectric.buildActivity(DataCube_UI.class, Started(edit, DataCube_UI.class)).setup().get();
		TestLogin.Await(() -> cube.B2 != null && cube.B2.DataTable() != null);
		Tool(cube, R.drawable.bt_search);
		TestLogin.Await(() -> cube.B2.DataTable().size() == 1);
	}

	@Test
	public void messagesTabListsTheUsersMessages() throws Exception {
		// Tab index 2 shows the fragment tagged "Message".
		TestLogin.PressTab(main.getTabHost(), 2);
		TestLogin.Await(() -> Fragment("Message") != null && Fragment("Message").B != null && Fragment("Message").B.DataTable() != null);
		assertEquals(1, Fragment("Message").B.DataTable().size());
		assertEquals("欢迎", Fragment("Message").B.DataTable().get(0).get("F1"));
	}

	@Test
	public void cubeOpenedWithACascadeKeepsIt() throws Exception {
		DataEdit edit = Open(Module(1003), 0);
		// The second argument is kept on the cube builder as _cascadeSql, unchanged.
		edit.OpenModule(1008, "BUSOUTCUBE.STOREID=2");
		DataCube_UI cube = Robolectric.buildActivity(DataCube_UI.class, Started(edit, DataCube_UI.class)).setup().get();
		TestLogin.Await(() -> cube.B2 != null && cube.B2.DataTable() != null);
		assertEquals("BUSOUTCUBE.STOREID=2", cube.B._cascadeSql);
	}
}
