/*
 * Holds app-wide constants and stored settings. The constants are punctuation strings, date
 * patterns, SQL and XML query templates with {0}/{1} placeholders, table and column names, layout
 * sizes, UI captions and opaque ARGB colors. Several fields are not final and can be changed at
 * run time. Each getter and setter of the same name reads or writes one key through Func.UI's app
 * settings, so these settings live outside this class. HEAD_GRID, HEAD_GRID_DT and IDATASCAN also
 * have side effects when set. The date methods format DateTime.Now() with a new SimpleDateFormat
 * on each call.
 */
package veltefen.common;

import android.graphics.Color;

import veltefen.common.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

//常规Eboss定义
public class Const {
	// 格式化字符串
	public static final String END = "\r";
	/**
	 * ENTER is a bare line feed and END a bare carriage return; NEW joins them as the CRLF pair
	 * "\r\n".
	 */
	public static final String ENTER = "\n";
	public static final String NEW = "\r\n";
	public static final String QUOT = "'";
	/**
	 * Holds the same single quote as QUOT, so either name gives the same character.
	 */
	public static final String QT = "'";
	public static final String TAB = "\t";

	public static final String EMPTY = "";
	public static final String PLUS = "+";
	public static final String LINE = "-";
	public static final String BOTTOMLINE = "_";
	public static final String SPACE = " ";
	public static final String DOLLAR = "$";
	public static final String AT = "@";
	public static final String AND = "&";
	public static final String ASTERISK = "*";
	public static final String EQUALS = "=";
	public static final String COMMAS = ",";
	public static final String POINTS = ".";
	/**
	 * COMMA, EQUAL and POINT carry the same characters as COMMAS, EQUALS and POINTS above.
	 */
	public static final String COMMA = ",";
	public static final String EQUAL = "=";
	public static final String POINT = ".";
	/**
	 * The Java escape yields one backslash character, not two.
	 */
	public static final String PATH = "\\";
	public static final String QUOTS = "\"";
	public static final String SEMI = ";";
	/**
	 * This is the full-width colon character, not the ASCII colon; RISK below holds the ASCII one.
	 */
	public static final String COLON = "：";
	public static final String LEFT = "{";
	public static final String RIGTH = "}";
	public static final String T = "T";

	/**
	 * {0} and {1} in this and the templates below are placeholders left for the caller to fill;
	 * the rest of the text is used literally.
	 */
	public static final String XFORMAT = "{0}";
	/**
	 * Reads the first RowExt/{0} node of the XML column RowExt as SQL type {1}; XPDATA does the
	 * same one level deeper, under PData.
	 */
	public static final String XDATA = "RowExt.value('(RowExt/{0})[1]','{1}')";
	public static final String XPDATA = "RowExt.value('(RowExt/PData/{0})[1]','{1}')";
	/**
	 * Each call builds a new SimpleDateFormat, so no formatter instance is shared between calls.
	 * EXTFORMAT yields 15 digits: two each for year, month, day, hour, minute and second, then
	 * three for milliseconds.
	 */
	public static String NOWEXT() {
		return new SimpleDateFormat(EXTFORMAT).format(DateTime.Now());
	}
	/**
	 * Uses DTFORMAT, i.e. "yyyy-MM-dd HH:mm:ss", so the result is 19 characters long.
	 */
	public static String NOW() {
		return new SimpleDateFormat(DTFORMAT).format(DateTime.Now());
	}
	/**
	 * Date only: 10 characters in yyyy-MM-dd form.
	 */
	public static String TODAY() {
		return new SimpleDateFormat(DATEFORMAT).format(DateTime.Now());
	}
	/**
	 * A new random (version 4) UUID in its 36-character hyphenated text form.
	 */
	public static String RANDOM() {
		return UUID.randomUUID().toString();
	}
	public static final int STRING = 255;
	/**
	 * Starts with "--", an SQL line comment, and ends with the same CRLF as NEW.
	 */
	public static final String TRIGGER = "-- @ID, @UserId, @RowExt\r\n";
	public static final String APPLICATION = "EmaxExt";
	public static final String FRAME = "velteFen";
	public static final String RISK = ":";

	public static final int PRECISION = 4;
	/**
	 * Not final, so any code can flip it at run time; it starts false.
	 */
	public static boolean POLAR = false;
	public static final int COUNT = 10000;
	public static final int MASS = 1000;
	public static final int KB = 1024;
	public static final String MYLOVER = "PASSWORD_PLACEHOLDER";

	// 格式定义
	public static final String DATEFORMAT = "yyyy-MM-dd";
	public static final String TIMEFORMAT = "HH:mm:ss";
	/**
	 * Composes to "yyyy-MM-dd HH:mm:ss" from the two patterns above.
	 */
	public static final String DTFORMAT = DATEFORMAT + SPACE + TIMEFORMAT;
	public static final String DTFMT = "yyyyMMdd";
	/**
	 * Fixed-width 15-digit stamp used by NOWEXT. Within one century, sorting these strings as text
	 * also sorts them by time.
	 */
	public static final String EXTFORMAT = "yyMMddHHmmssSSS";

	/**
	 * Returns a row only if table {0} has a column named {1} with xtype 36; an empty result means
	 * there is no such column.
	 */
	public static final String UNIQUE = "select 1 from SYSCOLUMNS where id=object_id('{0}') and name='{1}' and xtype=36";
	/**
	 * Each extension keeps its leading dot, and nothing separates the entries, so a substring test
	 * should search for the dotted form, e.g. ".gif".
	 */
	public static final String IMAGEEXT = ".jpg.gif.png.bmp";

	public static final int DEMOLICENCE = 10;
	public static final int DEMOSTYLE = 100;
	public static final int BUTTONSPAN = 5;
	public static final int BUTTONLENGTH = 80;
	public static final String XSELECT = "Func_Xselect";
	public static final String XSAVE = "Func_Xsave";
	public static final String XREAD = "Func_Xread";
	public static final String XREAD2 = "Func_Xread2";
	public static final String XVALUE = "Func_Xvalue";
	public static final String XVALUE2 = "Func_Xvalue2";
	public static final String UNSUBMIT = "Unsubmit";
	public static final String SUBMIT = "Submit";
	public static final String REVERT = "Revert";
	public static final String SAVE = "Save";
	public static final String DETAIL = "Detail";
	public static final String IMPORT = "Import";
	public static final String DECLARE = "DECLARE";


	public static final String TOGUID = "Func_GetGuid";

	public static final DateTime MinDay = new DateTime(1900, 0, 1);
	/**
	 * Index 0 is 日 (Sunday) through index 6, 六 (Saturday), which fits a Sunday-first day number
	 * from 0 to 6.
	 */
	public static final String[] WEEKNAME = {"日", "一", "二", "三", "四", "五", "六"};

	public static final int MARGIN = 8;
	/**
	 * EDITOUTER works out to 8 and EDITINNER to 16.
	 */
	public static final int EDITOUTER = MARGIN * 1;
	public static final int EDITINNER = EDITOUTER * 2;
	/**
	 * The integer arithmetic runs first: 8 * 30 = 240, then 240 / 8 = 30, then the result is
	 * widened to 30.0. A MARGIN whose product with 30 is not divisible by 8 would lose the
	 * fraction.
	 */
	public static final double EDITLEFT = EDITOUTER * 30 / 8;
	public static final int ITEMS = 16;
	public static final int RANGE = 15;
	public static final int ACHIEVEITEMS = 20;

	/**
	 * WIDTH and HEIGTH start at 450 and 50 and are not final; SCWIDTH and SCHEIGTH stay 0 until
	 * some code assigns them.
	 */
	public static int WIDTH = 450;
	public static int HEIGTH = 50;
	public static int SCWIDTH;
	public static int SCHEIGTH;

	/**
	 * Arrays.asList gives fixed-size lists, so set works but add or remove throws
	 * UnsupportedOperationException. The fields themselves are not final and can be replaced.
	 */
	public static List<String> SYST = Arrays.asList("SYSMODULE", "SYSSUBTABLE", "SYSSTATUS", "SYSSTATUSDT", "SYSWEEK", "SYSDAY", "SYSPARMTYPE", "SYSPARMPRE", "SYSPARMPREDT", "SYSTEMPVIEW", "SYSTEMPAPPVIEW", "SYSLANG", "SYSAUTO", "SYSHOLIDAY", "SYSHOLIDAYDT");
	public static List<Integer> BOXSCAN = Arrays.asList(794, 827, 1506, 1508, 2320, 2439, 2483);
	public static List<Integer> BOXPRINT = Arrays.asList(794, 797, 202, 203, 832, 837, 2439);
	public static List<String> SYSDIS = Arrays.asList("RETDIS", "ORDDIS", "AGTDIS", "BUTDIS", "BUTDIS2", "OTHDIS1", "OTHDIS2", "OTHDIS3", "OTHDIS4", "OTHDIS5");
	public static List<Integer> SYSTABLEID = Arrays.asList(533, 536, 673, 717, 1475, 526, 732, 602, 667, 1443, 2285, 2294, 2199, 2330, 258, 262);
	public static List<Integer> SYSMASS = Arrays.asList(37, 912, 2335, 2336, 2442, 2443);
	public static List<Integer> SYSMINI = Arrays.asList(8238, 9571, 23217, 23199, 23212);
	public static List<String> SYSCOL = Arrays.asList("DOCTYPE", "ISDEL", "PICKED", "REVIEWED");

	/**
	 * Starts and ends with a comma, so every name sits between two commas. Searching for "," +
	 * name + "," then matches only whole entries: ",ID," is found, but ",I," is not.
	 */
	public static final String LIMIT = ",ID,RowExt,InsertTime,Modifier,ModifyTime,IsDel,StatusColor,Master,RowNum,";
	/**
	 * Evaluates to "AccMonth,AccPMonth"; OPDATE below likewise gives "DateOut,DateIn".
	 */
	public static final String ACCSTOCK = "AccMonth" + COMMAS + "AccPMonth";
	public static final String DEFSKU = "DefSku";
	public static final String DEFSTYLE = "DefStyle";
	public static final String DEFPMAT = "DefPMat";
	/**
	 * Evaluates to "DefSku,DefStyle,DefPMat,DefPMatGrp," with a trailing comma. DEFVIEW gives the
	 * same four names, each followed by View, and also ends with a comma.
	 */
	public static final String DEFTABLE = DEFSKU + COMMAS + DEFSTYLE + COMMAS + DEFPMAT + ",DefPMatGrp" + COMMAS;
	public static final String DEFVIEW = DEFSKU + "View" + COMMAS + DEFSTYLE + "View" + COMMAS + DEFPMAT + "View" + ",DefPMatGrp" + "View" + COMMAS;
	public static final String OPDATE = "DateOut" + COMMAS + "DateIn";
	public static final String EMAXFUNC = "Func_EmaxFunc";

	/**
	 * These four ids are plain static ints, not final, so their values can be changed at run time.
	 */
	public static int FLOWRUN = 371;
	public static int SYSORG = 537;
	public static int WC = -2;
	public static int MP = -1;

	public static final String PY_ = "PY_";
	public static final String MAINTABLE = "M";
	public static final String RECYCLE = "Recycle";
	public static final String MASTERID = "MasterId";
	public static final String STYLEID = "StyleId";
	public static final String SKUID = "SkuId";
	public static final String MATID = "MatId";
	public static final String ID = "ID";
	public static final String ROWEXT = "RowExt";
	public static final String ISDEL = "IsDel";
	public static final String ISSEL = "IsSel";
	public static final String SYSSTATUS = "SysStatus";
	public static final String SYSSTATUSDT = "SysStatusDt";
	public static final String SYSDATA = "SysData";
	public static final String SYSDOCNO = "SysDocNo";
	public static final String SYSCOLUMN = "SysColumn";
	public static final String SYSCOLPERS = "SysColPers";
	public static final String SYSUSER = "SysUser";
	public static final String SYSMODULE = "SysModule";
	public static final String SYSTABLE = "SysTable";
	public static final String MASTER = "Master";
	public static final String ROWNUM = "RowNum";
	public static final String BUSRETAIL = "BusRetail";
	public static final String QTYREF = "QtyRef";
	public static final String PREQTY = "PreQty";
	public static final String POS = "POS";
	//业务属性
	public static final String DEST = "DestQty";
	public static final String QTYIN = "QtyIn";
	public static final String QTYOUT = "QtyOut";
	public static final String ORIG = "OrigQty";
	public static final String QTYLEFT = "QtyLeft";
	public static final String QTY = "Qty";
	public static final String LOCKED = "Locked";
	public static final String COUNTED = "Counted";
	public static final String ORIGPIN = "FFFFFFFFFFFFFFFF";
	public static final String USERPIN = "USERPIN_PLACEHOLDER";
	public static final String DEFURL = "http://yun.vendor.example/veltefen_yun";
	public static final String DEFURL2 = "http://hz.vendor.example/veltefen_yun";

	public static final String ATTRIB = "Attrib";

	public static final String PRINT = "Print";
	/**
	 * Evaluates to "3100,3101,3102,3103,3900".
	 */
	public static final String PRINTER = "3100" + COMMAS + "3101" + COMMAS + "3102" + COMMAS + "3103" + COMMAS + "3900";

	public static final int PRINTPADDING = 3;
	public static final int PRINTWIDTH = 480;
	public static final int PRINTMARGIN = 54;
	public static final int PRINTHEIGHT = 20;

	public static final String LOAD = "Load";
	public static boolean STYLEMATRIX = false;

	/**
	 * Full-match pattern for exactly 11 ASCII digits: "12345678901" matches, while 10 or 12
	 * digits, spaces or a leading + do not.
	 */
	public static final String MOBIL = "^[0-9]{11}$";

	/**
	 * The captions from here on are non-final and can be reassigned at run time; every reader of a
	 * field then sees the new text.
	 */
	public static String AppName = "亿博士";
	public static String Search = "查询";

	public static String Insert = "添加";
	public static String Update = "修改";
	public static String Save = "保存";

	public static String Continue = "连续";
	public static String Recycle = "作废";
	public static String Delete = "删除";
	public static String Revert = "还原";
	public static String Submit = "提交";
	public static String Unsubmit = "撤销提交";
	
	public static String Export = "导出";
	public static String Import = "导入";
	public static String Print = "打印";
	public static String PrintSet = "打印设置";
	public static String PrintView = "打印预览";
	public static String RdlcGrid = "矩阵明细";
	
	public static String DoShare = "分享";
	public static String Others = "更多";

	public static String Copyto = "复制到";
	public static String ImpAnti = "冲账";
	
	public static String BusPrint = "条码价签打印";
	public static String Refresh = "刷新";
	public static String Close = "关闭";
	
	public static String Favor = "收藏";
	public static String Share = "截屏分享";

	public static String All = "全部";
	public static String Yes = "是";
	public static String No = "否";
	public static String OK = "确定";
	public static String Cancel = "取消";
	/**
	 * Stored as decimal text ("" + 25 gives "25") under the key DROP_NUM and parsed back through
	 * Func.ConvertInt, with 10 as its second argument. Each getter and setter pair below likewise
	 * shares one settings key.
	 */
	public static int DROP_NUM() {return Func.ConvertInt(Func.UI.GetAppSet("DROP_NUM"), 10);}
	public static void DROP_NUM(int val) {Func.UI.SetAppSet("DROP_NUM", "" + val);}

	/**
	 * Every color here is built with alpha 0xff, so all are fully opaque; CHECKED and BLUE hold
	 * the same value.
	 */
	public static final int READONLY = Color.argb(0xff, 0x84, 0x82, 0x84);
	public static final int POSFORM = Color.argb(0xff, 0xb5, 0xc7, 0xde);
	public static final int POSDIAG = Color.argb(0xff, 0x4a, 0x3c, 0x8c);
	public static final int CONTROL = Color.argb(0xff, 0xd4, 0xd0, 0xc8);
	public static final int ACTIVE = Color.argb(0xff, 0x0a, 0x24, 0x6a);
	public static final int CHECKED = Color.argb(0xff, 0x00, 0x00, 0xff);
	public static final int CHARGED = Color.argb(0xff, 0x80, 0x00, 0x00);
	public static final int ACCEPTED = Color.argb(0xff, 0x00, 0x80, 0x00);
	public static final int WHITE = Color.argb(0xff, 0xff, 0xff, 0xff);
	public static final int BLACK = Color.argb(0xff, 0x00, 0x00, 0x00);
	public static final int BGLABEL = Color.argb(0xff, 0xef, 0xef, 0xef);
	public static final int DELETE = Color.argb(0xff, 0x84, 0x84, 0x84);
	public static final int SELECT = Color.argb(0xff, 0xb4, 0xe3, 0xf5);
	public static final int LINK = Color.argb(0xff, 0x1f, 0x8e, 0xdf);
	public static final int HINT = Color.argb(0xff, 0xd0, 0xd0, 0xd0);
	
	/**
	 * RED, GREEN and BLUE each set one channel to 0xff and leave the other two at zero.
	 */
	public static final int RED = Color.argb(0xff, 0xff, 0x00, 0x00);
	public static final int GREEN = Color.argb(0xff, 0x00, 0xff, 0x00);
	public static final int BLUE = Color.argb(0xff, 0x00, 0x00, 0xff);
	public static final int REQUIRED = Color.argb(0xff, 0xff, 0xc0, 0x80);

	public static final String DOWN = "↓";
	public static final String UP = "↑";
	public static final String LEVEL = "—";

	public static final String RMB = "￥";

	public static String BOXSHORTCUT() {return Func.UI.GetAppSet("BOXSHORTCUT");}
	public static void BOXSHORTCUT(String val) {Func.UI.SetAppSet("BOXSHORTCUT", val);}

	public static String BOXSHORTCUT2() {return Func.UI.GetAppSet("BOXSHORTCUT2");}
	public static void BOXSHORTCUT2(String val) {Func.UI.SetAppSet("BOXSHORTCUT2", val);}


	public static String MATRIX_LAST() {return Func.UI.GetAppSet("MATRIX_LAST");}
	public static void MATRIX_LAST(String val) {Func.UI.SetAppSet("MATRIX_LAST", val);}

	public static boolean MATRIX_LAST_ORD() {return Func.UI.GetAppSetFlg("MATRIX_LAST_ORD", false);}
	public static void MATRIX_LAST_ORD(boolean val) {Func.UI.SetAppSet("MATRIX_LAST_ORD", val);}

	/**
	 * SmartInput and SmartInputSku pass true as GetAppSetFlg's second argument, while flags such
	 * as HEAD_GRID_BTM use the one-argument form.
	 */
	public static boolean SmartInput() {return Func.UI.GetAppSetFlg("SmartInput", true);}
	public static void SmartInput(boolean val) {Func.UI.SetAppSet("SmartInput", val);}

	public static boolean SmartInputSku() {return Func.UI.GetAppSetFlg("SmartInputSku", true);}
	public static void SmartInputSku(boolean val) {Func.UI.SetAppSet("SmartInputSku", val);}
		
	public static boolean HEAD_GRID_TOP() {return Func.UI.GetAppSetFlg("HEAD_GRID_TOP", true);}
	public static void HEAD_GRID_TOP(boolean val) {Func.UI.SetAppSet("HEAD_GRID_TOP", val);}

	public static boolean HEAD_GRID_BTM() {return Func.UI.GetAppSetFlg("HEAD_GRID_BTM");}
	public static void HEAD_GRID_BTM(boolean val) {Func.UI.SetAppSet("HEAD_GRID_BTM", val);}
	
	public static boolean HEAD_GRID() {return Func.UI.GetAppSetFlg("HEAD_GRID");}
	/**
	 * Writes its own key first, then writes false to HEAD_GRID_DT when turning on, so through
	 * these two setters at most one of the pair is stored as true. The cross call passes false,
	 * which does not call back, so the two never recurse into each other.
	 */
	public static void HEAD_GRID(boolean val) {
		Func.UI.SetAppSet("HEAD_GRID", val);
		if (val) {
			HEAD_GRID_DT(false);
		}
	}
	
	public static boolean HEAD_GRID_DT() {return Func.UI.GetAppSetFlg("HEAD_GRID_DT");}
	/**
	 * Mirror of HEAD_GRID: turning this on writes false to HEAD_GRID.
	 */
	public static void HEAD_GRID_DT(boolean val) {
		Func.UI.SetAppSet("HEAD_GRID_DT", val);
		if (val) {
			HEAD_GRID(false);
		}
	}

	public static boolean ALL_SIZE() {return Func.UI.GetAppSetFlg("ALL_SIZE");}
	public static void ALL_SIZE(boolean val) {Func.UI.SetAppSet("ALL_SIZE", val);}
	
	/**
	 * When DATABI_MULTI has never been stored, HasAppSet is false and the result falls back to
	 * Func.IsPad.
	 */
	public static boolean DATABI_MULTI() {return Func.UI.HasAppSet("DATABI_MULTI") ? Func.UI.GetAppSetFlg("DATABI_MULTI") : Func.IsPad;}
	public static void DATABI_MULTI(boolean val) {Func.UI.SetAppSet("DATABI_MULTI", val);}

	public static boolean SKU_FIRST() {return Func.UI.GetAppSetFlg("SKU_FIRST");}
	public static void SKU_FIRST(boolean val) {Func.UI.SetAppSet("SKU_FIRST", val);}

	/**
	 * The keys are "Continue" here and "Two" in TWO, not the method names; changing a key string
	 * would leave values stored under the old key unread.
	 */
	public static boolean CONTINUE() {return Func.UI.GetAppSetFlg("Continue");}
	public static void CONTINUE(boolean val) {Func.UI.SetAppSet("Continue", val);}
	
	public static boolean TWO() {return Func.UI.GetAppSetFlg("Two");}
	public static void TWO(boolean val) {Func.UI.SetAppSet("Two", val);}
	
	public static boolean MATRIX_BYSTORE() {return Func.UI.GetAppSetFlg("MATRIX_BYSTORE");}
	public static void MATRIX_BYSTORE(boolean val) {Func.UI.SetAppSet("MATRIX_BYSTORE", val);}
	
	/**
	 * Uses the same decimal-text storage as DROP_NUM, but reads back through the one-argument
	 * Func.ConvertInt.
	 */
	public static int MATRIX_RATIO_TYPE() {return Func.ConvertInt(Func.UI.GetAppSet("MATRIX_RATIO_TYPE"));}
	public static void MATRIX_RATIO_TYPE(int val) {Func.UI.SetAppSet("MATRIX_RATIO_TYPE", "" + val);}
	
	
	/**
	 * Reads back with 1 as ConvertInt's second argument.
	 */
	public static int SCAN_MULTI() {return Func.ConvertInt(Func.UI.GetAppSet("SCAN_MULTI"), 1);}
	public static void SCAN_MULTI(int val) {Func.UI.SetAppSet("SCAN_MULTI", "" + val);}

	public static boolean IDATASCAN() {return Func.UI.GetAppSetFlg("IDATASCAN");}
	/**
	 * Besides storing the value, copies it into the static Func.IDATASCAN so that code reading
	 * that field sees the change at once. The getter reads only the stored setting.
	 */
	public static void IDATASCAN(boolean val) {Func.UI.SetAppSet("IDATASCAN", val);Func.IDATASCAN = val;}
	
	/**
	 * Stored under the key "LandiScan". An empty stored string comes back as "0", while a null
	 * would pass through unchanged, since "".equals(null) is false.
	 */
	public static String SCAN_TYPE() {
		String type = Func.UI.GetAppSet("LandiScan");
		return ("".equals(type)) ? "0" : type;
	}
	public static void SCAN_TYPE(String val) {Func.UI.SetAppSet("LandiScan", val);}

	public static boolean SCAN_BATCH() {return Func.UI.GetAppSetFlg("SCAN_BATCH");}
	public static void SCAN_BATCH(boolean val) {Func.UI.SetAppSet("SCAN_BATCH", val);}
	
	public static boolean SELECT_MULTI() {return Func.UI.GetAppSetFlg("SELECT_MULTI");}
	public static void SELECT_MULTI(boolean val) {Func.UI.SetAppSet("SELECT_MULTI", val);}
	
	public static boolean TRAFFICNO() {return Func.UI.GetAppSetFlg("TRAFFICNO");}
	public static void TRAFFICNO(boolean val) {Func.UI.SetAppSet("TRAFFICNO", val);}
	
	/**
	 * Plain string setting; whatever GetAppSet returns is handed back as is.
	 */
	public static String TRAFFICID() {return Func.UI.GetAppSet("TRAFFICID");}
	public static void TRAFFICID(String val) {Func.UI.SetAppSet("TRAFFICID", val);}

}
