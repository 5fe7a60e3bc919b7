/*
 * Backs a scan list with a DataTable of scanned rows and binds each row to a recycled item view
 * showing its Sku, Name, Clr and SZ texts, a quantity and a thumbnail. addItem merges a new batch
 * into the table, and Auto fills unfinished rows up to their target. Callers refresh the list with
 * notifyDataSetChanged afterwards. Tapping a thumbnail opens an image screen through the FormBase
 * that supplied the context.
 */
package veltefen.hlistview;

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
import veltefen.winpos.PosImage;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class ScanAdapter extends BaseAdapter {
	Context context;
	DataTable dataTable;
	public int SelPos;

	public ScanAdapter(Context context, DataTable dataTable) {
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
		// Ids are the rows' own identities, as the ID column can repeat, so a moved row keeps its
		// id. Positions past the end give 0 instead of reading beyond the table.
		return (dataTable.Count() > position ? System.identityHashCode(dataTable.get(position)) : 0L);
	}

	/**
	 * Each incoming row either adds its QTY to the first row with the same ID whose positive
	 * Qtypre target is still above its Qty, or is inserted at the top. Example: a held row with
	 * Qtypre 5 and Qty 3 plus a scan with QTY 1 becomes Qty 4 and moves to index 0. If that row
	 * already had Qty 5, it is skipped and the scan gets its own row.
	 */
	public void addItem(DataTable items) {
		for (DataRow item : items) {
			boolean has = false;
			// add the quantity to an unfinished row with the same ID and move that row to the top
			for (DataRow dr : dataTable) {
				if (dr.get("ID").equals(item.get("ID"))) {
					int pre = dr.getInt("Qtypre");
					int qty = dr.getInt("Qty");
					if (pre <= 0 || pre <= qty) {
						continue;
					}
					dr.set("QTY", (item.getInt("QTY") + qty) + "");
					dataTable.remove(dr);
					dataTable.add(0, dr);
					has = true;
					// The loop stops right after the move, so it does not keep walking the table
					// it just reordered.
					break;
				}
			}
			if (!has) {
				dataTable.add(0, item);
			}
		}
	}

	public void setItem(DataTable dt) {
		this.dataTable = dt;
	}

	public void cleanAll() {
		dataTable.clear();
	}

	/**
	 * Sets QTY to QTYPRE on rows with a positive target not yet reached; for example, QTYPRE 10
	 * and QTY 4 becomes 10. Rows without QTYPRE are left alone.
	 */
	public void Auto() {
		for (DataRow dr : dataTable) {
			if (dr.contains("QTYPRE") && dr.getInt("QTYPRE") > 0 && dr.getInt("QTYPRE") > dr.getInt("QTY")) {
				dr.set("QTY", dr.get("QTYPRE"));
			}
		}
	}

	public DataTable getData() {
		return dataTable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		DataRow dr = (DataRow) dataTable.get(position);
		if (convertView == null) {
			convertView = (View) LayoutInflater.from(context).inflate(R.layout.scanlistitem, null);
			holder = new ViewHolder();
			holder.imgSku = (NetworkImageView) convertView.findViewById(R.id.imgSku);
			holder.txSku = (TextView) convertView.findViewById(R.id.txSku);
			holder.txName = (TextView) convertView.findViewById(R.id.txName);
			holder.txClr = (TextView) convertView.findViewById(R.id.txClr);
			holder.txSize = (TextView) convertView.findViewById(R.id.txSize);
			holder.txQty = (TextView) convertView.findViewById(R.id.txQty);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txSku.setText(dr.get("Sku"));
		holder.txName.setText(dr.get("Name"));
		holder.txClr.setText(dr.get("Clr"));
		holder.txSize.setText(dr.get("SZ"));

		int pre = dr.getInt("Qtypre");
		int qty = dr.getInt("Qty");
		// With a target, the text reads qty / target, and the target is replaced by a fixed
		// completion label once the two are equal; without one, only the count shows.
		if (pre > 0) {
			holder.txQty.setText(new StringBuilder().append(qty).append(" / ").append(pre == qty ? "完成" : pre).toString());
		} else {
			holder.txQty.setText(qty + "");
		}
		if (!Func.IsNull(dr.get("imgmini"))) {
			Func.SetImageMini(holder.imgSku, dr);
			holder.imgSku.setOnClickListener(new ClickListener(dr.getInt("StyleId")));
		} else {
			holder.imgSku.setImageUrl(null, null);
			holder.imgSku.setOnClickListener(null);
		}
		return convertView;
	}

	class ViewHolder {
		NetworkImageView imgSku;
		TextView txSku;
		TextView txName;
		TextView txClr;
		TextView txSize;
		TextView txQty;
		DataRow dr;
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
				// Only a positive StyleId opens the image screen; the cast requires the adapter's
				// context to be a FormBase.
				if (id > 0) {
					FormBase act = (FormBase) context;
					act.OpenChild(PosImage.class, -1, new String[] { "ID" }, id);
				}
				break;
			}
		}
	}
}
