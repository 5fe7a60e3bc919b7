/*
 * Part of the back-end stand-in (see StubServer): what a record's action columns reach, over the
 * tables of seed.sql's "Record actions" section, registered into Procs: the upload port
 * (uploadport.ashx, files kept in SYSFILE and served under Server/) with its thumbnails
 * (CreateMini), document share, SMS (triggers, the records they make, the relay's outbox), the
 * member's addresses, the logistics page, WMS hand-off (WMSIN/WMSOUT steps; the WMS is another
 * program, answered here by WMSAPI_SET), the new-style check and the licence registration, which
 * refuses every key (no key is made here).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

class Actions {
	/** The files the upload port takes; any other kind is refused. */
	static final Pattern TYPES = Pattern.compile("(?i).*\\.(jpg|jpeg|png|gif|bmp|pdf|docx?|xlsx?|txt)");
	final StubServer Db;

	Actions(Procs procs) {
		Db = procs.Db;
		procs.All.put("CREATEMINI", this::CreateMini);
		procs.All.put("GETDOCSHARE", this::GetDocShare);
		procs.All.put("GETSMSTRIG", this::GetSmsTrig);
		procs.All.put("GETSMSTRIG2", this::GetSmsTrig2);
		procs.All.put("QDRETAIL_SMS", this::SmsMake);
		procs.All.put("SMSSENDS", this::SmsSends);
		procs.All.put("SYSLOG_ADD", this::SysLog_Add);
		procs.All.put("QDRETAIL_SUBMIT", this::QdRetail_Submit);
		procs.All.put("QDRETAIL_UNSUBMIT", (a, r) -> Db.Execute("UPDATE QDRETAIL SET STATUS=1 WHERE ID=:1", a));
		procs.All.put("DEFVIPADDRESS_GET2", this::DefVipAddress_Get2);
		procs.All.put("SYSPARM_GETWMS", this::SysParm_GetWMS);
		procs.All.put("WMSAPI_SET", this::WmsApi_Set);
		procs.All.put("WMSIN_DO2", (a, r) -> Step("WMSIN", a[0], 1, 2, "已开始收货"));
		procs.All.put("WMSIN_DO4", (a, r) -> Step("WMSIN", a[0], 2, 4, "已收货完成"));
		procs.All.put("WMSOUT_DO4", (a, r) -> Step("WMSOUT", a[0], 2, 4, "已发货完成"));
		procs.All.put("DEFSTYLE_CHK", this::DefStyle_Chk);
		procs.All.put("SYSCOMPANY_REGCODE", this::RegCode);
	}

	/** The upload port, the files it keeps and the logistics page, on the stand-in's HTTP server. */
	static void Routes(StubServer db) {
		db.Http.createContext("/velteFen_YUN/uploadport.ashx", ex -> Upload(db, ex));
		db.Http.createContext("/velteFen_YUN/Server/", ex -> File(db, ex));
		db.Http.createContext("/velteFen_YUN/WebMobile/Vip/GetTraffic.aspx", ex -> Traffic(db, ex));
	}

	static void Send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * UploadManager's multipart POST: one part, the file, named by the path it is kept under.
	 * Answers OK, or the reason it is refused.
	 */
	static void Upload(StubServer db, HttpExchange ex) throws IOException {
		String reply = "OK";
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.ISO_8859_1), type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
			int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
			if (!name.find() || start < 4 || end < start) throw new Exception("上传内容无效");
			if (!TYPES.matcher(name.group(1)).matches()) throw new Exception("不能上传该类型的文件：" + name.group(1).replaceAll(".*\\\\", ""));
			Keep(db, name.group(1), Arrays.copyOfRange(body, start, end));
			db.Conn.commit();
		} catch (Exception e) {
			reply = e.getMessage();
		}
		Send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	static void Keep(StubServer db, String path, byte[] content) throws SQLException {
		db.Execute("MERGE INTO SYSFILE(PATH, CONTENT) KEY(PATH) VALUES(:1, :2)", path, content);
	}

	static byte[] Kept(StubServer db, String path) throws SQLException {
		try (PreparedStatement ps = StubServer.Prepare(db.Conn, "SELECT CONTENT FROM SYSFILE WHERE PATH=?", new Object[] { path });
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getBytes(1) : null;
		}
	}

	/** GET Server/<path>: a kept file (its path with back-slashes), else the other pages there. */
	static void File(StubServer db, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/velteFen_YUN/Server".length()).replace('/', '\\');
		byte[] file;
		try {
			file = Kept(db, path);
		} catch (SQLException e) {
			file = null;
		}
		if (file == null) db.Page(ex);
		else Send(ex, 200, path.toLowerCase().endsWith(".png") ? "image/png" : path.matches("(?i).*\\.jpe?g") ? "image/jpeg"
				: "application/octet-stream", file);
	}

	/** The logistics page of a record (?tableid=&id=): its document and waybill numbers; carriers' tracking is not connected here. */
	static void Traffic(StubServer db, HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String kv : StubServer.Str(ex.getRequestURI().getQuery()).split("&"))
			if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')).toLowerCase(), kv.substring(kv.indexOf('=') + 1));
		String body;
		try {
			String real = Functions.Name(db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", q.get("tableid")));
			Object[] doc = db.First("SELECT DOCNO, TRAFFICNO FROM " + real + " WHERE ID=:1", null, new Object[] { q.get("id") });
			body = doc == null ? "单据不存在" : "<p>单号：" + Generic.Html(doc[0]) + "</p><p>物流单号：" + Generic.Html(doc[1])
					+ "</p><p>" + (doc[1] == null ? "尚未发货" : "承运商物流跟踪未接入") + "</p>";
		} catch (SQLException e) {
			body = "没有物流信息";
		}
		Send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>物流信息</title></head><body><h3>物流信息</h3>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * PostHttp CreateMini: "", column id, record id, the picture's path. Keeps a thumbnail (at most
	 * 120 pixels a side) under mini\ beside it and sets it as the record's IMGMINI.
	 */
	Object CreateMini(Object[] a, int rsts) throws Exception {
		String path = StubServer.Str(a[3]);
		byte[] file = Kept(Db, path);
		BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) throw new Exception("不是图片：" + path);
		double scale = Math.min(1, 120.0 / Math.max(image.getWidth(), image.getHeight()));
		BufferedImage mini = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)),
				BufferedImage.TYPE_INT_RGB);
		mini.createGraphics().drawImage(image, 0, 0, mini.getWidth(), mini.getHeight(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(mini, "jpg", out);
		String miniPath = path.substring(0, path.lastIndexOf('\\') + 1) + "mini\\" + path.substring(path.lastIndexOf('\\') + 1).replaceAll("\\.\\w+$", ".jpg");
		Keep(Db, miniPath, out.toByteArray());
		String real = Functions.Name(Db.Scalar("SELECT t.REALTABLE FROM SYSTABLE t JOIN SYSCOLUMN c ON c.TABLEID=t.ID WHERE c.ID=:1", a[1]));
		return Db.Execute("UPDATE " + real + " SET IMGMINI=:1 WHERE ID=:2", miniPath, a[2]);
	}

	/**
	 * Args: table id, record id. The share of a record: its table and document number, the
	 * company's name, and its picture (the table's first file column), else the company logo.
	 */
	Object GetDocShare(Object[] a, int rsts) throws Exception {
		String real = Functions.Name(Db.Scalar("SELECT REALTABLE FROM SYSTABLE WHERE ID=:1", a[0]));
		String file = Db.Scalar("SELECT MIN(COLUMNNAME) FROM SYSCOLUMN WHERE TABLEID=:1 AND CONTROLTYPE=512", a[0]);
		return StubServer.DataSet(List.of(Db.Rows("SELECT t.DISPNAME || ' ' || GETDOCNO(t.ID, r.ID) TITLE, c.COMPANYFNAME MEMO, "
				+ (file.isEmpty() ? "" : "NVL(r." + Functions.Name(file) + "_PATH, ") + "'\\' || c.COMPANYCODE || '\\logo.png'" + (file.isEmpty() ? "" : ")")
				+ " IMG FROM " + real + " r JOIN SYSCOMPANY c ON c.ID=r.CID JOIN SYSTABLE t ON t.ID=:1 WHERE r.ID=:2", a)));
	}

	/** Args: table id, CID, action bit. The SMS triggers of the table's action. */
	Object GetSmsTrig(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT TRIGPROC, ID FROM SMSTRIG WHERE TABLEID=:1 AND CID=:2 AND BITAND(ACTIONTYPE, :3)>0", a)));
	}

	/** Args: table id, CID, action column id. The SMS triggers of the column. */
	Object GetSmsTrig2(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT TRIGPROC, ID FROM SMSTRIG WHERE TABLEID=:1 AND CID=:2 AND COLUMNID=:3", a)));
	}

	/**
	 * A trigger's procedure (record id, trigger id): an SMS record to the record's MOBIL, the
	 * trigger's template with each [column name] filled from the record. Answers its id, "" when
	 * the record has no mobile number.
	 */
	Object SmsMake(Object[] a, int rsts) throws Exception {
		Object[] trig = Db.First("SELECT t.TABLEID, t.TEMPLATE, s.REALTABLE FROM SMSTRIG t JOIN SYSTABLE s ON s.ID=t.TABLEID WHERE t.ID=:1", null,
				new Object[] { a[1] });
		Map<String, Object> doc = Db.Rows("SELECT * FROM " + Functions.Name(StubServer.Str(trig[2])) + " WHERE ID=:1", a[0]).get(0);
		if (doc.get("MOBIL") == null) return "";
		String msg = StubServer.Str(trig[1]);
		for (Map<String, Object> c : Db.Rows("SELECT COLUMNNAME, DISPNAME FROM SYSCOLUMN WHERE TABLEID=:1", trig[0]))
			msg = msg.replace("[" + c.get("DISPNAME") + "]", StubServer.Str(doc.get(StubServer.Str(c.get("COLUMNNAME")))));
		String id = Db.Scalar("SELECT GET_SEQ('SMSSEND') FROM DUAL");
		Db.Execute("INSERT INTO SMSSEND(ID, CID, MOBIL, MSG, CREATETIME) VALUES(:1, :2, :3, :4, SYSDATE)", id, doc.get("CID"), doc.get("MOBIL"), msg);
		return id;
	}

	/**
	 * PostHttp SmsSends: "id,id,...". Hands each unsent SMS record to the relay (its outbox) and
	 * marks it sent; answers the refusals, one a line ("" when all went).
	 */
	Object SmsSends(Object[] a, int rsts) throws Exception {
		List<String> errors = new ArrayList<>();
		for (Object id : Functions.Ids(a[0])) {
			Object[] sms = Db.First("SELECT MOBIL, MSG, STATUS FROM SMSSEND WHERE ID=:1", null, new Object[] { id });
			if (sms == null) errors.add("短信" + id + "不存在");
			else if (!"0".equals(StubServer.Str(sms[2]))) errors.add("短信" + id + "已发送");
			else if (!StubServer.Str(sms[0]).matches("1\\d{10}")) errors.add("短信" + id + "手机号无效：" + StubServer.Str(sms[0]));
			else {
				Db.Execute("INSERT INTO SMSOUTBOX(SMSID, MOBIL, MSG, SENDTIME) VALUES(:1, :2, :3, SYSDATE)", id, sms[0], sms[1]);
				Db.Execute("UPDATE SMSSEND SET STATUS=1, SENDTIME=SYSDATE WHERE ID=:1", id);
			}
		}
		return String.join("\r\n", errors);
	}

	/** Args: CID, table id, item, message, IP. One line of the action log. */
	Object SysLog_Add(Object[] a, int rsts) throws Exception {
		return Db.Execute("INSERT INTO SYSLOG(ID, CID, TABLEID, ACTION, MASTERID, SOURCE) VALUES(GET_SEQ('SYSLOG'), :1, :2, SUBSTR(:3, 1, 50),"
				+ " SUBSTR(:4, 1, 200), :5)", a);
	}

	/** Submit of a channel retail order (id, emit): refused without a consignee and address. */
	Object QdRetail_Submit(Object[] a, int rsts) throws Exception {
		if (!"1".equals(Db.Scalar("SELECT COUNT(1) FROM QDRETAIL WHERE ID=:1 AND CONSIGNEE IS NOT NULL AND ADDRESS IS NOT NULL", a[0])))
			throw new PlSql.OraError(-20000, "请先填写收货人和地址！");
		return Db.Execute("UPDATE QDRETAIL SET STATUS=2 WHERE ID=:1", a);
	}

	/** Args: table id, record id, address id. The address's fields, under the record's column names. */
	Object DefVipAddress_Get2(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT CONSIGNEE, MOBIL, ADDRESS FROM DEFVIPADDRESS WHERE ID=:3 AND ISDEL=0", a)));
	}

	/** Args: CID, 0. The WMS's address (3520; unset = this stand-in, which answers for it) and token (3521). */
	Object SysParm_GetWMS(Object[] a, int rsts) throws Exception {
		return StubServer.DataSet(List.of(Db.Rows("SELECT NVL(MAX(DECODE(PARMCODE, 3520, PARMVALUE)), :2) P3520,"
				+ " MAX(DECODE(PARMCODE, 3521, PARMVALUE)) P3521 FROM SYSPARM WHERE CID=:1",
				a[0], "http://127.0.0.1:" + Db.Http.getAddress().getPort() + "/velteFen_YUN")));
	}

	/** A WMS document's step (id): from the status before to the next; refused with the message in any other. */
	Object Step(String table, Object id, int from, int to, String refused) throws Exception {
		if (Db.Execute("UPDATE " + table + " SET STATUS=:1 WHERE ID=:2 AND STATUS<=:3", to, id, from) == 0)
			throw new PlSql.OraError(-20000, refused);
		return 1;
	}

	/**
	 * The WMS's WMSAPI_SET: Func.GetXml of a document's head (Table: DOCTYPE, MASTERID, the
	 * difference remark, ISIN) and lines (Table1: SKU, QTY). Keeps the lines in place of those
	 * handed before for that document; one without lines is refused.
	 */
	Object WmsApi_Set(Object[] a, int rsts) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(StubServer.Str(a[0]).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, String> head = new HashMap<>();
		List<Map<String, String>> lines = new ArrayList<>();
		for (Node t = root.getFirstChild(); t != null; t = t.getNextSibling()) {
			Map<String, String> row = t.getNodeName().equals("Table") ? head : new HashMap<>();
			for (Node c = t.getFirstChild(); c != null; c = c.getNextSibling()) row.put(c.getNodeName(), c.getTextContent());
			if (row != head) lines.add(row);
		}
		if (lines.isEmpty()) throw new Exception("单据" + head.get("MASTERID") + "没有数量，不能回传");
		String remark = head.containsKey("DIFFREMARKIN") ? head.get("DIFFREMARKIN") : head.get("DIFFREMARK");
		Db.Execute("DELETE FROM WMSAPI WHERE ISIN=:1 AND MASTERID=:2", head.get("ISIN"), head.get("MASTERID"));
		for (Map<String, String> line : lines)
			Db.Execute("INSERT INTO WMSAPI(ISIN, DOCTYPE, MASTERID, REMARK, SKU, QTY) VALUES(:1, :2, :3, :4, :5, :6)", head.get("ISIN"),
					head.get("DOCTYPE"), head.get("MASTERID"), remark, line.get("SKU"), line.get("QTY"));
		return lines.size();
	}

	/** Args: UserId, style. Refused when the user's company has the style already. */
	Object DefStyle_Chk(Object[] a, int rsts) throws Exception {
		if (!"0".equals(Db.Scalar("SELECT COUNT(1) FROM DEFSTYLE s JOIN SYSUSER u ON u.CID=s.CID WHERE u.ID=:1 AND s.STYLE=:2 AND s.ISDEL=0", a)))
			throw new Exception("款号" + a[1] + "已存在！");
		return 0;
	}

	/** PostHttp SYSCOMPANY_REGCODE: the key, company id. No key is sold here: every one is refused. */
	Object RegCode(Object[] a, int rsts) throws Exception {
		String company = Db.Scalar("SELECT COMPANYFNAME FROM SYSCOMPANY WHERE ID=:1", a[1]);
		throw new Exception(company.isEmpty() ? "公司不存在" : "密钥无效，" + company + "未能注册");
	}
}
