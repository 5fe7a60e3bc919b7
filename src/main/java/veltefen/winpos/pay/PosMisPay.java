/*
 * Hands a retail document's payment or refund to an external payment activity and records its
 * reply against the document. The launching intent supplies the document id, type, amount and
 * store, and OnLoad picks the sale page for non-negative amounts or the refund page, with the
 * original transaction loaded, for negative ones. Clicks start DoPay or DoRefund directly, or
 * start a barcode scan whose result comes back through onActivityResult and then calls DoPay or
 * DoSearch. Those three methods launch the same activity with request code 1 and set TRAN_TYPE,
 * which onActivityResult reads when it writes a successful reply into the tmpretail row whose id
 * is ItemId.
 */
package veltefen.winpos.pay;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class PosMisPay extends FormBase implements View.OnClickListener {
    /**
     * Static, so once filled from the system variable in OnLoad it is kept for later instances in
     * the same process and not read again.
     */
    static String APPID;
    double FAMOUNT;
    int ItemId;
    String MASTERID;
    String TYPE;
    LinearLayout tabPage1;
    LinearLayout tabPage3;
    TextView txMasterId;
    TextView txType;
    TextView txFAmount;
    EditText txCode;
    EditText txCode2;
    String STORE = "";
    /**
     * Set by each launch method just before the external activity starts, and read in
     * onActivityResult to build the stored summary string.
     */
    String TRAN_TYPE = "";
    private Switch switch1;

    /**
     * Original-transaction fields used for a refund; OnLoad requires exactly seven entries, and
     * DoRefund reads indices 4, 5 and 6 from them.
     */
    String[] ORIG;
    String ORIGDOC;
    double ORIGAMT;
    TextView lbOrig;
    /**
     * True when the document type text contains 扫码; it chooses the scan branch in display,
     * payType, refund fields and the stored reply.
     */
    boolean o2o;
    String POS_NO = "";
    /**
     * Stores the switch state globally as "1" or "0" through Const.SCAN_TYPE, so the choice
     * outlives this screen.
     */
    CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Const.SCAN_TYPE(isChecked ? "1" : "0");
        }
    };

    /**
     * Read once when the instance is built, so a later change to User.UserCode does not reach an
     * already open screen.
     */
    String TELLER_NO = User.UserCode;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posmispay);
		// If loading fails, both action buttons are hidden so no payment or refund can start with
		// half-loaded fields.
		try {

		    OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);

			findViewById(R.id.btPay).setVisibility(View.INVISIBLE);
			findViewById(R.id.btRefund).setVisibility(View.INVISIBLE);
		}
	}

    public void OnLoad() throws Exception {
        txType = (TextView) findViewById(R.id.txType);
        txMasterId = (TextView) findViewById(R.id.txMasterId);
        txFAmount = (TextView) findViewById(R.id.txFAmount);
        lbOrig = (TextView) findViewById(R.id.lbOrig);

        tabPage1 = (LinearLayout) findViewById(R.id.tabPage1);
        tabPage3 = (LinearLayout) findViewById(R.id.tabPage3);
        txCode = (EditText) findViewById(R.id.txCode);
        txCode2 = (EditText) findViewById(R.id.txCode2);
        switch1 = (Switch) findViewById(R.id.switch1);
        switch1.setOnCheckedChangeListener(OnCheckedChange);
        // The listener is attached first, so if this call changes the switch state it writes the
        // same value back through Const.SCAN_TYPE.
        switch1.setChecked(Const.SCAN_TYPE().equals("1"));

        ItemId = getIntent().getExtras().getInt("ItemId");
        TYPE = getIntent().getExtras().getString("TYPE");
        MASTERID = getIntent().getExtras().getString("MASTERID");
        FAMOUNT = getIntent().getExtras().getDouble("FAMOUNT");
        POS_NO = getIntent().getExtras().getString("STORE");
        // STORE is the POS number with its dots removed, for example "01.02" becomes "0102"; both
        // are sent to the payment activity.
        STORE = POS_NO.replace(".", "");
        SetTitle("", R.drawable.paymis);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);

        txType.setText(TYPE);
        // Dots become underscores for display only here; ORIG[0] gets the same treatment below.
        MASTERID = MASTERID.replace(".", "_");
        txMasterId.setText("单据编号：" + MASTERID);
        txFAmount.setText("金额：" + Func.ToRMB(FAMOUNT));
        o2o = TYPE.contains("扫码");
        // A negative amount marks a refund: the refund page is shown and the original transaction
        // must be found, otherwise OnLoad throws.
        if (FAMOUNT < 0) {
            tabPage3.setVisibility(View.VISIBLE);
            if (ItemId > 0) {
                // With a saved row id the original data comes from the stored procedure's result
                // split into fields; without one it must come from the "ORIG" string array extra.
                ORIG = Func.Split(DB.ExecuteScalar("TmpRetail_GetOrigMis", ItemId));
            } else {
                ORIG = getIntent().getExtras().getStringArray("ORIG");
            }
            // Any field count other than seven throws, which also stops the refund button through
            // onCreate's catch.
            if (ORIG.length == 7) {

                ORIG[0] = ORIG[0].replace(".", "_");
                ORIGDOC = ORIG[0];
                // The scan path takes the original amount from field 2, the card path from field
                // 1.
                ORIGAMT = o2o ? Func.ConvertMoney(ORIG[2]) : Func.ConvertMoney(ORIG[1]);
                lbOrig.setText("原单：" + ORIG[0] + "\r\n\r\n原单金额：" + Func.ToRMB(ORIGAMT));
            } else {
                Func.ThrowExp("未获取原单信息！");
            }

        } else {
            tabPage1.setVisibility(View.VISIBLE);
            if (o2o) {
                findViewById(R.id.plScan).setVisibility(View.VISIBLE);
                findViewById(R.id.plScan2).setVisibility(View.VISIBLE);
            }
        }
        if (Func.IsNull(APPID))
            APPID = DB.GetSysVar(3022, CID);
    }

    void DoPay() throws Exception {
        Intent intent = new Intent();
        intent.setComponent
                (
                        new ComponentName("com.lilisasa.myapplication"
                                , "com.lilisasa.myapplication.MainActivity")
                );
        Bundle bundle = new Bundle();
        String indata = "";
        bundle.putString("shopid", STORE);
        bundle.putString("posNo", POS_NO);
        bundle.putString("tellerNo", TELLER_NO);
        bundle.putString("tranType", "C");
        TRAN_TYPE = "C";
        // amount in cents, zero-padded to 12 digits
        String amt = String.format("%012d", Func.ConvertInt(100 * FAMOUNT));
        bundle.putString("tranAmount", amt);
        // payType is "005" on the scan path and "001" otherwise, the same choice DoRefund makes;
        // for example FAMOUNT 12.5 is sent as "000000001250".
        bundle.putString("payType", o2o ? "005" : "001");
        bundle.putString("invoiceNo", indata);
        bundle.putString("authNo", indata);
        bundle.putString("traceNo", indata);
        bundle.putString("batchNo", indata);
        bundle.putString("tranDate", indata);
        bundle.putString("refNo", indata);
        // On the scan path the code typed or scanned into txCode goes out as scanNo; card payments
        // send it empty.
        bundle.putString("scanNo", o2o ? GetText(txCode) : "");
        bundle.putString("orderNo",  "");
        bundle.putString("misOrderNo", "");

        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

    }

    void DoSearch() throws Exception {
        String code = GetText(txCode2);
        // Rejects a merchant order number that already appears on a retail document with status 2
        // for this CID, before anything is sent.
        String masterid= DB.ExecuteScalarStr("select max(masterid) from busretail where cid=:1 and orderNo=:2 and status=2",
                CID,code);
        if (!Func.IsNull(masterid)){
            Func.ThrowExp("商户单号已用于零售单 "+masterid);
        }
        Intent intent = new Intent();
        intent.setComponent
                (
                        new ComponentName("com.lilisasa.myapplication"
                                , "com.lilisasa.myapplication.MainActivity")
                );
        Bundle bundle = new Bundle();
        String indata = "";
        bundle.putString("shopid", STORE);
        bundle.putString("posNo", POS_NO);
        bundle.putString("tellerNo", TELLER_NO);
        // Sends tranType "I" with the entered code as scanNo and payType fixed to "005", whatever
        // o2o says.
        bundle.putString("tranType", "I");
        TRAN_TYPE = "C";
        String amt = String.format("%012d", Func.ConvertInt(100 * FAMOUNT));
        bundle.putString("tranAmount", amt);
        bundle.putString("payType", "005");
        bundle.putString("invoiceNo", indata);
        bundle.putString("authNo", indata);
        bundle.putString("traceNo", indata);
        bundle.putString("batchNo", indata);
        bundle.putString("tranDate", indata);
        bundle.putString("refNo", indata);
        bundle.putString("scanNo", code);
        bundle.putString("orderNo",  "");
        bundle.putString("misOrderNo", "");

        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

    }

    void DoRefund() throws Exception {
        Intent intent = new Intent();
        intent.setComponent
                (
                        new ComponentName("com.lilisasa.myapplication"
                                , "com.lilisasa.myapplication.MainActivity")
                );
        Bundle bundle = new Bundle();
        bundle.putString("shopid", STORE);
        bundle.putString("posNo", POS_NO);
        bundle.putString("tellerNo", TELLER_NO);
        bundle.putString("tranType", "R");
        TRAN_TYPE = "R";
        // FAMOUNT is negative here, so it is multiplied by -100: -12.5 becomes 1250 cents, sent as
        // "000000001250".
        String amt = String.format("%012d", Func.ConvertInt(-100 * FAMOUNT));
        bundle.putString("tranAmount", amt);
        bundle.putString("payType", o2o ? "005" : "001");
        String invoiceNo = "", authNo = "", batchNo = "", traceNo = "", tranDate = "", refNo = "", orderNo = "", misOrderNo = "";
        // Card refunds take traceNo from ORIG[5] and split ORIG[6] on "|" into invoice, auth,
        // batch, date and reference, in the same order onActivityResult joins them into orderno;
        // ORIG[6] needs at least five parts or indexing throws.
        if (!o2o) {
            traceNo = ORIG[5];
            String refs = ORIG[6];
            String[] refl = Func.Split(refs, "|");
            invoiceNo = refl[0];
            authNo = refl[1];
            batchNo = refl[2];
            tranDate = refl[3];
            refNo = refl[4];
        } else {
            // Scan refunds keep orderNo but never send it; only ORIG[6] travels, as scanNo.
            orderNo = ORIG[4];
            misOrderNo = ORIG[6];
        }
        bundle.putString("invoiceNo", invoiceNo);
        bundle.putString("authNo", authNo);
        bundle.putString("traceNo", traceNo);
        bundle.putString("batchNo", batchNo);
        bundle.putString("tranDate", tranDate);
        bundle.putString("refNo", refNo);
        bundle.putString("scanNo", !o2o ? "" : misOrderNo);
        bundle.putString("orderNo", "");
        bundle.putString("misOrderNo", "");
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

    }

    /**
     * Writes a request and its log text under the current CID through the APILOG_ADD2 procedure.
     */
    void AddLog(String req, String log) throws Exception {
        DB.ExecuteNonQuery("APILOG_ADD2", CID, req, log);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any non-OK result, including a cancelled scan, throws and shows a warning without
            // touching the database.
            if (resultCode != RESULT_OK) {
                Func.ThrowExp("返回失败");
            }

            // Request codes 22 and 23 come from DoScan; the scanned text fills the matching field
            // and the next step starts at once.
            if (requestCode == 22) {
                Bundle bundle = data.getExtras();
                String scanResult = Func.ConvertStr(bundle.getString("result"));
                txCode.requestFocus();
                txCode.setText(scanResult);
                DoPay();
            } else if (requestCode == 23) {
                Bundle bundle = data.getExtras();
                String scanResult = Func.ConvertStr(bundle.getString("result"));
                txCode2.requestFocus();
                txCode2.setText(scanResult);
                DoSearch();
            } else if (data != null) {
                Bundle bundle = data.getExtras();
                // Missing extras become empty strings through ConvertStr before trimming.
                String respCode = Func.ConvertStr(bundle.getString("respCode")).trim();
                String invoiceNo = Func.ConvertStr(bundle.getString("invoiceNo")).trim();
                String authNo = Func.ConvertStr(bundle.getString("authNo")).trim();
                String traceNo = Func.ConvertStr(bundle.getString("traceNo")).trim();
                String batchNo = Func.ConvertStr(bundle.getString("batchNo")).trim();
                String tranDate = Func.ConvertStr(bundle.getString("tranDate")).trim();
                String refNo = Func.ConvertStr(bundle.getString("refNo")).trim();
                String orderNo = Func.ConvertStr(bundle.getString("orderNo")).trim();
                String misOrderNo = Func.ConvertStr(bundle.getString("misOrderNo")).trim();
                String mid = Func.ConvertStr(bundle.getString("mid")).trim();
                String tid = Func.ConvertStr(bundle.getString("tid")).trim();
                String cardNo = Func.ConvertStr(bundle.getString("cardNo")).trim();
                String tranAmount = Func.ConvertStr(bundle.getString("tranAmount")).trim();


                // Only respCode "00" counts as success and updates the tmpretail row; any other
                // code throws, so the screen stays open.
                if (respCode.equals("00")) {
                    String s = "";
                    if (o2o) {
                        // The scan path stores mistype 4 and a summary of mid, tid, TRAN_TYPE,
                        // amount, date, both order numbers, POS and teller joined by "|".
                        s = mid + "|" + tid + "|" + TRAN_TYPE + "|" + tranAmount + "|" + tranDate + "|" + orderNo + "|" + misOrderNo + "|" + POS_NO + "|" + TELLER_NO;
                        DB.ExecuteScalarStr("update tmpretail set refno=:1,traceNo=:2,orderno=:3,misout=:4,mistype=4 where id=:5", tranDate, traceNo, orderNo, s, ItemId);
                    } else {
                        s = mid + "|" + tid + "|" + cardNo + "|" + TRAN_TYPE + "|" + tranAmount + "|" + tranDate + "|" + refNo + "|" + POS_NO + "|" + TELLER_NO;
                        // The card path stores mistype 3, puts cardNo and refNo in the summary,
                        // and puts the invoice, auth, batch, date and reference into orderno
                        // joined by "|".
                        DB.ExecuteScalarStr("update tmpretail set refno=:1,traceNo=:2,orderno=:3,misout=:4,mistype=3 where id=:5", tranDate, traceNo, invoiceNo + "|" + authNo + "|" + batchNo + "|" + tranDate + "|" + refNo, s, ItemId);
                    }
                    ShowToast("交易成功");
                    // Returns 1 with the amount and invoice number to the calling screen and
                    // closes it.
                    SetResultClose(1, Func.ConvertStr(FAMOUNT), invoiceNo);
                } else {
                    // respCode_str is shown when the reply carries one; otherwise the raw respCode
                    // becomes the warning text.
                    String respCode_str = bundle.getString("respCode_str");
                    if (Func.IsNull(respCode_str)) {
                        respCode_str = respCode;
                    }
                    Func.ThrowExp(respCode_str);
                }
            } else {
                Func.ThrowExp("交易失败");
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Non-numeric input goes through ConvertInt like any other code; only 1 and 2 have text, and
     * every other code returns an empty string.
     */
    public String GetMsg(String code) {
        switch (Func.ConvertInt(code)) {
            case 1:
                return "查发卡行";
            case 2:
                return "查发卡行的特殊条件";
        }

        return "";
    }

    @Override
    public void onClick(View v) {
        try {
            // Both cancel buttons and the home button return -1 to the caller; any exception from
            // a launch shows as a warning.
            switch (v.getId()) {
                case R.id.btCancel:
                case R.id.btCancel3:
                    SetResultClose(-1);
                    break;
                case R.id.btScan:
                    DoScan(22);
                    break;
                case R.id.btPay:
                    DoPay();
                    break;
                case R.id.btRefund:
                    DoRefund();
                    break;
                case R.id.btScan2:
                    DoScan(23);
                    break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * res becomes the request code that onActivityResult uses to choose between filling txCode and
     * paying (22) or filling txCode2 and searching (23).
     */
    void DoScan(int res) {
        Func.DoScan(this, res);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes with -1 before the superclass handles the item.
        switch (item.getItemId()) {
            case android.R.id.home:
                SetResultClose(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
