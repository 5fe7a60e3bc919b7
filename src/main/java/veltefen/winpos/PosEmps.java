/*
 * Collects one split percentage for each name passed in the "Names" extra. A numeric box is shown
 * per name, and each box may be prefilled with an equal share. On OK the values must be
 * non-negative and add up to 100. The values are then returned as a comma-separated string in the
 * same order as the names.
 */
package veltefen.winpos;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;

public class PosEmps extends FormBase implements View.OnClickListener {
	TableLayout plMain;
	ArrayList<EditText> txs;
	
	/*
	 * 界面加载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posemps);
		try {
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void OnLoad() {
		plMain = (TableLayout) findViewById(R.id.plMain);
		SetTitle("分摊比例", R.drawable.back);

		Bundle bundle = getIntent().getExtras();
		ArrayList<String> arr = bundle.getStringArrayList("Names");
		int p3915 = FM.GetSysInt(3915);
		// When system setting 3915 is positive, each box starts at 100 divided by the count,
		// rounded to 2 places; 3 names get 33.33 each.
		double val = p3915 > 0 ? Func.Round(100 / (double)arr.size(), 2) : 0;
		
		txs = new ArrayList<EditText>();
		for (String name : arr) {
			TableRow row = new TableRow(getContext());
			row.setBackgroundColor(Const.WHITE);

			TextView lb = new TextView(getContext());
			lb.setPadding(50, 0, 50, 0);
			lb.setText(name);
			row.addView(lb);
		
			EditText tx = new EditText(getContext());
			Func.OnlyNumber(tx);
			Func.SetBorder(tx);
			tx.setSelectAllOnFocus(true);
			row.addView(tx);
			txs.add(tx);
	
			plMain.addView(row);
			if (val > 0)
				tx.setText(Func.DFormat(val));
		}
		txs.get(0).requestFocus();
	}
	
	/*
	 * 标题栏
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The back arrow closes the form with result -1, the same as Cancel.
			SetResultClose(-1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * OK事件
	 */
	private void btOK_Click() {
		String txt = "";
		double sum = 0;
		for (EditText tx : txs) {		
			// Each entry is rounded to 2 places before it is checked and summed.
			double val = Func.Round(Func.ConvertMoney(tx.getText().toString()), 2);
			if (val < 0) {
				ShowWarning("分摊比例不能为负数！");
				return;
			}
			// Every entry is kept in the comma list, so positions in the result line up with the names.
			txt += (txt.length() > 0 ? "," : "") + val;
			sum += val;
		}
		// Rounding the sum to 1 place lets 3 × 33.33 = 99.99 pass as 100.
		if (Func.Round(sum, 1) != 100) 
			ShowWarning("分摊合计必须100%！");
		else
			SetResultClose(1, txt);
	}

	/*
	 * 按钮事件
	 */
	public void onClick (View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:
				btOK_Click();
				break;
			case R.id.btCancel:
				SetResultClose(-1);
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
