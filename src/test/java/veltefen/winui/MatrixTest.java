package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import stubserver.StubServer;
import veltefen.control.ComboList;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;

@RunWith(RobolectricTestRunner.class)
/**
 * Matrix entry (issue 13): the style x colour x size screens, each from the document or module
 * that opens it, against the stand-in.
 */
public class MatrixTest {
	final StubServer server = new StubServer();
	FormMain main;

	@Before
	public void start() throws Exception {
		TestLogin.Licensed(TestLogin.Server(server));
		main = Robolectric.buildActivity(FormMain.class).setup().get();
		TestLogin.Dialog();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/** The module's first record, opened from its list with a double tap. */
	DataEdit Document(int module) throws Exception {
		main.OpenModule(module);
		TestLogin.Await(() -> List(module) != null && List(module).B != null && List(module).B.DataTable() != null);
		TestLogin.PressRow(List(module).getView().findViewById(R.id.listViewEx), 0, 2);
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, GenericScreensTest.Started(main, DataEdit.class)).setup().get();
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		return edit;
	}

	DataList List(int module) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(module));
	}

	/** The document's sub-table page (1, 2 ...), shown with its lines. */
	View Page(DataEdit edit, int page) throws Exception {
		edit.B._vpTab.setCurrentItem(page);
		TestLogin.Await(() -> edit.B._SubTables.opt(page - 1).B != null && edit.B._SubTables.opt(page - 1).B.DataTable() != null);
		return edit.B._vpTab.findViewWithTag("TAB_" + page);
	}

	/** The screen the form started, of that class. */
	static <T extends Activity> T Screen(Activity form, Class<T> cls) {
		return Robolectric.buildActivity(cls, GenericScreensTest.Started(form, cls)).setup().get();
	}

	/** Types into the picker, opens its drop-down and taps the first match. */
	static void Choose(Activity form, PanelEx field, String text) throws Exception {
		ComboList box = (ComboList) field.Control();
		box.setText(text);
		TestLogin.Press(box.findViewById(R.id.dropview_image3));
		TestLogin.Await(() -> Popup(form) != null && Popup(form).getCount() > 0);
		TestLogin.PressRow(Popup(form), 0, 1);
	}

	static ListView Popup(Activity form) {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(form.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return windows.isEmpty() ? null : GenericScreensTest.Last(windows.get(windows.size() - 1), ListView.class);
	}

	@Test
	public void quantitiesEnteredInTheGridBecomeTheDocumentsLines() throws Exception {
		DataEdit order = Document(9130);
		View lines = Page(order, 1);
		assertEquals(2, order.B._SubTables.opt(0).B.DataTable().size());
		TestLogin.Press(lines.findViewById(R.id.toolInsert));
		Intent request = GenericScreensTest.Started(order, MatrixGrid.class);
		MatrixGrid grid = Robolectric.buildActivity(MatrixGrid.class, request).setup().get();
		Choose(grid, grid.plStyle, "卫衣");
		TestLogin.Await(() -> grid.arRb.size() == 6);
		assertEquals("1", grid.arRb.get(0).getText().toString());
		TestLogin.Press(grid.arRb.get(4));
		TestLogin.Press(grid.findViewById(R.id.plNum).findViewWithTag("3"));
		TestLogin.Press(grid.findViewById(R.id.btOK));
		TestLogin.Await(grid::isFinishing);
		shadowOf(order).receiveResult(request, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		TestLogin.Await(() -> order.B._SubTables.opt(0).B.DataTable().size() == 3);
	}
}
