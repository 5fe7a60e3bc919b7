/*
 * Part of the back-end stand-in (see StubServer): turns the Oracle forms H2 does not run into
 * forms it does, for every statement the stand-in runs. Old-style outer joins: in each query
 * level whose WHERE holds "alias.col(+)" conditions, the comma FROM list becomes a chain of
 * CROSS JOINs and each outer-joined table a LEFT JOIN whose ON takes those conditions; the other
 * conditions stay in the WHERE, as Oracle applies them after the join. BITAND, which H2 takes
 * on integer types only, goes to ORA_BITAND (any number); TABLE(fn(...)) to H2's table function
 * fn(...). The XML forms of the saves (xmlType.createXML(x), TABLE(xmlsequence(extract(x, path)))
 * t, VALUE(t)) become x, XMLSEQUENCE(x, path) t and t.COLUMN_VALUE.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Oracle {
	static final char MARK = '\u0001';
	static final Pattern OUTER = Pattern.compile("(\\w+)\\.\\w+\\s*" + MARK);
	static final Pattern CLAUSE_END = Pattern.compile("(?i)\\b(ORDER\\s+BY|GROUP\\s+BY|HAVING|UNION|CONNECT\\s+BY|START\\s+WITH)\\b");
	static final Pattern BITAND = Pattern.compile("(?i)\\bBITAND\\s*\\(");
	static final Pattern TABLE = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*\\w+\\s*\\(");
	static final Pattern XML_CREATE = Pattern.compile("(?i)\\bxmlType\\s*\\.\\s*createXML\\s*\\(");
	static final Pattern XML_TABLE = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*xmlsequence\\s*\\(\\s*extract\\s*\\(([^()]*)\\)\\s*\\)\\s*\\)");
	static final Pattern XML_VALUE = Pattern.compile("(?i)\\bVALUE\\s*\\(\\s*(\\w+)\\s*\\)");

	private Oracle() {}

	static String Rewrite(String sql) {
		sql = Functions(sql);
		if (!sql.contains("(+)")) return sql;
		return Level(sql.replace("(+)", String.valueOf(MARK))).replace(String.valueOf(MARK), "");
	}

	static String Functions(String sql) {
		sql = XML_CREATE.matcher(sql).replaceAll("(");
		sql = XML_VALUE.matcher(XML_TABLE.matcher(sql).replaceAll("XMLSEQUENCE($1)")).replaceAll("$1.COLUMN_VALUE");
		StringBuilder sb = new StringBuilder(sql);
		List<Integer> at = new ArrayList<>();
		for (Matcher m = BITAND.matcher(Blank(sql, false)); m.find(); ) at.add(m.start());
		for (int i = at.size() - 1; i >= 0; i--) sb.insert(at.get(i), "ORA_");
		for (Matcher m = TABLE.matcher(Blank(sb.toString(), false)); m.find(); m = TABLE.matcher(Blank(sb.toString(), false))) {
			int open = sb.indexOf("(", m.start());
			sb.deleteCharAt(Close(sb.toString(), open)).delete(m.start(), open + 1);
		}
		return sb.toString();
	}

	/** Rewrites each parenthesized part first, then this level's own FROM ... WHERE. */
	static String Level(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, j; i < s.length(); i = j)
			if ((j = StubServer.Skip(s, i)) > i)
				sb.append(s, i, j);
			else if (s.charAt(i) == '(') {
				j = Close(s, i) + 1;
				sb.append('(').append(Level(s.substring(i + 1, j - 1))).append(')');
			} else
				sb.append(s.charAt(j++));
		return Joins(sb.toString());
	}

	static String Joins(String s) {
		String top = Blank(s, true);
		if (top.indexOf(MARK) < 0) return s;
		Matcher where = Pattern.compile("(?i)\\bWHERE\\b").matcher(top);
		if (!where.find()) return s;
		Matcher from = Pattern.compile("(?i)\\bFROM\\b").matcher(top.substring(0, where.start()));
		int fromAt = -1;
		while (from.find()) fromAt = from.end();
		if (fromAt < 0) return s;
		Matcher end = CLAUSE_END.matcher(top);
		int whereEnd = end.find(where.end()) ? end.start() : s.length();

		Map<String, List<String>> ons = new LinkedHashMap<>();
		List<String> rest = new ArrayList<>();
		for (String cond : Parts(s.substring(where.end(), whereEnd), top.substring(where.end(), whereEnd), "(?i)\\bAND\\b")) {
			Matcher m = OUTER.matcher(cond);
			if (cond.indexOf(MARK) >= 0 && m.find())
				ons.computeIfAbsent(m.group(1).toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(cond.trim());
			else if (!cond.isBlank()) rest.add(cond.trim());
		}
		List<String> inner = new ArrayList<>(), outer = new ArrayList<>();
		for (String item : Parts(s.substring(fromAt, where.start()), top.substring(fromAt, where.start()), ",")) {
			String[] words = item.trim().split("\\s+");
			List<String> on = ons.get(words[words.length - 1].toUpperCase(Locale.ROOT));
			if (on == null) inner.add(item.trim());
			else outer.add(" LEFT JOIN " + item.trim() + " ON " + String.join(" AND ", on));
		}
		return s.substring(0, fromAt) + " " + String.join(" CROSS JOIN ", inner) + String.join("", outer) + " WHERE "
				+ (rest.isEmpty() ? "1=1" : String.join(" AND ", rest)) + " " + s.substring(whereEnd);
	}

	/**
	 * The text with quoted parts and comments blanked, and with parentheses parenthesized parts too,
	 * so keywords are found at this level only.
	 */
	static String Blank(String s, boolean parentheses) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0, j; i < s.length(); i = Math.max(j, i + 1)) {
			j = parentheses && s.charAt(i) == '(' ? Close(s, i) + 1 : StubServer.Skip(s, i);
			for (int k = i; k < j; k++) sb.setCharAt(k, ' ');
		}
		return sb.toString();
	}

	/** Index of the parenthesis closing the one at open (quotes and comments skipped). */
	static int Close(String s, int open) {
		int depth = 0;
		for (int i = open, j; i < s.length(); i = Math.max(j, i + 1))
			if ((j = StubServer.Skip(s, i)) == i && s.charAt(i) == '(') depth++;
			else if (j == i && s.charAt(i) == ')' && --depth == 0) return i;
		return s.length() - 1;
	}

	/** s cut where the separator stands in its top-level form. */
	static List<String> Parts(String s, String top, String separator) {
		List<String> parts = new ArrayList<>();
		Matcher m = Pattern.compile(separator).matcher(top);
		int at = 0;
		while (m.find()) {
			parts.add(s.substring(at, m.start()));
			at = m.end();
		}
		parts.add(s.substring(at));
		return parts;
	}
}
