/*
 * Pays from a VIP account after checking a code sent by SMS to the VIP's mobile. btSms_Click asks
 * the server to create and send a code, then disables its button and starts a one-second timer
 * whose messages drive the countdown in handler. btChk_Click checks the typed code and, when it is
 * valid, fills in the amount and enables OK. The field second is shared with the handler and is
 * reset to 30 when the countdown ends.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosVipPaySms extends PosCard implements View.OnClickListener {
	Button btSms;
	int second = 30;

	@Override
	protected void OnLoaded() {
		lbPrice.setText("支付金额：");
		lbDocNo.setText("VIP验证码：");
		Func.OnlyNumber(txDocNo);
		// Adds a row below the main table with spacers weighted 1 on either side of the send
		// button, which is weighted 2, so the button takes the middle half of the width.
		TableRow tr = new TableRow(getContext());
		TableLayout tab = (TableLayout) findViewById(R.id.plMain);
		tab.addView(tr);

		Func.SetVis(findViewById(R.id.btScan), false);

		TextView tx = new TextView(getContext());
		TableRow.LayoutParams p = new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		p.weight = 1;
		tx.setLayoutParams(p);
		tr.addView(tx);

		btSms = new Button(getContext());
		TableRow.LayoutParams ps = new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		ps.weight = 2;
		btSms.setLayoutParams(ps);
		btSms.setText("发送验证码");
		btSms.setTextSize(14);
		btSms.setTextColor(Const.LINK);
		btSms.setOnClickListener(btSms_Listener);
		btSms.setBackgroundColor(Const.WHITE);
		btSms.setGravity(Gravity.CENTER);
		Func.SetBackImage(btSms, Func.GetDrawable(R.drawable.button_bg));
		tr.addView(btSms);

		TextView tx2 = new TextView(getContext());
		TableRow.LayoutParams p2 = new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		p2.weight = 1;
		tx2.setLayoutParams(p2);
		tr.addView(tx2);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 99)// 倒计时刷新发送按钮
			{
				try {
					// The post-decrement shows the value before it drops, so labels run from 30
					// down to 0. The tick that shows 0 leaves second at -1, which resets the
					// counter, stops the timer and re-enables the button.
					btSms.setText("发送验证码(" + second-- + "秒)");
					if (second < 0) {
						second = 30;
						ThreadStop();
						btSms.setText("发送验证码");
						btSms.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	View.OnClickListener btSms_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btSms_Click();
		}
	};

	protected void btSms_Click() {
		String rst = "";
		try {
			PosMain pos = PosMain.Instance();
			PosPay posPay = PosPay.Instance();
			for (Object paytype : posPay.ArPayed().Keys()) {
				if (posPay.SelectType().equals(paytype)) {
					rst = "无效：本单已用 " + posPay.ArPayType().GetByKey(paytype).First();
				}
			}
			if (pos.VipId == 0) {
				rst = "无效：请选择VIP！";
			}
			if (rst == "") {
				// The procedure returns an id for the new code, and an empty id means no code was
				// made. A non-empty scale from the SmsSends post is an error message, which is
				// thrown to the catch.
				String id=DB.ExecuteScalar("SmsSend_vcode",CID, pos.VipMobil(), "VIP付款验证");
				String err;
				if(!Func.IsNull(id))
				{
					err=DB.PostHttp("SmsSends", id).scale;
					if(!Func.IsNull(err))Func.ThrowExp(err);	
				}
				else Func.ThrowExp("验证码生成失败");

				// Stays disabled until the countdown ends, so another code cannot be requested in
				// the meantime.
				btSms.setEnabled(false);
				ThreadStart(handler, 0, 1000);
				lbRst.setTextColor(Color.BLACK);
				lbRst.setText("验证码已发送，如未收到，请管理员查看消息平台-消息发送");
			}
			else Func.ThrowExp(rst);				
		} catch (Exception ex) {
			rst = Func.GetErrMsg(ex);
			lbRst.setTextColor(Color.RED);
			lbRst.setText(rst);
		}
	}
	@Override
	public String GetDocNo() {
		return "";
	}
	@Override
	protected void btChk_Click() {//通过VIP短信验证码支付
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
			if (pos.VipId == 0) {
				rst = "无效：请选择VIP！";
			}
			if (Func.IsNull(rst)) {
				// The check gets the item id and the trimmed code. A valid answer is the status
				// followed by the usable amount, split below, with 0 used when no amount follows.
				rst=DB.ExecuteScalar("PosVipChkSms", pos.ItemId, GetText(txDocNo).trim());
			}
		} catch (Exception ex) {
			rst = Func.GetErrMsg(ex);
		}
		if (rst.startsWith("有效")) {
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
