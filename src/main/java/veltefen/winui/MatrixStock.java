package veltefen.winui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Column;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.PanelEx;
import veltefen.hlistview.SyncHScrollView;

import java.util.HashMap;

/**
 * 库存矩阵: one style's stock in one matrix, colour rows by size columns, or (BYSTORE) store rows
 * by colour/size columns.
 */
public class MatrixStock extends FormBase {
	PanelEx plStyle;
	NetworkImageView imgStyle;
	TextView txStyleName;
	boolean ByStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Func.IsPad ? R.layout.matrixstock_hd : R.layout.matrixstock_mi);
		try {
			SetTitle("库存矩阵", R.drawable.back);
			ByStore = GetArgFlg("BYSTORE");
			imgStyle = (NetworkImageView) findViewById(R.id.imgStyle);
			txStyleName = (TextView) findViewById(R.id.txStyleName);
			Builder b = Builder.BuilderStyle(this);
			Column c = b.T.get("STYLEID");
			plStyle = new PanelEx(b, c);
			plStyle.GetEdit(GetArg("STYLE"));
			plStyle.SetOnChanged(new Delegate() {
				public void Do() throws Exception {
					DoSearch();
				}
			});
			((LinearLayout) findViewById(R.id.plTop)).addView(plStyle);
			MatrixGrid.plStyle_hidden(plStyle);
			if (!Func.IsNull(GetArg("STYLE")))
				DoSearch();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * GetMatrixStock(UserId, style, byStore 0/1): t0 style (image1_path ID StyleName), t1 rows
	 * (ID, name), t2 columns (ID, name), t3 stock (row ID, column ID, qty).
	 */
	void DoSearch() throws Exception {
		String style = plStyle.GetEditVal();
		if (Func.IsNull(style))
			return;
		DataSet ds = DB.ExecuteTransMT("GetMatrixStock", 4, UserId, style, ByStore ? 1 : 0);
		DataRow row = ds.opt(0).opt(0);
		Func.SetImageUrl(imgStyle, row.get("image1_path"));
		txStyleName.setText(row.get("StyleName"));
		HashMap<String, Double> qtys = new HashMap<String, Double>();
		for (DataRow dr : ds.opt(3))
			qtys.put(dr.opt(0) + "," + dr.opt(1), dr.optMoney(2));

		ViewGroup plMain = (ViewGroup) findViewById(R.id.plMain);
		plMain.removeAllViews();
		View page = Inflater(R.layout.matrixstock_item, plMain);
		SyncHScrollView svSize = (SyncHScrollView) page.findViewById(R.id.svSize);
		SyncHScrollView svQty = (SyncHScrollView) page.findViewById(R.id.svQty);
		svSize.setScrollView(svQty);
		svQty.setScrollView(svSize);
		TableLayout plCorner = (TableLayout) page.findViewById(R.id.plCorner);
		TableLayout plSize = (TableLayout) page.findViewById(R.id.plSize);
		TableLayout plClr = (TableLayout) page.findViewById(R.id.plClr);
		TableLayout plQty = (TableLayout) page.findViewById(R.id.plQty);

		TableRow head = new TableRow(this);
		head.addView(Cell(ByStore ? "店仓" : "颜色", R.drawable.border));
		plCorner.addView(head);
		head = new TableRow(this);
		for (DataRow col : ds.opt(2))
			head.addView(Cell(col.opt(1), R.drawable.border));
		head.addView(Cell("合计", R.drawable.border2));
		plSize.addView(head);

		double[] sums = new double[ds.opt(2).size() + 1];
		for (DataRow dr : ds.opt(1)) {
			TableRow name = new TableRow(this);
			name.addView(Cell(dr.opt(1), R.drawable.border));
			plClr.addView(name);
			TableRow tr = new TableRow(this);
			double count = 0;
			int j = 0;
			for (DataRow col : ds.opt(2)) {
				String key = dr.opt(0) + "," + col.opt(0);
				double q = qtys.containsKey(key) ? qtys.get(key) : 0;
				TextView tx = Cell("", R.drawable.border);
				SetNum(tx, q);
				tr.addView(tx);
				count += q;
				sums[j++] += q;
			}
			sums[j] += count;
			TextView tx = Cell("", R.drawable.border2);
			SetNum(tx, count);
			tr.addView(tx);
			plQty.addView(tr);
		}
		TableRow name = new TableRow(this);
		name.addView(Cell("合计", R.drawable.border));
		plClr.addView(name);
		TableRow foot = new TableRow(this);
		for (double s : sums) {
			TextView tx = Cell("", R.drawable.border2);
			SetNum(tx, s);
			foot.addView(tx);
		}
		plQty.addView(foot);
		KeyboardHide();
	}

	TextView Cell(String text, int bg) {
		TextView tx = MatrixGrid.Cell(this, Func.ConvertStr(text));
		tx.setBackgroundResource(bg);
		return tx;
	}
}
