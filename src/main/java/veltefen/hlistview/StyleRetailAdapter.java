/*
 * Lists per-store retail figures for a style from a DataTable, with one recycled item view per
 * store row holding seven text columns and three buttons. Each button opens a follow-up screen
 * through the FormBase that supplied the context. btQty opens a style matrix for that store, while
 * btVip and btDoc open the same VipList screen with a different procedure name and title. Item ids
 * come from the storeid column.
 */
package veltefen.hlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.enums.CallDoc;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.FormBase;
import veltefen.winui.MatrixStyleInfo;
import veltefen.winui.R;
import veltefen.winvip.VipList;

public class StyleRetailAdapter extends BaseAdapter {
	Context context;
	DataTable dataTable;
	public int SelPos;

	public StyleRetailAdapter(Context context, DataTable dataTable) {
		this.context = context;
		this.dataTable = dataTable;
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
		// Positions past the end give 0; the id is parsed from storeid rather than taken from the
		// position.
		return (dataTable.Count() > position ? Func.ConvertLong(dataTable.get(position).get("storeid")) : 0L);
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
		ViewHolder holder;
		DataRow dr = (DataRow) dataTable.get(position);
		if (convertView == null) {
			convertView = (View) LayoutInflater.from(context).inflate(R.layout.matrixstyleretail_item, null);
			holder = new ViewHolder();
			holder.txStore = (TextView) convertView.findViewById(R.id.txStore);
			holder.txQty = (TextView) convertView.findViewById(R.id.txQty);
			holder.txAmt = (TextView) convertView.findViewById(R.id.txAmt);
			holder.txDis = (TextView) convertView.findViewById(R.id.txDis);
			holder.txQty7 = (TextView) convertView.findViewById(R.id.txQty7);
			holder.txAmt7 = (TextView) convertView.findViewById(R.id.txAmt7);
			holder.txStock = (TextView) convertView.findViewById(R.id.txStock);
			holder.btQty = (Button) convertView.findViewById(R.id.btQty);
			holder.btVip = (Button) convertView.findViewById(R.id.btVip);
			holder.btDoc = (Button) convertView.findViewById(R.id.btDoc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txStore.setText(dr.get("StoreName"));
		holder.txQty.setText(dr.get("Qty"));
		holder.txAmt.setText(dr.get("Amt"));
		holder.txDis.setText(dr.get("Dis"));
		holder.txQty7.setText(dr.get("Qty7"));
		holder.txAmt7.setText(dr.get("Amt7"));
		holder.txStock.setText(dr.get("Stock"));
		// New listeners are bound on every call, so a recycled view's buttons act on the row now
		// shown and not the one the view was built for.
		holder.btQty.setOnClickListener(new ClickListener(dr));
		holder.btVip.setOnClickListener(new ClickListener(dr));
		holder.btDoc.setOnClickListener(new ClickListener(dr));
		return convertView;
	}

	class ViewHolder {
		TextView txStore;
		TextView txQty;
		TextView txAmt;
		TextView txDis;
		TextView txQty7;
		TextView txAmt7;
		TextView txStock;
		Button btQty;
		Button btVip;
		Button btDoc;
		DataRow dr;
	}

	private class ClickListener implements View.OnClickListener {
		DataRow dr;

		public ClickListener(DataRow dr) {
			this.dr = dr;
		}

		@Override
		public void onClick(View v) {
			// One listener serves all three buttons and picks the action by the clicked view's id;
			// the cast requires the context to be a FormBase.
			if (dr != null) {
				FormBase act = (FormBase) context;
				switch (v.getId()) {
				case R.id.btQty:
					// Each key array lists as many names as there are values after it, in the same
					// order; the retail flag passed here is always true.
					act.OpenChild(MatrixStyleInfo.class, -1, new String[] { "STYLE", "STORENAME", "ISRETAIL" }, dr.get("Style"), dr.get("StoreName"), true);
					break;
				case R.id.btVip:
					// The VIP and document buttons differ only in the procedure name and title.
					// Both pass the arrow_right value, the Retail call type and the row's StyleId
					// and StoreId.
					act.OpenChild(VipList.class, -1, new String[] { "Proc", "Title", "Right", "CallDoc", "STYLEID", "STOREID" }, "GetStyleRetail_vip", "会员明细", "arrow_right",
							CallDoc.Retail.Int, dr.get("StyleId"), dr.get("StoreId"));
					break;
				case R.id.btDoc:
					act.OpenChild(VipList.class, -1, new String[] { "Proc", "Title", "Right", "CallDoc", "STYLEID", "STOREID" }, "GetStyleRetail_doc", "零售单查询", "arrow_right",
							CallDoc.Retail.Int, dr.get("StyleId"), dr.get("StoreId"));
					break;
				}
			}
		}
	}

}
