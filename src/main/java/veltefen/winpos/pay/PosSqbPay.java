/*
 * Drives a payment screen for one provider: a non-negative amount opens the pay page, and a
 * negative amount opens the refund page against an original document. Every server call goes
 * through PAYSQB inside a UserWait, and the success callbacks update the screen. When the server
 * answers "Timer", or when the user picks btPay2, the handler counts ticks in waits and calls
 * DoQuery every fifth tick. Polling goes on until a query matches the amount or reports an error
 * containing 失败. The screen closes through SetResultClose with 1 and the amount on success, and
 * with -1 on cancel or after a successful void.
 */
package veltefen.winpos.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.JsonOut;
import veltefen.control.ImageViewEx;
import veltefen.winui.FormBase;
import veltefen.winui.R;

/**
 * 收钱吧支付、退款、撤单
 */
public class PosSqbPay extends FormBase implements View.OnClickListener {

	TextView lbPompt, lbPompt2, lbOrig, txFAmount, txMasterId;
	EditText txCode;
	ImageViewEx btSwitch;
	LinearLayout tabPage1, tabPage2, tabPage3;
	NetworkImageView pbQR;
	Button btPay, btRefund, btCheck, btCheckRef, btVoid;

	/**
	 * FAMOUNT is the signed document amount: a negative value selects the refund flow and is later
	 * capped at ORIGAMT. isScan is true when TYPENAME ends with 扫码; it switches between paying
	 * with a typed or scanned code and placing an order that is collected on the device.
	 */
	int ItemId, STOREID;
	double FAMOUNT, ORIGAMT;
	String MASTERID, ORIGDOC, TYPENAME, STORENO;
	boolean isScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posepay);
		try {
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void OnLoad() throws Exception {
		txMasterId = (TextView) findViewById(R.id.txMasterId);
		txFAmount = (TextView) findViewById(R.id.txFAmount);
		lbPompt = (TextView) findViewById(R.id.lbPompt);
		lbPompt2 = (TextView) findViewById(R.id.lbPompt2);
		lbOrig = (TextView) findViewById(R.id.lbOrig);
		txCode = (EditText) findViewById(R.id.txCode);
		btSwitch = (ImageViewEx) findViewById(R.id.btSwitch);
		tabPage1 = (LinearLayout) findViewById(R.id.tabPage1);
		tabPage2 = (LinearLayout) findViewById(R.id.tabPage2);
		tabPage3 = (LinearLayout) findViewById(R.id.tabPage3);
		pbQR = (NetworkImageView) findViewById(R.id.pbQR);
		btPay = (Button) findViewById(R.id.btPay);
		btRefund = (Button) findViewById(R.id.btRefund);
		btCheck = (Button) findViewById(R.id.btCheck);
		btCheckRef = (Button) findViewById(R.id.btCheckRef);
		btVoid = (Button) findViewById(R.id.btVoid);

		TableId = GetArgInt("TableId");
		ItemId = GetArgInt("ItemId");
		TYPENAME = GetArg("TYPENAME");
		MASTERID = GetArg("MASTERID");
		FAMOUNT = GetArgMoney("FAMOUNT");
		STOREID = GetArgInt("STOREID");
		STORENO = GetArg("STORENO");
		try {
			isScan = TYPENAME.endsWith("扫码");
			// System flag 3939 decides whether the void button is shown.
			Func.SetVis(btVoid, FM.GetSysFlg(3939));
			// The title comes from the MEMO column of a store and user lookup, and the procedure
			// name depends on the mode.
			SetTitle(DB.ExecuteDataRow(isScan ? "GetSqbPay" : "GetSqbPayLite", STOREID, STORENO, UserId).get("MEMO"), R.drawable.paysqb);
			getActionBar().setHomeButtonEnabled(true);

			// Dots become underscores, so a document A.1 is sent as A_1. ORIGDOC gets the same
			// treatment below.
			MASTERID = MASTERID.replace(".", "_");
			txMasterId.setText("单据编号：" + MASTERID);
			txFAmount.setText("金额：" + Func.ToRMB(FAMOUNT));
			Func.SetVis(btCheck);
			Func.SetVis(btCheckRef);
			if (FAMOUNT < 0) {
				if (!isScan) {
					lbPompt.setText("");
					// Outside scan mode the prompt label moves from the pay page to the top of the
					// refund page, so polling messages show on the page in use.
					tabPage1.removeView(lbPompt);
					tabPage3.addView(lbPompt, 0);
				}
				String[] ss;
				// Original document data comes from the database when a retail item id exists,
				// otherwise from the ORIG string array in the intent extras.
				if (ItemId > 0) {
					ss = Func.Split(DB.ExecuteScalar("GetOrigSqb", TableId, ItemId));
				} else {
					Bundle bd = this.getIntent().getExtras();
					ss = bd.getStringArray("ORIG");
				}
				// At least three fields are needed: [0] is the document, [1] is the amount used in
				// scan mode, and [2] is the amount used otherwise.
				if (ss.length > 2) {
					ORIGDOC = ss[0].replace(".", "_");
					ORIGAMT = Func.ConvertMoney(ss[isScan ? 1 : 2]);
					// A refund never exceeds the original: FAMOUNT -120 with ORIGAMT 100 becomes
					// -100.
					if (ORIGAMT < Math.abs(FAMOUNT)) {
						FAMOUNT = -ORIGAMT;
					}
					lbOrig.setText("原单：" + ORIGDOC + "\r\n\r\n原单金额："
							+ Func.ToRMB(ORIGAMT));
				} else {
					Func.ThrowExp("未获取原单信息！");
				}
				tabPage3.setVisibility(View.VISIBLE);
			} else {
				tabPage1.setVisibility(View.VISIBLE);
				if (!isScan) {
					Func.SetVis(txCode, false);
					Func.SetVis(this.findViewById(R.id.btScan), false);
					btPay.setText("下单");
					lbPompt.setText("下单后请使用收钱吧机器收款");
				}
			}

		} catch (Exception ex) {
			// Any load error, including a missing original, closes the screen after a toast
			// instead of leaving a half-filled form.
			ShowToast(Func.GetErrMsg(ex));
			Close();
		}
	}

	/**
	 * Starts polling without placing a new order. With waits at -1 the first tick makes it 0, and
	 * since 0 % 5 == 0 that tick queries at once.
	 */
	void DoPay2() {
		waits = -1;
		ThreadStart(handler, 5000, 1000);
	}

	void DoPay() throws Exception {
		// The pay button is hidden while a request runs and shown again on each failure path.
		Func.SetInVis(btPay);
		final String code = txCode.getText().toString().trim();
		if (isScan) {
			if (Func.IsNullOrEmpty(code)) {
				Func.SetVis(btPay, true);
				Func.ThrowExp("请输入支付码！");
			}
		}

		new UserWait(this, new UserWaitRunAync() {
			JsonOut jsout;

			@Override
			public boolean execute() throws Exception {
				// The amount is sent in cents, so 12.34 becomes 1234. The retail description and
				// the store and user ids travel with it.
				jsout = PAYSQB(
						"Pay",
						MASTERID,
						Func.ConvertInt(FAMOUNT * 100),
						code,
						GetRetailInfo(),
						STOREID, STORENO, UserId);
				return true;
			}

			@Override
			public void success() throws Exception {
				// A scale of Timer means the payment is still pending, so confirmation is left to
				// the polling handler.
				if ("Timer".equals(jsout.scale)) {
					ThreadStart(handler, 1000, 1000);
				} else {
					if (jsout.success) {
						OKClose(jsout);
					} else {
						ShowToast(jsout.error);
						Func.SetVis(btPay, true);
					}
				}
			}

			@Override
			public void failure() throws Exception {
				Func.SetVis(btPay, true);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message 99 counts as a tick. Each tick refreshes both prompt labels and queries
			// on ticks 0, 5, 10 and so on.
			if (msg.what == 99) {
				try {
					waits++;
					lbPompt.setText("等待" + TYPENAME + "确认..." + waits);
					lbPompt2.setText("等待" + TYPENAME + "确认..." + waits);
					if (waits % 5 == 0) {
						PosSqbPay.this.DoQuery();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Tick counter shared by the handler and DoPay2; only DoPay2 resets it.
	 */
	int waits = -1;

	void DoQuery() {
		new UserWait(this, false, new UserWaitRunAync() {
			JsonOut jsout;

			@Override
			public boolean execute() throws Exception {
				jsout = PAYSQB("Query", MASTERID, STOREID, STORENO, UserId);
				return true;
			}

			@Override
			public void success() throws Exception {
				if (jsout.success) {
					// On success, scale holds the paid amount in cents and must equal this
					// document's signed cents. A mismatch only warns and keeps the screen open.
					if (Func.ConvertInt(jsout.scale) != Func.ConvertInt(FAMOUNT * 100)) {
						lbPompt.setText("已支付金额和本单金额不符，请检查");
					} else {
						OKClose(jsout);
					}
				} else {
					// A non-empty scale on an unsuccessful query is a status text shown as-is, and
					// polling continues.
					if (!Func.IsNull(jsout.scale)) {
						lbPompt.setText(jsout.scale);
						ShowToast(jsout.scale);
					} else if (!Func.IsNull(jsout.error)) {
						lbPompt.setText(jsout.error);
						lbPompt2.setText(jsout.error);
						ShowToast(jsout.error);
						// Only an error containing 失败 stops the poll. It then brings back the
						// button for the current flow: the refund button when the amount is
						// negative, otherwise the pay button.
						if (jsout.error.contains("失败")){
							ThreadStop();
							Func.SetVis(FAMOUNT < 0 ? btRefund : btPay, true);
						}
					}
				}
			}

			@Override
			public void failure() throws Exception {

			}
		});
	}

	void DoCheck() {
		ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The query runs only after the user confirms the prompt about making both sides'
				// amounts agree.
				DoQuery();
			}
		}, "如移动已支付，零售单未提交，请使用二次确认，保证双方金额相同。");
	}

	void DoVoid() {
		String msg = isScan ? "确定要撤销本次支付，撤销后当前单号作废，需要跳号。" : "POS机中未支付的订单可以取消，撤销后当前单号作废，需要跳号。";
		final PosSqbPay pay = this;
		ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new UserWait(pay, new UserWaitRunAync() {
					JsonOut jsout;

					@Override
					public boolean execute() throws Exception {
						jsout = PAYSQB("Void", MASTERID, STOREID, STORENO, UserId);
						return true;
					}

					@Override
					public void success() throws Exception {
						if (jsout.success) {
							ShowMessage("撤单成功，还要支付请先跳号！");
							// A successful void closes with -1, the same result as cancel, so the
							// caller gets no paid amount.
							SetResultClose(-1);
						} else {
							ShowWarning("撤单失败，可以使用跳号：" + jsout.error);
						}
					}

					@Override
					public void failure() throws Exception {

					}
				});
			}
		}, msg);
	}

	void DoRefund() {
		try {
			final PosSqbPay pay = this;
			ShowQuestion(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Func.SetInVis(btRefund);
					new UserWait(pay, new UserWaitRunAync() {
						JsonOut jsout;

						@Override
						public boolean execute() throws Exception {

							// The refund names the original and the new document and sends a
							// positive cent amount, so FAMOUNT -50.5 gives 5050.
							jsout = PAYSQB(
									"Refund",
									ORIGDOC,
									MASTERID,
									Func.ConvertInt(-FAMOUNT * 100),
									STOREID, STORENO,
									UserId);
							return true;
						}

						@Override
						public void success() throws Exception {
							if ("Timer".equals(jsout.scale)) {
								ThreadStart(handler, 1000, 1000);
							} else {
								if (jsout.success) {
									ShowToast("退款成功");
									OKClose(jsout);
								} else {
									ShowToast(jsout.error);
									Func.SetVis(btRefund, true);
								}
							}

						}

						@Override
						public void failure() throws Exception {

						}
					});
				}
			}, "确定要退款 " + Func.ToRMB(FAMOUNT) + "？");
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * Posts the operation TYPENAME + "." + query, such as TYPENAME.Pay. Any exception becomes a
	 * JsonOut holding only the error text, so callers read a response object instead of catching.
	 */
	JsonOut PAYSQB(String query, Object... args) throws Exception {
		JsonOut jout;
		try {
			jout = DB.PostHttp("PAYSQB", TYPENAME + "." + query, args);
		} catch (Exception ex) {
			jout = new JsonOut();
			jout.error = Func.GetErrMsg(ex);
		}
		return jout;
	}

	void OKClose(JsonOut jsout) {
		ShowToast("交易成功");
		// Result 1 carries the signed amount as a string and the response's error field as the
		// third value.
		SetResultClose(1, FAMOUNT + "", jsout.error);
	}

	@Override
	protected void onDestroy() {
		// Stops the poll started by ThreadStart before the screen goes away.
		this.ThreadStop();
		super.onDestroy();
	}

	String GetRetailInfo() throws Exception {
		// The order description is looked up from the retail item when ItemId is positive, and is
		// the fixed text 商品 otherwise.
		return ItemId > 0 ? DB.ExecuteScalar("TmpRetail_GetInfo", ItemId) : "商品";
	}

	void DoScan() {
		Func.DoScan(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 22 carries the scanned text under the key result. It fills the code field and
		// pays at once.
		if (requestCode == 22 && resultCode == RESULT_OK) {
			try {
				Bundle bd = data.getExtras();
				String scanResult = bd.getString("result");
				txCode.requestFocus();
				txCode.setText(scanResult);
				this.DoPay();
			} catch (Exception ex) {
				ShowWarning(ex);
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				// Every cancel button closes with -1.
				case R.id.btCancel:
				case R.id.btCancel2:
				case R.id.btCancel3:
					SetResultClose(-1);
					break;
				case R.id.btScan:
					DoScan();
					break;
				case R.id.btPay:
					DoPay();
					break;
				case R.id.btVoid:
					DoVoid();
					break;
				case R.id.btCheck:
				case R.id.btCheckRef:
					DoCheck();
					break;
				case R.id.btPay2:
					DoPay2();
					break;
				case R.id.btRefund:
					DoRefund();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			// Errors thrown by the actions, such as a missing payment code in DoPay, surface here
			// as warnings.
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
