/*
 * Part of the back-end stand-in (see StubServer): runs the anonymous PL/SQL blocks the client
 * builds (TSQL templates, Builder) on H2, one statement after another, knowing only the
 * statement forms those blocks use. Declared variables and :pN/:N are bound as values; :r_out
 * takes the scalar answer, each "open :r_outN for" a result set. A form not handled yet answers
 * an error naming the statement: later work adds its form to Exec.
 */
package stubserver;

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

	final StubServer Db;
	final Object[] Args;
	final Map<String, Object> Vars = new HashMap<>();
	final List<List<Map<String, Object>>> Cursors = new ArrayList<>();
	Object Out;

	PlSql(StubServer db, Object[] args) {
		Db = db;
		Args = args;
	}

	PlSql Run(String block) throws Exception {
		Matcher m = BLOCK.matcher(block);
		if (!m.matches()) throw new Exception("PL/SQL 块无法识别：" + block);
		if (m.group(1) != null)
			for (String d : StubServer.Split(m.group(1)))
				if (!d.isBlank()) Vars.put(d.trim().split("\\s+")[0].toLowerCase(Locale.ROOT), null);
		for (String s : StubServer.Split(m.group(2)))
			if (!s.isBlank()) Exec(s.trim());
		return this;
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
			if (values == null) throw new Exception("ORA-01403: 未找到任何数据");
			String[] names = m.group(2).split(",");
			for (int i = 0; i < names.length; i++) Vars.put(names[i].trim().toLowerCase(Locale.ROOT), values[i]);
		} else if (DML.matcher(s).matches())
			Db.Update(s, Vars, Args);
		else if ((m = CALL.matcher(s)).matches()) {
			// A procedure the stand-in has a handler for; otherwise a function H2 knows (CREATE ALIAS in the seed).
			if (Db.Procs.Has(m.group(1))) {
				Object[] values = m.group(2) == null || m.group(2).isBlank() ? new Object[0]
						: Db.First("SELECT " + m.group(2) + " FROM DUAL", Vars, Args);
				Db.Procs.Call(m.group(1), 0, values);
			} else
				Db.Update("CALL " + s, Vars, Args);
		} else
			throw new Exception("PL/SQL 语句未实现：" + s);
	}

	Object Eval(String expr) throws Exception {
		return Db.First("SELECT " + expr + " FROM DUAL", Vars, Args)[0];
	}
}
