/*
 * Part of the back-end stand-in (see StubServer): payment at the POS (PosPay and its screens) and
 * a document's payment action (BUSPAY_SUBMIT), registered into Procs after Pos, whose ticket line
 * save and submit it extends. The back end's own means compute from the tables: stored-value cards
 * (DEFCARD.BALANCE) and the member's balance (DEFVIP.BALANCE) are checked, with the card's
 * password or a code sent by SMS, and charged when the ticket is submitted; a return line is
 * refunded against the ticket that sold it. The payment services outside the back end (EPAY,
 * PAYSQB, the voucher platforms DYHttp, KSHttp, YZHttp) are not rebuilt: they answer declined.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public class Pay {
	final StubServer Db;
	final SecureRandom Random = new SecureRandom();

	Pay(Procs procs) {
		Db = procs.Db;
		Procs.Proc lineSaved = procs.All.get("TMPRETAILDT_SAVE"), submit = procs.All.get("TMPRETAIL_SUBMIT");
		procs.All.put("TMPRETAILDT_SAVE", (a, r) -> {
			Object done = lineSaved.Run(a, r);
			if ("1".equals(StubServer.Str(a[1]))) Returned(a[0]);
			return done;
		});
		procs.All.put("TMPRETAIL_SUBMIT", (a, r) -> {
			Object done = submit.Run(a, r);
			Charge(a[0]);
			return done;
		});
		procs.All.put("POSCARDCHK", this::PosCardChk);
		procs.All.put("SMSSEND_VCODE", this::SmsSend_vcode);
		procs.All.put("POSVIPCHKSMS", (a, r) -> Code("SELECT v.MOBIL, v.BALANCE FROM TMPRETAIL t JOIN DEFVIP v ON v.ID=t.VIPID WHERE t.ID=:1",
				a[1], a[0]));
		procs.All.put("POSCARDCHKSMS", (a, r) -> {
			String rst = Code("SELECT c.MOBIL, c.BALANCE FROM DEFCARD c JOIN TMPRETAIL t ON t.CID=c.CID WHERE t.ID=:1 AND c.DOCNO=UPPER(:2)",
					a[2], a[0], a[1]);
			if (!rst.startsWith("有效")) throw new PlSql.OraError(-20000, rst);
			return rst;
		});
		procs.All.put("GETEPAYWX", (a, r) -> EPayTitle(a[0], "PosWxPay"));
		procs.All.put("GETEPAYALI", (a, r) -> EPayTitle(a[0], "PosAliPay"));
		procs.All.put("TMPRETAIL_GETINFO", (a, r) -> Db.Scalar("SELECT LISTAGG(DISTINCT k.STYLENAME, ',') WITHIN GROUP (ORDER BY k.STYLENAME)"
				+ " FROM TMPRETAILDT d JOIN DEFSKUVIEW k ON k.ID=d.SKUID WHERE d.MASTERID=:1", a));
		for (String service : new String[] { "EPAY", "PAYSQB", "DYHTTP", "KSHTTP", "YZHTTP" })
			procs.All.put(service, (a, r) -> {
				String what = StubServer.Str(a[0]);
				throw new Exception("支付失败：" + (what.contains(".") ? what.substring(0, what.indexOf('.')) : service) + "未接通");
			});
		procs.All.put("GETSYSVAR", (a, r) -> Db.Scalar("SELECT MAX(PARMVALUE) FROM SYSPARM WHERE PARMCODE=:1 AND CID=:2", a));
		procs.All.put("APILOG_ADD2", (a, r) -> Db.Execute("INSERT INTO APILOG(CID, REQ, LOG, CREATETIME) VALUES(:1, :2, :3, SYSDATE)", a));
		procs.All.put("GETBUSPAY2", this::GetBusPay2);
		procs.All.put("BUSPAY_SUBMIT", (a, r) -> Db.Execute("UPDATE BUSPAY SET STATUS=2, SUBMITDATE=SYSDATE WHERE ID=:1 AND STATUS=1", a[0]));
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

	/** A submitted ticket's card payments come off the cards, its member payments off the member's balance (refunds: back on). */
	void Charge(Object ticket) throws Exception {
		Db.Execute("UPDATE DEFCARD c SET BALANCE=BALANCE-(SELECT SUM(p.AMOUNT) FROM TMPRETAILDTPAY p WHERE p.MASTERID=:1 AND p.DOCNO=c.DOCNO)"
				+ " WHERE CID=(SELECT CID FROM TMPRETAIL WHERE ID=:1) AND DOCNO IN (SELECT DOCNO FROM TMPRETAILDTPAY WHERE MASTERID=:1)", ticket);
		Db.Execute("UPDATE DEFVIP v SET BALANCE=BALANCE-(SELECT NVL(SUM(p.AMOUNT), 0) FROM TMPRETAILDTPAY p JOIN DEFPAYTYPE y ON y.ID=p.PAYTYPEID"
				+ " WHERE p.MASTERID=:1 AND y.CLASSEX IN ('PosVipPay', 'PosVipPaySms')) WHERE ID=(SELECT VIPID FROM TMPRETAIL WHERE ID=:1)", ticket);
	}

	/** Args: UserId, card number, Func.Encrypt(password), pay type, store, member. "有效,card,balance" or why not. */
	Object PosCardChk(Object[] a, int rsts) throws Exception {
		Object[] card = Db.First("SELECT c.DOCNO, c.CARDPSWD, c.BALANCE FROM DEFCARD c JOIN SYSUSER u ON u.CID=c.CID WHERE u.ID=:1 AND c.DOCNO=UPPER(:2)",
				null, a);
		if (card == null) return "无效：储值卡 " + a[1] + " 不存在！";
		if (!StubServer.Str(card[1]).equals(StubServer.Str(a[2]))) return "无效：密码错误！";
		if (((Number) card[2]).doubleValue() <= 0) return "无效：余额不足！";
		return "有效," + card[0] + "," + card[2];
	}

	/** Args: CID, mobile, purpose. An SMS record (not yet sent) carrying a new six-digit code; answers its id. */
	Object SmsSend_vcode(Object[] a, int rsts) throws Exception {
		String id = Db.Scalar("SELECT GET_SEQ('SMSSEND') FROM DUAL"), code = String.format("%06d", Random.nextInt(1000000));
		Db.Execute("INSERT INTO SMSSEND(ID, CID, MOBIL, MSG, CREATETIME, VCODE) VALUES(:1, :2, :3, :4, SYSDATE, :5)", id, a[0], a[1],
				"验证码 " + code + "（" + a[2] + "），请勿告诉他人。", code);
		return id;
	}

	/**
	 * Whose (a query of the mobile and balance, and its values), the code typed: "有效,balance" when
	 * it is the code last sent to that mobile.
	 */
	String Code(String whose, Object code, Object... args) throws Exception {
		Object[] owner = Db.First(whose, null, args);
		String sent = owner == null ? "" : Db.Scalar("SELECT VCODE FROM SMSSEND WHERE ID=(SELECT MAX(ID) FROM SMSSEND WHERE MOBIL=:1"
				+ " AND VCODE IS NOT NULL AND STATUS=1)", owner[0]);
		return !sent.isEmpty() && sent.equals(StubServer.Str(code)) ? "有效," + owner[1] : "无效：验证码错误！";
	}

	/** Args: UserId. The title of the company's e-payment of that screen (MEMO). */
	Object EPayTitle(Object user, String screen) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT MAX(p.PAYTYPENAME) MEMO FROM DEFPAYTYPE p JOIN SYSUSER u ON u.CID=p.CID"
				+ " WHERE u.ID=:1 AND p.CLASSEX=:2", user, screen)));
	}

	/** Args: table, document, return 0/1. The payment the document collects: number, pay type and its screen, amount, store. */
	Object GetBusPay2(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT b.DOCNO MASTERID, p.PAYTYPENAME, p.CLASSEX, b.AMOUNT, NULL ORIGAMT, NULL ORIGDOC,"
				+ " b.STOREID, s.STORE FROM BUSPAY b JOIN DEFPAYTYPE p ON p.ID=b.PAYTYPEID JOIN DEFSTORE s ON s.ID=b.STOREID"
				+ " WHERE b.ID=:2 AND (SELECT REALTABLE FROM SYSTABLE WHERE ID=:1)='BUSPAY' AND :3=0", a)));
	}
}
