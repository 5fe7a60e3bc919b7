/*
 * Dialog that edits the line selected on the PosMain screen, choosing the mode from the "Type"
 * argument: retail price (6), quantity (7), one line's amount and discount (8) or the discount on
 * the whole bill (9). OnLoad reads the selected row and table from PosMain and builds either one
 * editor or three linked editors for rate, final amount and discount amount. A focus listener
 * records which linked editor was used last. On OK, btOkExec turns that editor's value into update
 * statements on TmpRetailDt and runs them as one database block, and the form closes with result
 * 1. Cancel closes with result -1.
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
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosEdit extends FormBase implements View.OnClickListener {
	private LinearLayout plMain;
	private PanelEx[] edits;
	private PanelEx edit0, edit1, edit2;
	private TextView[] labs;
	private TextView label0, label1, label2;
	private EditText[] boxs;
	/**
	 * cur holds the tag of the last focused editor, which is 0 for rate, 1 for final amount and 2
	 * for discount amount; only modes 8 and 9 set tags.
	 */
	private int type, cur;
	/**
	 * These are the RAmount and FAmount totals over the rows CanAllDis accepts. OnLoad fills them,
	 * and btOkExec uses them as the base for converting between rate and amount.
	 */
	private double RAmount, FAmount;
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

	/**
	 * Keeps cur pointing at the editor the user touched last, so btOkExec knows which of the three
	 * linked values to trust.
	 */
	View.OnFocusChangeListener FocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) cur = Func.ConvertInt(v.getTag());
	    }
	};

	/*
	 * 界面加载
	 */
	public void OnLoad() throws Exception {	
		type = GetArgInt("Type");
		SetTitle(type == 6 ? "修改零售价" : type == 7 ? "修改数量" : 
				type == 8 ? "修改金额" : "修改总额折扣", R.drawable.update);
		
		plMain = (LinearLayout) findViewById(R.id.plMain);
		PosMain pos = (PosMain) PosMain.Instance();
		_rows = pos.DataTable;
		_row = pos.SelRow();
		builder = new Builder(this, 708);
		
		switch (type) {
		case 6: //修改零售价
			double rprice = Func.ConvertMoney(_row.get("RPrice"));			
			edit0 = new PanelEx(builder, builder.T.get("RPrice"));
			edit0.GetEdit(Func.ConvertStr(rprice));
			plMain.addView(edit0);
			edit0.Control().setOnFocusChangeListener(FocusChangeListener);
			edit0.GetEditText().setSelectAllOnFocus(true);
			edit0.Control().requestFocus();
			break;
			
		case 7: //修改数量
			double val = Func.ConvertMoney(_row.get("Qty"));
			// Quantities that are stored negative are shown as positive, so a stored Qty of -3
			// appears as 3; btOkExec turns status 8 and 64 back to negative.
			if (Func.GetStatus("8,64", _row.get("Status")))
				val = -val;
			edit0 = new PanelEx(builder, builder.T.get("Qty"));
			edit0.GetEdit(Func.ConvertStr(val));
			plMain.addView(edit0);
			edit0.Control().setOnFocusChangeListener(FocusChangeListener);
			edit0.GetEditText().setSelectAllOnFocus(true);
			edit0.Control().requestFocus();
			break;
			
		case 8: //修改小计/商品折扣
		case 9: //修改总额折扣		
			FAmount = 0;
			RAmount = 0;
			// In mode 8 only the selected row counts, and in mode 9 every eligible row without a
			// DisId counts, so the sums are either a line total or a bill total.
			for (DataRow row : _rows) {
				if (CanAllDis(type, row)) {
					RAmount += Func.ConvertMoney(row.get("RAmount"));
					FAmount += Func.ConvertMoney(row.get("FAmount"));
				}
			}
			// The rate is final over standard amount as a percentage, for example 150 / 200 gives
			// 75.00. It falls back to 100 when RAmount is 0, which avoids dividing by zero.
			String discount = Func.DFormat(RAmount == 0 ? 100
					: FAmount / RAmount * (double) 100, "0.00");

			String famount = Func.DFormat(FAmount, "0.00");
			String yamount = Func.DFormat(RAmount - FAmount, "0.00");

			//posdis/posamt
			label0 = new TextView(getContext());
			label0.setText("最低折扣：" + Func.DFormat(User.PosDis, "0.##") + "%");
			
			label1 = new TextView(getContext());
			// With PosDis 80 and RAmount 200, the lowest amount shown is 160 and the highest
			// discount is 40.
			label1.setText("最低成交金额：" + Func.ToRMB(RAmount * User.PosDis / 100));
			
			label2 = new TextView(getContext());
			label2.setText("最高优惠金额：" + Func.ToRMB(RAmount - RAmount * User.PosDis / 100));
			
			edit0 = new PanelEx(builder, builder.T.get("Discount"));
			edit0.GetEdit(discount);
			
			edit1 = new PanelEx(builder, builder.T.get("FAmount"));
			edit1.GetEdit(famount);
			
			edit2 = new PanelEx(builder, builder.T.get("YAmount"));
			edit2.GetEdit(yamount);
			
			labs = new TextView[] {label0, label1, label2};
			edits = new PanelEx[] {edit0, edit1, edit2};
			int i = 0;
			for (PanelEx px : edits) {
				plMain.addView(px);
				plMain.addView(labs[i]);
				labs[i].setTextColor(getContext().getResources().getColor(R.color.red));
				px.Control().setOnFocusChangeListener(FocusChangeListener);
				// Tag i matches the index in edits, and ChkPosDis reads edits[cur] to build its
				// warning.
				px.Control().setTag(i++);
				px.GetEditText().setSelectAllOnFocus(true);
			}
			// Focus starts on the final-amount editor, so cur is 1 unless the user moves to
			// another editor.
			edit1.Control().requestFocus();
			break;
		}
	}
	
	boolean btOkExec() throws Exception {
		String sql = "";

		switch (type) {
		case 6: //零售价
			double v6 = Func.ConvertMoney(edit0.GetEditVal());
			if (v6 < 0) 
				return ShowWarning("零售价不能小于零！");
			// The same value fills dprice, rprice and fprice.
			sql = Func.Format("update TmpRetailDt set dprice={0}, rprice={0}, fprice={0} where ID={1};",
					v6, _row.get("ID"));
			break;
			
		case 7: //修改数量
			double qty = Func.ConvertMoney(edit0.GetEditVal());
			if (qty <= 0) 
				return ShowWarning("数量不能等于零");

			switch (Func.ConvertInt(_row.get("Status"))) { 
			case 8: //零售退货
				if (Func.ConvertInt(_row.get("DisId")) != 0)
					return ShowWarning("退货条码属于促销策略，不能修改退货数量！");
				// A return line stores a negative Qty, so -Qty is the most that can be returned.
				// The entered count is checked against it and then saved as a negative number.
				if (qty > -Func.ConvertMoney(_row.get("Qty")))
					return ShowWarning("退货数量不能超过当前数量！");
				qty = -qty;
				break;
			case 16:
			case 32:
			case 64:
				// Statuses 16, 32 and 64 need a quantity of exactly 1, and status 64 is stored as
				// -1.
				if (qty != 1) 
					return ShowWarning(FM.Statuses.get(64).GetText(Func.ConvertInt(_row.get("Status")), false) + "数量必须是 1 ！");
				if (Func.ConvertInt(_row.get("Status")) == 64)
					qty = -qty;
				break;
			}
			sql = Func.Format("update TmpRetailDt set Qty={0} where ID={1};", qty, _row.get("ID"));
			break;
			
		case 8: //修改小计/商品折扣
			double v1 = Func.ConvertMoney(edit0.GetEditVal());
			double v2 = Func.ConvertMoney(edit1.GetEditVal());
			double v3 = Func.ConvertMoney(edit2.GetEditVal());			
			double price = v2;
			
			// With RAmount 200, a rate of 80 gives 160 and a discount of 30 gives 170. In any
			// other case the typed final amount is used.
			if (cur == 0 || cur == 3) //按比例
				price = RAmount * v1 / (double) 100;
			else if (cur == 2) //优惠金额
				price = RAmount - v3;
			
			if (!ChkPosDis(RAmount == 0 ? 0 : price / RAmount * (double) 100)) return false;
			// The unit price is the line amount divided by qty, and a qty of 0 is divided as 1.
			sql += Func.Format("update TmpRetailDt set FPrice={0}*1.0/case qty when 0 then 1 else qty end where ID={1};",
					price, _row.get("ID"));
			break;
			
		case 9: //修改总额折扣			
			v1 = Func.ConvertMoney(edit0.GetEditVal());
			v2 = Func.ConvertMoney(edit1.GetEditVal());
			v3 = Func.ConvertMoney(edit2.GetEditVal());			
			// If cur is not 0, 1 or 2, the rate stays 100 and the target stays the full RAmount.
			double trt = 100, tra = RAmount;
			
			// For example, with cur 1, RAmount 200 and v2 150, trt becomes 75 and tra becomes 150.
			switch (cur) {
			case 0: //按比例
				trt = v1;
				tra = RAmount * trt / 100;
				break;
			case 1: //能成交
				trt = RAmount == 0 ? 0 : v2 / RAmount * 100;
				tra = v2;
				break;
			case 2: //优惠金额
				trt = RAmount == 0 ? 0 : (RAmount - v3) / RAmount * 100;
				tra = RAmount - v3;
				break;
			}
			
			if (!ChkPosDis(trt)) return false;
			
			double my_amt = 0;
			for (DataRow row : _rows) {
				if (!CanAllDis(type, row)) continue;

				// Each row's price is RPrice times the rate, rounded to 4 places. The running
				// total counts rows with status 16 as quantity 1.
				double fp = Func.ConvertMoney(row.get("RPrice")) * trt / (double) 100;
				double fa = Func.Round(fp, 4);
				my_amt += fa * (row.getInt("Status") == 16 
						? 1 : Func.ConvertMoney(row.get("Qty")));
				sql += Func.Format("update TmpRetailDt set FPrice={0} where ID='{1}';", fa, row.get("ID"));
			}
			// The rounding gap between the target and the summed amount is added to the first
			// eligible row whose Qty is 1. For example, a target of 100 against 99.9999 adds
			// 0.0001. If no such row exists, the gap stays.
			if (tra != my_amt) //抹零
				for (DataRow row : _rows)
					if (CanAllDis(type, row) && row.getInt("Qty") == 1) {
						sql += Func.Format("update TmpRetailDt set FPrice=FPrice+({0}) where ID='{1}';", 
								Func.Round(tra - my_amt, 4), row.get("ID"));
						break;
					}
			break;
		}
		
		// All statements run in one PL/SQL anonymous block that declares v_id. The text from
		// ExecSaved(0) is added to the end, and nothing runs when sql is empty.
		if (sql.length() > 0) {
			String bef = "v_id number(10);";
			sql += ((PosMain)PosMain.Instance()).B.ExecSaved(0);			
			DB.ExecuteScalarStr(Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", bef, sql));
		}
		return true;
	}
	
	/**
	 * A rate below User.PosDis is rejected only when RAmount is positive. The wording depends on
	 * cur, because a discount amount has a maximum while the other editors have a minimum.
	 */
	boolean ChkPosDis(double v1) {
		if (v1 < User.PosDis && RAmount > 0) {
			String s = cur == 2 ? "不能高于最高" : "不能低于最低";
			return ShowWarning(edits[cur].C.DispName + s + edits[cur].C.DispName);
		}
		if (FM.GetSysFlg(3988) && v1 > 100)
			return ShowWarning("成交价不能高于标准价");
		return true;
	}

	//可整单折扣的单据
	boolean CanAllDis(int type, DataRow row) {
		// Rows with status 1 or 16 qualify, and status 8 qualifies only under flag 3929. Beyond
		// that, mode 8 accepts only the selected row, mode 9 accepts rows with no DisId, and other
		// modes accept nothing.
		int v = Func.ConvertInt(row.get("Status"));		
		return (v == 1 || v == 16 || 
				v == 8 && FM.GetSysFlg(3929)) &&
				(type == 8 ? row == _row : 
				type == 9 ? Func.IsNull(row.get("DisId")) : false);
	}

	/*
	 * 按钮事件
	 */
	@Override
	public void onClick (View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:
				// When btOkExec returns false, the form stays open so the user can correct the
				// value.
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
