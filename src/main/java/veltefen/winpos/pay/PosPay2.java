/*
 * Lets the cashier pick a document from a list loaded from the server instead of typing and
 * checking a number, reusing the amount and result logic of PosPay1. The list is loaded once in
 * OnLoaded with the same procedure derivation as PosPay1's check, but without a document number.
 * Selecting an entry takes the place of the check: it shows the entry's message, sets the limit,
 * and enables OK. Because there is no check step, the already-used test is done when OK is
 * pressed.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.common.util.Triobject;
import veltefen.control.ComboBoxFlat;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosPay2 extends PosPay1 implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * dt holds the loaded rows, and each row needs DocNo, Title, MSG, and AMT. onItemSelected
     * looks rows up by DocNo.
     */
    DataTable dt = null;
    ComboBoxFlat cmbDoc = null;

    @Override
    protected int OnLoadView() {
        return R.layout.posvipact;
    }

    @Override
    protected void OnLoaded() {
        // The typed-number row is hidden and the label is changed, because the document now comes
        // only from cmbDoc.
        try {
            ((TextView) findViewById(R.id.lbAct)).setText("选择");
            Func.SetVis(findViewById(R.id.trDocNo), false);
            cmbDoc = (ComboBoxFlat) findViewById(R.id.cbAct);
            cmbDoc.setOnItemSelectedListener(this);
            PosPay pay = PosPay.Instance();
            int Id = Func.ConvertInt(pay.SelPayType().Tag());
            String p = Func.ConvertStr(pay.SelPayType().Third())
                    .substring(8);
            // The available documents depend on the current item, the selected pay type id, and
            // the amount due.
            dt = DB.ExecuteDataTable(p, PosMain.Instance().ItemId, Id,
                    GetPrice());
            // Each row adds DocNo as the stored value and Title as the shown text.
            for (DataRow dr : dt)
                cmbDoc.ItemsAdd(dr.get("DocNo"), dr.get("Title"));
            cmbDoc.SelectedIndex(0);
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    public double GetPrice() {
        return Func.ConvertMoney(nPrice.getText().toString());
    }

    public String GetDocNo() {
        // Returns an empty number when nothing is selected, so btOK_Click treats it as missing.
        return (cmbDoc.SelectedIndex() > -1) ? cmbDoc.SelectedValue() : "";
    }

    public double GetMax() {
        return maxPrice < needPay ? maxPrice : needPay;
    }

    protected void btOK_Click() {
        double max = GetMax();
        if (Func.IsNull(GetDocNo()))
            ShowWarning("请输入" + Type);
        else if (GetPrice() > max)
            ShowWarning("付款要在 0 - " + max + " 之间！");
        else {
            PosPay posPay = PosPay.Instance();
            // The same duplicate test that PosPay1 runs during its check is run here before
            // returning, so a document already used on this sale cannot be accepted twice.
            for (Triobject tri : posPay.ArPayed())
                if (GetDocNo().equals(tri.Second())) {
                    ShowWarning("无效：本单已用 " + tri.First());
                    return;
                }
            SetResultClose(1, Func.DFormat(GetPrice(), "0.00"),
                    GetDocNo());
        }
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
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The selected entry's row is found again by its DocNo. Its AMT becomes the new limit, and
        // the amount box is refilled with GetMax.
        DataRow dr = dt.Select("DocNo", cmbDoc.SelectedValue()).opt(0);
        lbRst.setText(dr.get("MSG"));
        lbRst.setTextColor(Color.BLACK);
        maxPrice = Func.ConvertMoney(dr.getMoney("AMT"));
        nPrice.setText(Func.DFormat(GetMax(), "0.00"));
        nPrice.requestFocus();
        nPrice.selectAll();
        btOK.setEnabled(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
