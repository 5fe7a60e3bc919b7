/*
 * Binds product rows from a DataTable to list cells: each cell shows Name, coloured by Status when
 * that column is present, and a thumbnail that opens PosImage for the row's StyleId. Item IDs come
 * from the ID column and are declared stable. addItem, setItem and cleanAll change the backing
 * table without calling notifyDataSetChanged, so the owner has to refresh the view itself.
 */
package veltefen.winpos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class PosAdapter extends BaseAdapter {
	private DataTable dataTable;
	public int SelPos;
    public long SelPosTime;
    
	Context context;
	public PosAdapter(Context context, DataTable dt) {
		this.context = context;
		dataTable = dt;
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
		// Positions past the end give ID 0 instead of failing.
		return dataTable.Count() > position ? Func.ConvertLong(dataTable.get(position).get("ID")) :0 ;
	}
	
	public void addItem(DataTable dt) {
		for(DataRow dr : dt)
			dataTable.add(dr);
	}
	
	public void setItem(DataTable dt) {
		// Stores the given table itself, so later addItem and cleanAll calls change the caller's
		// table.
		dataTable = dt;
	}
	
	public void cleanAll(){
		dataTable.clear();
	}
	
	public DataTable getData() {
		return dataTable;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final DataRow dr = dataTable.get(position);
		ViewHolder holder;
		
		// Views are built once and their children cached in a holder kept as the tag, so later
		// binds skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.posmainitem, null);
			holder = new ViewHolder();
			holder.imgSku = (NetworkImageView) convertView.findViewById(R.id.imgSku);
			holder.txName = (TextView) convertView.findViewById(R.id.txName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txName.setText(dr.get("Name"));
		if(dr.contains("Status")){
			try {
				// The colour comes from the child of status group 64 matching Status; any failed
				// lookup is ignored and the text keeps its current colour.
				holder.txName.setTextColor(FormBase.FM.Statuses.get(64).Children.GetByVal(dr.getInt("Status")).StatusColor);
			} catch (Exception e) { }
		}
		Func.SetImageMini(holder.imgSku, dr);
		// A new listener on every bind makes a recycled cell open the style of the row now shown.
		holder.imgSku.setOnClickListener(new ClickListener(dr.getInt("StyleId")));
		
		return convertView;
	}


	class ViewHolder {
		NetworkImageView imgSku;
		TextView txName;
	}
	
	private class ClickListener implements View.OnClickListener {
		int id;

		public ClickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgSku:
				// The context is cast to FormBase, so this adapter has to be created by a FormBase
				// activity.
				FormBase act = (FormBase) context;
				act.OpenChild(PosImage.class, -1, new String[] { "ID" }, id);
				break;

			}
		}
		
	}
}
