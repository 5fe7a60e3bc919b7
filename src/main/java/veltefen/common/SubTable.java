/*
 * Holds one sub-table definition read from a data row, converting each column with the Func
 * helpers.
 */
package veltefen.common;

import veltefen.common.util.DataRow;
import veltefen.winui.Builder;

public class SubTable {
    public SubTable() {
        super();
    }

    public SubTable(DataRow dr) {
        TableId = Func.ConvertInt(dr.get("TableId"));
        DispName = Func.StrConv(Func.ConvertStr(dr.get("DispName")));
        ColumnId = Func.ConvertInt(dr.get("ColumnId"));
        FullName = Func.ConvertStr(dr.get("FullName"));
        Ones = Func.ConvertFlg(dr.get("Ones"));
        NotSave = Func.ConvertFlg(dr.get("NotSave"));
        IsDel = Func.ConvertStr(dr.get("IsDel"));
        Filter = Func.ConvertStr(dr.get("Filter"));
        // Keeps the value read from the row, since NotSave itself is public and may be changed
        // later.
        NotSave_Orig = NotSave;
    }

    public int TableId;
    /**
     * 子表显示名称
     */
    public String DispName;
    /**
     * 关联基准字段ID
     */
    public int ColumnId;
    /**
     * 关联字段的内部表现
     */
    public String FullName;
    /**
     * 1对1
     */
    public boolean Ones;
    /**
     * 不上传
     */
    public boolean NotSave;
    public String IsDel;
    public String Filter;
    /**
     * IsMatrix and B are not set from the row and keep their defaults unless assigned directly.
     */
    public boolean IsMatrix;
    public Builder B;
    public boolean NotSave_Orig;

}
