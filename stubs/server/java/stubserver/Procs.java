/*
 * Part of the back-end stand-in (see StubServer): the stored procedures the client calls by name,
 * one small handler each, computing its answer from the seeded tables. A handler returns a data
 * set (StubServer.DataSet) or a scalar. Handlers are added as the jobs reach their procedures;
 * any other name answers an error naming it.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Procs {
	interface Proc {
		Object Run(Object[] a, int rsts) throws Exception;
	}

	final StubServer Db;
	final Map<String, Proc> All = new HashMap<>();

	Procs(StubServer db) {
		Db = db;
		All.put("CHECKLOGIN", this::CheckLogin);
		All.put("CHECKLOGMOBIL", this::CheckLogMobil);
		All.put("CHECKLOGOUT", this::CheckLogout);
		All.put("SYSMODULE_GETALL", this::SysModule_GetAll);
		All.put("SYSPARM_GET", this::SysParm_Get);
		All.put("GETSYSMSG", this::GetSysMsg);
		All.put("GETSAMEMOD", this::GetSameMod);
		All.put("DATAEDITID", this::DataEditId);
		All.put("SYSFAVOR_SET", this::SysFavor_Set);
		All.put("SYSFAVOR_GETAPP", this::SysFavor_GetApp);
		All.put("GETREGINFO2", this::GetRegInfo2);
		All.put("GETNEWVER", this::GetNewVer);
		new Generic(this);
		new Flow(this);
		new Matrix(this);
		new Pos(this);
		new Actions(this);
		new Vip(this);
		new Pay(this);
		new Ord(this);
		new Scan(this);
		new Print(this);
	}

	boolean Has(String name) {
		return All.containsKey(name.toUpperCase(Locale.ROOT));
	}

	Object Call(String name, int rsts, Object[] args) throws Exception {
		Proc proc = All.get(name.toUpperCase(Locale.ROOT));
		if (proc == null) throw new Exception("过程不存在：" + name);
		return proc.Run(args, rsts);
	}

	/**
	 * Args: company code, user code, Func.Encrypt(password), IP, source. The mobile licence is never
	 * sold here: ISAPP and USERSYS are always 0, so the app refuses with its own message.
	 */
	Object CheckLogin(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows("SELECT u.ID, u.CID, u.TOKEN, u.USERCODE, u.USERNAME, u.LOGINPSWD, u.EMPID, u.STOREID,"
				+ " u.BUYERID, c.COMPANYCODE, c.COMPANYFNAME, c.XE, c.ACCMONTH, :5 SOURCETYPE, u.POSDIS, u.USERPARA, u.MATTYPE, c.APPKEY,"
				+ " u.BRANDS, u.BRANDS2, c.MAXUSERS, c.MAXPOSS, c.MAXAPPS, s.STORE, s.STORENAME, u.LANG, u.TRADITION, u.ISADMIN,"
				+ " 0 ISAPP, 0 USERSYS, c.URL, SYSDATE SVR, c.COPYRIGHT, c.LOGINTXTTEL, c.LOGINTXTPAD, c.LOGINBGTEL_PATH,"
				+ " c.LOGINBGPAD_PATH, c.DING1_PATH, c.DING2_PATH"
				+ " FROM SYSUSER u JOIN SYSCOMPANY c ON c.ID=u.CID LEFT JOIN DEFSTORE s ON s.ID=u.STOREID"
				+ " WHERE c.COMPANYCODE=:1 AND u.USERCODE=:2 AND u.ISDEL=0", a);
		if (rows.isEmpty()) throw new Exception("公司ID或账号不存在");
		Map<String, Object> row = rows.get(0);
		if (!StubServer.Str(a[2]).equals(StubServer.Str(row.get("LOGINPSWD")))) throw new Exception("密码错误");
		row.put("TOKEN", UUID.randomUUID().toString());
		Db.Execute("UPDATE SYSUSER SET TOKEN=:1 WHERE ID=:2", row.get("TOKEN"), row.get("ID"));
		return StubServer.DataSet(List.of(rows));
	}

	/** The directory's answer for a mobile number: server address (none stored = this stand-in) and company code. */
	Object CheckLogMobil(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows("SELECT NVL(URL, :1) URL, COMPANYCODE FROM SYSCOMPANYALL WHERE MOBIL=:2",
				"127.0.0.1:" + Db.Http.getAddress().getPort(), a[0]);
		if (rows.isEmpty()) throw new Exception("手机号未登记：" + a[0]);
		return StubServer.DataSet(List.of(rows));
	}

	/** Args: UserId, IP, source, module. Ends the session's token. */
	Object CheckLogout(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE SYSUSER SET TOKEN=NULL WHERE ID=:1", a);
	}

	/** One result set per menu level: platforms (ParentId 0), their tabs, the tabs' sections, the sections' modules. */
	Object SysModule_GetAll(Object[] a, int rsts) throws Exception {
		List<List<Map<String, Object>>> levels = new ArrayList<>();
		String parent = "PARENTID=0";
		for (int i = 0; i < rsts; i++) {
			levels.add(Db.Rows("SELECT ID, PARENTID, DISPNAME, CONTENTTYPE, CONTENTID, ICON, MODULEDIAG FROM SYSMODULE WHERE "
					+ parent + " ORDER BY SORTID, ID"));
			parent = "PARENTID IN (SELECT ID FROM SYSMODULE WHERE " + parent + ")";
		}
		return StubServer.DataSet(levels);
	}

	/** Args: code, UserId. The value set for the user's company, "" when unset. */
	Object SysParm_Get(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT MAX(p.PARMVALUE) FROM SYSPARM p JOIN SYSUSER u ON u.CID=p.CID WHERE p.PARMCODE=:1 AND u.ID=:2", a);
	}

	/** Args: UserId. A prompt when the user has unread messages, "" when none. */
	Object GetSysMsg(Object[] a, int rsts) throws Exception {
		String count = Db.Scalar("SELECT COUNT(1) FROM SYSMSGDT WHERE RECEIVER=:1 AND ISREAD=0", a);
		return "0".equals(count) ? "" : "您有" + count + "条未读消息，是否查看？";
	}

	/** Args: module id, UserId. The module's sysmodule row; none is an error. */
	Object GetSameMod(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows("SELECT * FROM SYSMODULE WHERE ID=:1", a);
		if (rows.isEmpty()) throw new Exception("模块不存在：" + a[0]);
		return StubServer.DataSet(List.of(rows));
	}

	/** Args: module id, UserId. The record a DataEdit module opens: for the messages (536) the user's latest one. */
	Object DataEditId(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT MAX(ID) FROM SYSMSGDT WHERE RECEIVER=:2 AND (SELECT CONTENTID FROM SYSMODULE WHERE ID=:1)=536", a);
	}

	/** Args: UserId, module id. Adds the module to the user's favourites (once). */
	Object SysFavor_Set(Object[] a, int rsts) throws Exception {
		return Db.Execute("INSERT INTO SYSFAVOR(USERID, MODULEID) SELECT :1, :2 FROM DUAL"
				+ " WHERE NOT EXISTS(SELECT 1 FROM SYSFAVOR WHERE USERID=:1 AND MODULEID=:2)", a);
	}

	/** Args: UserId, keyword. The user's favourites, then the modules (menu leaves) whose name holds the keyword (none for no keyword). */
	Object SysFavor_GetApp(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(
				Db.Rows("SELECT m.ID, m.DISPNAME, m.ICON FROM SYSFAVOR f JOIN SYSMODULE m ON m.ID=f.MODULEID WHERE f.USERID=:1 ORDER BY f.ID", a),
				Db.Rows("SELECT ID, DISPNAME, ICON FROM SYSMODULE m WHERE LENGTH(:2)>0 AND INSTR(UPPER(DISPNAME), :2)>0"
						+ " AND NOT EXISTS(SELECT 1 FROM SYSMODULE c WHERE c.PARENTID=m.ID) ORDER BY SORTID, ID", a)));
	}

	/** Args: UserId. The company's registration: name, code and licensed counts, one a line (U+3000 between). */
	Object GetRegInfo2(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT '公司：' || c.COMPANYFNAME || '\u3000公司ID：' || c.COMPANYCODE || '\u3000用户数：' || c.MAXUSERS"
				+ " || '\u3000收银台数：' || c.MAXPOSS || '\u3000移动端数：' || c.MAXAPPS FROM SYSCOMPANY c JOIN SYSUSER u ON u.CID=c.ID WHERE u.ID=:1", a);
	}

	/** PostHttp: the company code. The newest version code published for the company, 0 when none. */
	Object GetNewVer(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT NVL(MAX(VERSIONCODE), 0) FROM SYSAPPVER WHERE COMPANYCODE=:1", a);
	}
}
