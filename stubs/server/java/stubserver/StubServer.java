/*
 * Stand-in for the shop client's back end (a web service over a database with stored procedures
 * and PL/SQL), which cannot be had. It speaks HttpProvider's protocol on 127.0.0.1:
 * POST /velteFen_YUN/appapi.ashx, body = gzip of the JsonIn JSON, answer = gzip of the JsonOut
 * JSON (column keys upper case, result sets named Table, Table1, ... in the order they are read).
 * The data is an embedded H2 database in Oracle mode, seeded from stubs/server/seed.sql.
 * SQL text runs on H2 with its :pN/:N values bound (Oracle forms H2 lacks rewritten by Oracle),
 * PL/SQL blocks go through PlSql, named procedures through Procs; any other name answers an error
 * naming it. GET serves the back end's web pages (Page) and installation packages (Package).
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StubServer {
	static final AtomicInteger Databases = new AtomicInteger();
	HttpServer Http;
	Connection Conn;
	Procs Procs = new Procs(this);

	/** Starts on 127.0.0.1 with a freshly seeded database; port 0 takes a free port. Returns the bound port. */
	public int start(int port) throws Exception {
		// H2's own driver: DriverManager knows only the copy the first Robolectric sandbox loaded.
		Conn = new org.h2.Driver().connect("jdbc:h2:mem:stub" + Databases.incrementAndGet() + ";MODE=Oracle", new Properties());
		try (Reader seed = new InputStreamReader(StubServer.class.getResourceAsStream("/seed.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(Conn, seed);
		}
		for (String name : Procs.All.keySet()) Execute("INSERT INTO STUBPROCS VALUES(:1)", name);
		Conn.setAutoCommit(false);
		Http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		Http.createContext("/velteFen_YUN/appapi.ashx", this::Handle);
		Http.createContext("/", this::Page);
		Actions.Routes(this);
		Http.start();
		return Http.getAddress().getPort();
	}

	public void stop() throws SQLException {
		Http.stop(0);
		Conn.close();
	}

	/** Port from the system property stubserver.port (default 8089). */
	public static void main(String[] args) throws Exception {
		int port = new StubServer().start(Integer.getInteger("stubserver.port", 8089));
		System.out.println("Back-end stand-in on 127.0.0.1:" + port);
	}

	void Handle(HttpExchange ex) throws IOException {
		Map<String, Object> out = new LinkedHashMap<>();
		try (Reader in = new InputStreamReader(new GZIPInputStream(ex.getRequestBody()), StandardCharsets.UTF_8)) {
			JsonObject req = JsonParser.parseReader(in).getAsJsonObject();
			List<Object> args = new ArrayList<>();
			if (req.has("args"))
				for (JsonElement e : req.getAsJsonArray("args")) args.add(Value(e));
			Object result = Run(req.get("type").getAsString(), req.get("query").getAsString(),
					req.has("rsts") ? req.get("rsts").getAsInt() : 0, args.toArray());
			Conn.commit();
			out.put("success", true);
			if (result instanceof Map) out.put("data", result);
			else out.put("scale", Str(result));
		} catch (Exception e) {
			try {
				Conn.rollback();
			} catch (SQLException ignored) {
			}
			out.put("success", false);
			out.put("error", PlSql.Error(e).getMessage()); // a database error without the statement H2 appends
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(new GsonBuilder().serializeNulls().create().toJson(out).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = ex.getResponseBody()) {
			bytes.writeTo(body);
		}
	}

	/**
	 * The back end's web pages the app opens in ViewWeb: the summaries SysCube made
	 * (Server/Cube/<id>.html, kept in SYSCUBE), and those of URL modules, e-ordering and BI with
	 * the app's token (*.aspx): a page naming itself and the user the token belongs to; an unknown
	 * token is refused, and there is no other file but the installation packages (Package).
	 */
	void Page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), title = path.substring(path.lastIndexOf('/') + 1), user = "", html = "";
		if (title.endsWith(".apk")) {
			Package(ex);
			return;
		}
		Matcher token = Pattern.compile("(?:^|&)token=([^&]*)").matcher(Str(ex.getRequestURI().getQuery()));
		try {
			if (path.startsWith("/velteFen_YUN/Server/Cube/")) html = Scalar("SELECT CONTENT FROM SYSCUBE WHERE FILENAME_PATH=:1", "Cube/" + title);
			else if (token.find()) user = Scalar("SELECT USERNAME FROM SYSUSER WHERE TOKEN=:1", token.group(1));
		} catch (SQLException e) {
			// none: not found or refused below
		}
		int status = !html.isEmpty() ? 200 : !title.endsWith(".aspx") ? 404 : user.isEmpty() ? 403 : 200;
		if (html.isEmpty())
			html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
					+ (status == 404 ? "没有该页面" : status == 403 ? "登录已失效，请重新登录" : "<h3>" + title + "</h3><p>" + user + "</p>") + "</body></html>";
		byte[] page = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, page.length);
		try (OutputStream body = ex.getResponseBody()) {
			body.write(page);
		}
	}

	/**
	 * An installation package (the app's own upgrade, and the scan menu's IScan and RFID apps, which
	 * are other programs the stand-in can't hold): the build's own packaged app, setting
	 * stubserver.apk (default target/winui.ap_); 404 when there is none.
	 */
	void Package(HttpExchange ex) throws IOException {
		File apk = new File(System.getProperty("stubserver.apk", "target/winui.ap_"));
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(apk.isFile() ? 200 : 404, apk.isFile() ? apk.length() : -1);
		try (OutputStream body = ex.getResponseBody()) {
			if (apk.isFile()) Files.copy(apk.toPath(), body);
		}
	}

	/** One request by its type (HttpProvider's wrappers); a Map answer goes out as data, anything else as scale. */
	Object Run(String type, String query, int rsts, Object[] args) throws Exception {
		switch (type) {
		case "ExecuteDataSet":
		case "ExecuteDataSetMT":
		case "ExecuteTransMT":
		case "ExecuteScalar":
		case "ExecuteNonQuery":
			return Procs.Call(query, rsts, args);
		case "ExecuteDataSetStrMT":
			List<List<Map<String, Object>>> tables = new ArrayList<>();
			for (String sql : Split(query))
				if (!sql.isBlank()) tables.add(Query(sql, null, args));
			return DataSet(tables);
		case "ExecuteDataSetStr":
		case "ExecuteDataSetSql":
		case "ExecuteDataSetSqlMT":
		case "ExecuteScalarStr":
		case "ExecuteScalarSql":
		case "ExecuteNonQueryStr":
			boolean dataSet = type.startsWith("ExecuteDataSet");
			if (query.trim().matches("(?is)(declare|begin)\\b.*")) {
				PlSql block = new PlSql(this, args).Run(query);
				return dataSet ? DataSet(block.Cursors) : Str(block.Out);
			}
			if (query.trim().matches("(?is)(select|with)\\b.*"))
				return dataSet ? DataSet(List.of(Query(query, null, args))) : Scalar(query, args);
			return String.valueOf(Execute(query, args));
		default:
			// PostHttp's special types (GetNewVer, SmsSends, ...): the type names the handler, the query is its first argument.
			Object[] all = new Object[args.length + 1];
			all[0] = query;
			System.arraycopy(args, 0, all, 1, args.length);
			return Procs.Call(type, rsts, all);
		}
	}

	/** conn's statement for sql, its ? bound to the values in order. */
	static PreparedStatement Prepare(Connection conn, String sql, Object[] values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		return ps;
	}

	PreparedStatement Prepare(String sql, Map<String, Object> vars, Object[] args) throws SQLException {
		List<Object> binds = new ArrayList<>();
		String bound = Bind(Oracle.Rewrite(sql), vars, args, binds);
		return Prepare(Conn, bound, binds.toArray());
	}

	List<Map<String, Object>> Query(String sql, Map<String, Object> vars, Object[] args) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = Prepare(sql, vars, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					// Unnamed columns of the same text (the list count's nulls) keep their places under their own keys.
					String label = md.getColumnLabel(c).toUpperCase(Locale.ROOT);
					row.put(row.containsKey(label) ? label + "_" + c : label, Cell(rs.getObject(c)));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first row's values by position (labels may repeat), null when there is no row. */
	Object[] First(String sql, Map<String, Object> vars, Object[] args) throws SQLException {
		List<Map<String, Object>> rows = Query(sql, vars, args);
		return rows.isEmpty() ? null : rows.get(0).values().toArray();
	}

	int Update(String sql, Map<String, Object> vars, Object[] args) throws SQLException {
		try (PreparedStatement ps = Prepare(sql, vars, args)) {
			return ps.executeUpdate();
		}
	}

	/** The handlers' own SQL: :1, :2 ... are the values given. */
	List<Map<String, Object>> Rows(String sql, Object... args) throws SQLException {
		return Query(sql, null, args);
	}

	/** First column of the first row, "" when there is none. */
	String Scalar(String sql, Object... args) throws SQLException {
		Object[] row = First(sql, null, args);
		return row == null ? "" : Str(row[0]);
	}

	/** The handlers' own DML, values as for Rows; the rows changed. */
	int Execute(String sql, Object... args) throws SQLException {
		return Update(sql, null, args);
	}

	static final Pattern PARAM = Pattern.compile("(?i):p?(\\d+)");

	/**
	 * Turns :pN / :N into ? bound to args[N-1] (null past the end), and, inside PL/SQL, each declared
	 * variable (vars) into ? bound to its value. Quoted text and -- comments stay as they are.
	 */
	static String Bind(String sql, Map<String, Object> vars, Object[] args, List<Object> binds) {
		StringBuilder sb = new StringBuilder();
		Matcher param = PARAM.matcher(sql);
		int i = 0, n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int j = Skip(sql, i);
			if (j > i)
				sb.append(sql, i, j);
			else if (c == ':' && param.region(i, n).lookingAt()) {
				int index = Integer.parseInt(param.group(1)) - 1;
				binds.add(index < args.length ? args[index] : null);
				sb.append('?');
				j = param.end();
			} else if (Character.isLetter(c) || c == '_') {
				j = i + 1;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#".indexOf(sql.charAt(j)) >= 0)) j++;
				String word = sql.substring(i, j).toLowerCase(Locale.ROOT);
				char before = i > 0 ? sql.charAt(i - 1) : ' ';
				// A loop record's field (g.id) is bound as a whole.
				int k = j + 1;
				while (j < n && sql.charAt(j) == '.' && k < n && Character.isLetter(sql.charAt(k))) {
					while (k < n && (Character.isLetterOrDigit(sql.charAt(k)) || sql.charAt(k) == '_')) k++;
					if (vars == null || !vars.containsKey(word + "." + sql.substring(j + 1, k).toLowerCase(Locale.ROOT))) break;
					word = word + "." + sql.substring(j + 1, k).toLowerCase(Locale.ROOT);
					j = k;
				}
				if (vars != null && vars.containsKey(word) && before != '.' && before != ':') {
					binds.add(vars.get(word));
					sb.append('?');
				} else
					sb.append(sql, i, j);
			} else {
				sb.append(c);
				j = i + 1;
			}
			i = j;
		}
		return sb.toString();
	}

	/** Statements split at ; outside quotes, -- comments dropped. */
	static List<String> Split(String sql) {
		List<String> parts = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0, j; i < sql.length(); i = Math.max(j, i + 1)) {
			char c = sql.charAt(i);
			if ((j = Skip(sql, i)) > i) {
				if (c != '-') sb.append(sql, i, j);
			} else if (c == ';') {
				parts.add(sb.toString());
				sb.setLength(0);
			} else
				sb.append(c);
		}
		parts.add(sb.toString());
		return parts;
	}

	/** The end of the quoted text or -- comment that starts at i (the text's end when it is not closed); i when none does. */
	static int Skip(String sql, int i) {
		char c = sql.charAt(i);
		if (c == '\'' || c == '"') {
			int j = sql.indexOf(c, i + 1);
			return j < 0 ? sql.length() : j + 1;
		}
		if (!sql.startsWith("--", i)) return i;
		int j = sql.indexOf('\n', i);
		return j < 0 ? sql.length() : j;
	}

	static Map<String, Object> DataSet(List<List<Map<String, Object>>> tables) {
		Map<String, Object> ds = new LinkedHashMap<>();
		for (List<Map<String, Object>> t : tables) ds.put(ds.isEmpty() ? "Table" : "Table" + ds.size(), t);
		return ds;
	}

	/** A cell as the client reads it: dates as yyyy-MM-dd HH:mm:ss, flags as 1/0. */
	static Object Cell(Object v) throws SQLException {
		if (v instanceof java.util.Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		if (v instanceof Clob) return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		return v;
	}

	static String Str(Object v) {
		return v == null ? "" : v.toString();
	}

	/** A JSON argument: whole numbers as Long, other numbers as BigDecimal, arrays as lists. */
	static Object Value(JsonElement e) {
		if (e.isJsonNull()) return null;
		if (e.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement x : (JsonArray) e) list.add(Value(x));
			return list;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) return p.getAsBoolean();
		if (p.isNumber()) return p.getAsString().matches("-?\\d+") ? (Object) Long.valueOf(p.getAsString()) : new BigDecimal(p.getAsString());
		return p.getAsString();
	}
}
