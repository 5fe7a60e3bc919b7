/*
 * Adapter that shows each row of a Builder's DataTable as a compact card. The card is a
 * TableLayout built in code, with one cell for each column whose Column.IsListMi() holds. Short
 * columns are paired two to a table row, and wider ones start a row of their own. The cell map is
 * stored as the view's tag and reused on later binds. Binding fills each cell with the column's
 * formatted value, labelled for Boolean and Decimal columns, in the Builder's status color, and
 * highlights checked or SelPos rows.
 */
package veltefen.hlistview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.enums.DataType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.Builder;

import java.util.HashMap;

public class ListAdapter_mi extends BaseAdapter {
    /**
     * Highlighted along with checked rows; -1 matches none.
     */
    public int SelPos = -1;
    public long SelPosTime;
    private Context context;
    private Builder B;
    private DataTable dataTable;

    class ViewHolder {

        HashMap<ColumnInfo, TextView> Texts;

        {
            Texts = new HashMap<ColumnInfo, TextView>();
        }
    }

    public ListAdapter_mi(Context context, Builder b) {
        this.context = context;
        LayoutInflater.from(context);
        B = b;
        dataTable = b.DataTable();

    }

    @Override
    public int getCount() {
        return dataTable != null ? dataTable.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataTable.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return Func.ConvertLong(dataTable.get(position).get("ID"));
    }

    public void addItem(DataTable items) {
        //合并页面
        for (DataRow item : items) {
            dataTable.add(item);
        }
    }

    public void setItem(DataTable dt) {
        dataTable = dt;
    }

    public void cleanAll() {
        dataTable.clear();
    }

    public DataTable getData() {
        return dataTable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        try {
            ViewHolder holder = null;
            // A view without a holder tag is rebuilt rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                if (Func.IDATASCAN) {
                }
                TableLayout Tab = new TableLayout(context);
                Tab.setStretchAllColumns(true);
                Tab.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                int pt = 16;
                int p = 32;
                // Padding is in pixels: 32 left and right, 16 top and bottom; p is reused below
                // for the cells.
                Tab.setPadding(p, pt, p, pt);
                Tab.setOrientation(LinearLayout.VERTICAL);
                convertView = Tab;
                holder = new ViewHolder();
                // true when the next column has to start a new row
                boolean runit = true;
                TableRow tr = null;
                // Example with ColSpan values 1, 1, 2, 1: the first starts a row and clears runit,
                // and the second joins it and sets runit. The third starts its own row and keeps
                // runit set, so the fourth also starts a new row.
                for (ColumnInfo ci : B.ColumnInfos) {
                    if (ci.Column.IsListMi()) {
                        // A ColSpan of 0 or less joins an open row like 1, but any value other
                        // than 1 closes a row it starts.
                        if (!runit && ci.Column.ColSpan <= 1) {
                            runit = true;
                        } else {
                            tr = new TableRow(context);
                            Tab.addView(tr);
                            runit = ci.Column.ColSpan != 1;
                        }
                        TextView tv = new TextView(context);
                        tr.addView(tv);
                        tv.setTextSize(14);
                        p = 3;
                        tv.setPadding(p, p, p, p);
                        tv.setSingleLine(true);
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                        // Spanning two columns happens only when Func.GetSdkNew() returns true,
                        // and the span is 2 whatever ColSpan is; otherwise a wide column is sized
                        // and truncated like any other.
                        if (ci.Column.ColSpan > 1 && Func.GetSdkNew()) {
                            android.widget.TableRow.LayoutParams plp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                            plp.span = 2;
                            tv.setLayoutParams(plp);
                            tv.setSingleLine(false);
                        } else {
                            // addView has already given the cell default TableRow params; a width
                            // of 1 keeps content width out of column sizing, so stretchAllColumns
                            // shares the width evenly.
                            tv.getLayoutParams().width = 1;
                        }
                        holder.Texts.put(ci, tv);
                    }
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (((ListView) parentView).isItemChecked(position) || SelPos == position) {
                convertView.setBackgroundColor(Const.SELECT);
            } else {
                convertView.setBackgroundColor(Const.WHITE);
            }
            DataRow dr = dataTable.opt(position);
            for (ColumnInfo ci : holder.Texts.keySet()) {
                String s = ci.format(dr);
                // Example: a Decimal column named Qty formatted as 5 shows "Qty：5" with a
                // full-width colon; other types show the bare value.
                if (ci.DataType == DataType.Boolean || ci.DataType == DataType.Decimal) {
                    s = ci.Column.DispName + "：" + s;
                }
                holder.Texts.get(ci).setText(s);
                holder.Texts.get(ci).setTextColor(B.StatusColor(dr));
            }
            return convertView;
        } catch (Exception e) {
            // After logging, whatever convertView holds at that point is returned.
            Log.e("ListAdapter_mi", "getView failed at position " + position, e);
        }
        return convertView;
    }


}
