/*
 * Shows the FullName column of each DataTable row in one TextView, using the default layout or the
 * one given by resId. Item ids are taken from the ID column so that checked ids can be read back
 * from the list.
 */
package veltefen.hlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.R;

public class StrAdapter extends BaseAdapter {
	Context context;
	DataTable dataTable;
	int resId;

	public StrAdapter(Context context, DataTable dataTable, int resId) {
		this.context = context;
		this.dataTable = dataTable;
		this.resId = resId;
	}

	@Override
	public int getCount() {
		return dataTable.size();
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
		// Positions outside the table, including -1 for no selection, give id 0.
		return (dataTable.Count() > position && position > -1 ? Func.ConvertLong(dataTable.get(position).get("ID")) : 0L);
	}

	public String getItemStr(int position) {
		// Uses the same bounds as getItemId and returns an empty string instead of failing.
		return (dataTable.Count() > position && position > -1 ? dataTable.get(position).get("FullName") : "");
	}

	public void addItem(DataTable items) {
		for (DataRow item : items) {
			dataTable.add(item);
		}
	}

	public void setItem(DataTable dt) {
		this.dataTable = dt;
	}

	public void cleanAll() {
		dataTable.clear();
	}

	public DataTable getData() {
		return dataTable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tx;
		DataRow dr = (DataRow) dataTable.get(position);
		if (convertView == null) {
			// A resId of 0 picks the default layout. Any custom layout must contain a TextView
			// with id FullName, which is kept as the view tag for reuse.
			if (resId == 0) {
				convertView = (View) LayoutInflater.from(context).inflate(R.layout.strlistitem, null);
			} else {
				convertView = (View) LayoutInflater.from(context).inflate(resId, null);
			}
			tx = (TextView) convertView.findViewById(R.id.FullName);
			convertView.setTag(tx);
		} else {
			tx = (TextView) convertView.getTag();
		}
		tx.setText(dr.get("FullName"));
		return convertView;
	}

}
