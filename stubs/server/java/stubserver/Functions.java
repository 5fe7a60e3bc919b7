/*
 * Part of the back-end stand-in (see StubServer): the database functions the client's SQL calls,
 * as H2 functions (CREATE ALIAS in seed.sql). Table names are checked to be plain identifiers;
 * values go as parameters.
 */
package stubserver;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.h2.tools.SimpleResultSet;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Functions {
	private Functions() {}

	static String Name(String name) throws SQLException {
		if (name == null || !name.matches("\\w+")) throw new SQLException("表名无效：" + name);
		return name;
	}

	static Object One(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = StubServer.Prepare(conn, sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** GET_SEQ('TABLE'): the next id of the table. */
	public static long GetSeq(Connection conn, String table) throws SQLException {
		return ((Number) One(conn, "SELECT NVL(MAX(ID),0)+1 FROM " + Name(table))).longValue();
	}

	/** GET_SEQNO('RULE', cid): the next document number, the rule's prefix, yyMMdd and a two-digit count of the day. */
	public static String GetSeqNo(Connection conn, String rule, long cid) throws SQLException {
		String prefix = rule + new SimpleDateFormat("yyMMdd").format(new Date());
		Object max = One(conn, "SELECT MAX(DOCNO) FROM SYSDOCNO WHERE CID=? AND DOCNO LIKE ?", cid, prefix + "%");
		int next = max == null ? 1 : Integer.parseInt(max.toString().substring(prefix.length())) + 1;
		String docNo = prefix + String.format("%02d", next);
		try (PreparedStatement ps = StubServer.Prepare(conn, "INSERT INTO SYSDOCNO(CID, DOCNO) VALUES(?, ?)", new Object[] { cid, docNo })) {
			ps.executeUpdate();
		}
		return docNo;
	}

	/** GETDOCNO(tableId, id): the record's document number (its DocNo column), else its id. */
	public static String GetDocNo(Connection conn, long tableId, long id) throws SQLException {
		Object real = One(conn, "SELECT REALTABLE FROM SYSTABLE WHERE ID=?", tableId);
		Object col = One(conn, "SELECT MIN(COLUMNNAME) FROM SYSCOLUMN WHERE TABLEID=? AND INPUTTYPE=8", tableId);
		if (real == null || col == null) return String.valueOf(id);
		Object docNo = One(conn, "SELECT " + Name(col.toString()) + " FROM " + Name(real.toString()) + " WHERE ID=?", id);
		return docNo == null ? String.valueOf(id) : docNo.toString();
	}

	/** BITAND(a, b) on any numbers (the stand-in's SQL rewrite points BITAND here). */
	public static long BitAnd(long a, long b) {
		return a & b;
	}

	/** TABLE(GETSPLIT('1,2,3')): one row (ID) per number of the list. */
	public static ResultSet GetSplit(Connection conn, String ids) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("ID", Types.BIGINT, 19, 0);
		for (Object id : Ids(ids)) rs.addRow(id);
		return rs;
	}

	/** "1,2,3" as the numbers it lists (anything else dropped). */
	static List<Object> Ids(Object list) {
		List<Object> ids = new ArrayList<>();
		for (String id : StubServer.Str(list).split(","))
			if (id.trim().matches("-?\\d+")) ids.add(Long.valueOf(id.trim()));
		return ids;
	}

	/**
	 * XMLSEQUENCE(xml, path), the stand-in's form of TABLE(xmlsequence(extract(xml, path))): one row
	 * (COLUMN_VALUE) per element the path selects, as its XML text.
	 */
	public static ResultSet XmlSequence(String xml, String path) throws Exception {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("COLUMN_VALUE", Types.VARCHAR, 4000, 0);
		if (xml == null) return rs;
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, Xml(xml), XPathConstants.NODESET);
		Transformer text = TransformerFactory.newInstance().newTransformer();
		text.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (int i = 0; i < nodes.getLength(); i++) {
			StringWriter out = new StringWriter();
			text.transform(new DOMSource(nodes.item(i)), new StreamResult(out));
			rs.addRow(out.toString());
		}
		return rs;
	}

	/** EXTRACTVALUE(xml, path): the text of what the path selects. */
	public static String ExtractValue(String xml, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, Xml(xml));
	}

	static Document Xml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
