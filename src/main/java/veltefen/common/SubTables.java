/*
 * Collects the sub-table definitions of a table, keyed by TableId in the order they were added and
 * loaded through the SysSubTable_Get transaction.
 */
package veltefen.common;

import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 子表信息
 */

public class SubTables implements Iterable<SubTable> {
    LinkedHashMap<Integer, SubTable> _rows;

    public SubTables() {
        _rows = new LinkedHashMap<Integer, SubTable>();
    }

    public SubTables(int tableid) throws Exception {
        this();
        GetSubTable(tableid);
    }

    public SubTables(int tableid, int itemid) throws Exception {
        this();
        GetSubTable(tableid, itemid);
    }

    public void Add(SubTable subTable) {
        // A duplicate TableId replaces the stored entry but keeps its original position in the
        // iteration order.
        _rows.put(subTable.TableId, subTable);
    }

    public boolean Contains(int id) {
        return _rows.containsKey(id);

    }

    public int Count() {
        return _rows.size();
    }

    public SubTable get(int id) {
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    public SubTable opt(int id) {
        // Looks up by position, not by TableId, and copies the values to an array on each call; a
        // negative position throws.
        return _rows.size() > id ? (SubTable) _rows.values().toArray()[id] : null;
    }

    public SubTables GetSubTable(int tableid) throws Exception {
        DataSet ds;
        // Passes 0 for both the user and the item, unlike the overload below. Rows are appended to
        // any already held.
        ds = FormBase.DB.ExecuteTrans("SysSubTable_Get", 0, 0, tableid);
        for (DataRow row : ds.opt(0))
            Add(new SubTable(row));
        return this;
    }

    public SubTables GetSubTable(int tableid, int itemid) throws Exception {
        DataSet ds = FormBase.DB.ExecuteTrans("SysSubTable_Get", FormBase.UserId, itemid, tableid);
        for (DataRow row : ds.opt(0))
            Add(new SubTable(row));
        return this;
    }


    @Override
    public Iterator<SubTable> iterator() {
        return _rows.values().iterator();
    }
}
