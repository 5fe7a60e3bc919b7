/*
 * Part of the back-end stand-in (see StubServer): the procedures of the shopping guide
 * (veltefen.winvip), computed from the members, tags, purchases, follow-ups, contacts and
 * templates of seed.sql's section "Shopping guide", registered into Procs. A guide sees the
 * members of the user's store. The member lists answer one page (rows beg..end of the list) in
 * the shape VipListView binds (ID IMG VIPID TITLE MSG MOBIL RETAILID CALLDAY TABLEID), then the
 * list's count (CNT) and the footer text (STR).
 */
package stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Vip {
	final StubServer Db;

	Vip(Procs procs) {
		Db = procs.Db;
		procs.All.put("GETUSERINFO", this::GetUserInfo);
		procs.All.put("GETVIPMAIN", this::GetVipMain);
		procs.All.put("VIPRETAIL_GET", this::VipRetail_Get);
		procs.All.put("VIPBIRTH_GET", this::VipBirth_Get);
		procs.All.put("VIPPOSDIS_GET", this::VipPosDis_Get);
		procs.All.put("VIPHOLIDAY_GET", this::VipHoliday_Get);
		procs.All.put("VIPSLEEP_GET", this::VipSleep_Get);
		procs.All.put("VIPCALLMY_GET", this::VipCallMy_Get);
		procs.All.put("VIPSTORE_EMP", this::VipStore_Emp);
		procs.All.put("VIPSEARCH_GET", this::VipSearch_Get);
		procs.All.put("VIPFOLLOW_GET", this::VipFollow_Get);
		procs.All.put("VIP_ANALYSIS", this::Vip_Analysis);
		procs.All.put("GETVIPINFO", this::GetVipInfo);
		procs.All.put("VIPCALL_ADD", this::VipCall_Add);
		procs.All.put("VIPTAGS_GET", this::VipTags_Get);
		procs.All.put("VIPTS_SAVE", (a, rsts) -> Tags(a[0], a[1], a[2]));
		procs.All.put("VIPTAGS_EDIT", (a, rsts) -> Tags(a[0], a[1], a[3]));
		procs.All.put("VIPTAGSMY_GET", this::VipTagsMy_Get);
		procs.All.put("VIPTAGSMY_ADD", this::VipTagsMy_Add);
		procs.All.put("VIPTAGSMY_DEL", this::VipTagsMy_Del);
		procs.All.put("VIPSMS_GET", this::VipSms_Get);
		procs.All.put("VIPSMS_KEYS", this::VipSms_Keys);
		procs.All.put("VIPSMS_REPLACE", this::VipSms_Replace);
		procs.All.put("VIPSMSMY_ADD", this::VipSmsMy_Add);
	}

	/** The day n days from today as the yyyymmdd number the tables keep. */
	static String Day(int n) {
		return "CAST(TO_CHAR(SYSDATE + " + n + ", 'YYYYMMDD') AS INT)";
	}

	static final String MONTH = "CAST(TO_CHAR(SYSDATE, 'YYYYMM') || '01' AS INT)";

	/** The store of the user whose id is the numbered argument. */
	static String Store(int arg) {
		return "(SELECT STOREID FROM SYSUSER WHERE ID=:" + arg + ")";
	}

	/** The member's tag names, joined. */
	static String TagNames(String vipId) {
		return "(SELECT LISTAGG(t.TAGNAME, '，') WITHIN GROUP (ORDER BY t.ID) FROM DEFVIPTS s JOIN DEFVIPTAG t ON t.ID=s.TAGID WHERE s.VIPID="
				+ vipId + ")";
	}

	/**
	 * A list's page: rows beg..end (1-based) of the query in that order, then the count of the
	 * whole list. The list's paging arguments (calSum, end, beg) start at a[at]; the query's
	 * values are args.
	 */
	Object Page(String select, String order, String unit, Object[] a, int at, Object... args) throws Exception {
		int end = Integer.parseInt(StubServer.Str(a[at + 1])), beg = Integer.parseInt(StubServer.Str(a[at + 2]));
		Object[] paged = Arrays.copyOf(args, args.length + 2);
		paged[args.length] = beg - 1;
		paged[args.length + 1] = end - beg + 1;
		List<Map<String, Object>> rows = Db.Rows(select + " ORDER BY " + order + " OFFSET :" + (args.length + 1) + " ROWS FETCH NEXT :"
				+ (args.length + 2) + " ROWS ONLY", paged);
		String count = Db.Scalar("SELECT COUNT(1) FROM (" + select + ")", args);
		return StubServer.DataSet(List.of(rows, List.of(Map.of("CNT", count, "STR", count + " " + unit))));
	}

	/** Args: UserId. The user's profile, one item a line (U+3000 between). */
	Object GetUserInfo(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT '姓名：' || u.USERNAME || '\u3000账号：' || u.USERCODE || '\u3000门店：' || s.STORENAME || '\u3000公司：' || c.COMPANYFNAME"
				+ " FROM SYSUSER u JOIN SYSCOMPANY c ON c.ID=u.CID LEFT JOIN DEFSTORE s ON s.ID=u.STOREID WHERE u.ID=:1", a);
	}

	/** Args: UserId. The store's member purchases this month (FAMT), its members (QTY) and those who joined this month (QTY2). */
	Object GetVipMain(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT (SELECT NVL(SUM(s.AMOUNT), 0) FROM VIPSALE s WHERE s.STOREID=u.STOREID AND s.VIPID>0"
				+ " AND s.BILLDATE>=" + MONTH + ") FAMT, (SELECT COUNT(1) FROM DEFVIP v WHERE v.STOREID=u.STOREID) QTY,"
				+ " (SELECT COUNT(1) FROM DEFVIP v WHERE v.STOREID=u.STOREID AND v.ADDDATE>=" + MONTH + ") QTY2 FROM SYSUSER u WHERE u.ID=:1", a)));
	}

	/** 售后回访 (calSum, end, beg, UserId): the store's member purchases of the last 30 days not yet followed up. */
	Object VipRetail_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT v.ID, v.IMAGE1 IMG, v.ID VIPID, v.VIPNAME TITLE, s.BILLDATE || '　消费 ' || s.AMOUNT || ' 元' MSG, v.MOBIL, s.ID RETAILID"
				+ " FROM VIPSALE s JOIN DEFVIP v ON v.ID=s.VIPID WHERE s.STOREID=" + Store(1) + " AND s.BILLDATE>=" + Day(-30)
				+ " AND NOT EXISTS(SELECT 1 FROM VIPCALL c WHERE c.RETAILID=s.ID AND c.CALLDOC=1)", "s.BILLDATE DESC, s.ID", "单", a, 0, a[3]);
	}

	/** 生日祝福 (calSum, end, beg, UserId, tab): birthdays today (tab 0) or in the next 7 days (1) not yet greeted; CALLDAY is the day. */
	Object VipBirth_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT v.ID, v.IMAGE1 IMG, v.ID VIPID, v.VIPNAME TITLE, '生日：' || d.BDAY || '　' || v.MOBIL MSG, v.MOBIL, d.BDAY CALLDAY"
				+ " FROM DEFVIP v JOIN (SELECT X, CAST(TO_CHAR(SYSDATE + CAST(X AS INT), 'YYYYMMDD') AS INT) BDAY FROM SYSTEM_RANGE(0, 7)) d"
				+ " ON MOD(d.BDAY, 10000)=v.BIRTH WHERE v.STOREID=" + Store(1) + " AND SIGN(d.X)=:2"
				+ " AND NOT EXISTS(SELECT 1 FROM VIPCALL c WHERE c.VIPID=v.ID AND c.CALLDOC=2 AND c.CALLDAY=d.BDAY)", "d.BDAY, v.ID", "人", a, 0, a[3], a[4]);
	}

	/** 门店活动 (calSum, end, beg, UserId, tab): the store's activities running (tab 0), to come (1) or ended (2). */
	Object VipPosDis_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT p.ID, p.ACTNAME TITLE, p.DATEBEG || ' ~ ' || p.DATEEND || '　' || p.MEMO MSG,"
				+ " (SELECT MIN(ID) FROM SYSTABLE WHERE REALTABLE='VIPACT') TABLEID FROM VIPACT p WHERE p.STOREID=" + Store(1)
				+ " AND CASE WHEN p.DATEBEG>" + Day(0) + " THEN 1 WHEN p.DATEEND<" + Day(0) + " THEN 2 ELSE 0 END=:2", "p.DATEBEG, p.ID", "项", a, 0,
				a[3], a[4]);
	}

	/** 节日祝福 (calSum, end, beg, UserId): the company's holidays from today on. */
	Object VipHoliday_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT h.ID, h.HOLIDAYNAME TITLE, TO_CHAR(h.HOLIDAYDATE) MSG FROM VIPHOLIDAY h JOIN SYSUSER u ON u.CID=h.CID WHERE u.ID=:1"
				+ " AND h.HOLIDAYDATE>=" + Day(0), "h.HOLIDAYDATE, h.ID", "个", a, 0, a[3]);
	}

	/** 休眠激活 (calSum, end, beg, UserId): the store's members with no purchase in 90 days, not asked back in the last 30. */
	Object VipSleep_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT v.ID, v.IMAGE1 IMG, v.ID VIPID, v.VIPNAME TITLE, NVL2(v.LASTDAY, '最近消费：' || v.LASTDAY, '从未消费') MSG, v.MOBIL"
				+ " FROM DEFVIP v WHERE v.STOREID=" + Store(1) + " AND NVL(v.LASTDAY, 0)<" + Day(-90)
				+ " AND NOT EXISTS(SELECT 1 FROM VIPCALL c WHERE c.VIPID=v.ID AND c.CALLDOC=8 AND c.CALLTIME>SYSDATE - 30)", "v.ID", "人", a, 0, a[3]);
	}

	/** 我的回访 (calSum, end, beg, UserId): the contacts the user made, the latest first. */
	Object VipCallMy_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT v.ID, v.IMAGE1 IMG, v.ID VIPID, v.VIPNAME TITLE, TO_CHAR(c.CALLTIME, 'YYYY-MM-DD HH24:MI') || '　'"
				+ " || DECODE(c.CALLDOC, 1, '售后回访', 2, '生日祝福', 4, '节日祝福', 8, '休眠激活', '联系') || '（' || DECODE(c.CALLTYPE, 1, '电话', 2, '短信', '微信')"
				+ " || '）' MSG, v.MOBIL, c.ID CALLID FROM VIPCALL c JOIN DEFVIP v ON v.ID=c.VIPID WHERE c.USERID=:1", "c.CALLTIME DESC, c.ID DESC", "次", a, 0,
				a[3]);
	}

	/** 成员管理 (calSum, end, beg, UserId): the staff of the user's store with their phones. */
	Object VipStore_Emp(Object[] a, int rsts) throws Exception {
		return Page("SELECT e.ID, e.EMPNAME TITLE, e.MOBIL MSG, e.MOBIL FROM DEFEMP e WHERE e.STOREID=" + Store(1), "e.ID", "人", a, 0, a[3]);
	}

	static final String[] SORTS = { "DEFVIP.TOTLECOST DESC", "DEFVIP.TCNT DESC", "DEFVIP.LASTDAY NULLS FIRST",
			"(SELECT MAX(c.CALLTIME) FROM VIPCALL c WHERE c.VIPID=DEFVIP.ID) DESC NULLS LAST", "DEFVIP.ADDDATE DESC" };

	/**
	 * Args: the search's FROM ... WHERE ... on DEFVIP (the client's own SQL), keyword (card, name or
	 * mobile), sort (0 spent, 1 purchases, 2 days without purchase, 3 last contact, 4 joined),
	 * HolidayId (members greeted for it left out), calSum, end, beg, UserId.
	 */
	Object VipSearch_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT DEFVIP.ID, DEFVIP.IMAGE1 IMG, DEFVIP.ID VIPID, DEFVIP.VIPNAME || '　' || DEFVIP.VIPNO TITLE, DEFVIP.MOBIL || '　消费 '"
				+ " || DEFVIP.TCNT || ' 次 ' || DEFVIP.TOTLECOST || ' 元　' || " + TagNames("DEFVIP.ID") + " MSG, DEFVIP.MOBIL " + StubServer.Str(a[0])
				+ " AND (DEFVIP.VIPNO LIKE :1 OR DEFVIP.VIPNAME LIKE :1 OR DEFVIP.MOBIL LIKE :1)"
				+ " AND NOT EXISTS(SELECT 1 FROM VIPCALL c WHERE c.VIPID=DEFVIP.ID AND c.HOLIDAYID=:2 AND c.CALLDOC=4)",
				SORTS[Integer.parseInt(StubServer.Str(a[2]))] + ", DEFVIP.ID", "人", a, 4, "%" + StubServer.Str(a[1]) + "%", a[3]);
	}

	/** Args: calSum, end, beg, day (yyyymmdd, empty for every day), UserId. The user's follow-ups, the latest day first. */
	Object VipFollow_Get(Object[] a, int rsts) throws Exception {
		return Page("SELECT f.ID, v.IMAGE1 IMG, f.VIPID, v.VIPNAME || '　' || f.DAYLY TITLE, f.MEMO MSG, v.MOBIL, f.STATUS FROM VIPFOLLOW f"
				+ " JOIN DEFVIP v ON v.ID=f.VIPID WHERE f.CREATEID=:1 AND :2 IN (0, f.DAYLY)", "f.DAYLY DESC, f.ID DESC", "条", a, 0, a[4],
				StubServer.Str(a[3]).isEmpty() ? 0 : Long.valueOf(StubServer.Str(a[3])));
	}

	static final String MEMBERS = " FROM DEFVIP v WHERE v.STOREID=" + Store(1);

	/** Args: UserId. The analysis cards (A) with their items (B) and values (C): the store's members, this month's purchases, tags. */
	Object Vip_Analysis(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT '会员构成' A, '会员总数' B, TO_CHAR(COUNT(1)) C" + MEMBERS
				+ " UNION ALL SELECT '会员构成', '本月新增', TO_CHAR(COUNT(1))" + MEMBERS + " AND v.ADDDATE>=" + MONTH
				+ " UNION ALL SELECT '会员构成', '休眠会员', TO_CHAR(COUNT(1))" + MEMBERS + " AND NVL(v.LASTDAY, 0)<" + Day(-90)
				+ " UNION ALL SELECT '本月消费', '消费人数', TO_CHAR(COUNT(DISTINCT s.VIPID)) FROM VIPSALE s WHERE s.STOREID=" + Store(1)
				+ " AND s.VIPID>0 AND s.BILLDATE>=" + MONTH + " UNION ALL SELECT '本月消费', '消费金额', TO_CHAR(NVL(SUM(s.AMOUNT), 0)) FROM VIPSALE s"
				+ " WHERE s.STOREID=" + Store(1) + " AND s.VIPID>0 AND s.BILLDATE>=" + MONTH + " UNION ALL SELECT * FROM (SELECT '标签分布', t.TAGNAME,"
				+ " TO_CHAR(COUNT(s.ID)) FROM DEFVIPTAG t JOIN DEFVIPTS s ON s.TAGID=t.ID JOIN DEFVIP v ON v.ID=s.VIPID WHERE v.STOREID=" + Store(1)
				+ " GROUP BY t.ID, t.TAGNAME ORDER BY t.ID)", a)));
	}

	/** Args: member id, UserId. The member's card: name, mobile, WeChat, picture and a summary, one item a line. */
	Object GetVipInfo(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT v.VIPNAME, v.MOBIL, v.WEIXIN, v.IMAGE1 IMG, '卡号：' || v.VIPNO || CHR(10) || '类型：'"
				+ " || t.VIPTYPENAME || CHR(10) || '导购：' || e.EMPNAME || CHR(10) || '累计消费：' || v.TCNT || ' 次 ' || v.TOTLECOST || ' 元'"
				+ " || CHR(10) || '最近消费：' || NVL(TO_CHAR(v.LASTDAY), '无') || CHR(10) || '标签：' || " + TagNames("v.ID") + " INFO"
				+ " FROM DEFVIP v LEFT JOIN DEFVIPTYPE t ON t.ID=v.VIPTYPEID LEFT JOIN DEFEMP e ON e.ID=v.EMPID WHERE v.ID=:1", a)));
	}

	/** Args: member id, CallDoc, CallType, RetailId, CallDay, HolidayId, UserId. Records the contact. */
	Object VipCall_Add(Object[] a, int rsts) throws Exception {
		return Db.Execute("INSERT INTO VIPCALL(ID, CID, VIPID, CALLDOC, CALLTYPE, RETAILID, CALLDAY, HOLIDAYID, USERID, CALLTIME)"
				+ " SELECT GET_SEQ('VIPCALL'), CID, :1, :2, :3, :4, :5, :6, ID, SYSDATE FROM SYSUSER WHERE ID=:7", a);
	}

	/** The tag table of a tag field's table id (1803: DEFVIPTAG, its groups DEFVIPTAGS, the records' tags DEFVIPTS). */
	String TagTable(Object tableId) throws Exception {
		return Functions.Name(Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", tableId));
	}

	/** Args: table id, UserId. The company's tags and the user's own, by group; then CNT, the groups that take own tags. */
	Object VipTags_Get(Object[] a, int rsts) throws Exception {
		String tag = TagTable(a[0]);
		return StubServer.DataSet(List.of(Db.Rows("SELECT t.ID, t.MASTERID, g.TAGSNAME, t.TAGNAME FROM " + tag + " t JOIN " + tag + "S g ON g.ID=t.MASTERID"
				+ " JOIN SYSUSER u ON u.CID=g.CID WHERE u.ID=:2 AND NVL(t.USERID, u.ID)=u.ID ORDER BY g.SORTID, t.MASTERID, t.ID", a),
				Db.Rows("SELECT COUNT(1) CNT FROM " + tag + "S g JOIN SYSUSER u ON u.CID=g.CID WHERE u.ID=:2 AND g.ISMY=1", a)));
	}

	/** A record's tags (table id, record id, "id,id,") replace the ones it had. */
	Object Tags(Object tableId, Object itemId, Object ids) throws Exception {
		String tag = TagTable(tableId), type = tag.substring(3, tag.length() - 3);
		Db.Execute("DELETE FROM DEF" + type + "TS WHERE " + type + "ID=:1", itemId);
		for (Object id : Functions.Ids(ids)) Db.Execute("INSERT INTO DEF" + type + "TS(" + type + "ID, TAGID) VALUES(:1, :2)", itemId, id);
		return "";
	}

	/** Args: table id, UserId. The user's own tags. */
	Object VipTagsMy_Get(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT ID, TAGNAME FROM " + TagTable(a[0]) + " WHERE USERID=:2 ORDER BY ID", a)));
	}

	/** Args: table id, UserId, name. A tag of the user's own, in the group that takes them. */
	Object VipTagsMy_Add(Object[] a, int rsts) throws Exception {
		String tag = TagTable(a[0]);
		return Db.Execute("INSERT INTO " + tag + "(ID, CID, MASTERID, TAGNAME, USERID) SELECT GET_SEQ('" + tag + "'), u.CID, g.ID, :3, u.ID FROM SYSUSER u"
				+ " JOIN " + tag + "S g ON g.CID=u.CID AND g.ISMY=1 WHERE u.ID=:2", a);
	}

	/** Args: table id, tag id. Deletes an own tag, and takes it off the records. */
	Object VipTagsMy_Del(Object[] a, int rsts) throws Exception {
		String tag = TagTable(a[0]), type = tag.substring(3, tag.length() - 3);
		Db.Execute("DELETE FROM DEF" + type + "TS WHERE TAGID=(SELECT ID FROM " + tag + " WHERE ID=:1 AND USERID IS NOT NULL)", a[1]);
		return Db.Execute("DELETE FROM " + tag + " WHERE ID=:1 AND USERID IS NOT NULL", a[1]);
	}

	/**
	 * Args: member id, CallDoc, HolidayId, UserId, tab (0 the company's, 1 the user's own). The
	 * templates for that kind of contact (and those for any, CALLDOC/HOLIDAYID 0).
	 */
	Object VipSms_Get(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT m.ID, m.SMS FULLNAME FROM VIPSMS m JOIN SYSUSER u ON u.CID=m.CID WHERE u.ID=:4"
				+ " AND NVL2(m.USERID, 1, 0)=:5 AND NVL(m.USERID, u.ID)=u.ID AND m.CALLDOC IN (0, :2) AND m.HOLIDAYID IN (0, :3) ORDER BY m.ID", a)));
	}

	/** Args: UserId. The keys a template may hold. */
	Object VipSms_Keys(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT KEYTEXT \"KEY\" FROM VIPSMSKEY ORDER BY ID")));
	}

	/** Args: template, member id, UserId. The template with each key replaced by its column of the member, the user and the user's store. */
	Object VipSms_Replace(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows("SELECT v.VIPNAME, v.VIPNO, v.MOBIL, u.USERNAME, s.STORENAME FROM DEFVIP v, SYSUSER u"
				+ " LEFT JOIN DEFSTORE s ON s.ID=u.STOREID WHERE v.ID=:2 AND u.ID=:3", a);
		if (rows.isEmpty()) throw new Exception("会员不存在！");
		String text = StubServer.Str(a[0]);
		for (Map<String, Object> key : Db.Rows("SELECT KEYTEXT, COLNAME FROM VIPSMSKEY"))
			text = text.replace(StubServer.Str(key.get("KEYTEXT")), StubServer.Str(rows.get(0).get(StubServer.Str(key.get("COLNAME")))));
		return text;
	}

	/** Args: text, CallDoc, HolidayId, UserId. A template of the user's own. */
	Object VipSmsMy_Add(Object[] a, int rsts) throws Exception {
		return Db.Execute("INSERT INTO VIPSMS(ID, CID, CALLDOC, HOLIDAYID, USERID, SMS) SELECT GET_SEQ('VIPSMS'), CID, :2, :3, ID, :1 FROM SYSUSER"
				+ " WHERE ID=:4", a);
	}
}
