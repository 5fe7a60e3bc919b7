package veltefen.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.icu.text.Transliterator;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import veltefen.common.util.DateTime;
import veltefen.winui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.JsonOut;
import veltefen.winpos.ScanBatch;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.FormMain;
import veltefen.winui.UIBase;
import veltefen.winui.ViewWeb;
import veltefen.winvip.VipMain;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

/**
 * Shared helpers of the app, all static: text and number conversions in the .NET manner the
 * rest of the code is written in, errors, app state, small Android helpers and the transport
 * encodings.
 */
public class Func {
	// ******************************** app state

	/** Tablet layout. SetOrient loads it from the "IsPad" setting CheckLogin saves. */
	public static boolean IsPad;
	/** Orientation at login: grids use more columns in landscape. */
	public static boolean IsLandscape;
	/** In-memory copy of the IDATASCAN setting (Const.IDATASCAN keeps the two equal). */
	public static boolean IDATASCAN;
	/** Language code of the user's row; empty for the default (simplified Chinese). */
	public static String Lang;
	/** Show simplified text as traditional (from the user's row). */
	public static boolean Tradition;
	/** Full text of the last error GetErrMsg handled, shown on a long press of the version. */
	public static String ERRMSG;

	/** The converter for Tradition, prepared by InitTradition at login. */
	static Transliterator TRADITION;

	// ******************************** text and numbers

	/**
	 * .NET-style formatting: {n} is the n-th argument, {n:fmt} formats a number with a
	 * DecimalFormat pattern (or a date with a date pattern), {{ and }} are literal braces. A
	 * placeholder without an argument stays as it is, so a result can be formatted again.
	 */
	public static String Format(String format, Object... args) {
		if (format == null)
			return "";
		if (args == null)
			args = new Object[0];
		StringBuilder sb = new StringBuilder(format.length() + 16);
		int n = format.length();
		for (int i = 0; i < n; i++) {
			char c = format.charAt(i);
			if ((c == '{' || c == '}') && i + 1 < n && format.charAt(i + 1) == c) {
				sb.append(c);
				i++;
				continue;
			}
			if (c == '{') {
				int end = format.indexOf('}', i);
				if (end > i + 1) {
					String body = format.substring(i + 1, end);
					int colon = body.indexOf(':');
					String index = colon < 0 ? body : body.substring(0, colon);
					if (IsDigital(index)) {
						int k = Integer.parseInt(index);
						if (k < args.length) {
							sb.append(FormatArg(args[k], colon < 0 ? null : body.substring(colon + 1)));
							i = end;
							continue;
						}
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String FormatArg(Object arg, String fmt) {
		if (fmt != null && arg instanceof Number)
			return DFormat(((Number) arg).doubleValue(), fmt);
		if (fmt != null && arg instanceof Date)
			return new SimpleDateFormat(fmt).format((Date) arg);
		return ConvertStr(arg);
	}

	/**
	 * null gives "". Doubles and floats lose a zero fraction and never use exponents:
	 * 12.0 gives "12", 12345678.0 gives "12345678".
	 */
	public static String ConvertStr(Object o) {
		if (o == null)
			return "";
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return o.toString();
			return new BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
		}
		return o.toString();
	}

	/** A plain decimal number: digits with an optional sign and point, nothing else. */
	static final Pattern DECIMAL = Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)$");

	/** The number a value holds, or null when it holds none. */
	static BigDecimal Number(Object o) {
		if (o == null)
			return null;
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			return Double.isNaN(d) || Double.isInfinite(d) ? null : new BigDecimal(o.toString());
		}
		if (o instanceof Boolean)
			return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = o.toString().trim();
		return DECIMAL.matcher(s).matches() ? new BigDecimal(s) : null;
	}

	public static int ConvertInt(Object o) {
		return ConvertInt(o, 0);
	}

	/**
	 * Rounds half away from zero (19.99 * 100 gives 1999, not 1998); def when the value holds no
	 * number.
	 */
	public static int ConvertInt(Object o, int def) {
		BigDecimal d = Number(o);
		return d == null ? def : d.setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public static long ConvertLong(Object o) {
		BigDecimal d = Number(o);
		return d == null ? 0 : d.setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public static double ConvertMoney(Object o) {
		return ConvertMoney(o, 0);
	}

	public static double ConvertMoney(Object o, double def) {
		BigDecimal d = Number(o);
		return d == null ? def : d.doubleValue();
	}

	public static float ConvertFloat(Object o) {
		return (float) ConvertMoney(o);
	}

	/** True for true/"true" (any case) and any non-zero number ("1", "-1", 2.0). */
	public static boolean ConvertFlg(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o != null && "true".equalsIgnoreCase(o.toString().trim()))
			return true;
		BigDecimal d = Number(o);
		return d != null && d.signum() != 0;
	}

	/** Date formats the server sends, tried in turn. */
	static final String[] DATEFORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	/** Reads a date in any of the server's formats; null when empty or not a date. */
	public static DateTime ConvertDate(String s) {
		if (IsNull(s))
			return null;
		s = s.trim();
		// "20161231.0": a short date sent as a number
		if (s.matches("\\d+\\.0+"))
			s = s.substring(0, s.indexOf('.'));
		for (String fmt : DATEFORMATS) {
			DateTime dt = ConvertDate(fmt, s);
			if (dt != null)
				return dt;
		}
		return null;
	}

	/** Reads s with the pattern fmt, strictly and to its end; null when it does not fit. */
	public static DateTime ConvertDate(String fmt, String s) {
		if (s == null)
			return null;
		SimpleDateFormat df = new SimpleDateFormat(fmt);
		df.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = df.parse(s, pos);
		return d == null || pos.getIndex() != s.length() ? null : new DateTime(d);
	}

	/** A date value shown with fmt; text that is not a date is shown as it is. */
	public static String FormatDate(String fmt, String val) {
		if (IsNull(val))
			return "";
		DateTime dt = ConvertDate(val);
		return dt == null ? val : dt.toString(fmt);
	}

	/** A preset of a date field: a date as yyyyMMdd, or a number of days from today (-7). */
	public static DateTime GetPreDate(String s) {
		s = ConvertStr(s).trim();
		if (IsDate(s, "yyyyMMdd"))
			return ConvertDate("yyyyMMdd", s);
		return DateTime.Today().AddDays(ConvertInt(s));
	}

	/** s is a date written with fmt (strictly: 20161301 is none). */
	public static boolean IsDate(String s, String fmt) {
		return !IsNullOrEmpty(s) && ConvertDate(fmt, s) != null;
	}

	/** A plain decimal number, fit to stand in SQL as it is. */
	public static boolean IsDecimal(String s) {
		return s != null && DECIMAL.matcher(s).matches();
	}

	/** Digits only, at least one. */
	public static boolean IsDigital(String s) {
		return s != null && s.matches("\\d+");
	}

	public static boolean RegMatch(String s, String pattern) {
		return s != null && Pattern.compile(pattern).matcher(s).find();
	}

	public static boolean IsMatch(String s, String pattern) {
		return RegMatch(s, pattern);
	}

	/** null, or text that is empty or only blanks. */
	public static boolean IsNull(Object o) {
		return o == null || o.toString().trim().length() == 0;
	}

	public static boolean IsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Comma-separated parts. */
	public static String[] Split(Object s) {
		return Split(ConvertStr(s), ",");
	}

	/**
	 * A one-character separator is taken literally ("|", "."), a longer one as a regular
	 * expression ("[|]", " |,"). Empty parts are kept, trailing ones too: "5," gives "5" and "".
	 */
	public static String[] Split(String s, String sep) {
		if (s == null)
			s = "";
		return s.split(sep.length() == 1 ? Pattern.quote(sep) : sep, -1);
	}

	public static List<String> SplitArray(String s) {
		return ToList(Split(s));
	}

	public static String Join(String sep, List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(ConvertStr(list.get(i)));
		}
		return sb.toString();
	}

	public static String Join(List<?> list) {
		return Join(",", list);
	}

	public static String Join(List<?> list, String sep) {
		return Join(sep, list);
	}

	public static String Join(String sep, Object[] list) {
		return Join(sep, Arrays.asList(list));
	}

	public static String JoinInt(List<Integer> list) {
		return Join(",", list);
	}

	/** Statements of one PL/SQL block, one a line. */
	public static String JoinX(List<String> list) {
		return Join("\r\n", list);
	}

	/** The non-empty conditions, each after " AND ", to follow a WHERE clause. */
	public static String JoinCond(String... conds) {
		StringBuilder sb = new StringBuilder();
		for (String s : conds)
			if (!IsNull(s))
				sb.append(" AND ").append(s);
		return sb.toString();
	}

	public static String JoinCond(List<String> conds) {
		return JoinCond(ToStrings(conds));
	}

	/** The non-empty conditions joined by " AND ", without a leading AND. */
	public static String JoinCondNoAnd(String cond1, String cond2) {
		if (IsNull(cond1))
			return ConvertStr(cond2);
		if (IsNull(cond2))
			return cond1;
		return cond1 + " AND " + cond2;
	}

	/** Removes the characters of chars from both ends. */
	public static String Trim(String s, String chars) {
		return TrimEnd(TrimStart(s, chars), chars);
	}

	public static String TrimStart(String s, String chars) {
		s = ConvertStr(s);
		int i = 0;
		while (i < s.length() && chars.indexOf(s.charAt(i)) >= 0)
			i++;
		return s.substring(i);
	}

	public static String TrimEnd(String s, String chars) {
		s = ConvertStr(s);
		int i = s.length();
		while (i > 0 && chars.indexOf(s.charAt(i - 1)) >= 0)
			i--;
		return s.substring(0, i);
	}

	/** s repeated count times. */
	public static String NewString(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}

	/** s padded with spaces on the right to width characters. */
	public static String RPad(String s, int width) {
		StringBuilder sb = new StringBuilder(ConvertStr(s));
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}

	/** Full-width letters, digits, signs and spaces to their half-width forms. */
	public static String ToDBC(String s) {
		char[] cs = ConvertStr(s).toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == '\u3000')
				cs[i] = ' ';
			else if (cs[i] >= '\uFF01' && cs[i] <= '\uFF5E')
				cs[i] = (char) (cs[i] - 0xFEE0);
		}
		return new String(cs);
	}

	/** A hexadecimal number (a bit mask); 0 when empty. */
	public static int Str2Hex(String s) {
		return IsNull(s) ? 0 : Integer.parseInt(s.trim(), 16);
	}

	/** status is one of the comma-separated values ("8,64"). */
	public static boolean GetStatus(String values, String status) {
		int st = ConvertInt(status);
		for (String s : Split(values))
			if (ConvertInt(s) == st)
				return true;
		return false;
	}

	public static String[] ToStrings(List<String> list) {
		return list.toArray(new String[0]);
	}

	public static ArrayList<String> ToList(String[] array) {
		return new ArrayList<String>(Arrays.asList(array));
	}

	public static Object[] ToArray(List<?> list) {
		return list.toArray();
	}

	/** Rounds to digits decimals, half away from zero, on the decimal value (2.675 gives 2.68). */
	public static double Round(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	public static String DFormat(double value) {
		return DFormat(value, "0.##");
	}

	/** value with a DecimalFormat pattern ("0.00"), rounded as Round does, with a point. */
	public static String DFormat(double value, String fmt) {
		DecimalFormat df = new DecimalFormat(fmt, DecimalFormatSymbols.getInstance(Locale.US));
		df.setRoundingMode(RoundingMode.HALF_UP);
		if (Double.isNaN(value) || Double.isInfinite(value))
			return df.format(value);
		return df.format(BigDecimal.valueOf(value));
	}

	static final String[] RMBNUM = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	static final String[] RMBUNIT = { "", "拾", "佰", "仟" };
	static final String[] RMBGROUP = { "", "万", "亿", "万", "亿" };

	/**
	 * An amount in Chinese capital numerals, rounded to the fen: 1234.56 gives
	 * 壹仟贰佰叁拾肆元伍角陆分, 100010000 gives 壹亿零壹万元整, 1.05 gives 壹元零伍分.
	 */
	public static String ToRMB(double money) {
		long cents = BigDecimal.valueOf(Math.abs(money)).setScale(2, RoundingMode.HALF_UP).movePointRight(2)
				.longValue();
		if (cents == 0)
			return "零元整";
		StringBuilder sb = new StringBuilder(money < 0 ? "负" : "");
		long yuan = cents / 100;
		if (yuan > 0) {
			String s = Long.toString(yuan);
			boolean zero = false, group = false;
			for (int i = 0; i < s.length(); i++) {
				int d = s.charAt(i) - '0';
				int pos = s.length() - 1 - i;
				if (d == 0)
					zero = true;
				else {
					if (zero)
						sb.append(RMBNUM[0]);
					zero = false;
					group = true;
					sb.append(RMBNUM[d]).append(RMBUNIT[pos % 4]);
				}
				if (pos % 4 == 0 && pos > 0) {
					if (group)
						sb.append(RMBGROUP[pos / 4]);
					group = false;
				}
			}
			sb.append("元");
		}
		int jiao = (int) (cents / 10 % 10), fen = (int) (cents % 10);
		if (jiao > 0)
			sb.append(RMBNUM[jiao]).append("角");
		else if (yuan > 0 && fen > 0)
			sb.append(RMBNUM[0]);
		if (fen > 0)
			sb.append(RMBNUM[fen]).append("分");
		else
			sb.append("整");
		return sb.toString();
	}

	/** Text for display: traditional characters when the user's row asks for them. */
	public static String StrConv(String s) {
		Transliterator tr = TRADITION;
		return Tradition && tr != null && s != null ? tr.transliterate(s) : s;
	}

	public static void StrConv(TextView tv) {
		tv.setText(StrConv(tv.getText().toString()));
	}

	// ******************************** errors

	public static void ThrowExp(String msg) throws Exception {
		throw new Exception(msg);
	}

	public static void ThrowExp(Exception ex) throws Exception {
		throw ex;
	}

	/** Rethrows with the name of what failed (a column) before the message. */
	public static void ThrowExp(Exception ex, String name) throws Exception {
		throw new Exception(name + ": " + GetErrMsg(ex), ex);
	}

	/**
	 * The text to show for an error (its message, or its type when it has none). The full stack
	 * of an exception is kept in ERRMSG.
	 */
	public static String GetErrMsg(Object err) {
		if (err instanceof Throwable) {
			Throwable ex = (Throwable) err;
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			ERRMSG = sw.toString();
			return IsNull(ex.getMessage()) ? ex.toString() : ex.getMessage();
		}
		return ConvertStr(err);
	}

	// ******************************** Android helpers

	public static void SetVis(View v) {
		SetVis(v, true);
	}

	public static void SetVis(View v, boolean visible) {
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Hides v but keeps its room (a pay button while its request runs). */
	public static void SetInVis(View v) {
		v.setVisibility(View.INVISIBLE);
	}

	public static boolean GetVis(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	public static int dip2px(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static void SetBorder(View v) {
		v.setBackgroundResource(R.drawable.border);
	}

	public static void SetBackImage(View v, Drawable d) {
		v.setBackground(d);
	}

	public static void SetBGNull(View v) {
		v.setBackground(null);
	}

	public static String GetButtonText(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : ConvertStr(v.getTag());
	}

	public static void KeyboardHide(View v) {
		InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** Focus and select the text, so the next scan replaces it. */
	public static void SelectAll(EditText tx) {
		tx.requestFocus();
		tx.selectAll();
	}

	static void AddFilter(TextView tv, InputFilter filter) {
		InputFilter[] fs = tv.getFilters();
		InputFilter[] all = Arrays.copyOf(fs, fs.length + 1);
		all[fs.length] = filter;
		tv.setFilters(all);
	}

	/** Codes: a plain (unmasked, Latin) keyboard and upper-case input. */
	public static void ToUpper(View v) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			AddFilter(tv, new InputFilter.AllCaps());
		}
	}

	/** Upper-case input that still lets Chinese be typed (search keys). */
	public static void ToUpperZH(EditText tx) {
		AddFilter(tx, new InputFilter.AllCaps());
	}

	public static String ToUpperVal(TextView tv) {
		return tv.getText().toString().trim().toUpperCase();
	}

	public static void OnlyNumber(TextView tv) {
		tv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	public static void PassWord(EditText tx) {
		tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/**
	 * Enter, once: an IME action (Done, Go...) or the release of the Enter key (scanners send
	 * Enter after the code).
	 */
	public static boolean IsEnter(int actionId, KeyEvent event) {
		if (event == null)
			return actionId != EditorInfo.IME_NULL;
		return event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP;
	}

	/** The press of the Enter key: to be reported handled, so that its release arrives. */
	public static boolean IsEnterDown(int actionId, KeyEvent event) {
		return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN;
	}

	/**
	 * Loads IsPad (the "IsPad" setting, else a screen of 600dp or more), then keeps a phone in
	 * portrait and lets a tablet turn.
	 */
	public static void SetOrient(Activity act) {
		SharedPreferences pref = act.getSharedPreferences("veltefen.winui", Context.MODE_PRIVATE);
		IsPad = pref.contains("IsPad") ? pref.getBoolean("IsPad", false)
				: act.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		act.setRequestedOrientation(IsPad ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static boolean IsDebug(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean GetSdkNew() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static void Sleep(int millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/** The device's first address that is not the loopback, IPv6 included; "" when none. */
	public static String IPHost() {
		try {
			return Address(false);
		} catch (SocketException ex) {
			return "";
		}
	}

	/** The device's first IPv4 address that is not the loopback; "" when none. */
	public static String IPHostv4() throws SocketException {
		return Address(true);
	}

	static String Address(boolean v4) throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (!a.isLoopbackAddress() && (!v4 || a instanceof Inet4Address)) {
					String s = a.getHostAddress();
					return s.contains("%") ? s.substring(0, s.indexOf('%')) : s;
				}
		return "";
	}

	/** A date picker for tx; the picked date is written with fmt, then changed runs. */
	public static void OpenPicker(final Context ctx, final EditText tx, final String fmt, final Delegate changed) {
		final Calendar cal = Calendar.getInstance();
		DateTime dt = ConvertDate(fmt, tx.getText().toString());
		if (dt != null)
			cal.setTime(dt);
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				cal.set(year, month, day);
				tx.setText(new SimpleDateFormat(fmt).format(cal.getTime()));
				if (changed != null) {
					try {
						changed.Do();
					} catch (Exception ex) {
						Toast.makeText(ctx, GetErrMsg(ex), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** The camera capture screen, named by class so that it need not be built in. */
	static final String CAPTURE = "com.zxing.activity.CaptureActivity";

	/**
	 * Starts the capture screen for a result under requestCode; it returns the code in the extra
	 * "result". The extras tell it the scan type (ScanType: "0" default camera, "1" Landi PDA
	 * camera) and whether to scan on without closing (IsBatch).
	 */
	static void StartScan(Context ctx, int requestCode, boolean batch, String scanType) {
		Intent it = new Intent();
		it.setClassName(ctx, CAPTURE);
		it.putExtra("ScanType", scanType);
		it.putExtra("IsBatch", batch);
		((Activity) ctx).startActivityForResult(it, requestCode);
	}

	/** The default camera, whatever scan type is set (the login screen). */
	public static void DoScanDef(Context ctx, int requestCode, boolean batch) {
		StartScan(ctx, requestCode, batch, "0");
	}

	/**
	 * A class named by metadata (a column's Process), simple names in veltefen.winui; null when
	 * it names no screen.
	 */
	public static Class<?> GetType(String name) {
		if (IsNull(name) || !name.matches("[\\w.$]+"))
			return null;
		try {
			Class<?> cls = Class.forName(name.contains(".") ? name : "veltefen.winui." + name, false, Func.class.getClassLoader());
			return Activity.class.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * A Process list with each method entry ("X.SAVE()") reduced to the method name ("SAVE()"),
	 * as InvokeEx calls it on the builder.
	 */
	public static String RepNamespace(String process) {
		List<String> cmds = new ArrayList<String>();
		for (String cmd : Split(ConvertStr(process), "|"))
			cmds.add(cmd.endsWith("()") ? cmd.substring(cmd.lastIndexOf('.', cmd.length() - 3) + 1) : cmd);
		return Join("|", cmds);
	}

	public static boolean ExistsFile(String path) {
		return new File(path).exists();
	}

	/** Writes a bitmap as PNG for a .png path, else as JPEG. */
	public static void SaveBitmap(Bitmap bmp, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			if (path.toLowerCase().endsWith(".png"))
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	static SoundPool SOUNDPOOL;
	/** Sound of each key (R.raw.di, R.raw.di2); -1 is silent. */
	static final HashMap<Integer, Integer> SOUNDS = new HashMap<Integer, Integer>();

	static SoundPool Sounds() {
		if (SOUNDPOOL == null)
			SOUNDPOOL = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();
		return SOUNDPOOL;
	}

	/** The sound of key: a sound id, or -1 for none (the company chose silence). */
	public static void SoundLoader(int key, int sound) {
		SOUNDS.put(key, sound);
	}

	/** The sound of key from a file (the company's own, downloaded at login). */
	public static void SoundLoader(int key, String file) {
		SOUNDS.put(key, Sounds().load(file, 1));
	}

	/** Success (R.raw.di) or failure (R.raw.di2) sound. */
	public static void Ding(boolean ok) {
		Integer sound = SOUNDS.get(ok ? R.raw.di : R.raw.di2);
		if (sound != null && sound > 0)
			Sounds().play(sound, 1, 1, 1, 0, 1);
	}

	// ******************************** transport

	/** Request body: gzip of the UTF-8 text (the server answers in gzip too). */
	public static byte[] Compress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	// ******************************** app state

	// The current activity: a Context and the app settings (FormMain and CheckLogin set it).
	public static FormBase UI;
	// The main screen, set in FormMain.onCreate.
	public static FormMain FormMain;
	// The shopping-guide home, set in VipMain.onCreate.
	public static VipMain VipMain;
	// Every module by id: the menu from LoadModule, plus those FormMain loads on first use.
	public static SparseArray<Module> AllModule;
	// The platforms, the top level of the menu.
	public static List<Module> TopModule = new ArrayList<Module>();
	// List and cube modules open in FormMain, oldest first.
	public static List<Module> RunModule = new ArrayList<Module>();

	// Builds the menu from the result sets of SysModule_GetAll, one a level: the rows of the
	// first are the platforms (TopModule), each row of the others is a child of the module its
	// ParentId names. Every module goes into AllModule; the open modules are forgotten.
	public static void LoadModule(DataSet ds) {
		AllModule = new SparseArray<Module>();
		TopModule = new ArrayList<Module>();
		RunModule = new ArrayList<Module>();
		List<Module> subs = new ArrayList<Module>();
		for (int i = 0; i < ds.getCount(); i++)
			for (DataRow dr : ds.opt(i)) {
				Module mod = new Module(dr);
				AllModule.put(mod.ID, mod);
				if (i == 0)
					TopModule.add(mod);
				else
					subs.add(mod);
			}
		for (Module mod : subs) {
			Module parent = AllModule.get(mod.ParentId);
			if (parent != null)
				parent.Add(mod);
		}
	}

	// Prepares the traditional-character display when the user's row asks for it (User sets Tradition).
	public static void InitTradition(User user) {
		TRADITION = Tradition ? Transliterator.getInstance("Simplified-Traditional") : null;
	}

	static final HashMap<String, Boolean> PROCS = new HashMap<String, Boolean>();

	// Whether the server's database has the procedure (asked once per server).
	public static boolean HasProc(String name) throws Exception {
		String key = FormBase.DB.POSTURL + "|" + name;
		Boolean has = PROCS.get(key);
		if (has == null) {
			has = Const.POLAR
					? ConvertInt(FormBase.DB.ExecuteScalarStr("select count(1) from pg_proc where proname=:1", name.toLowerCase())) > 0
					: ConvertInt(FormBase.DB.ExecuteScalarStr("select count(1) from user_objects where object_name=:1", name.toUpperCase())) > 0;
			PROCS.put(key, has);
		}
		return has;
	}

	// Runs the builder's public method cmd names ("SAVE()") with the ids, or without arguments
	// when it takes none; the method's own error is rethrown as it is.
	public static JsonOut InvokeEx(Builder b, String cmd, String ids) throws Exception {
		String name = cmd.endsWith("()") ? cmd.substring(0, cmd.length() - 2) : cmd;
		try {
			Method m;
			try {
				m = b.getClass().getMethod(name, String.class);
				return (JsonOut) m.invoke(b, ids);
			} catch (NoSuchMethodException ex) {
				m = b.getClass().getMethod(name);
				return (JsonOut) m.invoke(b);
			}
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Exception)
				throw (Exception) ex.getCause();
			throw ex;
		}
	}

	// The tables as XML in the .NET DataSet manner: NewDataSet, an element a row, one a column.
	public static String GetXml(DataSet ds) {
		StringBuilder sb = new StringBuilder("<NewDataSet>");
		for (Map.Entry<String, DataTable> t : ds.entrySet())
			for (DataRow dr : t.getValue()) {
				sb.append('<').append(t.getKey()).append('>');
				for (Map.Entry<String, String> c : dr.entrySet())
					if (c.getValue() != null)
						sb.append('<').append(c.getKey()).append('>')
								.append(c.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
								.append("</").append(c.getKey()).append('>');
				sb.append("</").append(t.getKey()).append('>');
			}
		return sb.append("</NewDataSet>").toString();
	}

	// ******************************** files, images and sounds

	// Folder of downloaded and resized files, ending with a separator.
	public static String Temp() {
		return UI.getCacheDir().getPath() + File.separator;
	}

	public static int GetVersion() throws Exception {
		return UI.getPackageManager().getPackageInfo(UI.getPackageName(), 0).versionCode;
	}

	public static BitmapDrawable GetDrawable(int id) {
		return new BitmapDrawable(UI.getResources(), BitmapFactory.decodeResource(UI.getResources(), id));
	}

	// The app's own sound for key, unless the company set another (or silence) at login.
	public static void SoundLoader(int key) {
		if (!SOUNDS.containsKey(key))
			SOUNDS.put(key, Sounds().load(UI, key, 1));
	}

	// GETs url into Temp() + name and returns that path; with cache an existing file is used
	// as it is. Server paths keep back-slashes, sent as slashes.
	public static String DownloadFile(String url, String name, boolean cache) throws Exception {
		String path = Temp() + name;
		File file = new File(path);
		if (cache && file.exists())
			return path;
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace('\\', '/')).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				ThrowExp(Format("下载失败（{0}）：{1}", conn.getResponseCode(), url));
			File part = new File(path + ".part");
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			}
			if (!part.renameTo(file))
				ThrowExp(Format("下载失败：{0}", url));
		} finally {
			conn.disconnect();
		}
		return path;
	}

	// A file path of the server (as stored, with back-slashes) as a URL; URLs stay as they are.
	public static String HttpUrl(String path) {
		if (IsNull(path))
			return "";
		if (path.toLowerCase().startsWith("http"))
			return path;
		path = path.replace('\\', '/');
		return FormBase.DB.POSTURLServer + (path.startsWith("/") ? "" : "/") + path;
	}

	static RequestQueue QUEUE;
	static ImageLoader LOADER;
	static LruCache<String, Bitmap> BITMAPS;

	static ImageLoader Loader(Context ctx) {
		if (LOADER == null) {
			QUEUE = Volley.newRequestQueue(ctx.getApplicationContext());
			BITMAPS = new LruCache<String, Bitmap>(64);
			LOADER = new ImageLoader(QUEUE, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return BITMAPS.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					BITMAPS.put(url, bitmap);
				}
			});
		}
		return LOADER;
	}

	// Shows the image of a server path or URL (noimg while loading, on failure and for none).
	public static void SetImageUrl(ImageView img, String path) {
		String url = HttpUrl(path);
		if (img instanceof NetworkImageView) {
			((NetworkImageView) img).setImageUrl(url, Loader(img.getContext()));
		} else if (IsNull(url)) {
			img.setImageResource(R.drawable.noimg);
		} else {
			Loader(img.getContext()).get(url, ImageLoader.getImageListener(img, R.drawable.noimg, R.drawable.noimg));
		}
	}

	// The small image of a row (its imgmini column).
	public static void SetImageMini(NetworkImageView img, DataRow dr) {
		SetImageMini(img, dr, "imgmini");
	}

	public static void SetImageMini(NetworkImageView img, DataRow dr, String column) {
		SetImageUrl(img, dr.get(column));
	}

	// Forgets the cached image of a path, after a new file was uploaded to it.
	public static void SetImageZero(String path) {
		if (QUEUE != null) {
			QUEUE.getCache().remove(HttpUrl(path));
			BITMAPS.evictAll();
		}
	}

	// ******************************** screens

	// Opens a web page (or a server file) in ViewWeb, without the back icon.
	public static void OpenUrl(UIBase ui, String url, String title) {
		OpenWeb(ui, url, title, false, "");
	}

	public static void OpenUrl(UIBase ui, String url, String title, boolean showBack) {
		OpenWeb(ui, url, title, showBack, "");
	}

	// memo goes with the page when it is shared.
	public static void OpenUrl(UIBase ui, String url, String title, String memo) {
		OpenWeb(ui, url, title, false, memo);
	}

	public static void OpenWebWithBack(UIBase ui, String url, String title, String memo) {
		OpenWeb(ui, url, title, true, memo);
	}

	static void OpenWeb(UIBase ui, String url, String title, boolean showBack, String memo) {
		Intent it = new Intent(ui.getContext(), ViewWeb.class);
		it.putExtra("Url", HttpUrl(url));
		it.putExtra("TITLE", title);
		it.putExtra("ShowBack", showBack ? "1" : "0");
		it.putExtra("MEMO", memo);
		ui.StartActivity(it);
	}

	// Scans with the camera the user set, for a result under request code 22.
	public static void DoScan(Context ctx) {
		DoScan(ctx, 22);
	}

	public static void DoScan(Context ctx, int requestCode) {
		Scan(ctx, requestCode, false);
	}

	// batch: scan on, each code to Builder.ScanBatchB, until the screen is closed; once the scan
	// menu's 急速扫码 is set, on the fast scan screen ScanBatch instead of the camera.
	public static void DoScan(Context ctx, boolean batch) {
		Scan(ctx, 22, batch);
	}

	static void Scan(Context ctx, int requestCode, boolean batch) {
		String type = Const.SCAN_TYPE();
		if (batch && Const.SCAN_BATCH())
			((Activity) ctx).startActivityForResult(new Intent(ctx, ScanBatch.class), requestCode);
		else if ("-1".equals(type))
			Toast.makeText(ctx, "摄像头扫码已禁用", Toast.LENGTH_SHORT).show();
		else
			StartScan(ctx, requestCode, batch, type);
	}

	// ******************************** passwords

	// Passwords and PINs for the back end: the UTF-8 bytes XOR those of Const.MYLOVER (repeated),
	// in Base64. Decrypt is the inverse.
	public static String Encrypt(String s) {
		return Base64.getEncoder().encodeToString(Xor(ConvertStr(s).getBytes(StandardCharsets.UTF_8)));
	}

	public static String Decrypt(String s) {
		return new String(Xor(Base64.getDecoder().decode(ConvertStr(s))), StandardCharsets.UTF_8);
	}

	static byte[] Xor(byte[] data) {
		byte[] key = Const.MYLOVER.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		return out;
	}

}
