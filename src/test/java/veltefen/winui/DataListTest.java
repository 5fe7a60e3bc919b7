package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;

@RunWith(RobolectricTestRunner.class)
public class DataListTest {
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

	DataList Module(int id) throws Exception {
		main.OpenModule(id);
		TestLogin.Await(() -> Fragment(id) != null && Fragment(id).B != null && Fragment(id).B.DataTable() != null);
		return Fragment(id);
	}

	DataList Fragment(Object tag) {
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tag));
	}

	@Test
	public void listModuleFromTheMenuShowsTheRows() throws Exception {
		DataList list = Module(1003);
		assertEquals(3, list.B.DataTable().size());
		assertEquals("FH24010301", list.B.DataTable().get(0).get("F1"));
		assertEquals("总店", list.B.DataTable().get(0).get("F2"));
	}

	@Test
	public void searchByStoreNarrowsTheList() throws Exception {
		DataList list = Module(1003);
		for (PanelEx pl : list.B._SearchPanels)
			if (pl.C.ColumnName.equals("STOREID")) pl.SetText("东门");
		list.getView().findViewById(R.id.btSearch).performClick();
		TestLogin.Await(() -> list.B.DataTable().size() == 1);
		assertEquals("FH24010201", list.B.DataTable().get(0).get("F1"));
	}

	/** A double tap on the row opens it in DataEdit, as the list does. */
	DataEdit Open(DataList list, int position) throws Exception {
		ListView rows = list.getView().findViewById(R.id.listViewEx);
		rows.performItemClick(null, position, 0);
		rows.performItemClick(null, position, 0);
		return Edit(Started(main, DataEdit.class));
	}

	DataEdit Edit(Intent intent) throws Exception {
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, intent).setup().get();
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		assertNull(TestLogin.Shown());
		return edit;
	}

	PanelEx Field(DataEdit edit, String column) {
		for (PanelEx pl : edit.B._editPanels)
			if (pl.C.ColumnName.equals(column)) return pl;
		return null;
	}

	void Tool(FormBase form, int button) {
		form.findViewById(R.id.plAction).findViewById(button).performClick();
	}

	@Test
	public void editedRecordIsSavedAndReloaded() throws Exception {
		DataEdit edit = Open(Module(1003), 1);
		assertEquals("FH24010201", Field(edit, "DOCNO").GetEditVal());
		Field(edit, "MEMO").SetText("补发");
		Tool(edit, R.drawable.bt_save);
		TestLogin.Await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		Tool(edit, R.drawable.bt_refresh);
		TestLogin.Await(() -> edit.B._editPanels != null && Field(edit, "MEMO") != null);
		assertEquals("补发", Field(edit, "MEMO").GetEditVal());
	}

	/** Taps the panel's selector button, picks the list row in the Selector and hands its answer back. */
	void Pick(FormBase form, PanelEx field, int position) throws Exception {
		Button(field).performClick();
		Intent request = Started(form, Selector.class);
		Selector selector = Robolectric.buildActivity(Selector.class, request).setup().get();
		TestLogin.Await(() -> selector.B != null && selector.B.DataTable() != null);
		ListView rows = selector.findViewById(R.id.listViewEx);
		rows.performItemClick(null, position, 0);
		rows.performItemClick(null, position, 0);
		shadowOf(form).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	/** The next activity the form started of that class (permission requests skipped). */
	static Intent Started(android.app.Activity form, Class<?> cls) {
		for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
		return null;
	}

	/** The panel's last image button (the selector's, after a drop-down's arrow). */
	static View Button(View view) {
		View found = view instanceof ImageViewEx ? view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View last = Button(((ViewGroup) view).getChildAt(i));
				if (last != null) found = last;
			}
		return found;
	}

	@Test
	public void addedRecordTakesTheStorePickedInTheSelector() throws Exception {
		DataList list = Module(1003);
		Tool(main, R.drawable.bt_insert);
		DataEdit edit = Edit(Started(main, DataEdit.class));
		Pick(edit, Field(edit, "STOREID"), 0);
		assertEquals("东门店", Field(edit, "STOREID").GetEditVal());
		Field(edit, "MEMO").SetText("新单");
		Tool(edit, R.drawable.bt_save);
		TestLogin.Await(() -> edit.ItemId > 0 && edit.B._editPanels != null && !edit.B._IsAdd);
		assertEquals(4, edit.ItemId);
		assertEquals("东门店", Field(edit, "STOREID").GetEditVal());
		assertTrue(Field(edit, "DOCNO").GetEditVal().startsWith("FH"));
	}

	@Test
	public void messagesTabListsTheUsersMessages() throws Exception {
		main.getTabHost().setCurrentTab(2);
		TestLogin.Await(() -> Fragment("Message") != null && Fragment("Message").B != null && Fragment("Message").B.DataTable() != null);
		assertEquals(1, Fragment("Message").B.DataTable().size());
		assertEquals("欢迎", Fragment("Message").B.DataTable().get(0).get("F1"));
	}
}
