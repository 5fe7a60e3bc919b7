/*
 * Opens a list picker for the table given by TableId, reading Multi, Cascade, Orig and Dest from
 * the launch arguments. For tables 335 and 949, before the Builder is made, it adds temporary
 * ORIGQTY and DESTQTY foreign-key columns to the Table held in FM.Tables and extends the cascade
 * SQL with outer-join conditions. Once the list is initialised, it removes those columns and
 * restores the Builder's cascade to the passed value. A Mass show type opens the mass tool instead
 * of running a search.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import veltefen.common.Column;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.DataType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.JoinType;
import veltefen.common.enums.RefType;
import veltefen.common.enums.ShowType;

public class Selector extends FormBase implements View.OnClickListener {
    public boolean Multi;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector);
        try {
            Multi = this.GetArgFlg("Multi");
            TableId = this.GetArgInt("TableId");
            Cascade = this.GetArg("Cascade");
            Orig = this.GetArgInt("Orig");
            Dest = this.GetArgInt("Dest");
            LinearLayout lay = (LinearLayout) this.findViewById(R.id.plWhole);
            this.Inflater(Func.IsPad ? R.layout.datalist_hd : R.layout.datalist_mi, lay);

            // _cascadeSql starts as the passed cascade and is extended only by AddColQty; Cascade
            // keeps the unmodified value for DelColQty to restore.
            _cascadeSql = Cascade;
            new UserWait(this, new UserWaitRunAync() {
                public boolean execute() throws Exception {
                    AddColQty();
                    B = new Builder(UIBase, TableId, _cascadeSql);
                    B.Multi = Multi;
                    return true;
                }

                // GetListInit runs before DelColQty, so the temporary columns still exist while
                // the list is set up.
                public void success() throws Exception {
                    B.GetListInit();
                    DelColQty();
                    if (B.T.ShowTypes(ShowType.Mass))
                        B.ShowMassTool();
                    else
                        B.DoSearch();
                }

                public void failure() {

                }
            });

        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    public String Cascade;
    public String SQLX, SQL, _cascadeSql;
    public int Orig, Dest;

    /**
     * Table 335 uses fk id 912 with column STOREID, and table 949 uses 961 with PSTOREID. ORIGQTY
     * is added only when Orig is positive, and DESTQTY only when Dest is positive.
     */
    void AddColQty() throws Exception {
        if (TableId != 335 && TableId != 949)
            return;
        int stockid;
        String colname;
        if (TableId == 335) {
            stockid = 912;
            colname = "STOREID";
        } else {
            stockid = 961;
            colname = "PSTOREID";
        }

        Table t = FM.Tables.get(TableId);
        if (Orig > 0)
            AddColumn(t, -2, "ORIGQTY", "发货方", stockid);
        if (Dest > 0)
            AddColumn(t, -1, "DESTQTY", "收货方", stockid);

        // i counts single foreign-key columns from 1 and becomes the t{i} alias. For example, if
        // ORIGQTY is the third such column and Orig is 7, the added condition is t3.STOREID(+)=7,
        // an Oracle outer join.
        int i = 1;
        for (Column col : t.Columns) {
            if (col.IsFKSingle()) {
                if (Orig > 0 && col.ColumnName.equals("ORIGQTY")) {
                    _cascadeSql = Func.JoinCondNoAnd(_cascadeSql, Func.Format("t{0}.{1}(+)={2}", i, colname, Orig));
                }
                if (Dest > 0 && col.ColumnName.equals("DESTQTY")) {
                    _cascadeSql = Func.JoinCondNoAnd(_cascadeSql, Func.Format("t{0}.{1}(+)={2}", i, colname, Dest));
                }
                i++;
            }
        }
    }

    void DelColQty() throws Exception {
        if (TableId != 335 && TableId != 949)
            return;
        Table t = FM.Tables.get(TableId);
        if (t.ContainsName("ORIGQTY"))
            t.Columns.Remove("ORIGQTY");
        if (t.ContainsName("DESTQTY"))
            t.Columns.Remove("DESTQTY");
        B._cascadeSql = Cascade;
    }

    /**
     * Does nothing if the column already exists; otherwise the table needs a DPRICE column to sort
     * against. With a DPRICE SortId of 50, ORIGQTY (id -2) gets 48 and DESTQTY (id -1) gets 49.
     */
    void AddColumn(Table t, int id, String columnName, String dispName, int fkId) {
        if (!t.ContainsName(columnName)) {
            int sortId = t.get("DPRICE").SortId;
            Column c = new Column();
            c.ID = id;
            c.ColumnName = columnName;
            c.DispName = dispName;
            c.FullName = t.TableName + "." + columnName;
            c.FkId = fkId;
            c.PermisType_2 = 16;
            c.InputType_2 = InputType.ForeignKey;
            c.JoinType_2 = JoinType.LEFT_JOIN;
            c.RefType_2 = RefType.Noaction;
            c.DataType_2 = DataType.Guid;
            c.ColWidth = 60;
            c.SortId = sortId + id;
            t.Columns.Insert(c);
        }
    }

    @Override
    public void onClick(View v) {

    }

}
