/*
 * Part of the back-end stand-in (see StubServer): the procedures of the retail till (PosMain, its
 * ticket TMPRETAIL with lines TMPRETAILDT), its member, salesperson, promotion and picture screens,
 * and of the wholesale ticket (PosSale, TMPSALE with lines TMPSALEDT), registered into Procs; and
 * the database functions their SQL calls (GETSTORE, GETSKUID, GETSTYLE: CREATE ALIAS in seed.sql).
 * Amounts are computed from the tables: a line's amount is its price times its quantity, a
 * ticket's the sum of its lines.
 */
package stubserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

public class Pos {
	final StubServer Db;

	Pos(Procs procs) {
		Db = procs.Db;
		procs.All.put("TMPRETAIL_NEWDOC", this::TmpRetail_NewDoc);
		procs.All.put("GETPOSRETAILDT", this::GetPosRetailDt);
		procs.All.put("TMPRETAILDT_SAVE", this::TmpRetailDt_Save);
		procs.All.put("TMPRETAIL_SAVE", this::TmpRetail_Save);
		procs.All.put("TMPRETAIL_SUBMIT", this::TmpRetail_Submit);
		procs.All.put("SETPOSEMP", this::SetPosEmp);
		procs.All.put("GETPOSEMP", this::GetPosEmp);
		procs.All.put("GETPOSVIP", this::GetPosVip);
		procs.All.put("GETPOSVIPBYID2", this::GetPosVipById2);
		procs.All.put("GETPOSPAYTYPE", this::GetPosPayType);
		procs.All.put("GETPOSDIS", this::GetPosDis);
		procs.All.put("ADDPOSTMPDIS", (a, r) -> Add("TMPDIS", a, "SELECT k.ID FROM DEFSKU k JOIN DEFPOSDISDT d ON d.STYLEID=k.STYLEID"
				+ " WHERE k.SKU=:1 AND d.MASTERID=:2 AND k.ISDEL=0"));
		procs.All.put("ADDPOSTMPDISEX", (a, r) -> Add("TMPDISEX", a, "SELECT k.ID FROM DEFSKU k WHERE k.SKU=:1 AND k.ISDEL=0 AND k.ID IN ("
				+ String.join(" UNION ", Db.Rows("SELECT SKUS_SQL FROM DEFPOSDISEXP WHERE MASTERID=:1", a[1]).stream()
						.map(row -> StubServer.Str(row.get("SKUS_SQL"))).toList()) + ")"));
		procs.All.put("GETPOSTMPDIS_MI", (a, r) -> TmpDis("TMPDIS", a));
		procs.All.put("GETPOSTMPDISEX_MI", (a, r) -> TmpDis("TMPDISEX", a));
		procs.All.put("EXEPOSTMPDIS", (a, r) -> Apply(a, false));
		procs.All.put("EXEPOSTMPDISEX", (a, r) -> Apply(a, true));
		procs.All.put("GETSTYLEIMG", this::GetStyleImg);
		procs.All.put("TMPSALE_NEWDOC", this::TmpSale_NewDoc);
		procs.All.put("GETPOSSALEDT", this::GetPosSaleDt);
		procs.All.put("GETPOSSALEDT_HD", this::GetPosSaleDt);
		procs.All.put("GETPAYDAYSALE", this::GetPayDaySale);
		procs.All.put("TMPSALE_DEST", this::TmpSale_Dest);
		procs.All.put("SETPOSDATESALE", this::SetPosDateSale);
		procs.All.put("TMPSALEDT_SAVE", this::TmpSaleDt_Save);
		procs.All.put("TMPSALE_SAVE", this::TmpSale_Save);
		procs.All.put("TMPSALE_SETAMT", this::TmpSale_SetAmt);
		procs.All.put("TMPSALE_SUBMIT", this::TmpSale_Submit);
		procs.All.put("TMPSALE_GETPRINT", this::TmpSale_GetPrint);
	}

	/** GETSTORE(UserId, kind): the stores of the user's company that are in use (ID). */
	public static java.sql.ResultSet GetStore(Connection conn, Long userId, Long kind) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("ID", Types.BIGINT, 19, 0);
		try (var ps = StubServer.Prepare(conn, "SELECT s.ID FROM DEFSTORE s JOIN SYSUSER u ON u.CID=s.CID WHERE u.ID=? AND s.ISDEL=0",
				new Object[] { userId }); var r = ps.executeQuery()) {
			while (r.next()) rs.addRow(r.getLong(1));
		}
		return rs;
	}

	/** GETSKUID(code, UserId, OUT isms): the SKU's id; an unknown code is refused. */
	public static Long GetSkuId(Connection conn, String sku, Long userId, Long isms) throws SQLException {
		Object id = Functions.One(conn, "SELECT k.ID FROM DEFSKU k JOIN SYSUSER u ON u.CID=k.CID WHERE k.SKU=? AND u.ID=? AND k.ISDEL=0", sku, userId);
		if (id == null) throw new SQLException("条码 " + sku + " 不存在！");
		return ((Number) id).longValue();
	}

	/** GETSTYLE(code, UserId): the style code when the code is a style, else null. */
	public static String GetStyle(Connection conn, String code, Long userId) throws SQLException {
		Object style = Functions.One(conn, "SELECT s.STYLE FROM DEFSTYLE s JOIN SYSUSER u ON u.CID=s.CID WHERE s.STYLE=? AND u.ID=? AND s.ISDEL=0",
				code, userId);
		return style == null ? null : style.toString();
	}

	static final String IMAGE = "(SELECT MIN(IMAGE_PATH) FROM DEFSTYLEIMG i WHERE i.STYLEID=k.STYLEID AND i.SORTID=1) IMGMINI";
	static final String SKU = "k.STYLE || ' ' || k.STYLENAME || ' ' || k.CLRNAME || '/' || k.SIZENAME";

	static String Money(String column) {
		return "TO_CHAR(" + column + ", 'FM9999990.00')";
	}

	/**
	 * A new ticket (table: TMPRETAIL or TMPSALE, store column, values: store code, POS number,
	 * UserId): the user's empty open ticket at that store and POS, else a new one of today.
	 */
	String NewDoc(String table, String store, Object[] a) throws Exception {
		String dt = table + "DT";
		String id = Db.Scalar("SELECT MIN(t.ID) FROM " + table + " t JOIN DEFSTORE s ON s.ID=t." + store + " WHERE s.STORE=:1 AND t.STORENO=:2"
				+ " AND t.CREATEID=:3 AND t.STATUS=1 AND t.ISHANG=0 AND NOT EXISTS(SELECT 1 FROM " + dt + " d WHERE d.MASTERID=t.ID)", a);
		if (!id.isEmpty()) return id;
		String storeId = Db.Scalar("SELECT s.ID FROM DEFSTORE s JOIN SYSUSER u ON u.CID=s.CID WHERE s.STORE=:1 AND u.ID=:2", a[0], a[2]);
		if (storeId.isEmpty()) throw new PlSql.OraError(-20000, "店铺 " + a[0] + " 不存在！");
		id = Db.Scalar("SELECT GET_SEQ('" + table + "') FROM DUAL");
		Db.Execute("INSERT INTO " + table + "(ID, CID, BILLDATE, " + store + ", STORENO, CREATEID) SELECT :1, CID, TO_CHAR(SYSDATE, 'YYYYMMDD'), :2, :3, ID"
				+ " FROM SYSUSER WHERE ID=:4", id, storeId, a[1], a[2]);
		return id;
	}

	/** Args: store code, POS number, UserId, the current ticket's number. A retail ticket numbered store + POS + date + count. */
	Object TmpRetail_NewDoc(Object[] a, int rsts) throws Exception {
		String id = NewDoc("TMPRETAIL", "STOREID", a);
		Db.Execute("UPDATE TMPRETAIL SET MASTERID=GET_SEQNO(:2 || :3, CID) WHERE ID=:1 AND MASTERID IS NULL", id, a[0], a[1]);
		return id;
	}

	/** Args: ticket. The lines (the name line shows quantity, price and amount), then the count and amount (CT). */
	Object GetPosRetailDt(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT d.ID, " + SKU + " || '  ' || d.QTY || ' x ' || " + Money("d.FPRICE") + " || ' = ' || "
				+ Money("d.FAMOUNT") + " NAME, d.STATUS, k.STYLEID, d.SKUID, d.QTY, d.DPRICE, d.RPRICE, d.FPRICE, d.DISCOUNT, d.RAMOUNT, d.FAMOUNT,"
				+ " d.YAMOUNT, d.DISID, d.ORGMID, " + IMAGE + " FROM TMPRETAILDT d JOIN DEFSKUVIEW k ON k.ID=d.SKUID WHERE d.MASTERID=:1 ORDER BY d.ID", a),
				Count("TMPRETAILDT", a[0])));
	}

	List<Map<String, Object>> Count(String dt, Object id) throws Exception {
		return Db.Rows("SELECT '数量 ' || NVL(SUM(QTY), 0) || '　金额 ' || " + Money("NVL(SUM(FAMOUNT), 0)") + " CT FROM " + dt + " WHERE MASTERID=:1", id);
	}

	/**
	 * Saved of a retail line (id, isAdd): a new line takes the ticket's retail type and the style's
	 * price (a return counts negative, refunded against the ticket that sold it: Returned).
	 */
	Object TmpRetailDt_Save(Object[] a, int rsts) throws Exception {
		if (!"1".equals(StubServer.Str(a[1]))) return 0;
		int saved = Db.Execute("UPDATE TMPRETAILDT d SET STATUS=NVL(STATUS, (SELECT STATUSDT FROM TMPRETAIL WHERE ID=d.MASTERID)),"
				+ " DPRICE=(SELECT PRICE FROM DEFSKUVIEW WHERE ID=d.SKUID), RPRICE=(SELECT PRICE FROM DEFSKUVIEW WHERE ID=d.SKUID),"
				+ " FPRICE=(SELECT PRICE FROM DEFSKUVIEW WHERE ID=d.SKUID) WHERE ID=:1", a[0])
				+ Db.Execute("UPDATE TMPRETAILDT SET QTY=-ABS(QTY) WHERE ID=:1 AND STATUS IN (8, 64)", a[0]);
		Returned(a[0]);
		return saved;
	}

	/**
	 * A new return line (status 8 or 64) takes the latest submitted ticket of its company that
	 * sold the SKU as its original (ORGMID), at the price paid there; the ticket's refundable
	 * payments (TMPRETAILDTPAYRET) become those of its originals, less what earlier returns took.
	 */
	void Returned(Object line) throws Exception {
		Db.Execute("UPDATE TMPRETAILDT d SET ORGMID=(SELECT MAX(t.ID) FROM TMPRETAIL t JOIN TMPRETAILDT o ON o.MASTERID=t.ID WHERE t.STATUS=2"
				+ " AND t.CID=d.CID AND o.SKUID=d.SKUID AND o.QTY>0) WHERE ID=:1 AND STATUS IN (8, 64)", line);
		Db.Execute("UPDATE TMPRETAILDT d SET FPRICE=(SELECT MAX(o.FPRICE) FROM TMPRETAILDT o WHERE o.MASTERID=d.ORGMID AND o.SKUID=d.SKUID)"
				+ " WHERE ID=:1 AND ORGMID IS NOT NULL", line);
		String ticket = Db.Scalar("SELECT MASTERID FROM TMPRETAILDT WHERE ID=:1", line);
		Db.Execute("DELETE FROM TMPRETAILDTPAYRET WHERE MASTERID=:1", ticket);
		for (Map<String, Object> p : Db.Rows("SELECT p.CID, p.PAYTYPEID, p.AMOUNT + NVL((SELECT SUM(r.AMOUNT) FROM TMPRETAILDTPAY r JOIN TMPRETAIL t"
				+ " ON t.ID=r.MASTERID WHERE t.STATUS=2 AND r.PAYTYPEID=p.PAYTYPEID AND NVL(r.DOCNO, ' ')=NVL(p.DOCNO, ' ') AND EXISTS(SELECT 1"
				+ " FROM TMPRETAILDT d WHERE d.MASTERID=t.ID AND d.ORGMID=p.MASTERID)), 0) AMOUNT, p.DOCNO, y.CANRET, p.ID, p.MASTERID"
				+ " FROM TMPRETAILDTPAY p JOIN DEFPAYTYPE y ON y.ID=p.PAYTYPEID WHERE p.AMOUNT>0"
				+ " AND p.MASTERID IN (SELECT ORGMID FROM TMPRETAILDT WHERE MASTERID=:1) ORDER BY p.ID", ticket))
			Db.Execute("INSERT INTO TMPRETAILDTPAYRET(ID, CID, MASTERID, PAYTYPEID, AMOUNT, DOCNO, CANRET, ORGID, MINDIS, ORGMID)"
					+ " VALUES(GET_SEQ('TMPRETAILDTPAYRET'), :1, :2, :3, :4, :5, :6, :7, 0, :8)", p.get("CID"), ticket, p.get("PAYTYPEID"),
					p.get("AMOUNT"), p.get("DOCNO"), p.get("CANRET"), p.get("ID"), p.get("MASTERID"));
	}

	/** Saved of a retail ticket (id, isAdd): each line's amounts from its prices, the ticket's from its lines. */
	Object TmpRetail_Save(Object[] a, int rsts) throws Exception {
		Db.Execute("UPDATE TMPRETAILDT SET RAMOUNT=ROUND(RPRICE*QTY, 2), FAMOUNT=ROUND(FPRICE*QTY, 2), YAMOUNT=ROUND(RPRICE*QTY, 2)-ROUND(FPRICE*QTY, 2),"
				+ " DISCOUNT=CASE WHEN RPRICE=0 THEN 100 ELSE ROUND(FPRICE*100/RPRICE, 2) END WHERE MASTERID=:1", a[0]);
		return Db.Execute("UPDATE TMPRETAIL t SET QTY=(SELECT NVL(SUM(QTY), 0) FROM TMPRETAILDT WHERE MASTERID=t.ID),"
				+ " RAMOUNT=(SELECT NVL(SUM(RAMOUNT), 0) FROM TMPRETAILDT WHERE MASTERID=t.ID),"
				+ " FAMOUNT=(SELECT NVL(SUM(FAMOUNT), 0) FROM TMPRETAILDT WHERE MASTERID=t.ID) WHERE ID=:1", a[0]);
	}

	/**
	 * Submit of a retail ticket (id, emit): refused without lines or while its payments fall short of
	 * its amount; its card and member payments are charged (Charge).
	 */
	Object TmpRetail_Submit(Object[] a, int rsts) throws Exception {
		if ("0".equals(Db.Scalar("SELECT COUNT(1) FROM TMPRETAILDT WHERE MASTERID=:1", a[0])))
			throw new PlSql.OraError(-20000, "没有零售明细，不能收银！");
		String due = Db.Scalar("SELECT t.FAMOUNT - (SELECT NVL(SUM(AMOUNT), 0) FROM TMPRETAILDTPAY WHERE MASTERID=t.ID) FROM TMPRETAIL t WHERE ID=:1", a[0]);
		if (Double.parseDouble(due) > 0) throw new PlSql.OraError(-20000, "还有 " + due + " 元未付款！");
		int submitted = Db.Execute("UPDATE TMPRETAIL SET STATUS=2, DOCNO=GET_SEQNO('LS', CID) WHERE ID=:1", a[0]);
		Charge(a[0]);
		return submitted;
	}

	/** A submitted ticket's card payments come off the cards, its member payments off the member's balance (refunds: back on). */
	void Charge(Object ticket) throws Exception {
		Db.Execute("UPDATE DEFCARD c SET BALANCE=BALANCE-(SELECT SUM(p.AMOUNT) FROM TMPRETAILDTPAY p WHERE p.MASTERID=:1 AND p.DOCNO=c.DOCNO)"
				+ " WHERE CID=(SELECT CID FROM TMPRETAIL WHERE ID=:1) AND DOCNO IN (SELECT DOCNO FROM TMPRETAILDTPAY WHERE MASTERID=:1)", ticket);
		Db.Execute("UPDATE DEFVIP v SET BALANCE=BALANCE-(SELECT NVL(SUM(p.AMOUNT), 0) FROM TMPRETAILDTPAY p JOIN DEFPAYTYPE y ON y.ID=p.PAYTYPEID"
				+ " WHERE p.MASTERID=:1 AND y.CLASSEX IN ('PosVipPay', 'PosVipPaySms')) WHERE ID=(SELECT VIPID FROM TMPRETAIL WHERE ID=:1)", ticket);
	}

	/** Args: ticket, "id,id,", "share,share,". The ticket's salespeople and their shares (%), shown on it. */
	Object SetPosEmp(Object[] a, int rsts) throws Exception {
		Db.Execute("DELETE FROM TMPRETAILEMP WHERE MASTERID=:1", a[0]);
		List<Object> ids = Functions.Ids(a[1]);
		String[] rates = StubServer.Str(a[2]).split(",");
		for (int i = 0; i < ids.size(); i++)
			Db.Execute("INSERT INTO TMPRETAILEMP VALUES(GET_SEQ('TMPRETAILEMP'), :1, :2, :3)", a[0], ids.get(i), i < rates.length ? rates[i] : null);
		return Db.Execute("UPDATE TMPRETAIL SET EMPNAMES=(SELECT LISTAGG(e.EMPNAME || ' ' || RTRIM(TO_CHAR(p.RATE, 'FM990.99'), '.') || '%', ',')"
				+ " WITHIN GROUP (ORDER BY p.ID) FROM TMPRETAILEMP p"
				+ " JOIN DEFEMP e ON e.ID=p.EMPID WHERE p.MASTERID=:1) WHERE ID=:1", a[0]);
	}

	/** Args: store id. Its salespeople. */
	Object GetPosEmp(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT ID, EMPNAME NAME, EMPCODE || ' ' || EMPNAME FULLNAME, EMPCODE CODE, EMPAB FROM DEFEMP"
				+ " WHERE STOREID=:1 AND ISDEL=0 ORDER BY EMPCODE", a)));
	}

	static final String VIP = "SELECT v.ID, v.VIPCODE, v.VIPNAME, v.MOBIL, v.VIPCODE || ' ' || v.VIPNAME || ' ' || v.MOBIL FULLNAME, v.VALIDDATE, v.FREEZE FROM DEFVIP v";

	/** Args: card number, name or phone (part), store id, UserId. The company's members it finds. */
	Object GetPosVip(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows(VIP + " JOIN SYSUSER u ON u.CID=v.CID WHERE u.ID=:3 AND (UPPER(v.VIPCODE)=:1"
				+ " OR INSTR(v.VIPNAME, :1)>0 OR INSTR(v.MOBIL, :1)>0) ORDER BY v.VIPCODE", a)));
	}

	/** Args: member id, ticket. The member with the card's validity. */
	Object GetPosVipById2(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows(VIP + " WHERE v.ID=:1", a)));
	}

	/** Args: store id, UserId. The pay types a ticket takes: id, name, password flag, screen (the change type '99' aside). */
	Object GetPosPayType(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT p.ID PAYTYPEID, p.PAYTYPENAME, p.NEEDPSWD, p.CLASSEX FROM DEFPAYTYPE p JOIN SYSUSER u"
				+ " ON u.CID=p.CID WHERE u.ID=:2 AND p.PAYTYPE<>'99' AND p.ISDEL=0 ORDER BY p.SORTID", a)));
	}

	/** Args: ticket, SKU. The promotions the SKU's style takes part in, with their rule. */
	Object GetPosDis(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT p.ID, p.DISTYPE, p.DISNAME, p.DISNAME || '：' || CASE p.DISTYPE WHEN 8 THEN"
				+ " '每 ' || p.QTY || ' 件换购一件 ' || p.RATE || '%' ELSE p.QTY || ' 件起 ' || p.RATE || '%' END FULLNAME, 1 SCALE FROM DEFPOSDIS p"
				+ " WHERE p.ISDEL=0 AND p.CID=(SELECT CID FROM TMPRETAIL WHERE ID=:1) AND EXISTS(SELECT 1 FROM DEFPOSDISDT d JOIN DEFSKU k"
				+ " ON k.STYLEID=d.STYLEID WHERE d.MASTERID=p.ID AND k.SKU=:2) ORDER BY p.ID", a)));
	}

	/** Args: ticket, promotion, SKU, in order 1/0. One more piece of the SKU (found by sku) in the promotion's table. */
	Object Add(String table, Object[] a, String sku) throws Exception {
		String skuId = Db.Scalar(sku, a[2], a[1]);
		if (skuId.isEmpty())
			throw new PlSql.OraError(-20000, "0".equals(Db.Scalar("SELECT COUNT(1) FROM DEFSKU WHERE SKU=:1", a[2])) ? "条码 " + a[2] + " 不存在！"
					: "条码 " + a[2] + " 不参加该促销！");
		if (Db.Execute("UPDATE " + table + " SET QTY=QTY+1 WHERE MASTERID=:1 AND DISID=:2 AND SKUID=:3", a[0], a[1], skuId) > 0) return 1;
		return Db.Execute("INSERT INTO " + table + " SELECT GET_SEQ('" + table + "'), CID, ID, :2, :3, 1, CASE WHEN :4=1 THEN 16 ELSE 1 END"
				+ " FROM TMPRETAIL WHERE ID=:1", a[0], a[1], skuId, a[3]);
	}

	/**
	 * Args: ticket, promotion. The pieces gathered, then whether the promotion applies (c0): a
	 * DISTYPE 2 with QTY pieces or more; exchange goods, one for each QTY pieces bought.
	 */
	Object TmpDis(String table, Object[] a) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT t.ID, " + SKU + " || '  x ' || t.QTY NAME, t.STATUS, k.STYLEID, " + IMAGE + " FROM "
				+ table + " t JOIN DEFSKUVIEW k ON k.ID=t.SKUID WHERE t.MASTERID=:1 AND t.DISID=:2 ORDER BY t.ID", a), Db.Rows("SELECT " + Applies(table)
				+ " OK FROM DUAL", a)));
	}

	static String Applies(String table) {
		String bought = "(SELECT NVL(SUM(QTY), 0) FROM TMPDIS WHERE MASTERID=:1 AND DISID=:2)", rule = "(SELECT QTY FROM DEFPOSDIS WHERE ID=:2)";
		return table.equals("TMPDIS") ? "CASE WHEN " + bought + ">=" + rule + " THEN 1 ELSE 0 END"
				: "CASE WHEN (SELECT NVL(SUM(QTY), 0) FROM TMPDISEX WHERE MASTERID=:1 AND DISID=:2) BETWEEN 1 AND FLOOR(" + bought + "/" + rule
						+ ") THEN 1 ELSE 0 END";
	}

	/**
	 * Args: ticket, promotion. Its pieces become lines of the ticket with the promotion: at RATE %
	 * (DISTYPE 2), or, with exchange goods, the bought pieces at their price and the goods at RATE %.
	 */
	Object Apply(Object[] a, boolean exchange) throws Exception {
		String table = exchange ? "TMPDISEX" : "TMPDIS";
		if (!"1".equals(Db.Scalar("SELECT " + Applies(table) + " FROM DUAL", a))) throw new PlSql.OraError(-20000, "未满足促销条件！");
		for (String t : exchange ? new String[] { "TMPDIS", "TMPDISEX" } : new String[] { "TMPDIS" }) {
			String rate = t.equals(table) ? "p.RATE" : "100";
			Db.Execute("INSERT INTO TMPRETAILDT(ID, CID, MASTERID, SKUID, STATUS, QTY, DPRICE, RPRICE, FPRICE, DISID) SELECT"
					+ " (SELECT NVL(MAX(ID), 0) FROM TMPRETAILDT)+ROWNUM, t.CID, t.MASTERID, t.SKUID, t.STATUS, t.QTY, k.PRICE, k.PRICE,"
					+ " ROUND(k.PRICE*" + rate + "/100, 4), p.ID FROM " + t + " t JOIN DEFSKUVIEW k ON k.ID=t.SKUID JOIN DEFPOSDIS p ON p.ID=t.DISID"
					+ " WHERE t.MASTERID=:1 AND t.DISID=:2", a);
			Db.Execute("DELETE FROM " + t + " WHERE MASTERID=:1 AND DISID=:2", a);
		}
		return TmpRetail_Save(a, 0);
	}

	/** Args: CID, style code, style id. The style (by id, else by code) with its first four pictures (IMAGE1_PATH..). */
	Object GetStyleImg(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows("SELECT ID, STYLE, STYLENAME FROM DEFSTYLE WHERE CID=:1 AND (ID=:3 OR (NVL(:3, 0)=0 AND STYLE=:2))", a);
		int i = 0;
		for (Map<String, Object> image : rows.isEmpty() ? List.<Map<String, Object>>of()
				: Db.Rows("SELECT IMAGE_PATH FROM DEFSTYLEIMG WHERE STYLEID=:1 ORDER BY SORTID", rows.get(0).get("ID")))
			if (++i <= 4) rows.get(0).put("IMAGE" + i + "_PATH", image.get("IMAGE_PATH"));
		return StubServer.DataSet(List.of(rows));
	}

	/** Args: store code, POS number, UserId, the current ticket's number. A wholesale ticket shipped from the store. */
	Object TmpSale_NewDoc(Object[] a, int rsts) throws Exception {
		return NewDoc("TMPSALE", "ORIG", a);
	}

	/** Args: ticket. The lines, then the count and amount (CT). */
	Object GetPosSaleDt(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT d.ID, " + SKU + " || '  ' || d.QTY || ' x ' || " + Money("d.FPRICE") + " || ' = ' || "
				+ Money("d.FAMOUNT") + " NAME, 1 STATUS, k.STYLEID, d.SKUID, d.QTY, d.PRICE, d.AMOUNT, d.FAMOUNT, d.DISCOUNT, " + IMAGE
				+ " FROM TMPSALEDT d JOIN DEFSKUVIEW k ON k.ID=d.SKUID WHERE d.MASTERID=:1 ORDER BY d.ID", a), Count("TMPSALEDT", a[0])));
	}

	/** Args: yyyymmdd, UserId, store id. What the user's approved tickets of that day shipped from the store (QTY, AMT). */
	Object GetPayDaySale(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT NVL(SUM(QTY), 0) QTY, " + Money("NVL(SUM(FAMOUNT), 0)") + " AMT FROM TMPSALE"
				+ " WHERE STATUS=2 AND BILLDATE=:1 AND CREATEID=:2 AND ORIG=:3", a)));
	}

	/** Args: customer id, ticket. The ticket goes to the customer; answers the customer (the buyer). */
	Object TmpSale_Dest(Object[] a, int rsts) throws Exception {
		Db.Execute("UPDATE TMPSALE SET DEST=:1 WHERE ID=:2", a);
		return a[0];
	}

	/** Args: ticket, yyyymmdd. */
	Object SetPosDateSale(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE TMPSALE SET BILLDATE=:2 WHERE ID=:1", a);
	}

	/** Saved of a wholesale line (id, isAdd): a new line takes the style's price at the ticket's discount type (a percentage). */
	Object TmpSaleDt_Save(Object[] a, int rsts) throws Exception {
		if (!"1".equals(StubServer.Str(a[1]))) return 0;
		return Db.Execute("UPDATE TMPSALEDT d SET PRICE=(SELECT PRICE FROM DEFSKUVIEW WHERE ID=d.SKUID),"
				+ " FPRICE=(SELECT k.PRICE*t.DISTYPE/100 FROM DEFSKUVIEW k, TMPSALE t WHERE k.ID=d.SKUID AND t.ID=d.MASTERID) WHERE ID=:1", a[0]);
	}

	/** Saved of a wholesale ticket (id, isAdd): each line's amounts from its prices, the ticket's from its lines. */
	Object TmpSale_Save(Object[] a, int rsts) throws Exception {
		Db.Execute("UPDATE TMPSALEDT SET AMOUNT=ROUND(PRICE*QTY, 2), FAMOUNT=ROUND(FPRICE*QTY, 2), YAMOUNT=ROUND(PRICE*QTY, 2)-ROUND(FPRICE*QTY, 2),"
				+ " DISCOUNT=CASE WHEN PRICE=0 THEN 100 ELSE ROUND(FPRICE*100/PRICE, 2) END WHERE MASTERID=:1", a[0]);
		return Db.Execute("UPDATE TMPSALE t SET QTY=(SELECT NVL(SUM(QTY), 0) FROM TMPSALEDT WHERE MASTERID=t.ID),"
				+ " AMOUNT=(SELECT NVL(SUM(AMOUNT), 0) FROM TMPSALEDT WHERE MASTERID=t.ID),"
				+ " FAMOUNT=(SELECT NVL(SUM(FAMOUNT), 0) FROM TMPSALEDT WHERE MASTERID=t.ID) WHERE ID=:1", a[0]);
	}

	/** Args: line, its amount. The line's price becomes amount / quantity. */
	Object TmpSale_SetAmt(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE TMPSALEDT SET FPRICE=ROUND(:2/CASE QTY WHEN 0 THEN 1 ELSE QTY END, 4) WHERE ID=:1", a);
	}

	/** Submit of a wholesale ticket (id, emit): refused without lines or customer; numbered and approved. */
	Object TmpSale_Submit(Object[] a, int rsts) throws Exception {
		if ("0".equals(Db.Scalar("SELECT COUNT(1) FROM TMPSALEDT WHERE MASTERID=:1", a[0])))
			throw new PlSql.OraError(-20000, "没有销售明细，不能审核！");
		if (Db.Scalar("SELECT DEST FROM TMPSALE WHERE ID=:1", a[0]).isEmpty()) throw new PlSql.OraError(-20000, "请先选择收货方！");
		return Db.Execute("UPDATE TMPSALE SET STATUS=2, MASTERID=GET_SEQNO('XS', CID) WHERE ID=:1", a[0]);
	}

	/** Args: ticket. The document printed for it: the approved ticket itself (ID, TABLEID). */
	Object TmpSale_GetPrint(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT ID, 2250 TABLEID FROM TMPSALE WHERE ID=:1", a)));
	}
}
