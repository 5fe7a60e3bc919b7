/*
 * Runs a mobile payment or a refund for one payment document through a remote EPAY service. A zero
 * or positive amount shows the pay page, where a typed or scanned payment code is submitted. A
 * negative amount first looks up the original payment and shows the refund page. Every server call
 * goes through EPAY, which appends the store id and store number to the caller's arguments. When a
 * pay reply asks for a timer, the handler keeps asking for the status until a query succeeds,
 * fails, or the screen is destroyed. Success closes with result 1, and cancel closes with -1.
 */
package veltefen.winpos.pay;

import android.app.ActionBar;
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

import java.util.ArrayList;
import java.util.Arrays;

public class PosNXPay extends FormBase implements View.OnClickListener {
    TextView txMasterId, txFAmount;
    TextView lbPompt, lbPompt2, lbPompt3, lbOrig;
    EditText txCode;
    LinearLayout tabPage1, tabPage2, tabPage3;
    NetworkImageView pbQR;
    ImageViewEx btSwitch;
    Button btPay, btRefund, btVoid, btCheck;
    /**
     * ORIGDOC and ORIGAMT are filled only on the refund path in OnLoad. ORIGS, when present, lists
     * several original payments that DoRefund spreads the refund over.
     */
    String TYPE, MASTERID, ORIGDOC, BUSPROC, STORENO, ORIGS, BUSTYPE;
    double FAMOUNT, ORIGAMT;
    int STOREID;
    int ItemId;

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

    /**
     * 加载界面初始化控件
     *
     * @throws Exception
     */
    public void OnLoad() throws Exception {
        txMasterId = (TextView) findViewById(R.id.txMasterId);
        txFAmount = (TextView) findViewById(R.id.txFAmount);
        lbPompt = (TextView) findViewById(R.id.lbPompt);
        lbPompt2 = (TextView) findViewById(R.id.lbPompt2);
        lbPompt3 = (TextView) findViewById(R.id.lbPompt3);
        lbOrig = (TextView) findViewById(R.id.lbOrig);
        txCode = (EditText) findViewById(R.id.txCode);
        btSwitch = (ImageViewEx) findViewById(R.id.btSwitch);
        tabPage1 = (LinearLayout) findViewById(R.id.tabPage1);
        tabPage2 = (LinearLayout) findViewById(R.id.tabPage2);
        tabPage3 = (LinearLayout) findViewById(R.id.tabPage3);
        pbQR = (NetworkImageView) findViewById(R.id.pbQR);
        btPay = (Button) findViewById(R.id.btPay);
        btRefund = (Button) findViewById(R.id.btRefund);
        btVoid = (Button) findViewById(R.id.btVoid);
        btCheck = (Button) findViewById(R.id.btCheck);

        // TableId and Query are assigned here but are not declared in this class. Both are read
        // from the launching arguments together with the payment fields below.
        TableId = GetArgInt("TableId");
        ItemId = GetArgInt("ItemId");
        TYPE = GetArg("TYPE");
        MASTERID = GetArg("MASTERID"); // 支付单号
        FAMOUNT = GetArgMoney("FAMOUNT"); // 支付金额
        STOREID = GetArgInt("STOREID");// 支付单店号
        STORENO = GetArg("STORENO");// 支付单门店
        ORIGS = GetArg("ORIGS");
        BUSTYPE = GetArg("BUSTYPE");
        BUSPROC = GetArg("BUSPROC");
        Query = GetArgInt("Query");
        // The manual check buttons are switched on here. The void and switch controls stay hidden,
        // because this screen never handles them.
        Func.SetVis(btVoid, false);
        Func.SetVis(btSwitch, false);
        Func.SetVis(btCheck);
        Func.SetVis(findViewById(R.id.btCheckRef));

        // 左上角返回键
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);

        // The dot-to-underscore replacement runs before display, so the shown number, every EPAY
        // call, and the refund ids built from MASTERID all use the same replaced form.
        MASTERID = MASTERID.replace(".", "_");
        txMasterId.setText("单据编号：" + MASTERID);
        txFAmount.setText("金额：" + Func.ToRMB(FAMOUNT));
        // 退单
        if (FAMOUNT < 0) {
            String[] ss;
            // 获取退单原支付单号
            if (ItemId > 0)
                ss = Func.Split(DB.ExecuteScalar("busRetail_GetOrigNX", TableId, ItemId));
            else
                ss = this.getIntent().getExtras().getStringArray("ORIG");
            // The original-payment info is expected as at least two fields: the document number,
            // then its amount. With fewer fields, the thrown exception reaches onCreate, which
            // only shows a warning, and the screen stays open without any page made visible.
            if (ss.length > 1) {
                ORIGDOC = ss[0].replace(".", "_"); // 支付单号
                ORIGAMT = Func.ConvertMoney(ss[1]);// 原支付面额
                // The refund cannot exceed what was originally paid. For example, FAMOUNT -80
                // against ORIGAMT 50 becomes -50, while -30 against 50 is kept as it is.
                if (ORIGAMT < Math.abs(FAMOUNT))
                    FAMOUNT = -ORIGAMT;
                lbOrig.setText("原单：" + ORIGDOC + "\r\n\r\n原单金额：" + Func.ToRMB(ORIGAMT));
            } else
                Func.ThrowExp("未获取原单信息！");
            // The refund page is shown for negative amounts, and the pay page for all others.
            tabPage3.setVisibility(View.VISIBLE);
        } else {
            tabPage1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the pay button while a request is running and shows it again on every path that does
     * not close the screen, so a code cannot be submitted twice at once.
     */
    void DoPay() throws Exception {
        Func.SetInVis(btPay);
        final String code = txCode.getText().toString().trim();
        // The exception thrown for an empty code is caught by onClick or onActivityResult and
        // shown as a warning. The button is restored first so the user can retry.
        if (Func.IsNullOrEmpty(code)) {
            Func.SetVis(btPay, true);
            Func.ThrowExp("请输入支付码！");
        }
        // execute sends the Pay request with the retail description from GetRetailInfo. success
        // then chooses one of three outcomes from the reply: start polling, close, or report the
        // error.
        new UserWait(this, new UserWaitRunAync() {
            JsonOut jsout;

            @Override
            public boolean execute() throws Exception {
                jsout = EPAY("Pay", MASTERID, FAMOUNT, code, GetRetailInfo());
                return true;
            }

            @Override
            public void success() throws Exception {
                // A scale of "Timer" means the payment is not confirmed yet. Polling starts
                // instead of closing, and the handler later confirms the payment through DoQuery.
                if ("Timer".equals(jsout.scale))
                    ThreadStart(handler, 1000, 1000);
                else if (jsout.success)
                    OKClose(jsout);
                else {
                    ShowToast(jsout.error);
                    Func.SetVis(btPay, true);
                }
            }

            @Override
            public void failure() throws Exception {
                Func.SetVis(btPay, true);
            }
        });
    }

    /**
     * Asks for confirmation before querying. isRet chooses the refund-status query over the
     * payment-status query.
     */
    void DoCheck(final boolean isRet) {
        ShowQuestion(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                DoQuery(isRet);
            }
        }, "如移动已支付，零售单未提交，请使用二次确认，保证双方金额相同。");
    }

    /**
     * Used both by the manual check buttons and by the handler's polling. It never touches the pay
     * button unless the server reports a failed payment.
     */
    void DoQuery(final boolean isRet) {
        new UserWait(this, false, new UserWaitRunAync() {

            JsonOut jsout;

            @Override
            public boolean execute() throws Exception {
                // Any exception is turned into a failed JsonOut carrying its message. This makes
                // success always run with a reply, so a polling query that hits an error just
                // shows the message and polling goes on.
                try {
                    jsout = EPAY(isRet ? "RefundQuery" : "Query", MASTERID);
                } catch (Exception ex) {
                    jsout = new JsonOut();
                    jsout.error = Func.GetErrMsg(ex);
                }
                return true;
            }

            @Override
            public void success() throws Exception {
                if (jsout.success) {
                    // The first comma-separated field of scale is the amount the server reports as
                    // paid. The screen closes only when it exactly equals FAMOUNT; otherwise a
                    // mismatch prompt is shown and the screen stays open.
                    String amt = Func.Split(jsout.scale, ",")[0];
                    if (Func.ConvertMoney(amt) != FAMOUNT)
                        lbPompt.setText("已支付金额 " + amt + " 和本单金额 " + FAMOUNT + "不符，请检查");
                    else
                        OKClose(jsout);
                } else {
                    lbPompt.setText(jsout.error);
                    lbPompt2.setText(jsout.error);
                    lbPompt3.setText(jsout.error);
                    // Only an error beginning with the failed-payment text stops polling and
                    // re-enables paying. Any other error is displayed while polling continues.
                    if (jsout.error.startsWith("支付失败")) {
                        ThreadStop();
                        Func.SetVis(btPay, true);
                    }
                }
            }

            @Override
            public void failure() throws Exception {

            }
        });
    }

    /**
     * After confirmation, execute issues one or more Refund calls. success then judges only the
     * last reply, so one failure re-enables the refund button even if earlier refunds succeeded.
     */
    void DoRefund() {
        try {
            final PosNXPay pay = this;
            ShowQuestion(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    Func.SetInVis(btRefund);
                    new UserWait(pay, new UserWaitRunAync() {
                        JsonOut jsout;

                        @Override
                        public boolean execute() throws Exception {
                            // With ORIGS, each entry is "document|amount", and the total refund
                            // ret is spread over the entries in order. For example, ret 120 over
                            // A|100 and B|50 refunds 100 from A (ret becomes 20) and then 20 from
                            // B, and stops.
                            if (!Func.IsNull(ORIGS)) {
                                double ret = -FAMOUNT;
                                String end;
                                for (String s : Func.Split(ORIGS)) {
                                    String[] ss = Func.Split(s, "|");
                                    // An original document ending in X makes the refund id
                                    // MASTERID followed by X. Otherwise the refund id is MASTERID
                                    // unchanged.
                                    if (ss[0].endsWith("X"))
                                        end = "X";
                                    else end = "";
                                    double amt = Func.ConvertMoney(ss[1]);
                                    // d is the smaller of what is still owed and this original
                                    // payment's amount. The full original amount is sent alongside
                                    // it.
                                    double d = (ret > amt) ? amt : ret;
                                    // The loop stops at the first failed refund, so success()
                                    // sees that failure.
                                    jsout = EPAY("Refund", ss[0], amt, MASTERID+end, d);
                                    if (!jsout.success)
                                        break;
                                    if (ret > amt)
                                        ret -= amt;
                                    else break;
                                }
                            } else
                                jsout = EPAY("Refund", ORIGDOC, ORIGAMT, MASTERID, -FAMOUNT);
                            // Without ORIGS, a single refund of -FAMOUNT is made against ORIGDOC
                            // and ORIGAMT, both set in OnLoad.
                            return true;
                        }

                        @Override
                        public void success() throws Exception {
                            if (jsout.success) {
                                ShowToast("退款成功");
                                SetResultClose(1);
                            } else {
                                ShowToast(jsout.error);
                                Func.SetVis(btRefund, true);
                            }
                        }

                        @Override
                        public void failure() throws Exception {
                            Func.SetVis(btRefund, true);
                        }
                    });


                }
            }, "确定要退款 " + Func.ToRMB(FAMOUNT) + "？");

        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    // 农信支付
    JsonOut EPAY(String query, Object... args) throws Exception {
        // The caller's arguments are copied into a growable list so that STOREID and then STORENO
        // can be appended after them. The operation name becomes the Chinese prefix plus the
        // query, for example the prefix plus "Query".
        ArrayList<Object> args2 = new ArrayList<Object>(Arrays.asList(args));
        args2.add(STOREID);
        args2.add(STORENO);
        return DB.PostHttpMT("EPAY", "农信支付." + query, UserId, args2.toArray());
    }

    // 成功关闭窗口
    void OKClose(JsonOut jsout) {
        // scale must split into at least two fields; the first two are returned to the caller as
        // the result. Polling is stopped before closing so the handler does not query a closed
        // screen.
        String[] ss = Func.Split(jsout.scale);
        ShowToast("交易成功");
        ThreadStop();
        SetResultClose(1, ss[0], ss[1]);
    }



    @Override
    protected void onDestroy() {
        // Stops the polling thread so the handler is not driven after the activity is gone.
        ThreadStop();
        super.onDestroy();
    }

    // 获取零售单信息
    String GetRetailInfo() throws Exception {
        // With a retail item, its description is read from the database; otherwise the fixed goods
        // text is sent as the description.
        return (ItemId > 0) ? DB.ExecuteScalar("TmpRetail_GetInfo", ItemId) : "商品";
    }

    void DoRefundCheck() {

    }

    /**
     * Reacts only to messages with what equal to 99. Each tick updates the waiting prompts, and
     * every fifth tick also queries the payment status.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                try {
                    waits++;
                    lbPompt.setText("等待确认..." + waits);
                    lbPompt2.setText("等待确认..." + waits);
                    // waits starts at -1, so the first tick makes it 0 and queries at once. Later
                    // queries come on the 6th, 11th, and later ticks. The counter is not reset
                    // between payments.
                    if (waits % 5 == 0)
                        DoQuery(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
    int waits = -1;

    // --------------------------------------扫描条码------------------------------
    void DoScan() {
        Func.DoScan(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results returned with request code 22 and RESULT_OK are handled. The scanned text
        // replaces the payment code, and the payment is submitted immediately.
        if (requestCode == 22 && resultCode == RESULT_OK) {
            try {
                String scanResult = data.getExtras().getString("result"); // 扫描窗口关闭后返回的数据
                txCode.requestFocus();
                txCode.setText(scanResult);
                DoPay();
            } catch (Exception e) {
                ShowWarning(e);
            }
        }
    }

    @Override
    // 界面按键响应事件
    public void onClick(View v) {
        try {
            // Every exception raised by the handlers, including the empty-code exception from
            // DoPay, ends up in ShowWarning.
            switch (v.getId()) {
                case R.id.btCancel:
                case R.id.btCancel2:
                case R.id.btCancel3:
                    SetResultClose(-1);
                    break;
                case R.id.btScan: // 扫描
                    DoScan();
                    break;
                case R.id.btPay:
                    DoPay();
                    break;
                case R.id.btCheck:
                    DoCheck(false);
                    break;
                case R.id.btRefund:
                    DoRefund();
                    break;

                case R.id.btCheckRef:
                    DoCheck(true);
                    break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    // 左上角退出键响应事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SetResultClose(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
