/*
 * Adapter that shows each row of a Builder's DataTable as one horizontally scrollable line of
 * column cells under a shared header. Each newly inflated row registers a listener on the header's
 * horizontal scroll view. That listener smooth-scrolls the row's own scroll view to the header's
 * offset, so all rows move with the header. Cells are built once per row view from B.ColumnInfos.
 * Every bind refills them with formatted text and the Builder's status color.
 */
package veltefen.hlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.Builder;
import veltefen.winui.R;

import java.util.HashMap;

public class ListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private DataTable dataTable;
    /**
     * Position highlighted in addition to the ListView's checked items; -1 matches none.
     */
    public int SelPos = -1;
    public long SelPosTime;
    private int id_row_layout = R.layout.listitem;
    private Builder B;
    private RelativeLayout mHead;

    class ViewHolder {
        TextView txNo;
        /**
         * Keyed by column, so binding finds each cell by key and HashMap iteration order does not
         * matter; screen order is fixed at creation by B.ColumnInfos.
         */
        HashMap<ColumnInfo, TextView> Texts;

        {
            Texts = new HashMap<ColumnInfo, TextView>();
        }
    }

    public ListAdapter(Context context, Builder b, RelativeLayout mHead) {
        mInflater = LayoutInflater.from(context);
        B = b;
        dataTable = b.DataTable();
        this.mHead = mHead;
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

    /**
     * Appends into the table currently held and does not notify the list, so callers must call
     * notifyDataSetChanged themselves.
     */
    public void addItem(DataTable items) {
        //合并页面
        for (DataRow item : items) {
            dataTable.add(item);
        }
    }

    public void setItem(DataTable dt) {
        dataTable = dt;
    }

    /**
     * Needs a non-null table, unlike getCount, which treats null as empty.
     */
    public void cleanAll() {
        dataTable.clear();
    }

    public DataTable getData() {
        return dataTable;
    }


    public static class OnScrollChangedListenerImp implements MyHScrollView.OnScrollChangedListener {
        MyHScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(MyHScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(id_row_layout, null);
            holder = new ViewHolder();
            //滚动
            MyHScrollView scrollView1 = (MyHScrollView) convertView.findViewById(R.id.horizontalScrollView1);
            MyHScrollView headSrcrollView = (MyHScrollView) mHead.findViewById(R.id.horizontalScrollView1);
            // Registered only when a view is inflated, so the header gets one listener per row
            // view, and recycled views keep theirs.
            headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(scrollView1));

            holder.txNo = (TextView) convertView.findViewById(R.id.txNo);
            LinearLayout txViews = (LinearLayout) convertView.findViewById(R.id.txViews);
            // Cells come from the column list at inflation time, so a recycled view keeps the
            // columns it was created with.
            for (ColumnInfo ci : B.ColumnInfos) {
                TextView tv = new TextView(convertView.getContext());
                tv.setTextSize(14);
                tv.setPadding(6, 16, 6, 16);
                txViews.addView(tv);
                tv.setWidth(ci.Width);
                tv.setGravity(ci.getGravity());
                holder.Texts.put(ci, tv);

            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a color because a recycled view keeps the background of the row it
        // showed before.
        if (((ListView) parentView).isItemChecked(position) || SelPos == position) {
            convertView.setBackgroundColor(Const.SELECT);
        } else {
            convertView.setBackgroundColor(Const.WHITE);
        }
        DataRow dr = dataTable.opt(position);

        // Example: a Row_Num of "3.0" is shown as "3".
        holder.txNo.setText(dr.getStr("Row_Num").replace(".0", ""));
        holder.txNo.setPadding(6, 16, 6, 16);
        // If formatting fails for a column, the error goes through B.ShowWarning and the cells
        // after it keep their previous text.
        try {
            for (ColumnInfo ci : holder.Texts.keySet()) {
                holder.Texts.get(ci).setText(ci.format(dr));
                holder.Texts.get(ci).setTextColor(B.StatusColor(dr));
            }
        } catch (Exception ex) {
            B.ShowWarning(ex);
        }
        return convertView;
    }


}
