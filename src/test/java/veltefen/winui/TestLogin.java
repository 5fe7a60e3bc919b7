package veltefen.winui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import veltefen.common.Func;
import veltefen.common.User;
import veltefen.common.util.DataRow;
import veltefen.control.TabPageIndicator;

/**
 * Test support: the back-end stand-in on a free loopback port, the state a licensed login leaves,
 * and waiting for the app's background work (UserWait) and its dialogs.
 */
public final class TestLogin {
	public static final String COMPANY = "100001", USER = "000", PASSWORD = "123456";

	private TestLogin() {}

	/** A freshly seeded stand-in; returns the address the login screen's server field takes. */
	public static String Server(StubServer server) throws Exception {
		return "127.0.0.1:" + server.start(0);
	}

	/**
	 * What CheckLogin leaves after a login the licence lets through. The stand-in never sells the
	 * mobile licence, so the test sets it on the user itself; no main code does.
	 */
	public static void Licensed(String address) throws Exception {
		// The host keeps FileProvider's roots from an earlier test, whose files dir is gone.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		FormBase.DB.SetPostUrl(address);
		DataRow dr = FormBase.DB.ExecuteDataRow("CheckLogin", COMPANY, USER, Func.Encrypt(PASSWORD), Func.IPHostv4(), "APP");
		FormBase.User = new User(dr);
		FormBase.User.IsApp = true;
		FormBase.DB.TOKEN = FormBase.User.Token;
		FormBase.UserId = FormBase.User.ID;
		FormBase.CID = FormBase.User.CID;
		Func.InitTradition(FormBase.User);
		Func.LoadModule(FormBase.DB.ExecuteTransMT("SysModule_GetAll", 4, FormBase.User.ID));
	}

	/** Runs the main looper until the condition holds (background work posts back to it); fails when it never does. */
	public static void Await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock moves: scrolls and animations end
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("waited 10 s in vain", done.getAsBoolean());
	}

	/**
	 * Taps the view as a user can: it has to be shown and have a size; it is scrolled into sight
	 * first, and the touch goes to its window where it is drawn.
	 */
	public static void Press(View view) throws InterruptedException {
		Press(view, 1);
	}

	/** Taps the view that many times in quick succession (a double tap). */
	public static void Press(View view, int taps) throws InterruptedException {
		Await(() -> view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		// Scrolls under way come to rest before a user's tap: the clock moves and a frame is drawn (the host draws none).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		View root = view.getRootView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		for (int i = 0; i < taps; i++) {
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent touch = MotionEvent.obtain(now, now, action, x, y, 0);
				root.dispatchTouchEvent(touch);
				touch.recycle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps the tab at that index of a page indicator (its tabs are the row inside it). */
	public static void PressTab(TabPageIndicator indicator, int index) throws InterruptedException {
		Press(((ViewGroup) indicator.getChildAt(0)).getChildAt(index));
	}

	/** Taps the tab at that index of a tab host's bar (the main window's 首页/列表/消息/我的). */
	public static void PressTab(TabHost host, int index) throws InterruptedException {
		Press(host.getTabWidget().getChildTabViewAt(index));
	}

	/** Taps the row at that position of a list that is shown (count times: a double tap opens a record). */
	public static void PressRow(AbsListView rows, int position, int count) throws InterruptedException {
		Await(() -> rows.isShown() && rows.getWidth() > 0 && rows.getHeight() > 0 && rows.getCount() > position);
		for (int i = 0; i < count; i++) rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, position);
	}

	/** Waits for a message dialog (not UserWait's spinner) and returns its text. */
	public static String Dialog() throws InterruptedException {
		Await(() -> Shown() != null);
		AlertDialog dialog = Shown();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Answers the question shown (after the background work before it) with OK; returns its text. */
	public static String Yes() throws InterruptedException {
		Await(() -> Shown() != null);
		AlertDialog dialog = Shown();
		String text = shadowOf(dialog).getMessage().toString();
		Press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		Await(() -> !dialog.isShowing());
		return text;
	}

	static AlertDialog Shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}
}
