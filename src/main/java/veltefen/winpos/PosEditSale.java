/*
 * Dialog that edits the line selected on the PosSale screen, either its quantity (Type 7) or its
 * amount (Type 8). OnLoad builds either one editor or three linked editors for rate, final amount
 * and discount amount. The focus listener stores the last touched editor in cur. On OK, btOkExec
 * writes the change to TmpSaleDt, either with a direct update or through tmpsale_setamt. It runs
 * the statements as one block and closes with result 1. Unlike the retail edit, this form does no
 * minimum-discount check and no sign handling.
 */
package veltefen.winpos;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.PosSale;
import veltefen.winui.R;

public class PosEditSale extends FormBase implements View.OnClickListener {
	private LinearLayout plMain;
	private PanelEx[] edits;
	private PanelEx edit0, edit1, edit2;
	private TextView[] labs;
	private TextView label0, label1, label2;
	private EditText[] boxs;
	private int type, cur;
	/**
	 * Both totals come from the selected row only, and btOkExec uses them as the base for rate and
	 * discount conversion.
	 */
	private double Amount, FAmount;
	DataRow _row;
	DataTable _rows;
	Builder builder;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posedit);
		try {
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	View.OnFocusChangeListener FocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// Only the three editors in mode 8 carry tags, so cur is 0 to 2 there.
			if (hasFocus) cur = Func.ConvertInt(v.getTag());
	    }
	};

	/*
	 * 界面加载
	 */
	public void OnLoad() throws Exception {	
		type = GetArgInt("Type");
		SetTitle(type == 7 ? "修改数量" : "修改金额", R.drawable.update);
		
		plMain = (LinearLayout) findViewById(R.id.plMain);
		PosSale pos = (PosSale) PosSale.Instance();
		_rows = pos.DataTable;
		_row = pos.SelRow();
		builder = new Builder(this, 2251);
		
		switch (type) {
		case 7: //修改数量
			double val = Func.ConvertMoney(_row.get("Qty"));
			edit0 = new PanelEx(builder, builder.T.get("Qty"));
			edit0.GetEdit(Func.ConvertStr(val));
			plMain.addView(edit0);
			edit0.Control().setOnFocusChangeListener(FocusChangeListener);
			edit0.GetEditText().setSelectAllOnFocus(true);
			edit0.Control().requestFocus();
			break;
			
		case 8: //修改金额
			FAmount = 0;
			Amount = 0;
			for (DataRow row : _rows) {
				// Only the selected row is added, so these totals are that single line's amounts.
				if (row == _row) {
					Amount += Func.ConvertMoney(row.get("Amount"));
					FAmount += Func.ConvertMoney(row.get("FAmount"));
				}
			}
			// Amount 200 with FAmount 180 gives a rate of 90.00 and a discount of 20.00. A zero
			// Amount shows a rate of 100.
			String discount = Func.DFormat(Amount == 0 ? 100
					: FAmount / Amount * (double) 100, "0.00");

			String famount = Func.DFormat(FAmount, "0.00");
			String yamount = Func.DFormat(Amount - FAmount, "0.00");

			// The labels stay empty, but they keep the same editor-and-label layout as the retail
			// form.
			label0 = new TextView(getContext());
			label1 = new TextView(getContext());
			label2 = new TextView(getContext());
			
			edit0 = new PanelEx(builder, builder.T.get("Discount"));
			edit0.GetEdit(discount);
			
			edit1 = new PanelEx(builder, builder.T.get("FAmount"));
			edit1.GetEdit(famount);
			
			edit2 = new PanelEx(builder, builder.T.get("YAMOUNT"));
			edit2.GetEdit(yamount);
			
			labs = new TextView[] {label0, label1, label2};
			edits = new PanelEx[] {edit0, edit1, edit2};
			int i = 0;
			for (PanelEx px : edits) {
				plMain.addView(px);
				plMain.addView(labs[i]);
				labs[i].setTextColor(getContext().getResources().getColor(R.color.red));
				px.Control().setOnFocusChangeListener(FocusChangeListener);
				// Each tag equals the editor's index and becomes cur on focus.
				px.Control().setTag(i++);
				px.GetEditText().setSelectAllOnFocus(true);
			}
			// Focus starts on the final amount, so that editor is used unless the user moves to
			// another.
			edit1.Control().requestFocus();
			break;
		}
	}
	
	boolean btOkExec() throws Exception {
		String sql = "";
				switch (type) {
		case 7: //修改数量
			double qty = Func.ConvertMoney(edit0.GetEditVal());
			if (qty <= 0) 
				return ShowWarning("数量不能等于零");
			// The quantity is saved as entered, with no sign change.
			sql = Func.Format("update TmpSaleDt set Qty={0} where ID={1};", qty, _row.get("ID"));
			break;
			
		case 8: //修改金额
			double v1 = Func.ConvertMoney(edit0.GetEditVal());
			double v2 = Func.ConvertMoney(edit1.GetEditVal());
			double v3 = Func.ConvertMoney(edit2.GetEditVal());			
			double price = v2;
			
			// With Amount 200, a rate of 90 gives 180 and a discount of 20 gives 180. Otherwise
			// the typed final amount is used.
			if (cur == 0 || cur == 3) //按比例
				price = Amount * v1 / (double) 100;
			else if (cur == 2) //优惠金额
				price = Amount - v3;
			
			// The line ID and the new amount are passed to tmpsale_setamt, which runs inside the
			// same block.
			sql += Func.Format("tmpsale_setamt({0},{1});", _row.get("ID"), price);
			break;
		}
		
		if (sql.length() > 0) {
			String bef = "v_id number(10);";
			// The text from ExecSaved(0) is added after the edits, and the block declares v_id.
			sql += ((PosSale)PosSale.Instance()).B.ExecSaved(0);			
			DB.ExecuteScalarStr(Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", bef, sql));
		}
		return true;
	}

	/*
	 * 按钮事件
	 */
	@Override
	public void onClick (View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:
				if (btOkExec())
					SetResultClose(1);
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
