/*
 * Part of the back-end stand-in (see StubServer): the procedures of the order fair
 * (veltefen.winorder), computed from the fairs, their styles, the stores' favourites and the
 * users' orders of seed.sql's section "Order fair", registered into Procs. An order takes pieces
 * by SKU; in a ratio fair it takes packs by colour and ratio, each pack giving every size of the
 * colour its count in the ratio. Only an open order (STATUS 1, not void) changes.
 */
package stubserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Ord {
	final StubServer Db;

	Ord(Procs procs) {
		Db = procs.Db;
		procs.All.put("DEFORDER_GETLAST", this::GetLast);
		procs.All.put("DEFORDER_GET", this::Get);
		procs.All.put("DEFORDER_GETBESPEAK", this::GetBespeak);
		procs.All.put("DEFORDER_INSERT", this::Insert);
		procs.All.put("DEFORDER_GETATTRIBS", this::GetAttribs);
		procs.All.put("DEFORDER_GETINFO", this::GetInfo);
		procs.All.put("DEFORDER_GETLISTPAGE", this::GetListPage);
		procs.All.put("DEFORDER_MATRIX", this::Matrix);
		procs.All.put("DEFORDER_GETEDIT", this::GetEdit);
		procs.All.put("DEFORDER_GETSTOCK", this::GetStock);
		procs.All.put("DEFORDER_CLRSIZE", (a, rsts) -> StubServer.DataSet(List.of(Db.Rows(Matrix.SKUS, Style(a[0])))));
		procs.All.put("GETSTYLEINFO", this::GetStyleInfo);
		procs.All.put("DEFORDER_FAVOR", this::Favor);
		procs.All.put("DEFORDER_SAVEEDIT", this::SaveEdit);
		procs.All.put("BUSORDER_SUBMIT", (a, rsts) -> Status(a[0], 1, 2, "订单已提交"));
		procs.All.put("BUSORDER_UNSUBMIT", (a, rsts) -> Status(a[0], 2, 1, "订单未提交"));
	}

	/** The pieces of style y (an SQL expression) in order b. */
	static String Pieces(String b, String y) {
		return "(SELECT NVL(SUM(d.QTY), 0) FROM BUSBESPEAKDT d JOIN DEFSKU k ON k.ID=d.SKUID WHERE d.MASTERID=" + b + " AND k.STYLEID=" + y + ")";
	}

	/** Order :n in figures: its styles, pieces and amount at the fair's prices. */
	static String Sum(int n) {
		return "(SELECT '已订' || COUNT(DISTINCT k.STYLEID) || '款 ' || NVL(SUM(d.QTY), 0) || '件 金额' || NVL(SUM(d.QTY * o.FPRICE), 0)"
				+ " FROM BUSBESPEAKDT d JOIN BUSBESPEAK m ON m.ID=d.MASTERID JOIN DEFSKU k ON k.ID=d.SKUID"
				+ " JOIN DEFORDERSTYLE o ON o.ORDERID=m.ORDERID AND o.STYLEID=k.STYLEID WHERE d.MASTERID=:" + n + ")";
	}

	static final String IMAGE = "(SELECT MIN(IMAGE_PATH) FROM STYLEIMAGE i WHERE i.STYLEID=y.ID) IMAGE1_PATH";
	static final String MEMO = "o.NO || ' ' || y.STYLE || ' ' || y.STYLENAME";

	/** The style of a fair's style row. */
	String Style(Object id) throws Exception {
		return Db.Scalar("SELECT STYLEID FROM DEFORDERSTYLE WHERE ID=:1", id);
	}

	/** Args: UserId. The fair and order the user last started (void ones aside). */
	Object GetLast(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT ORDERID, ID BESPEAKID FROM BUSBESPEAK WHERE USERID=:1 AND ISDEL=0 ORDER BY ID DESC"
				+ " FETCH FIRST 1 ROWS ONLY", a)));
	}

	/** Args: UserId. The fairs of the user's company. */
	Object Get(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT f.ID, f.ORDERNAME, f.IMAGE1_PATH FROM DEFORDER f JOIN SYSUSER u ON u.CID=f.CID"
				+ " WHERE u.ID=:1 ORDER BY f.ID", a)));
	}

	/** Args: UserId, fair, page (from 0), page size. The page of the user's orders in the fair, the latest first; their count and the fair. */
	Object GetBespeak(Object[] a, int rsts) throws Exception {
		long size = ((Number) a[3]).longValue();
		String where = " FROM BUSBESPEAK b WHERE b.USERID=:1 AND b.ORDERID=:2 AND b.ISDEL=0";
		return StubServer.DataSet(List.of(Db.Rows("SELECT b.ID, b.DOCNO || '　' || (SELECT NVL(SUM(QTY), 0) FROM BUSBESPEAKDT WHERE MASTERID=b.ID)"
				+ " || '件　' || DECODE(b.STATUS, 2, '已提交', '未提交') INFO, b.STATUS" + where + " ORDER BY b.ID DESC OFFSET :3 ROWS FETCH NEXT :4 ROWS ONLY",
				a[0], a[1], ((Number) a[2]).longValue() * size, size),
				Db.Rows("SELECT (SELECT COUNT(1)" + where + ") TOTAL, ORDERNAME FROM DEFORDER WHERE ID=:2", a)));
	}

	/** Args: UserId, fair. A new open order of the user's store in the fair; its id. */
	Object Insert(Object[] a, int rsts) throws Exception {
		String id = Db.Scalar("SELECT GET_SEQ('BUSBESPEAK') FROM DUAL");
		Db.Execute("INSERT INTO BUSBESPEAK(ID, CID, DOCNO, ORDERID, USERID, STOREID) SELECT :1, CID, GET_SEQNO('DH', CID), :3, ID, STOREID"
				+ " FROM SYSUSER WHERE ID=:2", id, a[0], a[1]);
		return id;
	}

	/** Args: fair. The attributes in use (id, name, number of the style's ATTRIBn column), then their values. */
	Object GetAttribs(Object[] a, int rsts) throws Exception {
		String def = " FROM DEFATTRIBDEF d JOIN DEFORDER f ON f.CID=d.CID WHERE f.ID=:1 AND d.ISALLOW=1";
		return StubServer.DataSet(List.of(Db.Rows("SELECT d.ID, d.ATTRIBDEFNAME, CAST(d.ATTRIBDEF AS INT) NO" + def + " ORDER BY d.ATTRIBDEF", a),
				Db.Rows("SELECT v.ID, v.ATTRIBDEFID, v.ATTRIBNAME FROM DEFATTRIB v WHERE v.ATTRIBDEFID IN (SELECT d.ID" + def + ") ORDER BY v.ID", a)));
	}

	/** Args: UserId, fair, order. The order's number, status and figures; the fair's name, ratio mode and memo. */
	Object GetInfo(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT b.DOCNO || DECODE(b.STATUS, 2, '（已提交）', '（未提交）') || '　' || " + Sum(3)
				+ " INFOSTR, f.ORDERNAME, f.ISRAT, f.ORDERMEMO FROM BUSBESPEAK b JOIN DEFORDER f ON f.ID=b.ORDERID WHERE b.ID=:3", a)));
	}

	/** A style tab's condition on style row o of order b. */
	static final Map<String, String> TABS = Map.of("IsMust", " AND o.ISMUST=1", "IsMain", " AND o.ISMAIN=1", "IsStop", " AND o.ISSTOP=1",
			"IsFavor", " AND EXISTS(SELECT 1 FROM DEFORDERFAVOR v WHERE v.ORDSTYLEID=o.ID AND v.STOREID=b.STOREID)",
			"IsDone", " AND " + Pieces("b.ID", "y.ID") + ">0", "IsUndo", " AND " + Pieces("b.ID", "y.ID") + "=0");

	/**
	 * Args: UserId, order, tab, keyword, page (from 0), page size, attribute condition on the style
	 * a. The page of the fair's styles in the tab whose number, code or name holds the keyword (the
	 * pieces ordered after 订); their count.
	 */
	Object GetListPage(Object[] a, int rsts) throws Exception {
		String attrib = StubServer.Str(a[6]), from = " FROM DEFORDERSTYLE o JOIN BUSBESPEAK b ON b.ORDERID=o.ORDERID JOIN DEFSTYLE y ON y.ID=o.STYLEID"
				+ " JOIN DEFSTYLE a ON a.ID=y.ID WHERE b.ID=:2 AND " + MEMO + " LIKE :4" + TABS.getOrDefault(StubServer.Str(a[2]), "")
				+ (attrib.isEmpty() ? "" : " AND " + attrib);
		long size = ((Number) a[5]).longValue();
		Object[] args = { a[0], a[1], a[2], "%" + StubServer.Str(a[3]) + "%", ((Number) a[4]).longValue() * size, size };
		String count = Db.Scalar("SELECT COUNT(1)" + from, args);
		return StubServer.DataSet(List.of(Db.Rows("SELECT o.ID, " + IMAGE + ", " + MEMO + " || NVL2(NULLIF(" + Pieces("b.ID", "y.ID") + ", 0), ' 订' || "
				+ Pieces("b.ID", "y.ID") + ", '') STYLEMEMO2" + from + " ORDER BY o.NO OFFSET :5 ROWS FETCH NEXT :6 ROWS ONLY", args),
				List.of(Map.of("TOTAL", count, "MSGSTR", "共" + count + "款"))));
	}

	static final int MATRIX_PAGE = 5;

	/**
	 * Args: UserId, order, keyword, all sizes 1/0, page (from 0). The page's styles ordered (five a
	 * page), a row per colour with its pieces by size (column Q<size's place in its group>); their
	 * size groups; the sizes (all of a group, or those the order holds); the order's figures,
	 * status, id and last page.
	 */
	Object Matrix(Object[] a, int rsts) throws Exception {
		StringBuilder cols = new StringBuilder();
		for (int i = 1, n = Integer.parseInt(Db.Scalar("SELECT MAX(SORTID) FROM DEFSIZE")); i <= n; i++)
			cols.append(", SUM(CASE WHEN z.SORTID=").append(i).append(" THEN d.QTY END) Q").append(i);
		String lines = " FROM BUSBESPEAKDT d JOIN BUSBESPEAK b ON b.ID=d.MASTERID JOIN DEFSKU k ON k.ID=d.SKUID JOIN DEFSIZE z ON z.ID=k.SIZEID"
				+ " JOIN DEFCLR c ON c.ID=k.CLRID JOIN DEFSTYLE y ON y.ID=k.STYLEID JOIN DEFORDERSTYLE o ON o.ORDERID=b.ORDERID AND o.STYLEID=y.ID"
				+ " WHERE d.MASTERID=:2 AND " + MEMO + " LIKE :3";
		long page = ((Number) a[4]).longValue();
		Object[] args = { a[0], a[1], "%" + StubServer.Str(a[2]) + "%", page * MATRIX_PAGE, page * MATRIX_PAGE + MATRIX_PAGE };
		List<Map<String, Object>> rows = Db.Rows("SELECT * FROM (SELECT o.ID, y.SIZEGID, COUNT(*) OVER (PARTITION BY o.ID) CLRS, " + MEMO
				+ " STYLEMEMO2, " + IMAGE + ", c.CLRNAME, o.FPRICE, c.CLR, DENSE_RANK() OVER (ORDER BY o.NO) RK" + cols + lines
				+ " GROUP BY o.ID, o.NO, y.ID, y.SIZEGID, y.STYLE, y.STYLENAME, c.CLR, c.CLRNAME, o.FPRICE) WHERE RK>:4 AND RK<=:5 ORDER BY RK, CLR", args);
		Set<String> groups = new LinkedHashSet<>();
		for (Map<String, Object> row : rows) groups.add(StubServer.Str(row.get("SIZEGID")));
		String in = "," + String.join(",", groups) + ",";
		return StubServer.DataSet(List.of(rows, Db.Rows("SELECT ID, SIZEGNAME FROM DEFSIZEGROUP WHERE INSTR(:1, ',' || ID || ',')>0 ORDER BY ID", in),
				Db.Rows("SELECT SIZEGID, SIZENAME, 'Q' || SORTID SIZECOL FROM DEFSIZE z WHERE INSTR(:1, ',' || SIZEGID || ',')>0 AND (:2=1 OR EXISTS(SELECT 1"
						+ " FROM BUSBESPEAKDT d JOIN DEFSKU k ON k.ID=d.SKUID WHERE d.MASTERID=:3 AND k.SIZEID=z.ID)) ORDER BY SIZEGID, SORTID", in, a[3], a[1]),
				Db.Rows("SELECT " + Sum(2) + " MSG2, STATUS BSTATUS, ID MASTERID, (SELECT GREATEST(COUNT(DISTINCT y.ID) - 1, 0) / " + MATRIX_PAGE + lines
						+ ") MAXPAGE FROM BUSBESPEAK WHERE ID=:2", args)));
	}

	/**
	 * Args: fair style row, order. The style in the fair (its tags, prices, pieces and amount in the
	 * order, the fair's stock type); its pieces by SKU, in a ratio fair its packs by colour and
	 * ratio; no stock; the ratios of its size group.
	 */
	Object GetEdit(Object[] a, int rsts) throws Exception {
		String q = Pieces("b.ID", "y.ID");
		List<Map<String, Object>> head = Db.Rows("SELECT " + IMAGE + ", y.STYLE || ' ' || y.STYLENAME STYLENAME2, o.ISMUST, o.ISMAIN, o.ISSTOP,"
				+ " (SELECT COUNT(1) FROM DEFORDERFAVOR v WHERE v.ORDSTYLEID=o.ID AND v.STOREID=b.STOREID) ISFAVOR, '序号：' || o.NO NO,"
				+ " '款号：' || y.STYLE STYLE, '订货价：' || o.FPRICE FPRICE2, '吊牌价：' || y.PRICE DPRICE, '金额：' || " + q + " * o.FPRICE AMT2, y.ID STYLEID, "
				+ q + " QTY2, 0 QTYBOX, f.STOCKTYPE, f.ISRAT FROM DEFORDERSTYLE o JOIN DEFSTYLE y ON y.ID=o.STYLEID JOIN DEFORDER f ON f.ID=o.ORDERID"
				+ " JOIN BUSBESPEAK b ON b.ID=:2 AND b.ORDERID=o.ORDERID WHERE o.ID=:1", a);
		if (head.isEmpty()) throw new Exception("订货会没有该款式");
		Object style = head.get(0).get("STYLEID");
		return StubServer.DataSet(List.of(head, "1".equals(StubServer.Str(head.get(0).get("ISRAT")))
				? Db.Rows("SELECT CLRID, RATID, QTY FROM BUSBESPEAKRAT WHERE MASTERID=:1 AND STYLEID=:2 ORDER BY ID", a[1], style)
				: Db.Rows("SELECT d.SKUID, d.QTY FROM BUSBESPEAKDT d JOIN DEFSKU k ON k.ID=d.SKUID WHERE d.MASTERID=:1 AND k.STYLEID=:2", a[1], style),
				List.of(), Db.Rows("SELECT r.ID, r.RATIO, r.RATIOS FROM DEFRATIO r JOIN DEFSTYLE s ON s.SIZEGID=r.SIZEGID WHERE s.ID=:1 ORDER BY r.ID", style)));
	}

	/** Args: fair style row, order. The company's stock of the style's SKUs. */
	Object GetStock(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT t.SKUID, SUM(t.QTY) QTY FROM STORESTOCK t JOIN DEFSKU k ON k.ID=t.SKUID"
				+ " WHERE k.STYLEID=:1 GROUP BY t.SKUID", Style(a[0]))));
	}

	/** Args: style id, 0. The style's code, name, price and attributes. */
	Object GetStyleInfo(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT '款号：' || s.STYLE || '　' || s.STYLENAME || '　吊牌价：' || s.PRICE || (SELECT LISTAGG('　' || d.ATTRIBDEFNAME || '：'"
				+ " || v.ATTRIBNAME, '') WITHIN GROUP (ORDER BY d.ATTRIBDEF) FROM DEFATTRIB v JOIN DEFATTRIBDEF d ON d.ID=v.ATTRIBDEFID"
				+ " WHERE v.ID IN (s.ATTRIB1, s.ATTRIB2)) FROM DEFSTYLE s WHERE s.ID=:1", a);
	}

	/** Args: fair style row, store, 1/0. The style becomes (or stops being) one of the store's favourites. */
	Object Favor(Object[] a, int rsts) throws Exception {
		Db.Execute("DELETE FROM DEFORDERFAVOR WHERE ORDSTYLEID=:1 AND STOREID=:2", a);
		return Db.Execute("INSERT INTO DEFORDERFAVOR(ORDSTYLEID, STOREID) SELECT :1, :2 FROM DUAL WHERE :3=1", a);
	}

	static final Pattern CELL = Pattern.compile("<R><S>(\\d+)</S><Q>(-?\\d+)</Q></R>");
	static final Pattern PACK = Pattern.compile("<R><C>(\\d+)</C><R>(\\d+)</R><Q>(-?\\d+)</Q></R>");

	/**
	 * Args: fair style row, order, the cells (<R><S>SKU</S><Q>pieces</Q></R>..., in a ratio fair
	 * <R><C>colour</C><R>ratio</R><Q>packs</Q></R>...; text between them is ignored). The style's
	 * pieces (and packs) in the order become those given; refused once the order is submitted.
	 */
	Object SaveEdit(Object[] a, int rsts) throws Exception {
		if (!"1".equals(Db.Scalar("SELECT STATUS FROM BUSBESPEAK WHERE ID=:1 AND ISDEL=0", a[1]))) throw new Exception("订单已提交，不能修改");
		String style = Style(a[0]), xml = StubServer.Str(a[2]);
		Db.Execute("DELETE FROM BUSBESPEAKDT WHERE MASTERID=:1 AND SKUID IN (SELECT ID FROM DEFSKU WHERE STYLEID=:2)", a[1], style);
		Db.Execute("DELETE FROM BUSBESPEAKRAT WHERE MASTERID=:1 AND STYLEID=:2", a[1], style);
		if ("1".equals(Db.Scalar("SELECT f.ISRAT FROM BUSBESPEAK b JOIN DEFORDER f ON f.ID=b.ORDERID WHERE b.ID=:1", a[1])))
			for (Matcher m = PACK.matcher(xml); m.find(); ) {
				Db.Execute("INSERT INTO BUSBESPEAKRAT(ID, CID, MASTERID, STYLEID, CLRID, RATID, QTY) SELECT GET_SEQ('BUSBESPEAKRAT'), CID, ID, :2, :3, :4, :5"
						+ " FROM BUSBESPEAK WHERE ID=:1", a[1], style, m.group(1), m.group(2), m.group(3));
				String[] ratio = Db.Scalar("SELECT RATIOS FROM DEFRATIO WHERE ID=:1", m.group(2)).split(",");
				for (Map<String, Object> k : Db.Rows("SELECT k.ID, z.SORTID FROM DEFSKU k JOIN DEFSIZE z ON z.ID=k.SIZEID WHERE k.STYLEID=:1"
						+ " AND k.CLRID=:2 AND k.ISDEL=0", style, m.group(1))) {
					int place = ((Number) k.get("SORTID")).intValue();
					if (place <= ratio.length) Add(a[1], k.get("ID"), Long.parseLong(m.group(3)) * Long.parseLong(ratio[place - 1].trim()));
				}
			}
		else
			for (Matcher m = CELL.matcher(xml); m.find(); ) Add(a[1], m.group(1), Long.parseLong(m.group(2)));
		return Db.Execute("DELETE FROM BUSBESPEAKDT WHERE MASTERID=:1 AND QTY<=0", a[1]);
	}

	/** Adds pieces of a SKU to the order. */
	void Add(Object order, Object sku, long qty) throws Exception {
		if (Db.Execute("UPDATE BUSBESPEAKDT SET QTY=QTY+:3 WHERE MASTERID=:1 AND SKUID=:2", order, sku, qty) == 0)
			Db.Execute("INSERT INTO BUSBESPEAKDT(ID, CID, MASTERID, SKUID, QTY) SELECT GET_SEQ('BUSBESPEAKDT'), CID, ID, :2, :3 FROM BUSBESPEAK"
					+ " WHERE ID=:1", order, sku, qty);
	}

	/** The order's status moves from one to the other; refused with the message when it isn't in the first (or is void). */
	Object Status(Object order, int from, int to, String refused) throws Exception {
		if (Db.Execute("UPDATE BUSBESPEAK SET STATUS=:2 WHERE ID=:1 AND STATUS=:3 AND ISDEL=0", order, to, from) == 0) throw new Exception(refused);
		return "";
	}
}
