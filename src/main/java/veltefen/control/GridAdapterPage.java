/*
 * A grid adapter over a DataTable that hands cell views to an OnGridListener with its public Tag,
 * and can replace the last row's cell with a GridFooter. The footer is created once, sized to the
 * display width, and forwards clicks to the listener set with setOnGridFooterClickListener. Its
 * status is set to 1 each time it is bound. While the footer is enabled it takes the last row's
 * position, so the listener never builds that row.
 */
package veltefen.control;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import veltefen.common.util.DataTable;

public class GridAdapterPage extends BaseAdapter {

	public Object Tag;
	private GridViewPage.OnGridListener listene;
	private boolean footerViewEnable = false;
	private Context mContext;
	private DataTable dataTable;
	private GridFooter footerView;
	private View.OnClickListener footerClickListener;

	public GridAdapterPage(Context context, DataTable dt) {
		dataTable = dt;
		mContext = context;
	}

	public int getCount() {
		// Reports -1 when there is no table.
		return dataTable!=null?dataTable.Count():-1;
	}

	public Object getItem(int position) {
		return dataTable!=null?dataTable.opt(position):null;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isFooterViewEnable() {
		return footerViewEnable;
	}

	public void setFootreViewEnable(boolean enable) {
		footerViewEnable = enable;
	}

	public void setOnGridFooterClickListener(View.OnClickListener lst){
		this.footerClickListener = lst;
	}
	public void setOnGridListener(GridViewPage.OnGridListener l){
        listene=l;
    }


	private int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// The width is in pixels and is used for the footer's layout width.
		int width = display.getWidth();
		return width;
	}

	public GridFooter getFooterView() {
		return footerView;
	}

	public void setFooterViewStatus(int status) {
		if (footerView != null) {
			footerView.setStatus(status);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        try {
			// With 10 rows the footer is returned for position 9 instead of that row's cell.
			if (footerViewEnable && position == dataTable.size() - 1) {
				if (footerView == null) {
					footerView = new GridFooter(parent.getContext());
					// mContext must be an Activity here; otherwise the cast fails and the catch
					// below returns convertView.
					AbsListView.LayoutParams pl = new AbsListView.LayoutParams(getDisplayWidth((Activity)mContext), AbsListView.LayoutParams.WRAP_CONTENT);
					footerView.setLayoutParams(pl);
					footerView.setOnClickListener(new View.OnClickListener() {

						// Reads the field at click time, so a footer listener set after the footer
						// was created still applies.
						public void onClick(View v) {
							if (footerClickListener != null) {
								footerClickListener.onClick(v);
							}
						}

					});
				}
				setFooterViewStatus(1);
				return footerView;
			}
			// A recycled footer is not handed to the listener as a cell to reuse.
			if (convertView == footerView) {
				convertView = null;
			}

			return listene.getView(position,convertView,parent,Tag);
        }catch (Exception ex){}
        // Any exception is swallowed, and the incoming convertView is returned as it is.
        return convertView;
	}

}
