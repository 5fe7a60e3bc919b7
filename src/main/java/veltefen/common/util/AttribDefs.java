/*
 * Loads and caches attribute definitions for the current company from four tables that share one
 * query shape. Each RowsX method fills its own map on the first call: it substitutes a table name
 * into SQL, binds FormBase.CID, and wraps each row of the first result table in an AttribDef keyed
 * by AttrbNo. After that the cached map is returned as is, with no reload.
 */
package veltefen.common.util;

import veltefen.common.Func;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class AttribDefs implements Iterable<AttribDef> {
	/**
	 * Each map stays null until its loader runs; LinkedHashMap keeps the query's attribdef order.
	 */
	LinkedHashMap<String, AttribDef> _rows;
	LinkedHashMap<String, AttribDef> _rowsBuy;
	LinkedHashMap<String, AttribDef> _rowsPro;
	LinkedHashMap<String, AttribDef> _rowsMat;
	/**
	 * {0} receives the table name and :p1 the company id; only rows with isallow=1 are returned.
	 */
	final String SQL = "select ID,AttribDef,AttribDefName,IsAllow,IsRequired,IsCube from {0} where CID=:p1 and isallow=1 order by attribdef";

	public LinkedHashMap<String, AttribDef> Rows() throws Exception {
		if (_rows == null) {
			_rows = new LinkedHashMap<String, AttribDef>();
			DataSet ds = FormBase.DB.ExecuteDataSetStr(Func.Format(SQL, "defattribdef"), FormBase.CID);
			for (DataRow dr : ds.opt(0)) {
				AttribDef attribDef = new AttribDef(dr);
				// Rows whose Def converts to the same No share a key, so a later row replaces an
				// earlier one.
				_rows.put(attribDef.AttrbNo, attribDef);
			}
		}
		return _rows;
	}
	
	public LinkedHashMap<String, AttribDef> RowsPro() throws Exception {
		if (_rowsPro == null) {
			_rowsPro = new LinkedHashMap<String, AttribDef>();
			DataSet ds = FormBase.DB.ExecuteDataSetStr(Func.Format(SQL, "defprovideattribdef"), FormBase.CID);
			for (DataRow dr : ds.opt(0)) {
				AttribDef attribDef = new AttribDef(dr);
				_rowsPro.put(attribDef.AttrbNo, attribDef);
			}
		}
		return _rowsPro;
	}
	public LinkedHashMap<String, AttribDef> RowsBuy() throws Exception {
		if (_rowsBuy == null) {
			_rowsBuy = new LinkedHashMap<String, AttribDef>();
			DataSet ds = FormBase.DB.ExecuteDataSetStr(Func.Format(SQL, "defBuyerattribdef"), FormBase.CID);
			for (DataRow dr : ds.opt(0)) {
				AttribDef attribDef = new AttribDef(dr);
				_rowsBuy.put(attribDef.AttrbNo, attribDef);
			}
		}
		return _rowsBuy;
	}
	public LinkedHashMap<String, AttribDef> RowsMat() throws Exception {
		if (_rowsMat == null) {
			_rowsMat = new LinkedHashMap<String, AttribDef>();
			DataSet ds = FormBase.DB.ExecuteDataSetStr(Func.Format(SQL, "mrpattribdef"), FormBase.CID);
			for (DataRow dr : ds.opt(0)) {
				AttribDef attribDef = new AttribDef(dr);
				_rowsMat.put(attribDef.AttrbNo, attribDef);
			}
		}
		return _rowsMat;
	}

	/**
	 * Iterates only the map built by Rows(), so Rows() must have been called first.
	 */
	public Iterator<AttribDef> iterator() {
		return _rows.values().iterator();
	}

}
