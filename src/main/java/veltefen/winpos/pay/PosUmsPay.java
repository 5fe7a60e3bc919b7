/*
 * Hands a payment, return or void to an external app through the UMS AppHelper library and records
 * the answer. OnLoad reads the intent extras. A non-negative amount shows the pay page; a negative
 * one shows the refund page, built from a six-field original record. DoPay and DoRefund build a
 * JSON request from those values, log it with AddLog and call AppHelper.callTrans.
 * onActivityResult handles request code 1000: it logs and parses the reply, stores refNo and
 * traceNo on the retail row and closes with result 1, or shows the error and stays open.
 */
package veltefen.winpos.pay;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ums.AppHelper;

import veltefen.common.Func;
import veltefen.common.util.JsonOut;
import veltefen.common.util.JsonUms;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import org.json.JSONObject;

/**
 * 银联UMS支付、退货、撤销
 */
public class PosUmsPay extends FormBase implements View.OnClickListener {

	/**
	 * Static, so all instances share it. It is loaded from system variable 3022 only while null
	 * and is sent as appId in every request.
	 */
	static String APPID;

	TextView lbOrig, txFAmount, txMasterId, txType;
	LinearLayout tabPage1, tabPage3;

	int ItemId;
	double FAMOUNT, ORIGAMT;
	String MASTERID, ORIGDOC, TYPE;
	/**
	 * [0] is the original document, [1] or [2] is the amount depending on type, [3] is the
	 * reference number, [4] is the date text, and [5] is the flag that chooses void over return.
	 */
	String[] ORIG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posumspay);
		try {
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
			// If loading fails, both action buttons are hidden so no transaction starts with
			// incomplete data.
			this.findViewById(R.id.btPay).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.btRefund).setVisibility(View.INVISIBLE);
		}
	}

	public void OnLoad() throws Exception {
		txType = (TextView) findViewById(R.id.txType);
		txMasterId = (TextView) findViewById(R.id.txMasterId);
		txFAmount = (TextView) findViewById(R.id.txFAmount);
		lbOrig = (TextView) findViewById(R.id.lbOrig);
		tabPage1 = (LinearLayout)findViewById(R.id.tabPage1);
		tabPage3 = (LinearLayout)findViewById(R.id.tabPage3);

		Bundle bd = this.getIntent().getExtras();
		ItemId = bd.getInt("ItemId");
		TYPE = bd.getString("TYPE");
		MASTERID = bd.getString("MASTERID");
		FAMOUNT = bd.getDouble("FAMOUNT");

		SetTitle("", R.drawable.payums);
		ActionBar actionBar = this.getActionBar();
		actionBar.setHomeButtonEnabled(true);
		txType.setText(TYPE);
		MASTERID = MASTERID.replace(".", "_");
		txMasterId.setText("单据编号：" + MASTERID);
		txFAmount.setText("金额：" + Func.ToRMB(FAMOUNT));
		if (FAMOUNT < 0) {
			tabPage3.setVisibility(View.VISIBLE);
			if (ItemId > 0) {
				ORIG = Func.Split(DB.ExecuteScalar("TmpRetail_GetOrigUMS", ItemId));
			} else {
				ORIG = bd.getStringArray("ORIG");
			}
			if (ORIG.length == 6) {
				ORIG[0] = ORIG[0].replace(".", "_");
				ORIGDOC = ORIG[0];
				// Type POS 通 reads the amount from field 1, and every other type reads it from
				// field 2.
				ORIGAMT = TYPE.equals("POS 通") ? Func.ConvertMoney(ORIG[1]) : Func
						.ConvertMoney(ORIG[2]);
				lbOrig.setText("原单：" + ORIG[0] + "\r\n\r\n原单金额："
						+ Func.ToRMB(ORIGAMT));
			} else {
				Func.ThrowExp("未获取原单信息！");
			}
		} else {
			tabPage1.setVisibility(View.VISIBLE);
		}
		if (Func.IsNull(APPID)){
			APPID = DB.GetSysVar(3022, CID);
		}
	}

	void DoPay() throws Exception {
		// The app name depends on TYPE. The request carries the amount in cents, so 25.00 gives
		// 2500, and the document id as policyNo.
		String appId = "智慧订单POS通";
		if (!TYPE.equals("POS 通")) {
			appId = "智慧订单银行卡";
		}
		String transData = Func.Format("{\"appId\":\"{0}\",\"amt\":\"{1}\",\"policyNo\":\"{2}\",\"channelNo\":\"010079\"}", 
				APPID, Func.ConvertInt(FAMOUNT * 100), MASTERID);
		JSONObject json = new JSONObject(transData);
		// Each request is logged before the external app is called.
		AddLog("银联"+appId, transData);
		AppHelper.callTrans(PosUmsPay.this, appId, "缴费", json);
	}
	
	void DoRefund() throws Exception {
		String RefNo = ORIG[3];
		String RefDate = ORIG[4];
		boolean jhd = Func.ConvertFlg(ORIG[5]);
		// When the flag is set, the original is voided by its trace number; otherwise a return is
		// sent.
		if (jhd) {
			String transData = Func.Format("{\"appId\":\"{0}\",\"orgTraceNo\":\"{1}\",\"extOrderNo\":\"{2}\"}", 
					APPID, RefNo, MASTERID);
			JSONObject json = new JSONObject(transData);
			AddLog("银联撤销", transData);
			AppHelper.callTrans(this, "公共资源", "撤销", json);
		} else {
			// A return splits the date text: the first four characters become tradeYear and the
			// rest becomes date. The amount goes as positive cents, so FAMOUNT -12.5 gives 1250.
			String transData = Func.Format("{\"appId\":\"{0}\",\"refNo\":\"{1}\",\"date\":\"{2}\",\"tradeYear\":\"{3}\",\"amt\":\"{4}\",\"extOrderNo\":\"{5}\"}", 
					APPID, 
					RefNo, 
					RefDate.substring(4), 
					RefDate.substring(0,4), 
					0-Func.ConvertInt(FAMOUNT * 100), 
					MASTERID);
			JSONObject json = new JSONObject(transData);
			AddLog("银联退货", transData);
			AppHelper.callTrans(this, "公共资源", "退货", json);
		}
	}

	void OKClose(JsonOut jsout) {
		Func.Split(jsout.scale);
	}

	void AddLog(String req, String log) throws Exception {
		DB.ExecuteNonQuery("APILOG_ADD2", CID, req, log);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (1000 == requestCode) {
				if (RESULT_OK == resultCode) {
					if (data != null) {
						// The reply JSON under transData is logged before parsing, so a reply that
						// fails to parse is still recorded.
						String rst = (String) AppHelper.filterTransResult(data).get("transData");
						AddLog("银联返回", rst);
						JsonUms js = new Gson().fromJson(rst, JsonUms.class);
						// Only resCode 00 counts as success. It writes refNo and traceNo with
						// umstype 1 to the retail row for ItemId, then returns result 1 with the
						// amount and refNo.
						if (js.resCode.equals("00")){
							DB.ExecuteScalarStr("update tmpretail set refno=:1,traceNo=:2, umstype=1 where id=:3", js.refNo, js.traceNo, ItemId);
							ShowToast("交易成功");
							SetResultClose(1, Func.ConvertStr(FAMOUNT), js.refNo);
						} else {
							// Other codes throw resDesc, which the catch below shows while the
							// screen stays open.
							Func.ThrowExp(js.resDesc);
						}
					} else {
						Func.ThrowExp("交易失败");
					}
				} else {
					Func.ThrowExp("交易失败");
				}
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.btCancel:
				case R.id.btCancel3:
					SetResultClose(-1);
					break;
				case R.id.btPay:
					DoPay();
					break;
				case R.id.btRefund:
					DoRefund();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.SetResultClose(-1);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
