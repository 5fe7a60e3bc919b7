/*
 * Lets the cashier pay with a VIP promotion. After the password check, the activities the server
 * returns fill a combo box, and picking one caps the payment at that activity's Amount.
 * btChk_Click must run first, because it fills ds, which onItemSelected reads. GetDocNo then
 * returns the chosen activity's DocNo.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.ComboBoxFlat;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosVipAct extends PosCard implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	ComboBoxFlat cbAct;
	/**
	 * Result of the check procedure: table 0 holds the status text in its first cell, and table 1
	 * holds the activity rows with DocNo, ActName and Amount.
	 */
	DataSet ds=null;
	@Override
	protected int OnLoadView() {
		return R.layout.posvipact;
	}
	@Override
	protected void OnLoaded() {
		lbPrice.setText("支付金额：");
		lbDocNo.setText("VIP 密码：");
		Func.PassWord(txDocNo);
		cbAct = (ComboBoxFlat) findViewById(R.id.cbAct);
		cbAct.setOnItemSelectedListener(this);
	}
	@Override
	public String GetDocNo() {
		return cbAct.SelectedValue();
	}
	@Override
	protected void btChk_Click() {//验证VIP密码并载入营销活动
		String rst;
		try {
			rst = "";
			PosMain pos = PosMain.Instance();
			PosPay posPay=PosPay.Instance();
			for (Object paytype : posPay.ArPayed().Keys()) {
				if (posPay.SelectType().equals(paytype)) {
					rst = "无效：本单已用 " + posPay.ArPayType().GetByKey(paytype).First();
				}
			}
			// This runs after the pay-type loop, so a missing VIP replaces any earlier message.
			if (pos.VipId == 0) {
				rst = "无效：请选择VIP！";
			}
			if (Func.IsNull(rst)) {
				if (Func.HasProc("POSVIPCHK2"))
					ds = DB.ExecuteTransMT("PosVipChk2", 2, pos.ItemId, Func.Encrypt(txDocNo.getText().toString().trim()), posPay.SelectType());
				else
					ds = DB.ExecuteTransMT("PosVipChk", 2, pos.VipId, Func.Encrypt(txDocNo.getText().toString().trim()),
							posPay.SelectType(), pos.StoreId, pos.BillDate());
				rst = ds.opt(0).opt(0).opt(0);
			}
		} catch (Exception ex) {
			rst = Func.GetErrMsg(ex);
		}
		if (rst.startsWith("有效")) {
			DataTable dt = ds.opt(1);
			// With system flag 3969 set, only the first activity is kept: with 3 rows the loop
			// removes index 2, then index 1, leaving row 0.
			if (FM.GetSysFlg(3969))
				for (int i = dt.Count() - 1; i > 0; i--) {
					dt.remove(i);
				}
			if (dt.Count() > 0) {
				for (DataRow dr : dt) {
					cbAct.ItemsAdd(dr.get("DocNo"), dr.get("ActName"));
				}
				cbAct.SelectedIndex(0);
			}
			lbRst.setTextColor(Color.BLACK);
		} else {
			lbRst.setTextColor(Color.RED);
		}
		lbRst.setText(rst);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Pre-fills the smaller of the activity amount and what is still owed, so an Amount of 50
		// with needPay 80 gives 50.00.
		maxPrice = Func.ConvertMoney(ds.opt(1).Select("DocNo", cbAct.SelectedValue()).opt(0).get("Amount"));
		nPrice.setText(Func.DFormat(maxPrice < needPay ? maxPrice : needPay, "0.00"));
		nPrice.requestFocus();
		nPrice.selectAll();
		btOK.setEnabled(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
