/*
 * Base activity for the app's forms: it wraps Android dialogs, toasts, preferences, intent extras,
 * resource lookup, the action bar and the soft keyboard behind one set of methods that subclasses
 * and helper objects call through the UIBase interface. Child windows are opened with OpenChild,
 * which packs named values into a Bundle. Results come back through onActivityResult, which routes
 * each request code to the CurPanel, CurB or B object that started the request, then clears
 * CurPanel and CurB. Static fields (DB, User, UserId, CID, FM, BARCOLOR) are shared by every form
 * in the process. It also handles the IData scanner broadcast lifecycle, printer service binding,
 * WeChat sharing and scan-mode menu choices.
 */
package veltefen.winui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import veltefen.api.ScannerInterface;
import veltefen.common.Const;
import veltefen.common.FrameManager;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.Module;
import veltefen.common.User;
import veltefen.common.enums.ContentType;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;
import veltefen.winpos.PrintHelper;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.service.PosprinterService;

/**
 * 窗体基类
 */
public class FormBase extends FragmentActivity implements UIBase {
	// (查询,系统)参数
	public int Query;

	// (查询,系统)参数
	public int TableId;

	// (查询,系统)参数
	public int ItemId;

	// (查询,系统)参数
	public int ModuleId;

	// (查询,系统)参数
	public String Query2;

	/**
	 * Used twice: as the IntentFilter action in IDataResume, and again as the action checked in
	 * ScannerResultReceiver.onReceive.
	 */
	private static final String RES_ACTION = "android.intent.action.SCANRESULT";
	/**
	 * Static, so every form in the process shares one provider and one logged-in user's ids;
	 * DoFavor, Logger and OpenModule read them.
	 */
	public static HttpProvider DB = new HttpProvider();
	public static User User;
	public static int UserId;
	public static int CID;
	public static FrameManager FM = new FrameManager();
	/**
	 * Values for the showtype argument of ShowInput; any other value leaves the input as plain
	 * text.
	 */
	public static int ShowString = 1;
	public static int ShowNumber = 2;
	public static int ShowPassword = 3;
	//条码扫描器
	ScannerInterface scanner;
	//台面标题条背景色
	public static Drawable BARCOLOR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置屏幕方向
		Func.SetOrient(this);
		// The bar drawable is loaded once and kept in a static field, so later forms reuse the
		// same Drawable instance.
		if (BARCOLOR==null){
			BARCOLOR = getContext().getResources().getDrawable(R.drawable.bar_bk);
		}
		// The login form is left out of the bar background.
		if (!(this instanceof CheckLogin))
			getActionBar().setBackgroundDrawable(BARCOLOR);

	}

	@Override
	@CallSuper
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On every finger-down anywhere in the window, the keyboard is hidden if a focused view
		// has a window token; the event is still passed on, so the touched view handles it
		// normally.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(
						this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Returns true only for an EditText when the touch lies outside its window rectangle; the
	 * comparisons are strict, so a touch exactly on an edge counts as outside. Example: a field at
	 * left 10, width 100 with a touch at x 110 gives right 110, 110 < 110 is false, so the result
	 * is true.
	 */
	private boolean isShouldHideSoftKeyBoard(View view, MotionEvent ev) {
		if (view != null && view instanceof EditText) {
			int[] location = { 0, 0 };
			view.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top
					+ view.getHeight(), right = left + view.getWidth();
			boolean flag = !(ev.getX() > left && ev.getX() < right
					&& ev.getY() > top && ev.getY() < bottom);
			return flag;
		}
		return false;
	}

	@SuppressLint("NewApi")
	public void NaviBack() {
		// Shows the back drawable as the bar icon and enables the home button;
		// onOptionsItemSelected turns the home click into onBackPressed.
		ActionBar ab = this.getActionBar();
		ab.setIcon(R.drawable.back);
		ab.setHomeButtonEnabled(true);
	}

	/**
	 * Restarts the app: an alarm fires the package's launch intent about 500 ms after System.exit
	 * kills the current process.
	 */
	public void Restart() {
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		PendingIntent intent = PendingIntent.getActivity(
				getApplicationContext(), 0, i,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
		System.exit(0);
	}

	/**
	 * 判断配置是否存在
	 */
	public Boolean HasAppSet(String name) {
		// All preference methods use the same private file name, so keys written by SetAppSet are
		// visible to every form.
		SharedPreferences pref = this.getSharedPreferences("veltefen.winui",
				MODE_PRIVATE);
		return pref.contains(name);
	}

	/**
	 * 读取配置
	 */
	public String GetAppSet(String name) {
		SharedPreferences pref = this.getSharedPreferences("veltefen.winui",
				MODE_PRIVATE);
		// A missing key reads as an empty string, so use HasAppSet to tell "absent" from "empty".
		return pref.getString(name, "");
	}

	public boolean GetAppSetFlg(String name) {
		SharedPreferences pref = this.getSharedPreferences("veltefen.winui",
				MODE_PRIVATE);
		return pref.getBoolean(name, false);
	}

	/**
	 * Unlike the one-argument form, def is returned only when the key is absent; a stored false
	 * still returns false.
	 */
	public boolean GetAppSetFlg(String name, boolean def) {
		SharedPreferences pref = this.getSharedPreferences("veltefen.winui",
				MODE_PRIVATE);
		if (pref.contains(name))
			return pref.getBoolean(name, false);
		else
			return def;
	}

	/**
	 * 写入配置
	 */
	public boolean SetAppSet(String name, Object val) {
		SharedPreferences pref = this.getSharedPreferences("veltefen.winui",
				MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// Booleans are stored as booleans so GetAppSetFlg can read them; any other non-null value
		// is stored as its toString text, and null writes nothing.
		if (val instanceof Boolean) {
			e.putBoolean(name, Func.ConvertFlg(val));
		} else if (val != null) {
			e.putString(name, val.toString());
		}
		// commit writes synchronously; the method reports true whatever the outcome.
		e.commit();
		return true;
	}

	public boolean ShowToast(Exception ex) {
		return ShowToast(Func.GetErrMsg(ex));
	}

	/**
	 * 显示警告
	 */
	@Override
	public boolean ShowWarning(Exception ex) {
		return ShowWarning(Func.GetErrMsg(ex));
	}

	/**
	 * 显示信息
	 */
	@Override
	public boolean ShowMessage(String msg, Object... argv) {
		return ShowMessage(null, msg, argv);
	}

	/**
	 * 显示信息对话框，可带参数
	 */
	public boolean ShowMessage(DialogInterface.OnClickListener yes, String msg, Object... argv) {

		// Level 2 gives a single OK button that runs yes, or just dismisses when yes is null.
		ShowDialog(2, yes, null, msg, argv);

		return true;
	}

	/**
	 * 显示警告
	 */
	@Override
	public boolean ShowWarning(String msg, Object... argv) {
		return ShowWarning(null, msg, argv);
	}

	/**
	 * 显示警告对话框，可带参数
	 */
	public boolean ShowWarning(DialogInterface.OnClickListener yes, String msg, Object... argv) {
		// Only this exact session-expired message text swaps the caller's listener for one that
		// opens the login form and closes this one.
		if ("令牌失效，或许有人在其他地方登录，请重新登录？".equals(msg)) {
			ShowDialog(1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenChild(CheckLogin.class, -1, null);
					Close();
				}
			}, null, msg, argv);
		} else
			ShowDialog(1, yes, null, msg, argv);

		// Returns false so callers can write "return ShowWarning(...)" inside a method that
		// reports failure.
		return false;
	}

	/**
	 * 显示询问窗口，可带参数
	 */
	@Override
	public void ShowQuestion(DialogInterface.OnClickListener yes, String msg,
							 Object... argv) {
		// Level 3 gives OK and Cancel; with this overload Cancel only dismisses.
		ShowDialog(3, yes, null, msg, argv);
	}

	@Override
	public void ShowQuestion(DialogInterface.OnClickListener yes,
							 DialogInterface.OnClickListener no, String msg, Object... argv) {
		ShowDialog(3, yes, no, msg, argv);
	}

	/**
	 * 显示信息框
	 */
	@Override
	public boolean ShowToast(String msg, Object... argv) {
		// Empty or null messages show nothing but still return true.
		if (!Func.IsNull(msg))
			Toast.makeText(this, Func.Format(msg, argv), Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * 显示信息框
	 */
	public boolean ShowToastShort(String msg, Object... argv) {
		if (!Func.IsNull(msg))
			Toast.makeText(this, Func.Format(msg, argv), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * 显示对话框
	 */
	public void ShowDialog(int level, final DialogInterface.OnClickListener yes,
						   final DialogInterface.OnClickListener no, String msg, Object... argv) {
		// Format runs only when arguments are given, so a message with format characters and no
		// arguments is shown as is.
		if (argv != null && argv.length > 0)
			msg = Func.Format(msg, argv);
		// Long messages keep only their last 10 "\r"-separated lines. Example: 15 lines keep
		// ary[5] to ary[14], each prefixed by '\r', behind a note that 5 lines were left out.
		String[] ary = Func.Split(msg, "\r");
		String msg1 = "";
		if (ary.length > 10) {
			for (int i = ary.length - 10; i < ary.length; i++) {
				msg1 = msg1 + '\r' + ary[i];
			}
			msg = "...... 前面省略 " + (ary.length - 10) + " 行" + msg1;
		}
		// A message empty after formatting shows no dialog, and yes never runs.
		if (!Func.IsNull(msg)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through its buttons and back cannot skip
			// the listener.
			builder.setCancelable(false);
			builder.setMessage(Func.GetErrMsg(msg));
			// A warning gets one button, labeled with Const.Cancel, that runs yes.
			if (level == 1) {
				builder.setTitle(Func.StrConv("警告"));
				builder.setNegativeButton(Const.Cancel, yes);
			} else if (level == 2) {
				builder.setTitle(Func.StrConv("提示"));
				builder.setPositiveButton(Const.OK, yes);
			} else {
				builder.setTitle(Func.StrConv("确认"));
				builder.setPositiveButton(Const.OK, yes);
				builder.setNegativeButton(Const.Cancel, no);
			}
			builder.create().show();
		}
	}

	/**
	 * 显示一个输入窗口
	 */
	@Override
	public void ShowInput(final DialogInterface.OnClickListener yes, int showtype,
						  String value, String msg, Object... argv) {
		EditText tx = new EditText(this);
		// showtype selects the input filter applied through Func; compare with ShowString,
		// ShowNumber and ShowPassword.
		if (showtype == ShowPassword)
			Func.PassWord(tx);
		else if (showtype == ShowNumber)
			Func.OnlyNumber(tx);
		tx.setText(value);
		// The initial value is selected so typing replaces it.
		tx.selectAll();
		tx.setId(1);
		msg = Func.Format(msg, argv);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(Func.StrConv(msg)).setView(tx)
				.setPositiveButton(Const.OK, yes)
				.setNegativeButton(Const.Cancel, null).show();
		// Pressing Enter acts like OK: it calls yes with BUTTON_POSITIVE, then cancels the dialog,
		// so yes must not be null with this overload.
		tx.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					yes.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.cancel();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public int GetImage(String icoName) {
		// Empty names and names with no matching drawable both fall back to the help icon.
		if (Func.IsNull(icoName))
			return R.drawable.help;
		// Extensions are stripped before lowercasing, so only lower-case ".ico" and ".png" are
		// removed. Example: "Save.png" becomes "save".
		icoName = icoName.replace(".ico", "").replace(".png", "")
				.toLowerCase();
		// "import" is a Java keyword and cannot be a resource name, so that icon uses the importer
		// drawable.
		if ("import".equals(icoName))
			return R.drawable.importer;
		int id = getResources().getIdentifier(icoName, "drawable",
				getBaseContext().getPackageName());
		return id == 0 ? R.drawable.help : id;
	}

	public int GetId(String icoName) {
		return getResources().getIdentifier(icoName, "id",
				getBaseContext().getPackageName());
	}

	/**
	 * 取资源文件id
	 */
	@Override
	public int GetStringId(String name) {
		// getIdentifier returns 0 when nothing matches.
		return getResources().getIdentifier(name.toLowerCase(), "string",
				getBaseContext().getPackageName());
	}

	/**
	 * 取资源文件id
	 */
	public int GetLayoutId(String name) {
		return getResources().getIdentifier(name.toLowerCase(), "layout",
				getBaseContext().getPackageName());
	}

	@Override
	public String GetString(String name) {
		// When the name is unknown, getString receives id 0 and throws
		// Resources.NotFoundException.
		return getResources().getString(GetStringId(name));
	}

	/**
	 * 设置标题
	 */
	@Override
	public void SetTitle(String title) {
		setTitle(title);
	}

	/**
	 * 设置标题，图标
	 */
	public void SetTitle(String title, int ico) {
		// Unlike SetTitle(String), this passes the text through Func.StrConv and may also set the
		// icon.
		setTitle(Func.StrConv(title));
		if (ico == R.drawable.back)
			NaviBack();
		else if (ico > 0)
			SetIcon(ico);
	}

	/**
	 * 设置菜单的显示文字
	 */
	public void SetTitle(Menu menu, int id, String title) {
		MenuItem item = menu.findItem(id);
		item.setTitle(Func.StrConv(title));
	}

	/**
	 * 设置图标
	 */
	@Override
	public void SetIcon(int resId) {
		// The back drawable turns on home navigation instead of being set as a plain icon; zero or
		// negative ids are ignored.
		if (resId == R.drawable.back)
			NaviBack();
		else if (resId > 0)
			getActionBar().setIcon(resId);
	}

	/**
	 * 显示图标
	 */
	public void ShowIcon(boolean show) {
		getActionBar().setDisplayShowHomeEnabled(show);
	}

	/**
	 * 返回上下文
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * 返回窗口
	 */
	@Override
	public FormBase getForm() {
		return this;
	}

	/**
	 * 关闭窗口
	 */
	@Override
	public void Close() {
		finish();
	}

	public void CloseFrag(Fragment f) {
		// Removes the fragment; if it was a list view, the first other DataList with a positive
		// numeric tag is reopened as a module through Func.FormMain, otherwise the main tab host
		// goes to tab 0.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(f);
		// commit is asynchronous, so getFragments below may still include f; the equals check
		// skips it.
		ft.commit();
		if (f instanceof DataList) {
			int id = 0;
			boolean isinit = false;
			for (Fragment _f : fm.getFragments()) {
				if (_f instanceof DataList) {
					if (_f.equals(f))
						continue;
					// The fragment tag is read as the module id; tags that do not convert to a
					// positive number are passed over.
					id = Func.ConvertInt(_f.getTag());
					if (id > 0) {
						Func.FormMain.OpenModule(id);
						isinit = true;
						break;
					}
				}
			}
			if (!isinit) {
				Func.FormMain.getTabHost().setCurrentTab(0);
			}
		}
	}

	@Override
	public int GetTableId() {
		return GetArgInt("TableId");
	}

	@Override
	public int GetItemId() {
		return GetArgInt("ItemId");
	}

	@Override
	public int GetIconId() {
		return GetArgInt("IconId");
	}

	public boolean HasArg(String pName) {
		return getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(pName);
	}

	/**
	 * 获取字符串
	 */
	@Override
	public String GetArg(String pName) {
		// Each GetArg variant returns its empty value ("", 0, 0.0 or false) when the form was
		// opened without extras or without that key.
		return (getIntent().getExtras() != null && getIntent().getExtras()
				.containsKey(pName)) ? getIntent().getExtras().getString(pName)
				: "";
	}

	/**
	 * 获取整型
	 */
	@Override
	public int GetArgInt(String pName) {
		return (getIntent().getExtras() != null && getIntent().getExtras()
				.containsKey(pName)) ? getIntent().getExtras().getInt(pName, 0)
				: 0;
	}

	/**
	 * 获取金额
	 */
	public double GetArgMoney(String pName) {
		return (getIntent().getExtras() != null && getIntent().getExtras()
				.containsKey(pName)) ? getIntent().getExtras().getDouble(pName,
				0) : 0;
	}

	/**
	 * 获取布尔值
	 */
	@Override
	public boolean GetArgFlg(String pName) {
		return (getIntent().getExtras() != null && getIntent().getExtras()
				.containsKey(pName)) ? getIntent().getExtras().getBoolean(pName,
				false) : false;
	}

	/**
	 * 打开新窗口
	 */
	@Override
	public void StartActivity(Intent intent) {
		startActivity(intent);
	}

	/**
	 * 打开新窗口
	 */
	@Override
	public void StartActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public View Inflater(int resId, ViewGroup root) {
		// Inflated without a parent, so the layout's own layout_ attributes are not applied
		// against root; the view is then added to root when one is given.
		View v = getLayoutInflater().inflate(resId, null);
		if (root != null) {
			root.addView(v);
		}
		return v;
	}

	@Override
	public View Inflater(int resId, int rootId) {
		// When rootId does not resolve to a view, the view is inflated but left unattached.
		ViewGroup root = (ViewGroup) findViewById(rootId);
		return Inflater(resId, root);
	}

	@Override
	public ViewGroup GetRoot() {
		return (ViewGroup) getWindow().getDecorView();
	}

	/**
	 * 设置返回值并关闭窗口
	 */
	@Override
	public void SetResultClose(int resultCode, String... msg) {
		// Values are stored as extras P1, P2, ... in argument order. Example: SetResultClose(1,
		// "a", "b") sets P1 = "a" and P2 = "b"; cases 2405 and 2330 in onActivityResult read P1.
		Intent intent = new Intent();
		int i = 1;
		for (String v : msg) {
			intent.putExtra("P" + i, v);
			i++;
		}
		setResult(resultCode, intent);
		Close();
	}

	/**
	 * CurPanel and CurB are set by the object that opens a child form and are cleared in
	 * onActivityResult once its result has been handled.
	 */
	public PanelEx CurPanel;
	public Builder CurB;
	public Builder B;

	@Override
	public void SetCurPanel(PanelEx pl) {
		CurPanel = pl;
	}

	@Override
	public void SetBuilder(Builder b) {
		CurB = b;
	}

	public void DoScaned(String rfid) throws Exception {
		// Forwards only when a builder is registered; otherwise the scanned value is dropped.
		if (CurB != null)
			CurB.DoScaned(rfid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Each request code is matched to the object that started it. Codes 200/201, 22, 23
			// and 222 act only on RESULT_OK, while several others test resultCode == 1, the value
			// child forms pass back through SetResultClose.
			switch (requestCode) {
				case 200:
				case 201:
					if (resultCode == Activity.RESULT_OK) {
						CurPanel.Upload(requestCode, data);
					}
					break;
				case 21:
				case 20:
					if (resultCode == 1) {
						// The Submit text of B.T is passed with "()" removed. Example: "Post()"
						// becomes "Post".
						B.DoSumbit(B.T.Submit.replace("()", ""), "记账",
								null);
					}
					break;
				case 2:
					if (CurB != null)
						CurB.DoSearch();
					break;
				case 22:
					if (resultCode == Activity.RESULT_OK) {
						Bundle bundle = data.getExtras();
						String rfid = bundle.getString("result");
						CurB.DoScaned(rfid);
					}
					break;
				case 23:
					if (resultCode == Activity.RESULT_OK) {
						Bundle bundle = data.getExtras();
						String rfid = bundle.getString("result");
						CurPanel.DoScaned(rfid);
					}
					break;
				case 222:
					if (resultCode == Activity.RESULT_OK) {
						Bundle bundle = data.getExtras();
						String rfid = bundle.getString("result");
						CurB.BoxScaned(rfid);
					}
					break;
				case 220:
					if (CurB != null)
						CurB.DoSearch();
					break;
				case 210:
					if (resultCode == 1 && CurB != null) {
						CurB.DoSearch();
					}
					break;
				case 2405:
					// P1 is the first value passed to SetResultClose by the child form.
					if (data != null)
						if (!Func.IsNull(data.getStringExtra("P1")))
							CurB.WsStoreAddress_FormClosing(data
									.getStringExtra("P1"));
					break;
				case 2330:
					if (data != null) {
						// P1 takes priority; the ItemId extra is used only when P1 is empty.
						if (!Func.IsNull(data.getStringExtra("P1")))
							CurB.QDRetail_addr(data.getStringExtra("P1"));
						else if (!Func.IsNull(data.getStringExtra("ItemId")))
							CurB.QDRetail_addr(data.getStringExtra("ItemId"));

					}
					break;
				case 500:
					// Expects a String array under "epc"; an empty array shows a toast and returns
					// at once, skipping the OpenChildClosed callback and the clearing of CurB and
					// CurPanel below.
					if (resultCode == 1 && data.getExtras().containsKey("epc")) {
						String[] epc = data.getExtras().getStringArray("epc");
						if (epc.length == 0) {
							Toast.makeText(this, "没有返回值", Toast.LENGTH_LONG).show();
							return;
						} else {
							if (B != null)
								B.InsertRFID(epc);
						}
					}
					break;
				case 501:
					if (resultCode == 1) {
						if (B.T.ID == 707)
							PosMain.Instance().DoSearch();
					}
					break;
				case 1:
					if (resultCode == 1)
						CurPanel.selector_FormClosing(data);
					break;
				case 3:
					if (CurB != null)
						CurB.DoSearch();
					break;
				case 18:
					if (resultCode == 1)
						B.WsReturn_Pay_FormClosing();
					break;
				case 400:
					if (resultCode == 1 && CurPanel != null)
						CurPanel.OpenTagClose(data);
					break;
			}
			// Runs after any handled code, including ones that did nothing, so a builder's close
			// callback fires once per returned child.
			if (CurB != null && CurB.OpenChildClosed != null)
				CurB.OpenChildClosed.Do();
			// Cleared so a later result cannot reach a panel or builder from an earlier request;
			// an exception above skips this and keeps them set.
			CurB = null;
			CurPanel = null;
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	public Builder B() {
		return B;
	}

	public void SetTitle(Module mod) {
		if (mod != null) {
			this.setTitle(mod.DispName);
			SetIcon(GetImage(mod.Icon));
		}
	}

	//打开模块
	public void OpenModule(int id) {
		OpenModule(id, null);
	}
	/**
	 * cascade travels to the opened list or cube form as the "Cascade" extra.
	 */
	public void OpenModule(int id, String cascade) {
		try {
			// Modules are cached in Func.AllModule; a miss loads the row through "GetSameMod" for
			// the current user and caches it under the row's own ID.
			Module mod = Func.AllModule.get(id);
			if (mod == null) {
				mod = new Module(DB.ExecuteDataRow("GetSameMod", id, UserId));
				Func.AllModule.put(mod.ID, mod);
			}
			// List and cube modules open here as child forms with their table id and icon; any
			// other content type is handed to the main form.
			if (mod.ContentType_2 == ContentType.List)
				OpenChild(DataList_UI.class, -1, new String[] { "TableId",
						"IconId", "Cascade" }, mod.ContentId, GetImage(mod.Icon), cascade);
			else if (mod.ContentType_2 == ContentType.Cube)
				OpenChild(DataCube_UI.class, -1, new String[] { "TableId",
						"IconId", "Cascade" }, mod.ContentId, GetImage(mod.Icon), cascade);
			else
				Func.FormMain.OpenModule(id);
		} catch (Exception ex) {
			// Any failure, including a failed lookup, is reported as a missing-permission message.
			ShowWarning("没有该模块权限");
		}
	}

	/**
	 * 打开新窗口
	 */
	@Override
	public void OpenChild(Class<?> cls, int requestCode, String[] pNames,
						  Object... pValues) {
		// Names and values pair by position, so pValues must hold at least as many entries as
		// pNames. Values of a type not listed below are skipped but still use up their position.
		Intent intent = new Intent(getContext(), cls);
		if (pNames != null) {
			Bundle bundle = new Bundle();
			int i = 0;
			for (String p : pNames) {
				Object v = pValues[i];
				if (v instanceof String)
					bundle.putString(p, v.toString());
				else if (v instanceof Integer)
					bundle.putInt(p, Func.ConvertInt(v));
				else if (v instanceof Double)
					bundle.putDouble(p, Func.ConvertMoney(v));
				else if (v instanceof Boolean)
					bundle.putBoolean(p, Func.ConvertFlg(v));
				else if (v instanceof String[])
					bundle.putStringArray(p, (String[]) v);
				i++;
			}
			intent.putExtras(bundle);
		}
		// A negative request code starts the form without waiting for a result; otherwise
		// onActivityResult receives requestCode when it closes.
		if (requestCode < 0)
			StartActivity(intent);
		else
			StartActivityForResult(intent, requestCode);
	}

	Timer timer;
	TimerTask timerTask;

	public void ThreadStart(final Handler handler) {
		// Default: first tick after one second, then once per second.
		ThreadStart(handler, 1000, 1000);
	}

	public void ThreadStart(final Handler handler, long delay, long period) {
		// Only the first call starts a timer; later calls are ignored until ThreadStop clears it,
		// so delay and period cannot be changed while it runs.
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread; the handler delivers what = 99 on its own looper,
					// where the receiving code can update views.
					Message message = new Message();
					message.what = 99;
					handler.sendMessage(message);
				}
			};
			timer.schedule(timerTask, delay, period);
		}
	}

	/**
	 * Cancels and drops both objects so the next ThreadStart builds a new timer.
	 */
	public void ThreadStop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	public InputMethodManager GetInput() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void KeyboardShow(View v) {
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
		// KeyboardHide or the touch handling above.
		GetInput().showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void KeyboardHide() {
		if (getCurrentFocus() != null)
			GetInput().hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public MenuItem AddMenu(Menu menu, int id, String title) {
		MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, title);
		// The item id is also used as its icon resource id, so ids passed here must be drawable
		// ids; the item is always shown in the bar.
		item.setIcon(id).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return item;
	}

	@Override
	public void DoFavor(int ItemId) {
		try {
			// The ItemId parameter hides the field of the same name, so the argument is what gets
			// saved for the current UserId.
			DB.ExecuteNonQuery("SysFavor_Set", UserId, ItemId);
			ShowToast("收藏成功");
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void SetNum(View tx, double number) {
		// Zero is shown as an empty field rather than "0".
		SetText(tx, number == 0 ? "" : Func.ConvertStr(number));
	}

	public void SetText(int resId, String text) {
		SetText(findViewById(resId), text);
	}

	public void SetText(View tx, String text) {
		// Views that are not TextViews are ignored; GetText returns "" for them.
		if (tx instanceof TextView)
			((TextView) tx).setText(Func.StrConv(text));
	}

	public void SetEnabled(TextView tx, boolean enabled) {
		tx.setEnabled(enabled);
	}

	public void SetFocus(TextView tx) {
		tx.requestFocus();
	}

	public String GetText(View tx) {
		if (tx instanceof TextView)
			return ((TextView) tx).getText().toString();
		return "";
	}

	public void CreatePrint() {
		Intent intent2 = new Intent(this, PosprinterService.class);
		// Binding is asynchronous; the printer binder becomes available only once
		// PrintConn.onServiceConnected runs.
		bindService(intent2, PrintConn, BIND_AUTO_CREATE);

	}

	ServiceConnection PrintConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			// 绑定成功后,取得IMyBinder对象，取得打印实例
			PrintHelper.binder = (IMyBinder) iservice;
		}
	};

	// //////////////////////////////////////////
	// //////////////IDATA 红外//////////////////
	// /////////////////////////////////////////
	BroadcastReceiver scanReceiver;

	/**
	 * 扫描服务初始化
	 */
	protected void IDataInit() {
		// Each IData method acts only while the IData flag in Const is on; IDataInit creates the
		// scanner and IDataDestroy later calls resultScan on it.
		if (Const.IDATASCAN()) {
			scanner = new ScannerInterface(this);
			scanner.setOutputMode(1);
			scanner.enableFailurePlayBeep(true);
		}
	}

	/**
	 * 扫描服务注册
	 */
	protected void IDataResume() {
		if (Const.IDATASCAN()) {
			// A new receiver is registered on each resume; IDataPause must unregister it, or the
			// next resume adds a second one.
			scanReceiver = new ScannerResultReceiver();
			IntentFilter filter = new IntentFilter(RES_ACTION);
			registerReceiver(scanReceiver, filter);
		}
	}

	protected void IDataPause() {
		// Nulled even when nothing was registered, so a repeated pause does not unregister twice.
		if (scanReceiver != null)
			unregisterReceiver(scanReceiver);
		scanReceiver = null;
	}

	protected void IDataDestroy() {
		if (scanner != null)
			scanner.resultScan();
	}

	/**
	 * Empty hook; subclasses override it to handle a decoded barcode. Exceptions it throws are
	 * shown as warnings by the receiver.
	 */
	protected void IDataReceive(String barcode) throws Exception {
	}

	private class ScannerResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取扫描结果
			String result = intent.getStringExtra("value");
			// The value extra is read before the action check, so it must be present whenever this
			// action arrives.
			if (intent.getAction().equals(RES_ACTION)) {
				if (result.length() > 0) {
					// Delivered only when the receiving context is a form; otherwise the result is
					// dropped.
					if (context instanceof FormBase) {
						try {
							((FormBase) context).IDataReceive(result);
						} catch (Exception e) {
							((FormBase) context).ShowWarning(e);
						}
					}

				} else {
					// An empty result means the scan failed to decode.
					Toast.makeText(context, "解码失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void DoScanMenuAdd(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_menu, menu);
		// The menu title offers the opposite of the current IData state.
		String idata = "IData红外"
				+ (Const.IDATASCAN() ? "关闭" : "开启");
		menu.findItem(R.id.btIData).setTitle(Func.StrConv(idata));
		// Scan type "1" is also set by the btLandi menu item; the password-change form keeps its
		// own title.
		if (Const.SCAN_TYPE().equals("1")
				&& !(this instanceof ChangePswd))
			SetTitle("联迪扫码");
	}

	public boolean DoScanMenuClick(final MenuItem item) {
		// Returns true for every item, including unknown ids, unless an exception was shown.
		boolean isdeal = true;
		try {
			switch (item.getItemId()) {
				case R.id.btIData:
					if (Const.IDATASCAN()) {
						ShowQuestion(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The item title is changed only after the user confirms, so it
								// matches the flag again.
								Const.IDATASCAN(false);
								ShowToast("IData红外关闭");
								item.setTitle("IData红外开启");
							}
						}, "是否关闭IData红外？");
					} else {
						ShowQuestion(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Const.IDATASCAN(true);
								ShowToast("IData红外开启");
								item.setTitle("IData红外关闭");
							}
						}, "是否开启IData红外，请先安装驱动？");
					}

					break;
				case R.id.btLandi:
					ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Const.SCAN_TYPE("1");
						}
					}, "是否使用联迪PDA摄像头扫码，如果不是会闪退？");
					break;
				case R.id.btIScan:
					new DownManager(this)
							.DownAndOpenUrl(
									"IScan.apk",
									(HasAppSet("DownHost") ? GetAppSet("DownHost") : "https://app.example") + "/veltefen_yun/Server/IScan.apk");
					break;
				case R.id.btDef:
					ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Const.SCAN_TYPE("0");
						}
					}, "是否使用默认摄像头扫码？");
					break;
				case R.id.btNoScan:
					ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Const.SCAN_TYPE("-1");
						}
					}, "是否禁用摄像头扫码，可防止有些PDA闪退？");
					break;
				case R.id.btRfid:
					new DownManager(this)
							.DownAndOpenUrl(
									"rfid.apk",
									(HasAppSet("DownHost") ? GetAppSet("DownHost") : "https://app.example") + "/veltefen_yun/Server/rfid.apk");
					break;
				case R.id.btAlbum:
					// 从相册选择图片
					Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
					innerIntent.setType("image/*");
					// Request code 29 is passed back to onActivityResult with the picked image.
					startActivityForResult(innerIntent, 29);
					break;
				case R.id.btScanBatch:
					// Fast scan is turned on at once; the form closes when the message is
					// acknowledged, so the user opens it again with the new mode.
					Const.SCAN_BATCH(true);
					ShowMessage(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Close();
						}
					}, "已启用急速扫码，请重新点击");
					break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
			isdeal = false;
		}
		return isdeal;
	}

	public void Logger(int tableid, String ItemName, String MsgText) {
		try {
			// Errors are only printed to the log, never shown, so a failed log write does not
			// interrupt the user.
			DB.ExecuteNonQuery("syslog_add", CID, tableid, ItemName, MsgText, Func.IPHostv4());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void CallPhone(String phoneNum) {
		if (!Func.IsNull(phoneNum)) {
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:" + phoneNum);
			intent.setData(data);
			startActivity(intent);
		}
	}

	@Override
	public void CallSms(String number, String sms) {
		if (!Func.IsNull(number)) {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse("smsto:" + number));
			// The text is passed in the sms_body extra for the messaging app to fill in.
			sendIntent.putExtra("sms_body", sms);
			startActivity(sendIntent);
		}
	}

	public void CallWxSms(String number, String sms) {
		try {
			WXTextObject textObj = new WXTextObject();
			textObj.text = sms;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = sms;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time serves as the request transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			FormMain.ApiWx.sendReq(req);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * Crops a square of the shorter side from the top-left corner and encodes it as JPEG at
	 * quality 100. Example: a 200x120 bitmap becomes 120x120. The input bitmap is recycled, so
	 * callers must not use it afterwards.
	 */
	public static byte[] Bitmap2Bytes2(Bitmap bm) {
		int wid;
		int hei;

		if (bm.getHeight() > bm.getWidth()) {
			wid = bm.getWidth();
			hei = bm.getWidth();
		} else {
			wid = bm.getHeight();
			hei = bm.getHeight();
		}
		Bitmap output = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(0, 0, wid, hei);
		canvas.drawBitmap(bm, rect, rect, null);

		// Safe to recycle here because the pixels have already been drawn into output.
		bm.recycle();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		output.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		output.recycle();
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {

		}
		return bytes;
	}

	public void CallWxUrl(String url, String title, String body, String icon) {
		// Defaults to sending to a chat session.
		CallWxUrl(url, title, body, icon, 1);
	}

	public void CallWxUrl(String url, String title, String body, String icon,
						  int sendType) {
		try {
			WXMediaMessage msg = null;
			// With an icon URL, the image is downloaded on the calling thread, scaled to 150x150
			// and attached as the thumbnail; without one, only the web page link is sent.
			if (icon != null) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				msg = new WXMediaMessage(webpage);
				msg.mediaObject = webpage;
				java.net.URL fileUrl = new java.net.URL(icon);
				Bitmap bitmap = BitmapFactory.decodeStream(fileUrl
						.openStream());
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150,
						true);
				// The scaled copy is kept and Bitmap2Bytes2 recycles it after encoding.
				bitmap.recycle();
				msg.thumbData = Bitmap2Bytes2(thumbBmp);
			} else {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				msg = new WXMediaMessage(webpage);
				msg.mediaObject = webpage;
			}
			msg.title = title;
			msg.description = body;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// 1 sends to a chat session; any other value posts to the timeline.
			if (sendType == 1)
				req.scene = SendMessageToWX.Req.WXSceneSession;
			else
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			FormMain.ApiWx.sendReq(req);
		} catch (Exception e) {
			ShowWarning(e);
		}

	}

	public void CallWx() {
		try {
			// Starts the WeChat launcher in a new task; if it cannot be started, the exception
			// becomes a toast asking the user to install it.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName cmp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.LauncherUI");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cmp);
			startActivity(intent);
		} catch (Exception e) {
			ShowToast("检查到您手机没有安装微信，请安装后使用该功能");
		}
	}

	public void onPosListClick(long id) {
		// Empty default; forms that show a POS list override it.
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Pairs with NaviBack: the enabled home icon acts as the back key, and the item is
			// still passed to the superclass.
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
}
