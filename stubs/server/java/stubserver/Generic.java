/*
 * Part of the back-end stand-in (see StubServer): the procedures of the metadata-driven screens
 * (table, column, sub-table and status definitions from the SYS* tables of seed.sql) and of the
 * seeded business tables (delivery notes), registered into Procs.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Generic {
	final StubServer Db;

	Generic(StubServer db) {
		Db = db;
	}

	static void Register(Procs procs) {
		Generic g = new Generic(procs.Db);
		procs.All.put("SYSTABLE_GET", g::SysTable_Get);
		procs.All.put("SYSTABLE_GETS", g::SysTable_Gets);
		procs.All.put("SYSSUBTABLE_GET", g::SysSubTable_Get);
		procs.All.put("SYSSTATUS_GETS2", g::SysStatus_Gets2);
		procs.All.put("GETOTHERS", g::GetOthers);
		procs.All.put("HASMOD", g::HasMod);
		procs.All.put("GETERR", g::GetErr);
		procs.All.put("BUSOUT_SAVE", g::BusOut_Save);
		procs.All.put("BUSOUTDT_SAVE", g::BusOutDt_Save);
		procs.All.put("BUSOUT_SUBMIT", g::BusOut_Submit);
		procs.All.put("BUSOUT_UNSUBMIT", g::BusOut_Unsubmit);
		procs.All.put("BUSOUT_URGENT", g::BusOut_Urgent);
	}

	/** "1,2,3" as the numbers it lists (anything else dropped). */
	static List<Object> Ids(Object list) {
		List<Object> ids = new ArrayList<>();
		for (String id : StubServer.Str(list).split(","))
			if (id.trim().matches("-?\\d+")) ids.add(Long.valueOf(id.trim()));
		return ids;
	}

	/** Rows whose column is one of the ids (one bound value each). */
	List<Map<String, Object>> In(String sql, String column, List<Object> ids, String order) throws Exception {
		if (ids.isEmpty()) return Db.Rows(sql + " WHERE 1=0");
		StringBuilder in = new StringBuilder();
		for (int i = 1; i <= ids.size(); i++) in.append(i > 1 ? "," : "").append(':').append(i);
		return Db.Rows(sql + " WHERE " + column + " IN (" + in + ") ORDER BY " + order, ids.toArray());
	}

	static final String COLUMNS = "SELECT ID, TABLEID, COLUMNNAME, DISPNAME, FULLNAME, FKID, PERMISTYPE, INPUTTYPE, MEMO, DOCNO, STATUSID,"
			+ " FILTER, JOINTYPE, REFTYPE, CASCADEFILTER, PROPTYPE, CONTROLTYPE, DATATYPE, PRECISION, SELECTTYPE, LABELTEXT, LABELWIDTH,"
			+ " CONTROLTEXT, CONTROLWIDTH, DATETIMEFORMAT, CUSTOMFORMAT, TEXTROWS, PROCESS, COLSPAN, ROWSPAN, COLWIDTH, SUMMARYEXPR,"
			+ " AGGRTYPE, ISGROUP, ORIENTTYPE, SORTID FROM SYSCOLUMN";

	/** Args: UserId, table id, table name (with id 0). The table row, then its columns. */
	Object SysTable_Get(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> table = Db.Rows("SELECT * FROM SYSTABLE WHERE ID=:1 OR (:1=0 AND TABLENAME=:2)", a[1], a[2]);
		Object id = table.isEmpty() ? 0 : table.get(0).get("ID");
		return StubServer.DataSet(List.of(table, Db.Rows(COLUMNS + " WHERE TABLEID=:1 ORDER BY SORTID, ID", id)));
	}

	/** Args: UserId, "id,id,...". The table rows, then the columns of all of them. */
	Object SysTable_Gets(Object[] a, int rsts) throws Exception {
		List<Object> ids = Ids(a[1]);
		return StubServer.DataSet(List.of(In("SELECT * FROM SYSTABLE", "ID", ids, "ID"), In(COLUMNS, "TABLEID", ids, "TABLEID, SORTID, ID")));
	}

	/** Args: UserId (0 = definition), item id, table id. The table's sub-tables. */
	Object SysSubTable_Get(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT TABLEID, DISPNAME, COLUMNID, FULLNAME, ONES, NOTSAVE, ISDEL, FILTER FROM SYSSUBTABLE"
				+ " WHERE MASTERID=:1 ORDER BY SORTID, ID", a[2])));
	}

	/** Args: "id,id,...", CID. The status lists, then their items (ID, MASTERID, value, name, colour). */
	Object SysStatus_Gets2(Object[] a, int rsts) throws Exception {
		List<Object> ids = Ids(a[0]);
		return StubServer.DataSet(List.of(In("SELECT ID, STATUSNAME FROM SYSSTATUS", "ID", ids, "ID"),
				In("SELECT ID, MASTERID, STATUSVALUE, STATUSNAME, STATUSCOLOR FROM SYSSTATUSDT", "MASTERID", ids, "MASTERID, STATUSVALUE")));
	}

	/**
	 * Args: UserId, table id, item id. The action and filtered columns this record allows: a
	 * column with a FILTER only when the record meets it.
	 */
	Object GetOthers(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> allowed = new ArrayList<>();
		String real = Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[1]);
		String name = Db.Scalar("SELECT TABLENAME FROM SYSTABLE WHERE ID=:1", a[1]);
		for (Map<String, Object> c : Db.Rows("SELECT ID, FILTER FROM SYSCOLUMN WHERE TABLEID=:1 AND (INPUTTYPE=64 OR FILTER IS NOT NULL)"
				+ " ORDER BY SORTID", a[1])) {
			String filter = StubServer.Str(c.get("FILTER"));
			if (filter.isEmpty() || !"0".equals(Db.Scalar("SELECT COUNT(1) FROM " + Functions.Name(real) + " " + Functions.Name(name)
					+ " WHERE " + name + ".ID=:1 AND (" + filter + ")", a[2])))
				allowed.add(Map.of("ID", c.get("ID")));
		}
		return StubServer.DataSet(List.of(allowed));
	}

	/** Args: UserId, module id. Whether the company has the module (1/0). */
	Object HasMod(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT COUNT(1) FROM SYSMODULE WHERE ID=:1", a[1]);
	}

	/** GETERR('message'): the back end's own refusal. */
	Object GetErr(Object[] a, int rsts) throws Exception {
		throw new PlSql.OraError(-20000, StubServer.Str(a[0]));
	}

	/** Saved of a delivery note (id, isAdd): its amount is the sum of its lines. */
	Object BusOut_Save(Object[] a, int rsts) throws Exception {
		return Db.Update("UPDATE BUSOUT SET AMOUNT=(SELECT NVL(SUM(AMOUNT),0) FROM BUSOUTDT WHERE MASTERID=:1) WHERE ID=:1", null, a);
	}

	/** Saved of a line (id, isAdd): the price defaults to the SKU's, the amount is quantity x price. */
	Object BusOutDt_Save(Object[] a, int rsts) throws Exception {
		return Db.Update("UPDATE BUSOUTDT d SET PRICE=NVL(NULLIF(PRICE,0),(SELECT s.PRICE FROM DEFSKUVIEW s WHERE s.ID=d.SKUID)),"
				+ " AMOUNT=QTY*NVL(NULLIF(PRICE,0),(SELECT s.PRICE FROM DEFSKUVIEW s WHERE s.ID=d.SKUID)) WHERE ID=:1", null, a);
	}

	/**
	 * Submit of a delivery note (id, emit): refused without lines; an urgent note asks first
	 * (code 101, skipped once the emit list holds it).
	 */
	Object BusOut_Submit(Object[] a, int rsts) throws Exception {
		if ("0".equals(Db.Scalar("SELECT COUNT(1) FROM BUSOUTDT WHERE MASTERID=:1", a[0])))
			throw new PlSql.OraError(-20000, "没有明细，不能提交！");
		if ("1".equals(Db.Scalar("SELECT URGENT FROM BUSOUT WHERE ID=:1", a[0])) && !StubServer.Str(a[1]).contains("101"))
			throw new PlSql.OraError(-20101, "加急单提交后立即发货，确定提交吗？");
		return Db.Update("UPDATE BUSOUT SET STATUS=2 WHERE ID=:1", null, a);
	}

	/** Unsubmit of a delivery note (id, emit). */
	Object BusOut_Unsubmit(Object[] a, int rsts) throws Exception {
		return Db.Update("UPDATE BUSOUT SET STATUS=1 WHERE ID=:1", null, a);
	}

	/** Column action 设为加急 (id). */
	Object BusOut_Urgent(Object[] a, int rsts) throws Exception {
		return Db.Update("UPDATE BUSOUT SET URGENT=1 WHERE ID=:1", null, a);
	}
}
