/*
 * Part of the back-end stand-in (see StubServer): runs the anonymous PL/SQL blocks the client
 * builds (TSQL templates, Builder) on H2, one statement after another, knowing only the
 * statement forms those blocks use: assignments, SELECT ... INTO, DML, procedure calls,
 * IF/ELSIF/ELSE, FOR rec IN (SELECT ...) LOOP, nested BEGIN ... EXCEPTION WHEN OTHERS,
 * SAVEPOINT / ROLLBACK TO, EXECUTE IMMEDIATE and "open :r_outN for". Declared variables, loop
 * records (rec.col) and :pN/:N are bound as values; :r_out takes the scalar answer, each
 * "open :r_outN for" a result set, as do the :r_outN of a called procedure (its handler's
 * answer). An error carries an Oracle code (OraError): the handler sees it as SQLCODE/SQLERRM.
 * A form not handled answers an error naming the statement.
 */
package stubserver;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlSql {
	static final Pattern BLOCK = Pattern.compile("(?is)\\s*(?:declare\\b(.*?))?\\bbegin\\b(.*)\\bend\\s*;?\\s*");
	static final Pattern ASSIGN = Pattern.compile("(?is)(:?[a-z_][\\w$#]*)\\s*:=\\s*(.*)");
	static final Pattern OPEN = Pattern.compile("(?is)open\\s+:r_out\\d*\\s+for\\s+(.*)");
	static final Pattern INTO = Pattern.compile("(?is)select\\s+(.*?)\\s+into\\s+(.*?)\\s+(from\\s+.*)");
	static final Pattern DML = Pattern.compile("(?is)(insert|update|delete|merge)\\b.*");
	static final Pattern CALL = Pattern.compile("(?is)([a-z_][\\w$#.]*)\\s*(?:\\((.*)\\))?");
	static final Pattern SAVEPOINT = Pattern.compile("(?is)savepoint\\s+(\\w+)");
	static final Pattern ROLLBACK = Pattern.compile("(?is)rollback(?:\\s+to\\s+(?:savepoint\\s+)?(\\w+))?");
	static final Pattern IMMEDIATE = Pattern.compile("(?is)execute\\s+immediate\\s+(.*)");
	// Heads peeled off the front of a piece of text between two semicolons.
	static final Pattern H_BEGIN = Pattern.compile("(?is)begin\\b(.*)");
	static final Pattern H_EXCEPTION = Pattern.compile("(?is)exception\\s+when\\s+others\\s+then\\b(.*)");
	static final Pattern H_IF = Pattern.compile("(?is)(if|elsif)\\b(.*?)\\bthen\\b(.*)");
	static final Pattern H_ELSE = Pattern.compile("(?is)else\\b(.*)");
	static final Pattern H_FOR = Pattern.compile("(?is)for\\s+(\\w+)\\s+in\\s*\\((.*)\\)\\s*loop\\b(.*)");
	static final Pattern H_END = Pattern.compile("(?is)end(?:\\s+(if|loop))?(?:\\s+\\w+)?\\s*");

	/** An error with an Oracle code: -20xxx raised by the back end's own checks. */
	static class OraError extends Exception {
		final int Code;

		OraError(int code, String message) {
			super(message);
			Code = code;
		}
	}

	/**
	 * One unit of the block as peeled: a head (BEGIN, EXCEPTION, IF, ELSIF, ELSE, FOR, END, END IF,
	 * END LOOP) or a statement (STMT). Parsed, a head takes what it holds: a nested block its body
	 * and Handler, an IF its Conds with their Bodies (a last null cond = ELSE), a FOR loop its body.
	 */
	static class Node {
		final String Kind, Text, Var;
		final List<String> Conds = new ArrayList<>();
		final List<List<Node>> Bodies = new ArrayList<>();
		List<Node> Handler;

		Node(String kind, String text, String var) {
			Kind = kind;
			Text = text;
			Var = var;
		}
	}

	final StubServer Db;
	final Object[] Args;
	final Map<String, Object> Vars = new HashMap<>();
	final Map<String, Savepoint> Savepoints = new HashMap<>();
	final List<List<Map<String, Object>>> Cursors = new ArrayList<>();
	Object Out;
	List<Node> units;
	int at;

	PlSql(StubServer db, Object[] args) {
		Db = db;
		Args = args;
	}

	PlSql Run(String block) throws Exception {
		Matcher m = BLOCK.matcher(block);
		if (!m.matches()) throw new Exception("PL/SQL 块无法识别：" + block);
		if (m.group(1) != null)
			for (String d : StubServer.Split(m.group(1)))
				if (!d.isBlank()) {
					String name = d.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
					Vars.put(name, null);
					int init = d.indexOf(":=");
					if (init > 0) Vars.put(name, Eval(d.substring(init + 2)));
				}
		units = new ArrayList<>();
		for (String s : StubServer.Split(m.group(2))) Peel(s.trim());
		at = 0;
		Exec(Parse());
		return this;
	}

	void Peel(String s) {
		Matcher m;
		while (!s.isEmpty()) {
			if ((m = H_BEGIN.matcher(s)).matches()) {
				units.add(new Node("BEGIN", null, null));
				s = m.group(1).trim();
			} else if ((m = H_EXCEPTION.matcher(s)).matches()) {
				units.add(new Node("EXCEPTION", null, null));
				s = m.group(1).trim();
			} else if ((m = H_IF.matcher(s)).matches()) {
				units.add(new Node(m.group(1).toUpperCase(Locale.ROOT), m.group(2), null));
				s = m.group(3).trim();
			} else if ((m = H_ELSE.matcher(s)).matches()) {
				units.add(new Node("ELSE", null, null));
				s = m.group(1).trim();
			} else if ((m = H_FOR.matcher(s)).matches()) {
				units.add(new Node("FOR", m.group(2), m.group(1).toLowerCase(Locale.ROOT)));
				s = m.group(3).trim();
			} else if ((m = H_END.matcher(s)).matches()) {
				units.add(new Node(m.group(1) == null ? "END" : "END " + m.group(1).toUpperCase(Locale.ROOT), null, null));
				s = "";
			} else {
				units.add(new Node("STMT", s, null));
				s = "";
			}
		}
	}

	/** The statements up to the next END, EXCEPTION, ELSIF, ELSE or END IF/LOOP (left unread). */
	List<Node> Parse() throws Exception {
		List<Node> nodes = new ArrayList<>();
		while (at < units.size()) {
			Node n = units.get(at);
			if (n.Kind.startsWith("END") || n.Kind.equals("EXCEPTION") || n.Kind.equals("ELSIF") || n.Kind.equals("ELSE")) break;
			at++;
			if (n.Kind.equals("BEGIN")) {
				n.Bodies.add(Parse());
				if (Next("EXCEPTION")) n.Handler = Parse();
				Expect("END");
			} else if (n.Kind.equals("IF")) {
				n.Conds.add(n.Text);
				n.Bodies.add(Parse());
				while (at < units.size() && !units.get(at).Kind.equals("END IF")) {
					Node b = units.get(at++);
					if (b.Kind.equals("ELSIF")) n.Conds.add(b.Text);
					else if (b.Kind.equals("ELSE")) n.Conds.add(null);
					else throw new Exception("PL/SQL IF 未结束：" + b.Kind);
					n.Bodies.add(Parse());
				}
				Expect("END IF");
			} else if (n.Kind.equals("FOR")) {
				n.Bodies.add(Parse());
				Expect("END LOOP");
			}
			nodes.add(n);
		}
		return nodes;
	}

	boolean Next(String kind) {
		if (at < units.size() && units.get(at).Kind.equals(kind)) {
			at++;
			return true;
		}
		return false;
	}

	void Expect(String kind) throws Exception {
		if (!Next(kind)) throw new Exception("PL/SQL 缺少 " + kind);
	}

	void Exec(List<Node> nodes) throws Exception {
		for (Node n : nodes) {
			switch (n.Kind) {
			case "BEGIN":
				try {
					Exec(n.Bodies.get(0));
				} catch (Exception e) {
					if (n.Handler == null) throw e;
					OraError error = Error(e);
					Vars.put("sqlcode", error.Code);
					Vars.put("sqlerrm", "ORA-" + String.format("%05d", -error.Code) + ": " + error.getMessage());
					Exec(n.Handler);
				}
				break;
			case "IF":
				for (int i = 0; i < n.Conds.size(); i++)
					if (n.Conds.get(i) == null || "1".equals(StubServer.Str(Eval("CASE WHEN " + n.Conds.get(i) + " THEN 1 ELSE 0 END")))) {
						Exec(n.Bodies.get(i));
						break;
					}
				break;
			case "FOR":
				for (Map<String, Object> row : Db.Query(n.Text, Vars, Args)) {
					for (Map.Entry<String, Object> col : row.entrySet())
						Vars.put(n.Var + "." + col.getKey().toLowerCase(Locale.ROOT), col.getValue());
					Exec(n.Bodies.get(0));
				}
				Vars.keySet().removeIf(k -> k.startsWith(n.Var + ".")); // the record lives in its loop only
				break;
			default:
				Exec(n.Text);
			}
		}
	}

	void Exec(String s) throws Exception {
		Matcher m;
		if ((m = ASSIGN.matcher(s)).matches()) {
			Object v = Eval(m.group(2));
			if (m.group(1).equalsIgnoreCase(":r_out")) Out = v;
			else Vars.put(m.group(1).toLowerCase(Locale.ROOT), v);
		} else if ((m = OPEN.matcher(s)).matches())
			Cursors.add(Db.Query(m.group(1), Vars, Args));
		else if ((m = INTO.matcher(s)).matches()) {
			Object[] values = Db.First("SELECT " + m.group(1) + " " + m.group(3), Vars, Args);
			if (values == null) throw new OraError(-1403, "未找到任何数据");
			String[] names = m.group(2).split(",");
			for (int i = 0; i < names.length; i++) Vars.put(names[i].trim().toLowerCase(Locale.ROOT), values[i]);
		} else if (DML.matcher(s).matches())
			Db.Update(s, Vars, Args);
		else if ((m = SAVEPOINT.matcher(s)).matches())
			Savepoints.put(m.group(1).toLowerCase(Locale.ROOT), Db.Conn.setSavepoint());
		else if ((m = ROLLBACK.matcher(s)).matches()) {
			if (m.group(1) == null) Db.Conn.rollback();
			else Db.Conn.rollback(Savepoints.get(m.group(1).toLowerCase(Locale.ROOT)));
		} else if ((m = IMMEDIATE.matcher(s)).matches())
			new PlSql(Db, new Object[0]).Exec(StubServer.Str(Eval(m.group(1))));
		else if (s.equalsIgnoreCase("null") || s.equalsIgnoreCase("commit")) {
		} else if ((m = CALL.matcher(s)).matches()) {
			// A procedure the stand-in has a handler for; otherwise a function H2 knows (CREATE ALIAS in the seed).
			if (Db.Procs.Has(m.group(1))) {
				String in = m.group(2) == null ? "" : m.group(2).replaceAll("(?i),?\\s*:r_out\\d*", "");
				Object out = Db.Procs.Call(m.group(1), 0, in.isBlank() ? new Object[0] : Db.First("SELECT " + in + " FROM DUAL", Vars, Args));
				if (out instanceof Map) for (Object rows : ((Map<?, ?>) out).values()) Cursors.add((List<Map<String, Object>>) rows);
			} else
				Db.Update("CALL " + s, Vars, Args);
		} else
			throw new Exception("PL/SQL 语句未实现：" + s);
	}

	Object Eval(String expr) throws Exception {
		return Db.First("SELECT " + expr + " FROM DUAL", Vars, Args)[0];
	}

	/** The error as the block's handler sees it: its own code, or -20000 for any other failure. */
	static OraError Error(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause())
			if (t instanceof OraError) return (OraError) t;
		String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		return new OraError(-20000, e instanceof SQLException ? msg.split("; SQL statement:")[0] : msg);
	}
}
