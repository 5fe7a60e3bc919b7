/*
 * Walks the shopping-guide module through its screens as a user would. Before each test, open()
 * opens module 1005 from the main form and builds the VipMain activity that form started. Each
 * test taps tiles, rows and buttons through TestLogin, builds each screen a tap started from the
 * intent the starting activity recorded, and passes results back with receiveResult, because the
 * test host delivers none between activities it did not launch. Waits on the main looper (row
 * counts, fragments present) come before every assertion on loaded data.
 */
package veltefen.winvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

import veltefen.control.GridAdapterEx;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.winui.DataEdit;
import veltefen.winui.FormMain;
import veltefen.winui.GenericScreensTest;
import veltefen.winui.MainWindowTest;
import veltefen.winui.R;
import veltefen.winui.RecordActionsTest;
import veltefen.winui.TestLogin;

/** The shopping guide, from VipMain as FormMain opens it, against the stand-in. */
public class VipTest extends MainWindowTest {
	/**
	 * The module's main activity, rebuilt for each test by open(); Fragment() and the tab presses
	 * look inside it.
	 */
	VipMain vip;

	@Before
	public void open() throws Exception {
		main.OpenModule(1005);
		// The test host records OpenModule's start request on main but launches nothing, so the
		// activity is built here from that intent.
		vip = Start(main, VipMain.class);
	}

	/** The next activity of that class the form started, built as the system would. */
	static <T extends Activity> T Start(Activity form, Class<T> cls) {
		// setup() takes the activity through create, start and resume to visible before a user
		// could tap it. The form must have started an activity of that class.
		return Robolectric.buildActivity(cls, Started(form, cls)).setup().get();
	}

	static Intent Started(Activity form, Class<?> cls) {
		// Pops the recorded intents in order and drops any for other classes, so a later call no
		// longer sees them. For example, with DataEdit then VipAdd recorded, asking for VipAdd
		// discards DataEdit's intent. Returns null when the queue is empty.
		for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
		return null;
	}

	VipHome Home() throws InterruptedException {
		// Right after setup, the home fragment may not exist yet or may not have built its grid;
		// both are waited for.
		TestLogin.Await(() -> Fragment(VipHome.class) != null && Fragment(VipHome.class).gvHome != null);
		return Fragment(VipHome.class);
	}

	<T extends Fragment> T Fragment(Class<T> cls) {
		// Returns the first fragment that is an instance of cls (subclasses count), or null.
		for (Fragment f : vip.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return cls.cast(f);
		return null;
	}

	/** Taps the home tile of that name and returns the screen it opens. */
	<T extends Activity> T Tile(String name, Class<T> cls) throws Exception {
		VipHome home = Home();
		// The tile's row is where its name stands in the adapter's Texts list: the third text taps
		// position 2.
		TestLogin.PressRow(home.gvHome, ((GridAdapterEx) home.gvHome.getAdapter()).Texts.indexOf(name), 1);
		return Start(vip, cls);
	}

	static void Rows(ListView list, int count) throws InterruptedException {
		// Footer views are left out of the count, so 20 records plus a footer count as 20. Only an
		// exact match ends the wait.
		TestLogin.Await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count);
	}

	static String Row(VipListView list, int position, String column) {
		// Reads the record behind the row from the list's adapter, not the text drawn in the row.
		return list.listAdapter.getItem(position).get(column);
	}

	static String Text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Matches panels on their column's ColumnName; returns null when no panel has it.
	 */
	static PanelEx Field(VipAdd add, String column) {
		for (PanelEx pl : add.panels)
			if (pl.C.ColumnName.equals(column)) return pl;
		return null;
	}

	VipSearch Search(String key) throws Exception {
		VipSearch search = Tile("会员列表", VipSearch.class);
		// The unfiltered first page of 20 rows is waited for, so the keyword search runs after
		// that load.
		Rows(search.listView, 20);
		search.txKey.setText(key);
		TestLogin.Press(search.findViewById(R.id.btKey));
		return search;
	}

	@Test
	public void homeShowsTheStoresTotals() throws Exception {
		VipHome home = Home();
		TestLogin.Await(() -> !Text(home.txQty).isEmpty());
		assertEquals("698", Text(home.txFAMT));
		assertEquals("27", Text(home.txQty));
		assertEquals("1", Text(home.txQty2));
	}

	@Test
	public void sleepingMembersLoadTheirSecondPage() throws Exception {
		VipList list = Tile("休眠激活", VipList.class);
		Rows(list.vipListView, 20);
		assertEquals("合计：25 人", Text(list.findViewById(R.id.listFoot)));
		assertEquals("王五", Row(list.vipListView, 0, "TITLE"));
		// Scrolls 60 pixels at a time, at most 50 steps, and stops as soon as the count moves off
		// the first page of 20. Rows then waits for all 25, the total the footer shows.
		for (int i = 0; i < 50 && list.vipListView.listAdapter.getCount() == 20; i++) {
			list.vipListView.scrollListBy(60); // a finger moving the list up
			shadowOf(Looper.getMainLooper()).idle();
		}
		Rows(list.vipListView, 25);
		assertEquals("会员24", Row(list.vipListView, 24, "TITLE"));
	}

	@Test
	public void searchByKeywordFindsTheMember() throws Exception {
		VipSearch search = Search("李四");
		Rows(search.listView, 1);
		assertEquals("李四　V0002", Row(search.listView, 0, "TITLE"));
	}

	@Test
	public void memberAddedWithTwoTagsIsFoundBySearch() throws Exception {
		VipSearch search = Search("");
		TestLogin.Press(search.findViewById(R.id.btAdd));
		// The same request intent is kept for receiveResult below.
		Intent request = Started(search, VipAdd.class);
		VipAdd add = Robolectric.buildActivity(VipAdd.class, request).setup().get();
		Field(add, "VIPNAME").SetText("赵六");
		Field(add, "MOBIL").SetText("13900000009");
		VipTag tag = Tags(add);
		TestLogin.Press(tag.chks.get(1));
		TestLogin.Press(tag.chks.get(3));
		Choose(add, tag);
		assertEquals("商务,爱折扣", add.plTag.ControlText());
		TestLogin.Press(add.findViewById(R.id.btAdd));
		TestLogin.Await(add::isFinishing);
		// The add screen's result is handed back as cancelled with no data; the search by the new
		// name is run by the test itself.
		shadowOf(search).receiveResult(request, Activity.RESULT_CANCELED, null);
		search.txKey.setText("赵六");
		TestLogin.Press(search.findViewById(R.id.btKey));
		Rows(search.listView, 1);
		// The list's MSG joins the tags with a full-width comma, while the tag field above shows
		// them with a plain comma.
		assertTrue(Row(search.listView, 0, "MSG"), Row(search.listView, 0, "MSG").endsWith("商务，爱折扣"));
	}

	/**
	 * Set by Tags and read by Choose, so Choose answers the request that opened the picker; Tags
	 * must run first.
	 */
	Intent tagRequest;

	/** Taps the tag field's button and returns the tag picker it opens, its tags loaded. */
	VipTag Tags(VipAdd add) throws Exception {
		// The tag field's picker button is the last ImageViewEx inside plTag.
		TestLogin.Press(GenericScreensTest.Last(add.plTag, ImageViewEx.class));
		tagRequest = Started(add, VipTag.class);
		VipTag tag = Robolectric.buildActivity(VipTag.class, tagRequest).setup().get();
		// The checkboxes are filled after setup, so their presence is waited for.
		TestLogin.Await(() -> tag.chks.size() > 0);
		return tag;
	}

	/** Presses OK in the tag picker and hands its answer back to the form. */
	void Choose(VipAdd add, VipTag tag) throws Exception {
		TestLogin.Press(tag.findViewById(R.id.btOK));
		// Carries the picker's result code and data to the form, as finishing the picker would.
		shadowOf(add).receiveResult(tagRequest, shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());
	}

	/** The member's card, opened from the search list's first row (the member who spent most). */
	VipEdit Card() throws Exception {
		VipSearch search = Search("");
		TestLogin.PressRow(search.listView, 0, 1);
		return Start(search, VipEdit.class);
	}

	@Test
	public void memberCardShowsTheSummary() throws Exception {
		VipEdit card = Card();
		assertEquals("张三", card.getTitle().toString());
		String info = Text(card.findViewById(R.id.txVipInfo));
		assertTrue(info, info.contains("卡号：V0001\n类型：金卡会员\n导购：李导购\n累计消费：2 次 498 元"));
		assertTrue(info, info.endsWith("标签：休闲，老顾客"));
	}

	@Test
	public void followUpIsRecordedAndListed() throws Exception {
		// Tab 1 of the module's tab bar holds the follow-up fragment, whose list is built only
		// once the tab is shown.
		TestLogin.PressTab(vip.getTabHost(), 1);
		TestLogin.Await(() -> Fragment(VipFollow.class) != null && Fragment(VipFollow.class).vipListView != null);
		VipFollow follow = Fragment(VipFollow.class);
		Rows(follow.vipListView, 2);
		TestLogin.Press(follow.getView().findViewById(R.id.btAdd));
		Intent request = Started(vip, DataEdit.class);
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, request).setup().get();
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		// Eight digits, year then month then day, the form the DAYLY field takes and the list's
		// TITLE shows.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		RecordActionsTest.Field(edit, "VIPID").SetText("王五");
		RecordActionsTest.Field(edit, "DAYLY").SetText(today);
		RecordActionsTest.Field(edit, "MEMO").SetText("邀请参加店庆");
		// The save and close buttons are found inside plAction by drawable ids used as their view
		// ids.
		TestLogin.Press(edit.findViewById(R.id.plAction).findViewById(R.drawable.bt_save));
		// Saving is complete once the record has a positive ItemId and the form has rebuilt its
		// panels out of add mode.
		TestLogin.Await(() -> edit.ItemId > 0 && edit.B._editPanels != null && !edit.B._IsAdd);
		TestLogin.Press(edit.findViewById(R.id.plAction).findViewById(R.drawable.bt_close));
		// vip started the edit screen, so its result goes back to vip, which lets the follow-up
		// list reload.
		shadowOf(vip).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		Rows(follow.vipListView, 3);
		// The new follow-up comes first, titled with the member's name, a full-width space and the
		// date.
		assertEquals("王五　" + today, Row(follow.vipListView, 0, "TITLE"));
		assertEquals("邀请参加店庆", Row(follow.vipListView, 0, "MSG"));
	}

	@Test
	public void ownTagIsAddedAndDeleted() throws Exception {
		TestLogin.Press(Home().getView().findViewById(R.id.btAdd));
		VipAdd add = Start(vip, VipAdd.class);
		VipTag tag = Tags(add);
		TestLogin.Press(tag.findViewById(R.id.btAdd));
		Intent request = Started(tag, VipTagMy.class);
		VipTagMy my = Robolectric.buildActivity(VipTagMy.class, request).setup().get();
		// The editor starts with one own tag; adding gives two rows, and deleting row 0 leaves
		// only the new tag.
		TestLogin.Await(() -> my.plMain.getChildCount() == 1);
		my.txAdd.setText("爱运动");
		TestLogin.Press(my.findViewById(R.id.btAdd));
		TestLogin.Await(() -> my.plMain.getChildCount() == 2);
		// Each row's delete button is its last ImageViewEx; Yes confirms the question and returns
		// its text.
		TestLogin.Press(GenericScreensTest.Last(my.plMain.getChildAt(0), ImageViewEx.class));
		assertEquals("确认要删除？", TestLogin.Yes());
		TestLogin.Await(() -> my.plMain.getChildCount() == 1);
		assertEquals("爱运动", Text(((ViewGroup) my.plMain.getChildAt(0)).getChildAt(0)));
		// Handing the editor's result to the picker makes it reload; the new tag is expected last,
		// making six boxes.
		shadowOf(tag).receiveResult(request, Activity.RESULT_CANCELED, null);
		TestLogin.Await(() -> "爱运动".equals(Text(tag.chks.get(tag.chks.size() - 1))));
		assertEquals(6, tag.chks.size());
	}

	@Test
	public void templateIsFilledForTheMemberAndSent() throws Exception {
		VipEdit card = Card();
		VipSms sms = Template(card, R.id.btMsg);
		assertEquals("张三您好，总店新品已到店，欢迎光临！导购管理员", Text(sms.txSms));
		TestLogin.Press(sms.findViewById(R.id.btOK));
		// Confirming an SMS template starts a SENDTO intent to the member's number, with the
		// filled text as sms_body.
		Intent send = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("smsto:13900000001", send.getDataString());
		assertEquals(Text(sms.txSms), send.getStringExtra("sms_body"));
		// by WeChat: the member's WeChat id is copied, and WeChat (the stand-in) is not installed
		TestLogin.Press(Template(card, R.id.btWx).findViewById(R.id.btOK));
		assertEquals("没有安装微信 (WeChat is not installed)", TestLogin.Dialog());
		// Before the WeChat check fails, the member's WeChat id is on the clipboard.
		assertEquals("zhangsan_wx", ((ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	/** Taps the card's button to the message screen and the first template there. */
	static VipSms Template(VipEdit card, int button) throws Exception {
		TestLogin.Press(card.findViewById(button));
		VipSms sms = Start(card, VipSms.class);
		// Each template page in the pager is tagged List_N; the first page's first row is chosen.
		TestLogin.Await(() -> sms._vpTab.findViewWithTag("List_0") != null);
		TestLogin.PressRow(sms._vpTab.findViewWithTag("List_0"), 0, 1);
		return sms;
	}

	@Test
	public void memberWithoutANameIsRefused() throws Exception {
		TestLogin.Press(Home().getView().findViewById(R.id.btAdd));
		VipAdd add = Start(vip, VipAdd.class);
		Field(add, "MOBIL").SetText("13900000009");
		TestLogin.Press(add.findViewById(R.id.btAdd));
		// Without a name, saving shows this message and leaves the add screen open.
		assertEquals("姓名不能为空！", TestLogin.Dialog());
		assertFalse(add.isFinishing());
	}
}
