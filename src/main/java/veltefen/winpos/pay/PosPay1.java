/*
 * Collects a payment by voucher or card number, where the number is checked on the server before
 * the amount can be confirmed. onCreate calls OnLoadView, OnLoad, and OnLoaded in that order, so
 * subclasses can swap the layout and add setup. The OK button stays disabled until btChk_Click has
 * passed, and it is disabled again whenever the number field regains focus. The amount is capped
 * by GetMax. The result is 1 with the formatted amount and the document number, or -1 on cancel.
 */
package veltefen.winpos.pay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataTable;
import veltefen.common.util.Triobject;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosPay1 extends FormBase implements View.OnClickListener {
    protected EditText txDocNo, txPass, nPrice;
    protected Button btOK;
    protected TextView lbRst;
    protected String Type;
    protected boolean Password;
    /**
     * maxPrice is the limit the server returns for the checked document, and needPay is the amount
     * still to pay, taken from the launching Price. maxPrice starts at 0, so nothing can be
     * accepted before a check.
     */
    protected double maxPrice = 0, needPay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(OnLoadView());
            OnLoad();
            OnLoaded();
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * 加载自定义的xml.ayout布局文件
     *
     * @return
     */
    protected int OnLoadView() {
        return R.layout.poscard;
    }

    /**
     * 加载界面初始化控件
     */
    protected void OnLoad() {

        txDocNo = (EditText) findViewById(R.id.txDocNo);
        txPass = (EditText) findViewById(R.id.txPass);
        nPrice = (EditText) findViewById(R.id.nPrice);
        btOK = (Button) findViewById(R.id.btOK);
        lbRst = (TextView) findViewById(R.id.lbRst);
        txDocNo.setSelectAllOnFocus(true);
        nPrice.setSelectAllOnFocus(true);
        txDocNo.requestFocus();
        // Re-entering the number field disables OK, which forces a new check for an edited number.
        txDocNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    btOK.setEnabled(false);
            }
        });
        btOK.setEnabled(false);

        Func.ToUpper(txDocNo);
        Func.OnlyNumber(nPrice);

        // 赋值操作
        String price = getIntent().getExtras().getString("Price");
        Type = getIntent().getExtras().getString("Type");
        Password = getIntent().getExtras().getBoolean("Password");
        // The same Price string fills the amount box and sets needPay, so the default amount is
        // the full amount due.
        needPay = Func.ConvertMoney(price);
        nPrice.setText(price);

        SetTitle(Type, R.drawable.back);
    }

    /**
     * OnLoad完成事件
     */
    protected void OnLoaded() {

    }

    public double GetPrice() {
        return Func.ConvertMoney(nPrice.getText().toString());
    }

    public String GetDocNo() {
        return Func.ToUpperVal(txDocNo);
    }

    /**
     * Returns the smaller of the server limit and the amount due. For example, a limit of 50
     * against 80 due allows 50, and a limit of 120 against 80 due allows 80.
     */
    public double GetMax() {
        return maxPrice < needPay ? maxPrice : needPay;
    }

    /**
     * Accepts only a non-empty number and an amount no larger than GetMax. The amount is returned
     * formatted with two decimals.
     */
    protected void btOK_Click() {
        double max = GetMax();
        if (Func.IsNull(GetDocNo()))
            ShowWarning("请输入" + Type);
        else if (GetPrice() > max)
            ShowWarning("付款要在 0 - " + max + " 之间！");
        else
            SetResultClose(1, Func.DFormat(GetPrice(), "0.00"), GetDocNo());
    }

    protected void btChk_Click() {
        if (txDocNo.getText().toString().length() == 0) {
            ShowWarning("请输入编号！");
            return;
        }

        // rst is both the message shown in lbRst and the decision: only text beginning with the
        // valid marker enables OK.
        String rst = "";
        PosPay posPay = PosPay.Instance();
        try {
            // A number already used by another payment on this sale is rejected locally, and the
            // server check is skipped. The message names the earlier payment's First value.
            for (Triobject tri : posPay.ArPayed())
                if (txDocNo.getText().toString().equals(tri.Second())) {
                    rst = "无效：本单已用 " + tri.First();
                }

            // 已用的单据不再校验
            if (rst.length() == 0) {
                int Id = Func.ConvertInt(posPay.SelPayType().Tag());
                // The procedure to run is the selected pay type's Third value from its ninth
                // character on. It is called with the current item, the pay type id from Tag, the
                // number, and the amount, and it must return a row with MSG and AMT.
                String p = Func.ConvertStr(posPay.SelPayType().Third()).substring(8);
                DataTable dt = DB.ExecuteDataTable(p, PosMain.Instance().ItemId, Id, GetDocNo(), GetPrice());
                rst = dt.opt(0).get("MSG");
                maxPrice = dt.opt(0).getMoney("AMT");
            }
        } catch (Exception ex) {
            // A failed lookup is shown as its error message in red and leaves OK disabled.
            rst = Func.GetErrMsg(ex);
        }

        if (rst.startsWith("有效")) {
            // On a valid number, the amount is reset to the allowed maximum and selected, so the
            // cashier can overwrite it directly.
            nPrice.setText(Func.DFormat(GetMax(), "0.00"));
            btOK.setEnabled(true);
            nPrice.requestFocus();
            nPrice.selectAll();
            lbRst.setTextColor(Color.BLACK);
        } else
            lbRst.setTextColor(Color.RED);
        lbRst.setText(rst);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btOK:
                    btOK_Click();
                    break;
                case R.id.btCancel:
                    SetResultClose(-1);
                    break;
                case R.id.btScan:
                    Func.DoScan(this);
                    break;
                case R.id.btChk:
                    btChk_Click();
                    break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scan result fills the number and runs the check at once. Other results are passed to
        // the base class.
        if ((requestCode == 22) && (resultCode == RESULT_OK)) {
            try {
                String scanResult = data.getExtras().getString("result"); // 扫描窗口关闭后返回的数据
                txDocNo.requestFocus();
                txDocNo.setText(scanResult);
                this.btChk_Click();
            } catch (Exception e) {
                ShowWarning(e);
            }
        } else {
            try {
                super.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                ShowWarning(e);
            }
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
