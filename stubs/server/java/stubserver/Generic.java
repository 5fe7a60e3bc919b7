/*
 * Part of the back-end stand-in (see StubServer): the procedures of the metadata-driven screens
 * (table, column, sub-table and status definitions from the SYS* tables of seed.sql) and of the
 * seeded business tables (delivery notes), registered into Procs.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Generic {
	final StubServer Db;

	Generic(Procs procs) {
		Db = procs.Db;
		procs.All.put("SYSTABLE_GET", this::SysTable_Get);
		procs.All.put("SYSTABLE_GETS", this::SysTable_Gets);
		procs.All.put("SYSSUBTABLE_GET", this::SysSubTable_Get);
		procs.All.put("SYSSTATUS_GETS2", this::SysStatus_Gets2);
		procs.All.put("GETOTHERS", this::GetOthers);
		procs.All.put("HASMOD", this::HasMod);
		procs.All.put("GETERR", this::GetErr);
		procs.All.put("SYSCUBE", this::SysCube);
		procs.All.put("SYSBI_ADD", this::SysBI_Add);
		procs.All.put("BISALESTORE_GEN", this::BISaleStore_Gen);
		procs.All.put("BISALEDAY_GEN", this::BISaleDay_Gen);
		procs.All.put("GETRDLCGRID", this::GetRdlcGrid);
		procs.All.put("BUSOUT_SAVE", this::BusOut_Save);
		procs.All.put("BUSOUTDT_SAVE", this::BusOutDt_Save);
		procs.All.put("BUSOUT_SUBMIT", this::BusOut_Submit);
		procs.All.put("BUSOUT_UNSUBMIT", this::BusOut_Unsubmit);
		procs.All.put("BUSOUT_URGENT", this::BusOut_Urgent);
		procs.All.put("BUSPRICE_SUBMIT", this::BusPrice_Submit);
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
		List<Object> ids = Functions.Ids(a[1]);
		return StubServer.DataSet(List.of(In("SELECT * FROM SYSTABLE", "ID", ids, "ID"), In(COLUMNS, "TABLEID", ids, "TABLEID, SORTID, ID")));
	}

	/** Args: UserId (0 = definition), item id, table id. The table's sub-tables. */
	Object SysSubTable_Get(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT TABLEID, DISPNAME, COLUMNID, FULLNAME, ONES, NOTSAVE, ISDEL, FILTER FROM SYSSUBTABLE"
				+ " WHERE MASTERID=:1 ORDER BY SORTID, ID", a[2])));
	}

	/** Args: "id,id,...", CID. The status lists, then their items (ID, MASTERID, value, name, colour). */
	Object SysStatus_Gets2(Object[] a, int rsts) throws Exception {
		List<Object> ids = Functions.Ids(a[0]);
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

	/**
	 * PostHttp SysCube: "", async, extension, UserId, table id, search text, SQL, SQL2, "", field
	 * info. Runs the summary SQL and keeps the result as a page (an HTML table: the stand-in makes
	 * no spreadsheet files) in SYSCUBE; answers "title\turl".
	 */
	Object SysCube(Object[] a, int rsts) throws Exception {
		List<Map<String, Object>> rows = Db.Rows(StubServer.Str(a[6]));
		String title = Db.Scalar("SELECT DISPNAME FROM SYSTABLE WHERE ID=:1", a[4]);
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(Html(title))
				.append("</title></head><body><p>").append(Html(a[5])).append("</p><table border=\"1\">");
		for (int r = -1; r < rows.size(); r++) {
			html.append("<tr>");
			for (Map.Entry<String, Object> cell : (r < 0 ? rows.isEmpty() ? Map.<String, Object>of() : rows.get(0) : rows.get(r)).entrySet())
				html.append(r < 0 ? "<th>" : "<td>").append(Html(r < 0 ? cell.getKey() : cell.getValue())).append(r < 0 ? "</th>" : "</td>");
			html.append("</tr>");
		}
		html.append("</table></body></html>");
		String id = Db.Scalar("SELECT GET_SEQ('SYSCUBE') FROM DUAL");
		String path = "Cube/" + id + ".html";
		Db.Execute("INSERT INTO SYSCUBE(ID, CID, TABLEID, CREATEID, CREATETIME, FILENAME, FILENAME_PATH, MEMO, CONTENT)"
				+ " SELECT :1, CID, :2, ID, SYSDATE, :3, :4, :5, :6 FROM SYSUSER WHERE ID=:7", id, a[4], title + id, path, a[5], html.toString(), a[3]);
		return title + id + "\t" + path;
	}

	/** Args: search XML, UserId, BI table id, the previous search's id. Keeps the search; answers its id (BID). */
	Object SysBI_Add(Object[] a, int rsts) throws Exception {
		Db.Execute("DELETE FROM SYSBI WHERE ID=:1 AND USERID=:2", a[3], a[1]);
		String id = Db.Scalar("SELECT GET_SEQ('SYSBI') FROM DUAL");
		Db.Execute("INSERT INTO SYSBI(ID, CID, TABLEID, USERID, XML, CREATETIME) SELECT :1, CID, :2, ID, :3, SYSDATE FROM SYSUSER WHERE ID=:4",
				id, a[2], a[0], a[1]);
		return id;
	}

	/** SALES's values for a search (bid): its id and the dates of its XML (<BILLDATE>, <BILLDATEEND>), open ends when absent. */
	Object[] Sales(Object bid) throws Exception {
		String xml = Db.Scalar("SELECT XML FROM SYSBI WHERE ID=:1", bid);
		Matcher from = Pattern.compile("<BILLDATE>([^<]+)</BILLDATE>").matcher(xml), to = Pattern.compile("<BILLDATEEND>([^<]+)</BILLDATEEND>").matcher(xml);
		return new Object[] { bid, from.find() ? from.group(1) : "20000101", to.find() ? to.group(1) : "21000101" };
	}

	static final String SALES = " FROM BUSOUTCUBE c JOIN SYSBI b ON b.CID=c.CID WHERE b.ID=:1 AND c.BILLDATE BETWEEN :2 AND :3";

	/** Grid tab of the sales board (bid): the search's sales per store, kept under the bid. */
	Object BISaleStore_Gen(Object[] a, int rsts) throws Exception {
		Object[] args = Sales(a[0]);
		Db.Execute("DELETE FROM BISALESTORE WHERE BID=:1", args);
		return Db.Execute("INSERT INTO BISALESTORE(ID, CID, BID, STOREID, QTY, AMOUNT) SELECT (SELECT NVL(MAX(ID),0) FROM BISALESTORE)+ROWNUM,"
				+ " CID, :1, STOREID, QTY, AMOUNT FROM (SELECT c.CID, c.STOREID, SUM(c.QTY) QTY, SUM(c.AMOUNT) AMOUNT" + SALES
				+ " GROUP BY c.CID, c.STOREID)", args);
	}

	/** Line tab of the sales board (bid): quantity and amount per day; then the axis names. */
	Object BISaleDay_Gen(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT TO_CHAR(c.BILLDATE) BILLDAY, SUM(c.QTY) QTY, SUM(c.AMOUNT) AMOUNT" + SALES
				+ " GROUP BY c.BILLDATE ORDER BY c.BILLDATE", Sales(a[0])), Db.Rows("SELECT '日期' X, '数量/金额' Y FROM DUAL")));
	}

	/**
	 * Args: table id, document id, UserId, style search, all sizes 1/0, price 1/0. The document's
	 * detail (the table's REALTABLE + DT) as a style x colour x size matrix: rows per style and
	 * colour with one quantity column per size (S + size id), the size groups, the sizes.
	 */
	Object GetRdlcGrid(Object[] a, int rsts) throws Exception {
		String dt = Functions.Name(Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[0]) + "DT");
		List<Map<String, Object>> cells = Db.Rows("SELECT s.ID, s.SIZEGID, s.STYLE, s.STYLENAME, c.CLRNAME, k.SIZEID, MAX(d.PRICE) FPRICE,"
				+ " SUM(d.QTY) QTY FROM " + dt + " d JOIN DEFSKU k ON k.ID=d.SKUID JOIN DEFSTYLE s ON s.ID=k.STYLEID JOIN DEFCLR c ON c.ID=k.CLRID"
				+ " WHERE d.MASTERID=:1 AND (s.STYLE LIKE :2 OR s.STYLENAME LIKE :2)"
				+ " GROUP BY s.ID, s.SIZEGID, s.STYLE, s.STYLENAME, c.CLR, c.CLRNAME, k.SIZEID ORDER BY s.STYLE, c.CLR", a[1], "%" + StubServer.Str(a[3]) + "%");
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		Map<Object, Set<Object>> colours = new HashMap<>();
		List<Object> groups = new ArrayList<>(), sizes = new ArrayList<>();
		for (Map<String, Object> cell : cells) {
			Map<String, Object> row = rows.computeIfAbsent(cell.get("ID") + "|" + cell.get("CLRNAME"), k -> {
				Map<String, Object> r = new LinkedHashMap<>();
				for (String c : new String[] { "ID", "SIZEGID", "CLRS", "STYLE", "IMAGE1_PATH", "STYLEMEMO", "CLRNAME", "FPRICE", "MEMO" })
					r.put(c, c.equals("STYLEMEMO") ? cell.get("STYLE") + " " + cell.get("STYLENAME") : cell.get(c));
				return r;
			});
			row.put("S" + cell.get("SIZEID"), cell.get("QTY"));
			colours.computeIfAbsent(cell.get("ID"), k -> new HashSet<>()).add(cell.get("CLRNAME"));
			if (!groups.contains(cell.get("SIZEGID"))) groups.add(cell.get("SIZEGID"));
			if (!sizes.contains(cell.get("SIZEID"))) sizes.add(cell.get("SIZEID"));
		}
		for (Map<String, Object> row : rows.values()) row.put("CLRS", colours.get(row.get("ID")).size());
		List<Map<String, Object>> sizeRows = new ArrayList<>();
		for (Map<String, Object> size : In("SELECT SIZEGID, SIZENAME, 'S' || ID SIZECOL, ID FROM DEFSIZE", "SIZEGID", groups, "SIZEGID, SORTID"))
			if ("1".equals(StubServer.Str(a[4])) || sizes.contains(size.remove("ID"))) sizeRows.add(size);
		return StubServer.DataSet(List.of(new ArrayList<>(rows.values()), In("SELECT ID, SIZEGNAME FROM DEFSIZEGROUP", "ID", groups, "ID"), sizeRows));
	}

	static String Html(Object text) {
		return StubServer.Str(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Saved of a delivery note (id, isAdd): its amount is the sum of its lines. */
	Object BusOut_Save(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE BUSOUT SET AMOUNT=(SELECT NVL(SUM(AMOUNT),0) FROM BUSOUTDT WHERE MASTERID=:1) WHERE ID=:1", a);
	}

	/** Saved of a line (id, isAdd): the price defaults to the SKU's, the amount is quantity x price. */
	Object BusOutDt_Save(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE BUSOUTDT d SET PRICE=NVL(NULLIF(PRICE,0),(SELECT s.PRICE FROM DEFSKUVIEW s WHERE s.ID=d.SKUID)),"
				+ " AMOUNT=QTY*NVL(NULLIF(PRICE,0),(SELECT s.PRICE FROM DEFSKUVIEW s WHERE s.ID=d.SKUID)) WHERE ID=:1", a);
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
		return Db.Execute("UPDATE BUSOUT SET STATUS=2 WHERE ID=:1", a);
	}

	/** Unsubmit of a delivery note (id, emit). */
	Object BusOut_Unsubmit(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE BUSOUT SET STATUS=1 WHERE ID=:1", a);
	}

	/** Submit of a price adjustment (id, emit): the style takes the new price. */
	Object BusPrice_Submit(Object[] a, int rsts) throws Exception {
		Db.Execute("UPDATE DEFSTYLE s SET PRICE=(SELECT p.PRICE FROM BUSPRICE p WHERE p.ID=:1) WHERE ID=(SELECT STYLEID FROM BUSPRICE WHERE ID=:1)", a);
		return Db.Execute("UPDATE BUSPRICE SET STATUS=2 WHERE ID=:1", a);
	}

	/** Column action 设为加急 (id). */
	Object BusOut_Urgent(Object[] a, int rsts) throws Exception {
		return Db.Execute("UPDATE BUSOUT SET URGENT=1 WHERE ID=:1", a);
	}
}
