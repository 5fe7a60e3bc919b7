/*
 * Shows a grid of the order events returned by the "DefOrder_Get" procedure for the current user
 * and opens OrdBespeak for the one tapped. onCreate loads the first result table into dataTable
 * and hands it to a GridAdapter, which calls back into getView for each cell. getView stores each
 * row's ID as the tag of the cell's text view, and onClick reads that tag back to pass it on as
 * "OrderId". Any failure, including an empty result, is shown as a warning before an adapter is
 * set.
 */
package veltefen.winorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.GridAdapter;
import veltefen.control.GridViewPage;
import veltefen.control.ViewHolder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class OrdIndex extends FormBase implements View.OnClickListener, GridViewPage.OnGridListener {

	GridView grid;
	DataTable dataTable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordindex);
		try {
			grid = (GridView) findViewById(R.id.grid);
			// Five columns when Func.IsPad is set, two otherwise.
			grid.setNumColumns(Func.IsPad ? 5 : 2);
			SetTitle("订货会", R.drawable.back);
			DataSet ds = DB.ExecuteDataSet("DefOrder_Get", UserId);
			// An empty DataSet and an empty first table both count as "no orders"; the exception
			// jumps to the catch, so the grid never gets an adapter.
			if (ds.size() == 0 || ds.opt(0).size() == 0)
				Func.ThrowExp("没有有效的订货会！");
			dataTable = ds.opt(0);
			GridAdapter adapter = new GridAdapter(this, dataTable);
			adapter.setOnGridListener(this);
			grid.setAdapter(adapter);
		} catch (Exception e) {
			ShowWarning(e);
		}
	}
	
	@Override
	public DataSet onExecute(int page, Object tag) throws Exception { return null; }
	
	@Override
	public void getCount(int total, Object tag) {}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent, Object tag) {
		// Recycled cells are reused; inflating against parent without attaching lets the cell take
		// its layout params from the grid.
		if (convertView == null)
			convertView = LayoutInflater.from(this).inflate(R.layout.grid_image, parent, false);
		
		NetworkImageView img = (NetworkImageView) ViewHolder.get(convertView, R.id.image);
		TextView txt = (TextView) ViewHolder.get(convertView, R.id.text);
		
		DataRow dr = dataTable.opt(position);
		Func.SetImageUrl(img, dr.get("image1_path"));
		txt.setText(dr.get("OrderName"));
		// The row ID rides on the view so onClick can recover it without knowing the position.
		txt.setTag(dr.getInt("ID"));
		convertView.setOnClickListener(this);
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// v is the whole cell registered in getView, so the text view and its ID tag are looked up
		// inside it.
		TextView txt = (TextView) ViewHolder.get(v, R.id.text);
		int id = Func.ConvertInt(txt.getTag());
		OpenChild(OrdBespeak.class, -1, new String[] { "OrderId" }, id);
    }
}
