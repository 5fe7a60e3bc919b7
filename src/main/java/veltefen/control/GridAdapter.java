/*
 * Exposes a DataTable's rows to a grid, one item per row, and leaves all view building to the
 * GridViewPage.OnGridListener, passing null as its tag. Without a listener, getView returns
 * convertView unchanged, which can be null.
 */
package veltefen.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import veltefen.common.util.DataTable;

public class GridAdapter extends BaseAdapter {
    private Context mContext;
    private DataTable dataTable;
    GridViewPage.OnGridListener listener;
    public void setOnGridListener(GridViewPage.OnGridListener l){
        listener=l;
    }
    public GridAdapter(Context context, DataTable dt) {
        dataTable = dt;
        mContext = context;
    }
    @Override
    public int getCount() {
        return dataTable.Count();
    }
    @Override
    public Object getItem(int position) {
        return dataTable.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return listener!=null?listener.getView(position,convertView,parent,null):convertView;
    }
}
