/*
 * Shows a DataTable as a drop-down list of text items, one per row, displaying each row's first
 * column. getItem instead returns the row's value under the key passed in. If ItemClick is set
 * before a view is first inflated, tapping that view's text passes the row position, as a string,
 * to it.
 */
package veltefen.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import veltefen.common.Delegate2;
import veltefen.common.util.DataTable;
import veltefen.winui.R;

public class ComboAdapter extends BaseAdapter {
    Context _context;
    DataTable _dt;
    String _key;

    public ComboAdapter(Context context, DataTable dt, String key) {
        _context = context;
        _dt = dt;
        _key = key;
    }

    @Override
    public int getCount() {
        return _dt.size();
    }

    @Override
    public Object getItem(int position) {
        return _dt.get(position).get(_key);
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    public Delegate2 ItemClick;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.comboitem, null);
            tv = (TextView) convertView.findViewById(R.id.textview);
            // The TextView is kept as the root's tag so a recycled view can skip findViewById.
            convertView.setTag(tv);

            // The click listener is attached only when a view is inflated, so setting ItemClick
            // later does not reach views that already exist.
            if(ItemClick!=null){
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            ItemClick.Do(v.getTag(R.id.textview)+"");}
                        catch (Exception e){e.printStackTrace();}
                    }
                });
            }

        } else {
            tv = (TextView) convertView.getTag();
        }


        // The position is rewritten on every bind so a recycled view reports its current row; the
        // click handler reads it, so row 3 gives "3".
        tv.setTag(R.id.textview, position);
        // Shows column 0, which need not be the column named by _key that getItem returns.
        tv.setText(_dt.get(position).opt(0));

        return convertView;
    }
}
