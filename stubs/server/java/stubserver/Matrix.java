/*
 * Part of the back-end stand-in (see StubServer): the procedures of the style x colour x size
 * screens (matrix, ratio-pack and SKU-list entry into a document's detail, multi-store
 * allocation, style lookup, stock and retail by store, ratio packs scanned by colour), computed
 * from the styles, SKUs, ratio packs, stock, retail tickets and documents of seed.sql, registered
 * into Procs.
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Matrix {
	final StubServer Db;

	Matrix(Procs procs) {
		Db = procs.Db;
		procs.All.put("GETMATRIXAPP", this::GetMatrixApp);
		procs.All.put("GETMATRIXRATAPP", this::GetMatrixRatApp);
		procs.All.put("GETSTYLEINFO3", this::GetStyleInfo3);
		procs.All.put("CHECKBRAND", this::CheckBrand);
		procs.All.put("GETSKUBYKEY", this::GetSkubyKey);
		procs.All.put("MATRIXSTORES_GET", this::MatrixStores_Get);
		procs.All.put("MATRIXSTORES_SET", this::MatrixStores_Set);
		procs.All.put("GETMATRIXSTYLE", this::GetMatrixStyle);
		procs.All.put("GETMATRIXSTOCK", this::GetMatrixStock);
		procs.All.put("GETMATRIXSTYLEINFO", this::GetMatrixStyleInfo);
		procs.All.put("GETSTYLERETAIL", this::GetStyleRetail);
		procs.All.put("BUSSALE_RATIOADD", this::BusSale_RatioAdd);
		procs.All.put("BUSSALE_RATIODEL", this::BusSale_RatioDel);
	}

	/** The style by its code or name, else the style of the SKU; refused when there is none. */
	String StyleId(Object style, Object sku) throws Exception {
		String id = Db.Scalar("SELECT MIN(ID) FROM DEFSTYLE WHERE ISDEL=0 AND (STYLE=:1 OR STYLENAME=:1"
				+ " OR ID=(SELECT MAX(STYLEID) FROM DEFSKU WHERE SKU=:2 AND ISDEL=0))", style, sku);
		if (id.isEmpty()) throw new Exception(StubServer.Str(style).isEmpty() ? "条码(" + sku + ")不存在" : "款式(" + style + ")不存在");
		return id;
	}

	static final String HEAD = "SELECT (SELECT MIN(IMAGE_PATH) FROM STYLEIMAGE i WHERE i.STYLEID=s.ID) IMAGE1_PATH, s.ID, s.STYLENAME,"
			+ " (SELECT MIN(IMAGE_PATH) FROM STYLEIMAGE i WHERE i.STYLEID=s.ID) STYLEIMG FROM DEFSTYLE s WHERE s.ID=:1";
	static final String SKUS = "SELECT k.CLRID, k.SIZEID, c.CLRNAME CLRFNAME, z.SIZENAME SIZEFNAME, k.ID FROM DEFSKU k"
			+ " JOIN DEFCLR c ON c.ID=k.CLRID JOIN DEFSIZE z ON z.ID=k.SIZEID WHERE k.STYLEID=:1 AND k.ISDEL=0 ORDER BY c.CLR, z.SORTID";

	/**
	 * Args: UserId, style, detail table id, document id. The style's SKUs (colour, size), the style,
	 * the quantities of its SKUs in the document's detail.
	 */
	Object GetMatrixApp(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[1], null), dt = Functions.Name(Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[2]));
		return StubServer.DataSet(List.of(Db.Rows(SKUS, style), Db.Rows(HEAD, style), Db.Rows("SELECT d.SKUID, SUM(d.QTY) QTY FROM " + dt
				+ " d JOIN DEFSKU k ON k.ID=d.SKUID WHERE d.MASTERID=:1 AND k.STYLEID=:2 GROUP BY d.SKUID", a[3], style)));
	}

	/** Args: style id, from, to, UserId. The style's SKUs, the ratio packs of its size group (RATIOS in size order), the style. */
	Object GetMatrixRatApp(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows(SKUS, a[0]), Db.Rows("SELECT r.ID, r.RATIO, r.RATIOS FROM DEFRATIO r JOIN DEFSTYLE s"
				+ " ON s.SIZEGID=r.SIZEGID WHERE s.ID=:1 ORDER BY r.ID", a[0]), Db.Rows(HEAD, a[0])));
	}

	/** Args: style id, table id, document id, UserId. The style's code, name, price and stock. */
	Object GetStyleInfo3(Object[] a, int rsts) throws Exception {
		return Db.Scalar("SELECT '款号：' || STYLE || '　' || STYLENAME || '　吊牌价：' || PRICE || '　库存：' || (SELECT NVL(SUM(t.QTY), 0)"
				+ " FROM STORESTOCK t JOIN DEFSKU k ON k.ID=t.SKUID WHERE k.STYLEID=s.ID) FROM DEFSTYLE s WHERE ID=:1", a);
	}

	/** Args: brand, SKU id, UserId. Refuses a SKU that doesn't exist or is void (no style has a brand here). */
	Object CheckBrand(Object[] a, int rsts) throws Exception {
		if ("0".equals(Db.Scalar("SELECT COUNT(1) FROM DEFSKU WHERE ID=:1 AND ISDEL=0", a[1])))
			throw new PlSql.OraError(-20000, "商品(" + a[1] + ")不存在或已作废");
		return "";
	}

	/**
	 * Args: CID, keyword, last row, first row. The page of SKUs whose code or style holds the
	 * keyword, none typed yet (QTY, the quantity MatrixAdapter shows as entered); then the count.
	 */
	Object GetSkubyKey(Object[] a, int rsts) throws Exception {
		String where = " FROM DEFSKUVIEW k WHERE k.CID=:1 AND k.ISDEL=0 AND (k.SKU LIKE :2 OR k.STYLE LIKE :2 OR k.STYLENAME LIKE :2)";
		Object[] args = { a[0], "%" + StubServer.Str(a[1]) + "%", a[2], a[3] };
		return StubServer.DataSet(List.of(Db.Rows("SELECT * FROM (SELECT k.ID, k.SKU || ' ' || k.STYLENAME || ' ' || k.CLRNAME || '/' || k.SIZENAME NAME,"
				+ " k.PRICE, CAST(0 AS DOUBLE) QTY, k.STYLEID,"
				+ " ROW_NUMBER() OVER (ORDER BY k.SKU) RN" + where + ") WHERE RN BETWEEN :4 AND :3", args),
				Db.Rows("SELECT COUNT(1) CT" + where, args)));
	}

	/**
	 * A cell's key, SKU id (by colour) or "store,SKU" (by store), and its figures for store s and
	 * SKU k of allocation :2: 可配 (the purchase less what all stores got), 库存, 在途 (lines of
	 * submitted delivery notes to the store).
	 */
	static final String KEY = "CASE WHEN :3=1 THEN s.ID || ',' || k.ID ELSE TO_CHAR(k.ID) END";
	static final String HINTS = "SELECT " + KEY + " K, (SELECT NVL(SUM(QTY), 0) FROM BUSASSIGN2PUR WHERE MASTERID=:2 AND SKUID=k.ID)"
			+ " - (SELECT NVL(SUM(QTY), 0) FROM BUSASSIGN2DT WHERE MASTERID=:2 AND SKUID=k.ID) CANQTY,"
			+ " (SELECT NVL(SUM(QTY), 0) FROM STORESTOCK WHERE STOREID=s.ID AND SKUID=k.ID) STOCK,"
			+ " (SELECT NVL(SUM(d.QTY), 0) FROM BUSOUTDT d JOIN BUSOUT o ON o.ID=d.MASTERID WHERE o.STATUS=2 AND o.ISDEL=0"
			+ " AND o.STOREID=s.ID AND d.SKUID=k.ID) ONWAY FROM DEFSTORE s CROSS JOIN DEFSKU k"
			+ " WHERE s.ISDEL=0 AND k.STYLEID=:1 AND k.ISDEL=0 AND (:3=1 OR s.ID=:4)";

	/**
	 * Args: UserId, table id (2125), allocation id, style, SKU, by store 1/0, store id. With store
	 * 0 the style, the tabs and the cells: by colour a tab per store, colour rows by size columns
	 * (cells by SKU); by store one tab (the style), store rows by SKU columns (cells "store,SKU").
	 * For a tab: the quantities allocated, and the figures of each cell.
	 */
	Object MatrixStores_Get(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[3], a[4]);
		Object[] args = { style, a[2], a[5], a[6] };
		boolean byStore = "1".equals(StubServer.Str(a[5]));
		if (!"0".equals(StubServer.Str(a[6])))
			return StubServer.DataSet(List.of(Db.Rows("SELECT " + KEY + " K, t.QTY FROM BUSASSIGN2DT t JOIN DEFSTORE s ON s.ID=t.STOREID"
					+ " JOIN DEFSKU k ON k.ID=t.SKUID WHERE k.STYLEID=:1 AND t.MASTERID=:2 AND (:3=1 OR s.ID=:4)", args), Db.Rows(HINTS, args)));
		return StubServer.DataSet(List.of(Db.Rows(HEAD, style), byStore ? Db.Rows("SELECT ID, STYLENAME STORENAME FROM DEFSTYLE WHERE ID=:1", style)
				: Db.Rows("SELECT ID, STORENAME FROM DEFSTORE WHERE ISDEL=0 ORDER BY ID"), byStore
				? Db.Rows("SELECT s.ID CLRID, k.ID SIZEID, s.STORENAME CLRFNAME, k.CLRFNAME || '/' || k.SIZEFNAME SIZEFNAME, s.ID || ',' || k.ID ID"
						+ " FROM DEFSTORE s CROSS JOIN (" + SKUS + ") k WHERE s.ISDEL=0 ORDER BY s.ID", style)
				: Db.Rows(SKUS, style)));
	}

	static final Pattern CELL = Pattern.compile("<R>(?:<T>(\\d+)</T>)?<S>(\\d+)</S><Q>([-\\d.]+)</Q></R>");

	/**
	 * Args: table id, allocation id, style id, store id, by store 1/0, cells (<R>[<T>store</T>]
	 * <S>SKU</S><Q>qty</Q></R>...). The style's allocation to the store (by store: to every store)
	 * becomes the cells given.
	 */
	Object MatrixStores_Set(Object[] a, int rsts) throws Exception {
		String real = Functions.Name(Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[0])), dt = real + "DT";
		boolean byStore = "1".equals(StubServer.Str(a[4]));
		Db.Execute("DELETE FROM " + dt + " WHERE MASTERID=:1 AND (:2=1 OR STOREID=:3) AND SKUID IN (SELECT ID FROM DEFSKU WHERE STYLEID=:4)",
				a[1], a[4], a[3], a[2]);
		for (Matcher m = CELL.matcher(StubServer.Str(a[5])); m.find(); )
			Db.Execute("INSERT INTO " + dt + "(ID, CID, MASTERID, STOREID, SKUID, QTY) SELECT GET_SEQ('" + dt + "'), CID, ID, :2, :3, :4 FROM "
					+ real + " WHERE ID=:1", a[1], byStore ? m.group(1) : a[3], m.group(2), m.group(3));
		return "";
	}

	/** Args: UserId, style, SKU. The style's name, then its pictures. */
	Object GetMatrixStyle(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[1], a[2]);
		return StubServer.DataSet(List.of(Db.Rows(HEAD, style), Db.Rows("SELECT IMAGE_PATH, NAME FROM STYLEIMAGE WHERE STYLEID=:1 ORDER BY ID", style)));
	}

	/**
	 * Args: UserId, style, by store 1/0 (MatrixStyle opens it by store). The style; the stores and
	 * the SKUs (colour/size); the stock of each store and SKU.
	 */
	Object GetMatrixStock(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[1], null);
		return StubServer.DataSet(List.of(Db.Rows(HEAD, style), Db.Rows("SELECT ID, STORENAME FROM DEFSTORE WHERE ISDEL=0 ORDER BY ID"),
				Db.Rows("SELECT ID, CLRFNAME || '/' || SIZEFNAME NAME FROM (" + SKUS + ")", style),
				Db.Rows("SELECT t.STOREID, t.SKUID, t.QTY FROM STORESTOCK t JOIN DEFSKU k ON k.ID=t.SKUID WHERE k.STYLEID=:1", style)));
	}

	static final String SOLD = " FROM RETAILDT d JOIN RETAIL m ON m.ID=d.MASTERID JOIN DEFSKU k ON k.ID=d.SKUID WHERE k.STYLEID=:1";

	/**
	 * Args: UserId, style, SKU, store names, store id, 0 stock / 1 retail. With store id 0 the
	 * style, the stores named (a tab each) and the SKUs; for a store its stock or its retail
	 * quantity by SKU.
	 */
	Object GetMatrixStyleInfo(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[1], a[2]);
		if (!"0".equals(StubServer.Str(a[4])))
			return StubServer.DataSet(List.of("1".equals(StubServer.Str(a[5]))
					? Db.Rows("SELECT d.SKUID, SUM(d.QTY) QTY" + SOLD + " AND m.STOREID=:2 GROUP BY d.SKUID", style, a[4])
					: Db.Rows("SELECT t.SKUID, t.QTY FROM STORESTOCK t JOIN DEFSKU k ON k.ID=t.SKUID WHERE k.STYLEID=:1 AND t.STOREID=:2", style, a[4]),
					List.of(), List.of()));
		return StubServer.DataSet(List.of(Db.Rows(HEAD, style), Db.Rows("SELECT ID, STORENAME FROM DEFSTORE WHERE ISDEL=0"
				+ " AND INSTR(',' || :1 || ',', ',' || STORENAME || ',')>0 ORDER BY ID", a[3]), Db.Rows(SKUS, style)));
	}

	/**
	 * Args: UserId, style. The style, then per store its retail quantity, amount and discount (amount
	 * over tag value), those of the last 7 days, and its stock.
	 */
	Object GetStyleRetail(Object[] a, int rsts) throws Exception {
		String style = StyleId(a[1], null), store = " AND m.STOREID=s.ID";
		return StubServer.DataSet(List.of(Db.Rows(HEAD, style), Db.Rows("SELECT s.ID STOREID, s.STORENAME, (SELECT NVL(SUM(d.QTY), 0)" + SOLD + store
				+ ") QTY, (SELECT NVL(SUM(d.AMOUNT), 0)" + SOLD + store + ") AMT, (SELECT ROUND(SUM(d.AMOUNT) / SUM(d.QTY * d.PRICE), 2)" + SOLD + store
				+ ") DIS, (SELECT NVL(SUM(d.QTY), 0)" + SOLD + store + " AND m.BILLDATE>SYSDATE-7) QTY7, (SELECT NVL(SUM(d.AMOUNT), 0)" + SOLD + store
				+ " AND m.BILLDATE>SYSDATE-7) AMT7, (SELECT NVL(SUM(t.QTY), 0) FROM STORESTOCK t JOIN DEFSKU k ON k.ID=t.SKUID WHERE k.STYLEID=:1"
				+ " AND t.STOREID=s.ID) STOCK, y.STYLE, y.ID STYLEID, s.ID STOREID FROM DEFSTORE s JOIN DEFSTYLE y ON y.ID=:1 WHERE s.ISDEL=0 ORDER BY s.ID", style)));
	}

	/**
	 * Args: table id, document id, SKU, UserId, packs. The packs of the SKU's colour join the
	 * document's <table>DTCLR (one row a style and colour) and each SKU of that colour gets as
	 * many pieces in its <table>DT.
	 */
	Object BusSale_RatioAdd(Object[] a, int rsts) throws Exception {
		String real = Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[0]), clr = Functions.Name(real + "DTCLR");
		List<Map<String, Object>> sku = Db.Rows("SELECT ID, STYLEID, CLRID FROM DEFSKU WHERE SKU=:1 AND ISDEL=0", a[2]);
		if (sku.isEmpty()) throw new Exception("条码(" + a[2] + ")不存在");
		if (((Number) a[4]).longValue() <= 0) throw new Exception("请输入手数");
		Object id = sku.get(0).get("ID"), style = sku.get(0).get("STYLEID"), colour = sku.get(0).get("CLRID");
		if (Db.Execute("UPDATE " + clr + " SET QTY=QTY+:1 WHERE MASTERID=:2 AND SKUID IN (SELECT ID FROM DEFSKU WHERE STYLEID=:3 AND CLRID=:4)",
				a[4], a[1], style, colour) == 0)
			Db.Execute("INSERT INTO " + clr + "(ID, CID, MASTERID, SKUID, QTY) SELECT GET_SEQ('" + clr + "'), CID, :1, :2, :3 FROM DEFSKU WHERE ID=:2",
					a[1], id, a[4]);
		return Pieces(real, a[1], style, colour, a[4]);
	}

	/** Args: table id, document id, [DTCLR ids]. The rows leave DTCLR, and their pieces the detail. */
	Object BusSale_RatioDel(Object[] a, int rsts) throws Exception {
		String real = Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[0]), clr = Functions.Name(real + "DTCLR");
		for (Object id : (List<?>) a[2])
			for (Map<String, Object> row : Db.Rows("SELECT k.STYLEID, k.CLRID, c.QTY FROM " + clr + " c JOIN DEFSKU k ON k.ID=c.SKUID"
					+ " WHERE c.ID=:1 AND c.MASTERID=:2", id, a[1])) {
				Pieces(real, a[1], row.get("STYLEID"), row.get("CLRID"), -((Number) row.get("QTY")).longValue());
				Db.Execute("DELETE FROM " + clr + " WHERE ID=:1", id);
			}
		return "";
	}

	/** Adds qty pieces of each SKU of the style's colour to the document's detail; lines left empty go. */
	Object Pieces(String real, Object master, Object style, Object colour, Object qty) throws Exception {
		String dt = Functions.Name(real + "DT");
		for (Map<String, Object> k : Db.Rows("SELECT ID FROM DEFSKU WHERE STYLEID=:1 AND CLRID=:2 AND ISDEL=0 ORDER BY SIZEID", style, colour))
			if (Db.Execute("UPDATE " + dt + " SET QTY=QTY+:1 WHERE MASTERID=:2 AND SKUID=:3", qty, master, k.get("ID")) == 0)
				Db.Execute("INSERT INTO " + dt + "(ID, CID, MASTERID, SKUID, QTY) SELECT GET_SEQ('" + dt + "'), CID, ID, :2, :3 FROM "
						+ Functions.Name(real) + " WHERE ID=:1", master, k.get("ID"), qty);
		return Db.Execute("DELETE FROM " + dt + " WHERE MASTERID=:1 AND QTY<=0", master);
	}
}
