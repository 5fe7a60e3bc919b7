/*
 * Part of the back-end stand-in (see StubServer): payment at the POS (PosPay and its screens) and
 * a document's payment action (BUSPAY_SUBMIT), registered into Procs. The back end's own means
 * compute from the tables: stored-value cards (DEFCARD.BALANCE) and the member's balance
 * (DEFVIP.BALANCE) are checked, with the card's password or a code sent by SMS, and charged when
 * the ticket is submitted (Pos.Charge); a return line is refunded against the ticket that sold it
 * (Pos.Returned). The payment services outside the back end (EPAY,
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
