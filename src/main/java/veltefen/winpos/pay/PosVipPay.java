/*
 * Lets the cashier pay from the selected VIP's account once the server accepts the VIP password,
 * using the newer check procedure when it exists.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.util.DataSet;
import veltefen.winui.PosMain;

public class PosVipPay extends PosCard implements View.OnClickListener {
	@Override
	protected void OnLoaded() {
		lbPrice.setText("支付金额：");
		lbDocNo.setText("VIP 密码：");
		Func.PassWord(txDocNo);
	}
	@Override
	public String GetDocNo() {
		return "";
	}
	@Override
	protected void btChk_Click() {//通过VIP账号支付
		String rst;
		try {
			rst = "";
			PosMain pos = PosMain.Instance();
			PosPay posPay=PosPay.Instance();
			// Rejects a pay type this bill has already used, naming it from ArPayType.
			for (Object paytype : posPay.ArPayed().Keys()) {
				if (posPay.SelectType().equals(paytype)) {
					rst = "无效：本单已用 " + posPay.ArPayType().GetByKey(paytype).First();
				}
			}
			if (pos.VipId == 0) {
				rst = "无效：请选择VIP！";
			}
			if (Func.IsNull(rst)) {
				DataSet ds;
				if (Func.HasProc("POSVIPCHK2"))
					ds = DB.ExecuteTransMT("PosVipChk2", 2, pos.ItemId, Func.Encrypt(txDocNo.getText().toString()), posPay.SelectType());
				else
					ds = DB.ExecuteTransMT("PosVipChk", 2, pos.VipId, Func.Encrypt(txDocNo.getText().toString()),
					posPay.SelectType(), pos.StoreId, pos.BillDate());
				rst = ds.opt(0).opt(0).opt(0);
			}
		} catch (Exception ex) {
			rst = Func.GetErrMsg(ex);
		}
		if (rst.startsWith("有效")) {
			// A valid answer carries the status text first and the usable amount second, and
			// without a second part the amount is 0. The prefilled value is the smaller of that
			// amount and needPay, so parts 有效 and 120 with 80 owed give 80.00.
			String[] ss = Func.Split(rst);
			rst = ss[0];
			maxPrice = ss.length > 1? Func.ConvertMoney(ss[1]):0;
			nPrice.setText(Func.DFormat(maxPrice < needPay ? maxPrice : needPay, "0.00"));
			nPrice.requestFocus();
			nPrice.selectAll();
			btOK.setEnabled(true);
			lbRst.setTextColor(Color.BLACK);
		} else {
			lbRst.setTextColor(Color.RED);
		}
		lbRst.setText(rst);
	}
}
