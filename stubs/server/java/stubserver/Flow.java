/*
 * Part of the back-end stand-in (see StubServer): the approval-flow procedures FlowEngine and
 * FlowConsole call, over the FLOW* tables of seed.sql (definitions: FLOWTABLE, FLOWDEF, FLOWNODE,
 * FLOWLINK, FLOWNODECOL; runs: FLOWRUN, FLOWRUNSTEP), registered into Procs. Step types: New 1,
 * Todo 2, Next 8, Skip 32. Sending back, taking back and voiding runs are not handled here.
 */
package stubserver;

import java.util.List;
import java.util.Map;

class Flow {
	final StubServer Db;

	Flow(Procs procs) {
		Db = procs.Db;
		procs.All.put("FLOWRUN_GETCOLPERS", this::GetColPers);
		procs.All.put("FLOWRUN_CREATE", this::Create);
		procs.All.put("FLOWRUN_GET", this::Get);
		procs.All.put("FLOWRUNSTEP_TODO", this::StepTodo);
		procs.All.put("FLOWRUNSTEP_GET", this::Steps);
		procs.All.put("FLOWDEF_GET", this::Def);
		procs.All.put("FLOWNODE_GET", this::Nodes);
		procs.All.put("FLOWLINK_GET", this::Links);
		procs.All.put("FLOWNODE_GETFILTER", this::NodeFilter);
		procs.All.put("FLOWRUN_LOAD", this::Load);
		procs.All.put("FLOWRUN_ISMERG", this::IsMerg);
		procs.All.put("FLOWRUN_NEXT", this::Next);
		procs.All.put("FLOWRUN_DONE", this::Done);
		procs.All.put("FLOWRUN_SKIP", this::Skip);
		procs.All.put("FLOWRUN_FINISH", this::Finish);
	}

	Object Table(String sql, Object... args) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows(sql, args)));
	}

	/**
	 * Args: table id, document id, UserId. The document's run, the node and type of the user's
	 * last step in it (all 0 without a run); then that node's column permissions.
	 */
	Object GetColPers(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> step = Db.Rows("SELECT r.ID RUNID, n.NODENO, s.STEPTYPE, s.NODEID FROM FLOWRUN r"
				+ " JOIN FLOWRUNSTEP s ON s.MASTERID=r.ID JOIN FLOWNODE n ON n.ID=s.NODEID WHERE r.TABLEID=:1 AND r.DOCID=:2 AND s.USERID=:3"
				+ " ORDER BY r.ID DESC, s.STEPNO DESC, s.ID DESC", a);
		if (step.isEmpty()) return Table("SELECT 0 RUNID, 0 NODENO, 0 STEPTYPE FROM DUAL");
		Object node = step.get(0).remove("NODEID");
		return StubServer.DataSet(List.of(step.subList(0, 1),
				Db.Rows("SELECT COLID, CANVISIT+2*CANEDIT PERS FROM FLOWNODECOL WHERE MASTERID=:1", node)));
	}

	/** Args: document id, table id, UserId. The document's open (not finished) run, else a new one whose first step is the user's. */
	Object Create(Object[] a, int rsts) throws Exception {
		String run = Db.Scalar("SELECT MAX(ID) FROM FLOWRUN WHERE TABLEID=:1 AND DOCID=:2 AND STATUS<>2", a[1], a[0]);
		if (!run.isEmpty()) return run;
		String flow = Db.Scalar("SELECT f.FLOWID FROM FLOWTABLE f JOIN SYSUSER u ON u.CID=f.CID WHERE f.TABLEID=:1 AND u.ID=:2", a[1], a[2]);
		if (flow.isEmpty()) throw new PlSql.OraError(-20000, "该单据没有设置审批流程！");
		run = Db.Scalar("SELECT GET_SEQ('FLOWRUN') FROM DUAL");
		Db.Execute("INSERT INTO FLOWRUN(ID, CID, DOCID, TABLEID, REALTABLE, FLOWID, RUNNAME, USERID, DATEBEG, PID, STATUS, VER)"
				+ " SELECT :1, u.CID, :2, t.ID, t.REALTABLE, d.ID, t.DISPNAME || GETDOCNO(t.ID, :2), u.ID, SYSDATE, 0, 1, d.VER"
				+ " FROM SYSTABLE t, FLOWDEF d, SYSUSER u WHERE t.ID=:3 AND d.ID=:4 AND u.ID=:5", run, a[0], a[1], flow, a[2]);
		Db.Execute("INSERT INTO FLOWRUNSTEP(ID, MASTERID, STEPNO, NODEID, USERID, ISTOP, DATEBEG, STEPTYPE, CANFETCH)"
				+ " SELECT GET_SEQ('FLOWRUNSTEP'), :1, 1, ID, :2, 1, SYSDATE, 2, 0 FROM FLOWNODE WHERE MASTERID=:3 AND NODENO=1", run, a[2], flow);
		return run;
	}

	/** Args: run id. */
	Object Get(Object[] a, int rsts) throws Exception {
		return Table("SELECT ID, DOCID, TABLEID, REALTABLE, FLOWID, RUNNAME, USERID, DATEBEG, DATEEND, PID, STATUS, VER FROM FLOWRUN WHERE ID=:1", a);
	}

	/** Args: run id, UserId. The user's new steps become to-do. */
	Object StepTodo(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE FLOWRUNSTEP SET STEPTYPE=2 WHERE MASTERID=:1 AND USERID=:2 AND STEPTYPE=1", a);
	}

	/** Args: run id. Its steps in order. */
	Object Steps(Object[] a, int rsts) throws Exception {
		return Table("SELECT s.ID, s.MASTERID, s.STEPNO, s.NODEID, s.USERID, u.USERNAME, s.ISTOP, s.DATEBEG, s.DATEEND, s.STEPTYPE, s.CANFETCH"
				+ " FROM FLOWRUNSTEP s LEFT JOIN SYSUSER u ON u.ID=s.USERID WHERE s.MASTERID=:1 ORDER BY s.STEPNO, s.ID", a);
	}

	/** Args: flow id. */
	Object Def(Object[] a, int rsts) throws Exception {
		return Table("SELECT ID, FLOWTYPEID, DEFNAME, REMARK, VER FROM FLOWDEF WHERE ID=:1", a);
	}

	/** Args: flow id. */
	Object Nodes(Object[] a, int rsts) throws Exception {
		return Table("SELECT ID, MASTERID, NODENO, NODENAME, CANEND, SYNCTYPE, MUSTMERG, BACKTYPE, USERFILTER, USERSELECT, TOPTYPE, CANEDITTOP,"
				+ " SIGNTYPE, SIGNDISPTYPE, CANSKIP, PROCNEXT, PROCBACK, PROCFETCH FROM FLOWNODE WHERE MASTERID=:1 ORDER BY NODENO", a);
	}

	/** Args: flow id. Links from node (MASTERID) to node (NEXTID). */
	Object Links(Object[] a, int rsts) throws Exception {
		return Table("SELECT l.ID, l.MASTERID, l.PREV, l.NEXTID, l.NEXT, l.COND FROM FLOWLINK l JOIN FLOWNODE n ON n.ID=l.MASTERID"
				+ " WHERE n.MASTERID=:1 ORDER BY l.ID", a);
	}

	/** Args: run id, node id, UserId. Who the node can go to: no filter; its default handler, else the user. */
	Object NodeFilter(Object[] a, int rsts) throws Exception {
		return Table("SELECT '' FILTER, NVL((SELECT u.USERNAME FROM FLOWNODE n JOIN SYSUSER u ON u.ID=n.TOPUSERID WHERE n.ID=:2),"
				+ " (SELECT USERNAME FROM SYSUSER WHERE ID=:3)) TOPNAME, '' ALLSQL, '' ALLNAME FROM DUAL", a);
	}

	/** Args: step id. The handler has opened it. */
	Object Load(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE FLOWRUNSTEP SET DATEREAD=NVL(DATEREAD, SYSDATE) WHERE ID=:1", a);
	}

	/** Args: step id, node id. 1 when that node merges branches and other steps of the run are still open. */
	Object IsMerg(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT COUNT(1) FROM FLOWNODE n, FLOWRUNSTEP s, FLOWRUNSTEP o WHERE n.ID=:2 AND n.MUSTMERG=1 AND s.ID=:1"
				+ " AND o.MASTERID=s.MASTERID AND o.ID<>s.ID AND o.STEPTYPE IN (1,2)", a);
	}

	/**
	 * Args: step id, next node id, top type, the main handler's name, the other handlers' ids.
	 * Adds the next node's steps (new) for the main handler and the others.
	 */
	Object Next(Object[] a, int rsts) throws Exception {
		String user = Db.Scalar("SELECT MIN(ID) FROM SYSUSER WHERE USERNAME=:1 AND ISDEL=0", a[3]);
		if (user.isEmpty()) throw new PlSql.OraError(-20000, "主办人(" + StubServer.Str(a[3]) + ")不存在！");
		String sql = "INSERT INTO FLOWRUNSTEP(ID, MASTERID, STEPNO, NODEID, USERID, ISTOP, DATEBEG, STEPTYPE, CANFETCH)"
				+ " SELECT GET_SEQ('FLOWRUNSTEP'), MASTERID, STEPNO+1, :2, :3, :4, SYSDATE, 1, 0 FROM FLOWRUNSTEP WHERE ID=:1";
		Db.Execute(sql, a[0], a[1], user, 1);
		for (Object other : Functions.Ids(a[4]))
			if (!other.toString().equals(user)) Db.Execute(sql, a[0], a[1], other, 0);
		return 0;
	}

	/** Args: step id, memo. The step is done (sent on; can be taken back). */
	Object Done(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE FLOWRUNSTEP SET STEPTYPE=8, DATEEND=SYSDATE, MEMO=:2, CANFETCH=1 WHERE ID=:1", a);
	}

	/** Args: step id, 0. The other open steps of the same node are skipped. */
	Object Skip(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE FLOWRUNSTEP SET STEPTYPE=32, DATEEND=SYSDATE WHERE (MASTERID, NODEID) IN (SELECT MASTERID, NODEID FROM FLOWRUNSTEP"
				+ " WHERE ID=:1) AND ID<>:1 AND STEPTYPE IN (1,2)", a);
	}

	/** Args: step id. The run ends. */
	Object Finish(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE FLOWRUN SET STATUS=2, DATEEND=SYSDATE WHERE ID=(SELECT MASTERID FROM FLOWRUNSTEP WHERE ID=:1)", a);
	}
}
