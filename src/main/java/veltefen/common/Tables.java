/*
 * Keeps a cache of table definitions loaded from the database, looked up by numeric ID or by
 * upper-cased table name. A miss in either get loads the table through GetTable, which builds the
 * table from its row, fills its columns with GetTableCols and then adjusts it for the current user
 * and system settings in GetTableSpecail. GetTables loads several tables in one call in the same
 * way. Add and Remove update both maps together. The special handling can call get itself, so
 * loading one table may pull others into the same cache.
 */
package veltefen.common;

import veltefen.common.enums.JoinType;
import veltefen.common.enums.OrientType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.PropType;
import veltefen.common.util.AttribDef;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.winui.FormBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class Tables implements Iterable<Table>
{
    /**
     * Keyed by ID in insertion order; _rows2 holds the same Table objects keyed by upper-cased
     * name, and Count reads only this map.
     */
    LinkedHashMap<Integer, Table> _rows = new LinkedHashMap<Integer, Table>();
    LinkedHashMap<String, Table> _rows2 = new LinkedHashMap<String, Table>();

    public void Add(Table table)
    {
        // GetTable returns null when nothing is found; ignoring it here lets get return null
        // without storing anything, so a later get queries again.
        if (table == null) return;
        _rows.put(table.ID, table);
        _rows2.put(table.TableName.toUpperCase(), table);
    }

    public void Remove(int id)
    {
        // The table is read first because its name is needed to clear the second map; an unknown
        // ID changes nothing.
        Table t = _rows.get(id);
        if (t != null)
        {
            _rows.remove(id);
            _rows2.remove(t.TableName.toUpperCase());
        }
    }

    public boolean Contains(int id)
    {
        return _rows.containsKey(id);
    }

    public boolean Contains(String tableName)
    {
        return _rows2.containsKey(tableName.toUpperCase());
    }

    public boolean Contains(Table table)
    {
        // Matches by value, which scans every entry instead of using a key.
        return _rows.containsValue(table);
    }

    public int Count()
    {
        return _rows.size();
    }

    public Table get(int id) throws Exception
    {
        if (!_rows.containsKey(id))
        {
            // Loads by ID with an empty name; if nothing is found, Add ignores the null and the
            // check below returns null.
            Add(GetTable(id, ""));
        }
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    /**
     * The name is upper-cased before lookup, as Add stores names upper-cased.
     */
    public Table get(String tableName) throws Exception
    {
        String s = tableName.toUpperCase();
        if (!_rows2.containsKey(s))
        {
            // Loads by name with ID 0; once added, the table is also found by its ID.
            Add(GetTable(0, s));
        }
        return _rows2.containsKey(s) ? _rows2.get(s) : null;
    }

    @Override
    public Iterator<Table> iterator()
    {
        // Iterates in the order the names were first added.
        return _rows2.values().iterator();
    }

    public Table GetTable(int id, String tableName) throws Exception
    {
        // Result set 0 holds the table row and result set 1 holds its column rows.
        DataSet ds = FormBase.DB.ExecuteTransMT("SysTable_Get", 2, FormBase.UserId, id, tableName);

        Table t;
        // No result sets, or an empty first one, means the table does not exist.
        if (ds.getCount() == 0 || ds.opt(0).getCount() == 0)
        {
            t = null;
        }
        else
        {
            DataRow dr = ds.opt(0).opt(0);
            t = new Table(dr);

            // Columns must be filled before GetTableSpecail, which renames, flags and removes
            // them.
            GetTableCols(t, ds.opt(1));

            GetTableSpecail(t);
        }

        return t;
    }

    /**
     * Edits t in place. Each block is chosen by table ID, system settings read through
     * FormBase.FM, or the current user, and each can apply independently of the others.
     */
    void GetTableSpecail(Table t) throws Exception
    {
        if (t.ID == 327 || t.ID == 335 || t.ID == 297 || t.ID == 270 || t.ID == 224 || t.ID == 947 || t.ID == 948 || t.ID == 949)// 款式铺货 款式合并 调整价格 采购单价  款式
        {
            LinkedHashMap<String, AttribDef> attribs;
            if (t.ID == 270)// 调整价格
                attribs = FormBase.FM.AttribDefs.RowsPro();
            else if (t.ID == 224)// 采购单价
                attribs = FormBase.FM.AttribDefs.RowsBuy();
            else if (t.ID == 947 || t.ID == 948 || t.ID == 949)// 物料
                attribs = FormBase.FM.AttribDefs.RowsMat();
            else
                attribs = FormBase.FM.AttribDefs.Rows();
            // Walks from last to first so that removing a column does not shift the indices still
            // to be visited.
            for (int i = t.Columns.getCount() - 1; i >= 0; i--)
            {
                Column c = t.Columns.GetByIndex(i);
                if (attribs.containsKey(c.ColumnName))
                {
                    // A matching column with a positive PermisType_2 takes its display name and
                    // flags from the attribute definition; otherwise it is dropped.
                    if (c.PermisType_2 > 0)
                    {
                        AttribDef attrib = attribs.get(c.ColumnName);
                        c.DispName = attrib.DefName;
                        // ORs in the bits 0x55; for example, 0x02 becomes 0x57.
                        c.PermisType_2 |= 0x55;
                        if (attrib.IsRequired)
                            c.PropType_2 |= PropType.Required.Int;
                        if (attrib.IsCube)
                            c.PropType_2 |= PropType.ProcAlways.Int;
                    } else
                    {
                        t.Columns.Remove(c);
                    }
                } else if (c.ColumnName.startsWith("ATTRIB")
                        && Func.IsDigital(c.ColumnName.replace("ATTRIB", "")))
                {
                    // Drops columns named ATTRIB plus digits that have no definition in the chosen
                    // set, for example ATTRIB7 when there is no ATTRIB7 entry.
                    t.Columns.Remove(c);
                }
            }
        }

        if ((t.ID == 89 || t.ID == 92) && FormBase.FM.GetSysFlg(4020))
        {// 调度单
            // Only when system flag 4020 is set: table 89 makes its ORIG column an inner join, and
            // table 92 does the same for DEST.
            t.get(t.ID == 89 ? "ORIG" : "DEST").JoinType_2 = JoinType.INNER_JOIN;
        }

        if (t.ID == 732 || t.ID == 37 || t.ID == 912)
        {
            int p4082 = FormBase.FM.GetSysInt(4082);
            Column c = t.Columns.get("STOREID");
            // A setting of 0 selects foreign table 311 and 1 selects 320; any other value leaves
            // FkId as loaded.
            if (p4082 == 0) c.FkId = 311;// 默认厂商仓库
            else if (p4082 == 1) c.FkId = 320;// 所有厂商仓库

            int p4080 = FormBase.FM.GetSysInt(4080);
            // For buyers with setting 4080 non-zero, both the lookup filter and the table filter
            // exclude rows whose BuyerId equals the user's ParentId(), which may query the
            // database on first use.
            if (p4080 != 0 && FormBase.User.IsBuyer())
            {
                c.CascadeFilter = Func.JoinCondNoAnd(c.CascadeFilter, c.ForeignTable().TableName + ".BuyerId!="
                        + FormBase.User.ParentId());
                t.DataFilter = Func.JoinCondNoAnd(t.DataFilter, "t1.BuyerId!=" + FormBase.User.ParentId());
            }
        }
        if (t.ID == 327 && FormBase.User.IsBuyer())
        {
            t.DataFilter = Func.JoinCondNoAnd(t.DataFilter, "DEFSTYLE.CREATEID=" + FormBase.User.ID);
        }

        // Brand filters apply only when the user has Brands; table 335 reuses Brands with
        // DEFBRANDVIEW.ID replaced by DEFSTYLEVIEW.ATTRIB1.
        if (!Func.IsNullOrEmpty(FormBase.User.Brands))
        {
            if (t.ID == 220)
                t.DataFilter = Func.JoinCondNoAnd(t.DataFilter, FormBase.User.Brands);
            else if (t.ID == 1568)
                t.DataFilter = Func.JoinCondNoAnd(t.DataFilter, FormBase.User.Brands2);
            else if (t.ID == 335)// 款式
                t.DataFilter = Func.JoinCondNoAnd(t.DataFilter,
                        FormBase.User.Brands.replace("DEFBRANDVIEW.ID", "DEFSTYLEVIEW.ATTRIB1"));
        }

        // 自动计算 禁用
        if (t.TableName.startsWith("DEFCOLUMNCUBE") || Const.SYSTABLEID.contains(t.ID) || t.ID == Const.FLOWRUN)
        {
            // Tables 258 and 262 keep a non-zero ActionType_2 and turn 0 into 1; the other tables
            // matched above copy ActionType1.
            if (Arrays.asList(Integer.valueOf(258), Integer.valueOf(262)).contains(t.ID))
            {// 需求单 调度需求
                if (t.ActionType_2 == 0)
                    t.ActionType_2 = 1;
            } else
                t.ActionType_2 = t.ActionType1;
        }

        // Only report tables, and only for users holding permission bit 2, get the extra style and
        // material columns.
        if (t.TableName.startsWith("RPT") && FormBase.User.HasPermis(2))
        {
            AddRptCol(t, "STYLEID", 335, new ArrayList<Integer>()
            {
                {
                    add(Integer.valueOf(213));// 款式风格
                    add(Integer.valueOf(220));// 品牌
                }
            });
            AddRptCol(t, "MATGID", 948, new ArrayList<Integer>()
            {
                {
                    add(Integer.valueOf(939));// 副料分组
                }
            });
            // These copies sort from 10001 upward, after the 1001-upward columns from AddRptCol.
            // Names already present and fields missing from table 327 are skipped without using a
            // number.
            if (t.ContainsName("STYLEID"))
            {
                // May load table 327 and cache it.
                Table tab = get(327);
                int sortId = 1;
                for (String fld : FormBase.FM.StyleInfoRpt())
                {
                    if (t.ContainsName("STYLEID;" + fld))
                        continue;
                    Column c2 = tab.get(fld);
                    if (c2 != null)
                    {
                        Column c = c2.Copy();
                        c.ColumnName = "STYLEID;" + fld;
                        c.FullName = t.TableName + "." + c.ColumnName;
                        c.OrientType_2 = OrientType.DCPage;
                        c.DelPermis(PermisType.SearchDisp);
                        c.IsGroup = false;
                        c.SortId = 10000 + sortId++;
                        c.Table = t;
                        t.Columns.Insert(c);
                    }
                }
            }
        }

    }

    /**
     * Works only when t already has a column named key. It copies each column of table viewId that
     * is ProcAlways and whose FkId is in attribId, renames the copy to "key;NAME" and appends it
     * unless t already has that name.
     */
    public void AddRptCol(Table t, String key, int viewId, List<Integer> attribId) throws Exception
    {
        if (t.ContainsName(key))
        {
            int i = 1;
            Table rpt = get(viewId);
            for (Column c : rpt.Columns)
            {// 属性字段
                if (c.ProcAlways() && attribId.contains(c.FkId))
                {
                    Column nc = c.Copy();
                    nc.ColumnName = key + ";" + nc.ColumnName;
                    if (!t.ContainsName(nc.ColumnName))
                    {
                        nc.FullName = t.TableName + "." + nc.ColumnName;
                        nc.OrientType_2 = OrientType.DCPage;
                        nc.JoinType_2 = JoinType.LEFT_JOIN;
                        nc.IsGroup = false;
                        // i advances only when a column is added, so sort IDs run 1001, 1002, …
                        // without gaps.
                        nc.SortId = 1000 + i++;
                        // Subtracting only when the bit is set clears SearchDisp without borrowing
                        // from other bits.
                        if (nc.IsSearchDisp())
                            nc.PermisType_2 -= PermisType.SearchDisp.Int;
                        t.AddColumns(nc);
                    }
                }
            }
        }
    }

    /**
     * ids goes to SysTable_Gets as one string; a null or empty value returns before any query.
     */
    public void GetTables(String ids) throws Exception
    {
        if (Func.IsNullOrEmpty(ids)) return;
        DataSet ds = FormBase.DB.ExecuteTransMT("SysTable_Gets", 2, FormBase.UserId, ids);

        Table table;
        for (DataRow dr : ds.opt(0))
        {
            table = new Table(dr);
            // Takes this table's column rows out of the shared second result set by TableId.
            GetTableCols(table, ds.opt(1).Select("TableId", table.ID));

            // Adding before the special handling lets get calls made during it find this table in
            // the cache.
            Add(table);
            GetTableSpecail(table);
        }
    }

    /**
     * Rebuilds the column list from rows. A repeated column ID keeps the first Column and merges
     * only the SearchDisp and Required bits from the later row.
     */
    void GetTableCols(Table t, DataTable dt) throws Exception
    {
        Column c;
        Columns cs = new Columns();
        for (DataRow sub : dt)
        {
            c = new Column(t, sub);
            if (cs.Contains(c.ID))
            {
                cs.get(c.ID).PermisType_2 |= (c.PermisType_2 & PermisType.SearchDisp.Int);
                cs.get(c.ID).PropType_2 |= (c.PropType_2 & PropType.Required.Int);
            } else cs.Add(c);

            // Settings 4098 and 4061 choose the colour and size column names; a value of 1 or 2
            // picks the other name, and any other value keeps the loaded name.
            if (c.ColumnName.equals("SKUID;CLRNAME"))
            {
                int p = FormBase.FM.GetSysInt(4098);
                if (p == 1)
                    c.ColumnName = "SKUID;CLR";
                else if (p == 2)
                    c.ColumnName = "SKUID;CLRFNAME";
            } else if (c.ColumnName.equals("SKUID;SIZENAME"))
            {
                int p = FormBase.FM.GetSysInt(4061);
                if (p == 1)
                    c.ColumnName = "SKUID;SIZECODE";
                else if (p == 2)
                    c.ColumnName = "SKUID;SIZEFNAME";
            }
        }
        // Replaces the table's whole column set with the one built here.
        t.Columns = cs;
    }

}
