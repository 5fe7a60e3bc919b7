/*
 * Part of the back-end stand-in (see StubServer): printing (PrintSet, PrintView, PrintHelper),
 * registered into Procs. The app's print templates (SYSTEMPAPP: a query per template whose rows
 * the app prints, one of them a table's default), the parameters the printer choice is saved in
 * (SysParm_Set), the document a paid retail ticket prints (TmpRetail_GetPrint), and the back end's
 * own print queue (sysprint_add keeps each request in SYSPRINT).
 */
package stubserver;

import java.util.List;

class Print {
	final StubServer Db;

	Print(Procs procs) {
		Db = procs.Db;
		procs.All.put("TMPRETAIL_GETPRINT", (a, r) -> StubServer.DataSet(List.of(Db.Rows("SELECT ID, 707 TABLEID FROM TMPRETAIL WHERE ID=:1", a))));
		// The till's ticket (707) prints with the templates of the retail table (129), as PrintHelper counts it.
		procs.All.put("GETTEMPAPPDEF", (a, r) -> Db.Scalar("SELECT NVL(MAX(t.ID), 0) FROM SYSTEMPAPP t JOIN SYSUSER u ON u.CID=t.CID"
				+ " WHERE t.TABLEID=DECODE(:1, 707, 129, :1) AND u.ID=:2 AND t.ISDEF=1", a));
		procs.All.put("SYSTEMPAPP_GET", (a, r) -> StubServer.DataSet(List.of(Db.Rows("SELECT t.PNAME, t.ID TEMPID FROM SYSTEMPAPP t"
				+ " JOIN SYSUSER u ON u.CID=t.CID WHERE u.ID=:1 AND t.TABLEID=:2 ORDER BY t.ID", a))));
		procs.All.put("SYSPARM_SET", this::SysParm_Set);
		procs.All.put("SYSPRINT_ADD", (a, r) -> Db.Execute("INSERT INTO SYSPRINT(ID, CID, TABLEID, DOCID, TEMPNAME, PRINTER, USERID, CREATETIME)"
				+ " SELECT GET_SEQ('SYSPRINT'), CID, :1, :2, :3, :4, ID, SYSDATE FROM SYSUSER WHERE ID=:5", a));
	}

	/** Args: code, value, UserId. The parameter's value for the user's company. */
	Object SysParm_Set(Object[] a, int rsts) throws Exception {
		int set = Db.Execute("UPDATE SYSPARM SET PARMVALUE=:2 WHERE PARMCODE=:1 AND CID=(SELECT CID FROM SYSUSER WHERE ID=:3)", a);
		return set > 0 ? set : Db.Execute("INSERT INTO SYSPARM SELECT GET_SEQ('SYSPARM'), CID, :1, :2 FROM SYSUSER WHERE ID=:3", a);
	}
}
