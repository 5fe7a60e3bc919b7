/*
 * Runs one electronic payment, refund or void for a single document, based on the launch arguments
 * TYPE, FAMOUNT and others. OnLoad reads those arguments and titles the screen from a per-type
 * database row. It then shows either the code-entry page (positive amount, with a switch to a QR
 * page) or the refund page (negative amount, with the original document and amount). Every server
 * call goes through EPAY, which appends the store id and a 0/1 flag and posts to the EPAY service
 * as TYPE.query. A payment finishes from the Micropay reply or through polling, where every fifth
 * handler tick calls DoQuery; the result code is 1 on success and -1 on cancel or void.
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
import veltefen.common.util.DataRow;
import veltefen.common.util.JsonOut;
import veltefen.control.ImageViewEx;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PosEPay extends FormBase implements View.OnClickListener {
    Button btPay, btRefund, btVoid, btCheck, btCheckRef;
    ImageViewEx btSwitch;
    TextView txMasterId, txFAmount, lbPompt, lbPompt2, lbOrig;
    LinearLayout tabPage1, tabPage2, tabPage3;
    EditText txCode;
    NetworkImageView pbQR;
    int ItemId, STOREID;
    /**
     * MASTERID and ORIGDOC have dots replaced by underscores in OnLoad. ORIGS is a list of entries
     * in the form document|amount, which DoRefund reads.
     */
    String MASTERID, TYPE, BUSTYPE, BUSPROC, ORIGS, ORIGDOC;
    boolean ISWSC;
    /**
     * FAMOUNT is negative for a refund, and OnLoad may lower its magnitude to ORIGAMT.
     */
    double FAMOUNT, ORIGAMT;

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
     * Must run before any click handler, because every view field and launch argument used by the
     * other methods is assigned here.
     */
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
        btVoid = (Button)findViewById(R.id.btVoid);
        btCheck = (Button)findViewById(R.id.btCheck);
        btCheckRef = (Button)findViewById(R.id.btCheckRef);
        ItemId = GetArgInt("ItemId");
        TYPE = GetArg("TYPE");
        MASTERID = GetArg("MASTERID");
        FAMOUNT = GetArgMoney("FAMOUNT");
        STOREID = GetArgInt("STOREID");
        ISWSC = GetArgFlg("ISWSC");
        ORIGS = GetArg("ORIGS");
        BUSTYPE = GetArg("BUSTYPE");
        BUSPROC = GetArg("BUSPROC");
        Query = GetArgInt("Query");
        // Only these two TYPE literals are tested. Any other TYPE takes the non-iswx branches
        // below, including the payali icon and the index 2 column of the original-document record.
        boolean iswx = TYPE.equals("微信");
        boolean isvsp = TYPE.equals("通联支付");
        try {
            // For the iswx type, the void button appears only when system flag 3939 is set. For
            // other types, its visibility stays as the layout sets it.
            if (iswx)
                Func.SetVis(btVoid, FM.GetSysFlg(3939));
            Func.SetVis(btCheck);
            Func.SetVis(btCheckRef);
            if (isvsp) {
                SetTitle(DB.ExecuteDataRow("GETEPAY_VSP", STOREID).get("MEMO"), R.drawable.payvsp);
                Func.SetVis(btSwitch, false);
            } else {
                DataRow dt;
                // When the newer procedure exists, the store id is passed too, so the title row
                // can differ per store. Otherwise, only the user id is used.
                if (Func.HasProc("GETEPAYWX2")) {
                    dt = DB.ExecuteDataRow(iswx ? "GetEPayWX2" : "GetEPayAli2", UserId, STOREID);
                } else {
                    dt = DB.ExecuteDataRow(iswx ? "GetEPayWX" : "GetEPayAli", UserId);
                }
                SetTitle(dt.get("MEMO"), iswx ? R.drawable.paywx : R.drawable.payali);
            }
        } catch (Exception ex) {
            ShowToast(Func.GetErrMsg(ex));
            Close();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        // OnLoad normalises MASTERID once here, so every later EPAY call sends the underscore
        // form.
        MASTERID = MASTERID.replace(".", "_");
        txMasterId.setText("单据编号：" + MASTERID);
        txFAmount.setText("金额：" + Func.ToRMB(FAMOUNT));
        // A negative amount marks a refund. The original document then comes either from the
        // temporary retail item or from the ORIG string array passed with the intent.
        if (FAMOUNT < 0) { // 退款
            String[] ss;
            if (ItemId > 0)
                ss = Func.Split(DB.ExecuteScalar("TmpRetail_GetOrig", ItemId));
            else
                ss = this.getIntent().getExtras().getStringArray("ORIG");
            if (ss.length > 2) {
                ORIGDOC = ss[0].replace(".", "_");
                // The original amount column depends on the type: index 1 for iswx, 3 for isvsp,
                // otherwise 2.
                ORIGAMT = Func.ConvertMoney(ss[iswx ? 1 : (isvsp ? 3 : 2)]);
                // Caps the refund at the original amount. For example, FAMOUNT -120 with ORIGAMT
                // 100 becomes FAMOUNT -100.
                if (ORIGAMT < Math.abs(FAMOUNT))
                    FAMOUNT = -ORIGAMT;
                lbOrig.setText("原单：" + ORIGDOC + "\r\n\r\n原单金额：" + Func.ToRMB(ORIGAMT));
            } else
                Func.ThrowExp("未获取原单信息！");
            tabPage3.setVisibility(LinearLayout.VISIBLE);
        } else {
            tabPage1.setVisibility(LinearLayout.VISIBLE);
            if (!isvsp) {
                btSwitch.setVisibility(LinearLayout.VISIBLE);
            }
        }
    }

    /**
     * Toggles between the code-entry page and the QR page. Only the switch towards the QR page can
     * trigger a server call.
     */
    void DoSwitch() {
        if (tabPage1.getVisibility() == LinearLayout.GONE) {
            tabPage1.setVisibility(LinearLayout.VISIBLE);
            tabPage2.setVisibility(LinearLayout.GONE);
        } else {
            tabPage1.setVisibility(LinearLayout.GONE);
            tabPage2.setVisibility(LinearLayout.VISIBLE);
            // The QR order is requested only while the QR image is still invisible. After one
            // successful order, later switches just swap pages and reuse the shown code.
            if (pbQR.getVisibility() == ImageViewEx.INVISIBLE) {
                new UserWait(this, new UserWaitRunAync() {
                    JsonOut jsout;
                    @Override
                    public boolean execute() throws Exception {
                        jsout = EPAY("UnifiedOrder", MASTERID, FAMOUNT, GetRetailInfo());
                        return true;
                    }

                    @Override
                    public void success() throws Exception {
                        if (jsout.success) {
                            // On success, jsout.scale holds a path relative to DB.POSTURL for the
                            // QR image. Polling starts right after it is shown.
                            Func.SetImageUrl(pbQR, DB.POSTURL + jsout.scale);
                            pbQR.setVisibility(ImageViewEx.VISIBLE);
                            DoPay2();
                        } else
                            ShowToast(jsout.error);
                    }

                    @Override
                    public void failure() throws Exception {
                    }
                });
            }
        }
    }

    /**
     * Resets the tick counter before starting the handler thread. The first tick then brings waits
     * to 0, and 0 % 5 triggers a query at once.
     */
    void DoPay2() {
        waits = -1;
        ThreadStart(handler, 5000, 1000);
    }

    /**
     * Pays with a code that was typed or scanned. The pay button is hidden during the call and
     * shown again on any failure, so it cannot be sent twice.
     */
    void  DoPay() throws Exception {
        String code = txCode.getText().toString().trim();
        if (Func.IsNullOrEmpty(code))
            Func.ThrowExp("请输入支付码！");
        Func.SetInVis(btPay);
        new UserWait(this, new UserWaitRunAync() {
            JsonOut jsout;
            @Override
            public boolean execute() throws Exception {
                jsout = EPAY("Micropay", MASTERID, FAMOUNT, code, GetRetailInfo());
                return true;
            }

            @Override
            public void success() throws Exception {
                // A scale of "Timer" means the payment is still pending. Polling then takes over
                // instead of closing, and the pay button stays hidden until DoQuery sees an error
                // starting with 支付失败.
                if ("Timer".equals(jsout.scale))
                    ThreadStart(handler,1000,1000);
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
     * DoCheck and DoCheckRef both run a single query after the user confirms. They differ only in
     * whether the queried amount is negated before the comparison.
     */
    void DoCheck(){
        ShowQuestion(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoQuery(false);
            }
        }, "如移动已支付，请使用二次确认，保证双方金额相同。");
    }
    void DoCheckRef(){
        ShowQuestion(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoQuery(true);
            }
        }, "如移动已支付，请使用二次确认，保证双方金额相同。");
    }

    // 查询付款状态
    void DoQuery(boolean isref){
        // Any exception in execute is turned into a JsonOut carrying only the error message.
        // success therefore always runs and shows the error in both prompts instead of failing
        // silently.
        new UserWait(this,false, new UserWaitRunAync() {
            JsonOut jsout;
            @Override
            public boolean execute() throws Exception {
                try {
                    jsout = EPAY("Query", MASTERID);
                } catch (Exception ex) {
                    jsout = new JsonOut();
                    jsout.error = Func.GetErrMsg(ex);
                }
                return true;
            }

            @Override
            public void success() throws Exception {
                if (jsout.success){
                    // The first comma field of scale is the paid amount. For example, "100.00,..."
                    // with isref gives -100, which must equal FAMOUNT exactly before the form
                    // closes.
                    String[] ss = Func.Split(jsout.scale, ",");
                    double amt = Func.ConvertMoney(ss[0]);
                    if (isref)
                        amt = -amt;
                    if (amt != FAMOUNT)
                        lbPompt.setText("已支付金额 " + amt +" 和本单金额 " + FAMOUNT + "不符，请检查");
                    else
                        OKClose(jsout);
                } else {
                    lbPompt.setText(jsout.error);
                    lbPompt2.setText(jsout.error);
                    // Only an error starting with 支付失败 ends polling and re-enables the pay button.
                    // Any other error is just shown, and the timer keeps querying.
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

    // 撤销
    void DoVoid(){
        final PosEPay pay = this;
        ShowQuestion(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new UserWait(pay, new UserWaitRunAync() {
                    JsonOut jsout;
                    @Override
                    public boolean execute() throws Exception {
                        jsout = EPAY("Void", MASTERID);
                        return true;
                    }

                    @Override
                    public void success() throws Exception {
                        if (jsout.success) {
                            ShowToast("撤单成功，还要支付请先跳号！");
                            // A successful void closes with result -1, the same code as cancel.
                            SetResultClose(-1);
                        } else
                            ShowWarning("撤单失败，可以使用跳号：" + jsout.error);
                    }

                    @Override
                    public void failure() throws Exception {
                    }
                });
            }
        },"确定要撤销本次支付，撤销后当前单号作废，需要跳号。");
    }

    // 退单
    void DoRefund() {
        try {
            final PosEPay pay = this;
            ShowQuestion(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Func.SetVis(btRefund, false);
                    new UserWait(pay, new UserWaitRunAync() {
                        JsonOut jsout;
                        @Override
                        public boolean execute() throws Exception {
                            if (!Func.IsNull(ORIGS)) {
                                // 按原单逐笔退款，参数为原单金额、当前单据编号（原单以X结尾时编号也加X）及本笔退款额
                                double ret = -FAMOUNT;
                                // ORIGS splits into document|amount entries. Each entry is
                                // refunded up to its own amount until the requested total is
                                // covered.
                                String[] ss = Func.Split(ORIGS);
                                for (String s : ss) {
                                    String[] ss1 = Func.Split(s,"|");
                                    // An original number ending in X makes this refund's document
                                    // number also end in X.
                                    String end = ss1[0].endsWith("X") ? "X" : "";
                                    double amt = Func.ConvertMoney(ss1[1]);
                                    // Takes the smaller of the remaining refund and this entry's
                                    // amount. For example, a refund of 150 over entries of 100 and
                                    // 80 sends 100, leaves 50, then sends 50 and stops.
                                    double d = ret>amt ? amt :ret;
                                    // The loop stops at the first failed refund, so success()
                                    // sees that failure.
                                    jsout = EPAY("Refund", ss1[0], amt, MASTERID + end, d);
                                    if (!jsout.success)
                                        break;
                                    // The loop ends once the remainder fits in one entry. If the
                                    // entries run out first, the leftover amount is not refunded.
                                    if (ret>amt)
                                        ret -= amt;
                                    else
                                        break;
                                }
                            } else
                                jsout = EPAY("Refund", ORIGDOC,ORIGAMT, MASTERID, -FAMOUNT);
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

    // 调用EPAY服务
    JsonOut EPAY(String query, Object... args) throws Exception {
        // Copies the varargs into a list so that the store id and the 0/1 ISWSC flag can always be
        // appended last.
        ArrayList<Object> args2 = new ArrayList<Object>(Arrays.asList(args));
        args2.add(STOREID);
        args2.add(ISWSC ? 1 : 0);
        // The service query name is the TYPE literal joined to the operation by a dot, for example
        // TYPE.Micropay.
        return DB.PostHttpMT("EPAY", TYPE + "." + query + "", UserId, args2.toArray());
    }

    /**
     * Expects scale to split into at least two fields. The first two are returned with result code
     * 1, after the polling thread is stopped.
     */
    void OKClose(final JsonOut jsout) {
        String[] ss = Func.Split(jsout.scale);
        ShowToast("交易成功");
        ThreadStop();
        SetResultClose(1, ss[0], ss[1]);
    }

    @Override
    protected void onDestroy() {
        ThreadStop();
        super.onDestroy();
    }

    /**
     * Shared tick counter for polling. DoPay2 resets it, and the handler increments it on the UI
     * thread.
     */
    int waits = -1;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                try {
                    // Each message 99 counts as one tick. Both prompt labels show the running
                    // count, so either visible page displays progress.
                    waits++;
                    lbPompt.setText("等待" + TYPE + "确认..." + waits);
                    lbPompt2.setText("等待" + TYPE + "确认..." + waits);
                    // With waits starting at 0, queries go out on ticks 0, 5, 10 and so on.
                    if (waits % 5 == 0) // 每计数5次查询一次
                        DoQuery(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Without a temporary retail item id, a fixed description is sent to the payment service.
     */
    String GetRetailInfo() throws Exception {
        return ItemId > 0 ? DB.ExecuteScalar("TmpRetail_GetInfo", ItemId) : "商品";
    }

    void DoScan() {
        Func.DoScan(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 22 is handled. The scanned text fills the
        // code field and DoPay runs immediately, so a scan pays without a second tap.
        if (requestCode == 22 && resultCode == RESULT_OK)
            try {
                Bundle b = data.getExtras();
                String scanResult = b.getString("result");
                txCode.requestFocus();
                txCode.setText(scanResult);
                DoPay();
            } catch (Exception ex) {
                ShowWarning(ex);
            }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // All three cancel buttons, one per page, close with result -1.
                case R.id.btCancel:
                case R.id.btCancel2:
                case R.id.btCancel3:
                    SetResultClose(-1);
                    break;
                case R.id.btScan:
                    DoScan();
                    break;
                case R.id.btSwitch:
                    DoSwitch();
                    break;
                case R.id.btPay:
                    DoPay();
                    break;
                case R.id.btVoid:// 撤单
                    DoVoid();
                    break;
                case R.id.btCheck: // 检查支付
                    DoCheck();
                    break;
                case R.id.btPay2: // 扫码支付
                    DoPay2();
                    break;
                case R.id.btRefund: // 退款
                    DoRefund();
                    break;
                case R.id.btCheckRef:// 检查退款
                    DoCheckRef();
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
                SetResultClose(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
