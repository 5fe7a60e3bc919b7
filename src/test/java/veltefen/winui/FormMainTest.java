/*
 * Exercises FormMain, the logged-in main window that MainWindowTest provides as main. It covers
 * the menu tree, opening modules by id, the cap on open list modules, favourites and the
 * open-modules list, URL reports in ViewWeb, and the upgrade download. Open calls OpenModule,
 * idles the main looper so posted work runs, and returns the next started intent, or null when the
 * module opened as a fragment inside main. Items and Tap read and drive a GridViewEx through its
 * GridAdapterEx. Func.AllModule and Func.RunModule are static state that the tests both read and
 * change.
 */
package veltefen.winui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import veltefen.common.Func;
import veltefen.common.Module;
import veltefen.common.enums.ContentType;
import veltefen.control.GridAdapterEx;
import veltefen.control.GridViewEx;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;
import veltefen.winfrag.MenuFavor;
import veltefen.winfrag.MenuTree;
import veltefen.winorder.OrdIndex;
import veltefen.winvip.VipMain;

public class FormMainTest extends MainWindowTest {

	/** Opens the module and returns the screen it starts (null when it opens in the list tab). */
	Intent Open(int moduleId) throws InterruptedException {
		main.OpenModule(moduleId);
		// Idling runs the work OpenModule posts before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	static List<String> Items(GridViewEx grid) {
		// The grid's labels are the adapter's Texts list.
		return ((GridAdapterEx) grid.getAdapter()).Texts;
	}

	static void Tap(GridViewEx grid, int position, boolean longPress) {
		// Builds the item view straight from the adapter and calls the click or long-click
		// handling directly, so items that are not laid out on screen can still be tapped.
		View item = grid.getAdapter().getView(position, null, grid);
		if (longPress) grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, position);
		else grid.performItemClick(item, position, position);
	}

	@Test
	public void mainWindowShowsTheTopModulesMenu() throws Exception {
		assertEquals("零售管理", main.getTitle().toString());
		// The top menu is a MenuTree fragment tagged "1", with one ViewPager page per group.
		MenuTree tree = (MenuTree) main.getSupportFragmentManager().findFragmentByTag("1");
		ViewPager pages = tree.getView().findViewById(R.id.vp);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("业务", pages.getAdapter().getPageTitle(0));
		assertEquals("查询", pages.getAdapter().getPageTitle(1));
		ViewGroup sections = (ViewGroup) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
		assertEquals("门店", ((TextView) sections.getChildAt(0)).getText().toString());
		GridViewEx buttons = (GridViewEx) sections.getChildAt(1);
		assertEquals(List.of("零售收银", "销售开单", "发货单", "修改密码", "调价单"), Items(buttons));
		// Position 3 is 修改密码, which starts ChangePswd.
		Tap(buttons, 3, false);
		assertEquals(ChangePswd.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onBackPressed();
		assertEquals("确认退出吗？", TestLogin.Yes());
		assertTrue(main.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main); // the host ends it
		// Once main is destroyed, no receiver may stay registered for this refresh action.
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).isEmpty());
	}

	@Test
	public void modulesReachEachKindOfScreen() throws Exception {
		// a screen named by the module, DataEdit with its record, BI, and the two "菜单-" rows
		Object[][] screens = { { 1001, PosMain.class }, { 1011, DataEdit.class }, { 1009, DataBI.class },
				{ 1005, VipMain.class }, { 1006, OrdIndex.class } };
		// Each module id must start the activity paired with it.
		for (Object[] screen : screens) {
			Intent intent = Open((Integer) screen[0]);
			assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
		}
		DataEdit message = Robolectric.buildActivity(DataEdit.class, Open(1011)).setup().get();
		TestLogin.Await(() -> message.B != null && message.B._editPanels != null);
		// The DataEdit module opens its record, whose first field holds 欢迎.
		assertEquals("欢迎", message.B._editPanels.get(0).GetEditVal());
		// The BI module passes its report table 9801 as the TableId extra.
		assertEquals(9801, Open(1009).getIntExtra("TableId", 0));
		// List and cube modules start no activity. Instead they add a fragment to main, tagged
		// with the module id.
		assertNull(Open(1003));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("1003") instanceof DataList);
		assertNull(Open(1008));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("1008") instanceof DataCube);

		// From another screen: a module not loaded yet comes from GetSameMod.
		ChangePswd other = Robolectric.buildActivity(ChangePswd.class).setup().get();
		other.OpenModule(1447);
		Intent list = shadowOf(other).getNextStartedActivity();
		assertEquals(DataList_UI.class.getName(), list.getComponent().getClassName());
		assertEquals(1447, list.getIntExtra("TableId", 0));
		// The list screen built from that intent loads rows for table 1447.
		DataList_UI parms = Robolectric.buildActivity(DataList_UI.class, list).setup().get();
		TestLogin.Await(() -> parms.B != null && parms.B.DataTable() != null);
		assertTrue(parms.B.DataTable().size() > 0);
	}

	@Test
	public void openListModulesAreCappedAtNine() throws Exception {
		// Registers ten list modules on content 297 and opens each one. Only the nine most recent
		// stay open, so the oldest, 9001, leaves RunModule and loses its fragment, and 9002
		// becomes the first.
		for (int id = 9001; id <= 9010; id++) {
			Module mod = new Module();
			mod.ID = id;
			mod.DispName = "列表" + id;
			mod.ContentType_2 = ContentType.List;
			mod.ContentId = 297;
			Func.AllModule.put(id, mod);
			Open(id);
		}
		assertEquals(9, Func.RunModule.size());
		assertEquals(9002, Func.RunModule.get(0).ID);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("9001"));
		// The most recently opened list is the visible fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("9010").isVisible());
	}

	@Test
	public void favouritesAndOpenModules() throws Exception {
		// Module 1866 opens MatrixStyle, whose favourites menu item adds it to the favourites.
		MatrixStyle style = Robolectric.buildActivity(MatrixStyle.class, Open(1866)).setup().get();
		shadowOf(style).clickMenuItem(R.drawable.bt_favs);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// 1008 opens as a list fragment and so joins the open modules.
		Open(1008);

		// Tab 3 holds the MenuFavor fragment.
		TestLogin.PressTab(main.getTabHost(), 3);
		MenuFavor favor = (MenuFavor) main.getSupportFragmentManager().findFragmentByTag("MenuFavor");
		GridViewEx favourites = favor.getView().findViewById(R.id.gvFavor);
		assertEquals(List.of("零售收银", "商品查询"), Items(favourites));
		Tap(favourites, 1, false);
		assertEquals(MatrixStyle.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A tap opens the favourite. A long press asks to remove it, and once confirmed only 零售收银
		// is left.
		Tap(favourites, 1, true);
		assertEquals("确认要取消收藏？", TestLogin.Yes());
		assertEquals(List.of("零售收银"), Items(favourites));

		((TextView) favor.getView().findViewById(R.id.txKey)).setText("查询");
		TestLogin.Press(favor.getView().findViewById(R.id.btSearch));
		assertEquals(List.of("零售收银"), Items((GridViewEx) favor.getView().findViewById(R.id.gvFavor)));
		assertEquals(List.of("商品查询", "单款零售查询"), Items((GridViewEx) favor.getView().findViewById(R.id.gvSearch)));

		GridViewEx open = favor.getView().findViewById(R.id.gvRun);
		assertEquals(List.of("发货分析"), Items(open));
		// A long press on the open list asks to close it. Once confirmed, RunModule is empty and
		// the 1008 fragment is gone.
		Tap(open, 0, true);
		assertEquals("确认要关闭列表？", TestLogin.Yes());
		assertTrue(Func.RunModule.isEmpty());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("1008"));
	}

	@Test
	public void urlModuleOpensTheBackEndsPageInViewWeb() throws Exception {
		Intent intent = Open(1010);
		String url = intent.getStringExtra("Url");
		// The report URL is the back end's address plus the report page, carrying the user's token
		// and the module id.
		assertEquals(FormBase.DB.POSTURL + "/WebMobile/Report.aspx?token=" + FormBase.User.Token + "&modid=1010", url);
		ViewWeb web = Robolectric.buildActivity(ViewWeb.class, intent).setup().get();
		assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
		assertEquals("网页报表", web.getTitle().toString());
		// Copy puts the loaded URL on the clipboard, and Close finishes the screen.
		shadowOf(web).clickMenuItem(R.id.btCopy);
		assertEquals(url, ((ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		shadowOf(web).clickMenuItem(R.id.btClose);
		assertTrue(web.isFinishing());
	}

	@Test
	public void upgradeIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Confirming the upgrade downloads the package into the cache directory and starts the
		// installer with the Android package MIME type.
		main.MenuClick(R.id.sys_update, "升级");
		assertEquals(main.getString(R.string.soft_update_info), TestLogin.Yes());
		TestLogin.Await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(main.getCacheDir(), "veltefen.winui.apk");
		assertTrue(install.getData().toString().endsWith("/veltefen.winui.apk"));
		// The downloaded file must match target/winui.ap_ byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("target/winui.ap_")), Files.readAllBytes(apk.toPath()));
	}
}
