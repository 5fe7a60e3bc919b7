package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import veltefen.common.Func;
import veltefen.winfrag.DataList;

/**
 * The generic list past its first page: expense notes (module 9210, 45 rows) loaded
 * 20 at a time on the phone, sorted by a header tap on the pad's grid and opened there in the
 * record screen; module 9211 lists the same rows from a table flagged NoSort.
 */
public class ListPagingTest extends MainWindowTest {
	static final String PAD = "sw800dp-w1280dp-h800dp-land-mdpi";

	DataList Module(int id) throws Exception {
		main.OpenModule(id);
		TestLogin.Await(() -> Fragment(id) != null && Fragment(id).B != null && Fragment(id).B._rows != null);
		return Fragment(id);
	}

	DataList Fragment(int id) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
	}

	/** Scrolls to the list's end and taps the footer's "查看更多..."; waits for that many rows. */
	static void More(DataList list, int rows) throws InterruptedException {
		TestLogin.Await(() -> "查看更多...".equals(Footer(list)));
		TestLogin.Press(list.getView().findViewById(R.id.listViewEx).findViewById(R.id.textView1));
		TestLogin.Await(() -> list.B._rows.length == rows);
	}

	/** Scrolls to the list's end; the text of its footer (the load state) once it is on the screen. */
	static String Footer(DataList list) {
		ListView view = list.getView().findViewById(R.id.listViewEx);
		view.setSelection(view.getCount() - 1);
		TextView footer = view.findViewById(R.id.textView1);
		return footer != null && footer.isShown() ? footer.getText().toString() : null;
	}

	@Test
	public void secondPageLoadsTheNextTwentyAndTheLastTheRest() throws Exception {
		DataList list = Module(9210);
		assertEquals(20, list.B._rows.length);
		assertEquals("FY045", list.B._rows[0].get("F1"));
		String total = "合计：45 行　　金额：10350.00";
		TextView foot = list.getView().findViewById(R.id.listFoot);
		assertEquals(total, foot.getText().toString());
		More(list, 40);
		assertEquals("FY025", list.B._rows[20].get("F1"));
		More(list, 45);
		assertEquals("FY001", list.B._rows[44].get("F1"));
		assertEquals(total, foot.getText().toString());
		TestLogin.Await(() -> "没有更多了...".equals(Footer(list)));

		TestLogin.Press(main.findViewById(R.id.plAction).findViewById(R.drawable.bt_search));
		GenericScreensTest.Search(list, "STOREID").SetText("东门");
		TestLogin.Press(list.getView().findViewById(R.id.btSearch));
		TestLogin.Await(() -> list.B._rows.length == 15);
		assertEquals("合计：15 行　　金额：3580.00", foot.getText().toString());
		assertEquals(0, list.B.PageIndex);
		assertTrue(list.B.NoMore());
	}

	/**
	 * Taps the grid's header cell of that column twice (a double tap sorts, as a double tap on a
	 * row opens it), after a pause that keeps it apart from the taps before.
	 */
	static void Sort(DataList list, int column) throws InterruptedException {
		ViewGroup head = list.getView().findViewById(R.id.listHead).findViewById(R.id.txViews);
		Thread.sleep(300);
		TestLogin.Press(head.getChildAt(column), 2);
	}

	static void Sorted(DataList list, int column) throws InterruptedException {
		Object[] rows = list.B._rows;
		Sort(list, column);
		TestLogin.Await(() -> list.B._rows != rows);
	}

	@Test
	@Config(qualifiers = PAD)
	public void headerTapSortsThePadsGridItsTopRowOpensAndPagesFollowTheOrder() throws Exception {
		assertTrue(Func.IsPad);
		DataList list = Module(9210);
		Sorted(list, 2);
		assertEquals("FY033", list.B._rows[0].get("F1"));
		assertEquals("10", list.B._rows[0].get("F3"));
		Sorted(list, 2);
		assertEquals("FY013", list.B._rows[0].get("F1"));
		TestLogin.PressRow(list.getView().findViewById(R.id.listViewEx), 0, 2);
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, GenericScreensTest.Started(main, DataEdit.class)).setup().get();
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		assertEquals("FY013", edit.B._editPanels.get(0).GetEditVal());
		assertEquals("450", edit.B._editPanels.get(2).GetEditVal());
		More(list, 40);
		assertEquals("250", list.B._rows[20].get("F3"));
		View foot = list.getView().findViewById(R.id.listFoot);
		assertEquals("45", ((TextView) foot.findViewById(R.id.txNo)).getText().toString());
		assertEquals("10350.00", ((TextView) foot.findViewById(92103)).getText().toString());
	}

	@Test
	@Config(qualifiers = PAD)
	public void headerTapDoesNotSortATableFlaggedNoSort() throws Exception {
		DataList list = Module(9211);
		String order = list.B.sortCol;
		Sort(list, 2);
		assertEquals(order, list.B.sortCol);
	}
}
