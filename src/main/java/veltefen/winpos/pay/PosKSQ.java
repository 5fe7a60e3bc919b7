/*
 * Checks a voucher scanned or typed into the inherited card form against the KSHttp service, then
 * applies it as a discount. OnLoaded opens the scanner as soon as the form loads. btChk_Click
 * sends the voucher with the cached store POI id from GetPoiId and takes the first returned code
 * that PosPay has not already recorded. It then sets the maximum discount and submits through
 * btOK_Click.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.JsonOut;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;

import java.util.HashMap;

public class PosKSQ extends PosCard implements View.OnClickListener {
    /**
     * A static cache of store id to POI id, shared by all instances and never cleared. A changed
     * DEFSTORE value is therefore seen only after the process restarts.
     */
    static HashMap<Integer, String> poi_id = null;

    @Override
    protected void OnLoaded() {
        super.OnLoaded();
        Func.DoScan(this);
    }

    /**
     * Looks up the POI id for the current store once and caches it. An empty value throws and is
     * not cached, so the next call queries again.
     */
    public static String GetPoiId() throws Exception {
        int storeid = PosMain.Instance().StoreId;
        if (poi_id == null)
            poi_id = new HashMap<Integer, String>();
        if (!poi_id.containsKey(storeid)) {
            String id = FormBase.DB.ExecuteScalarStr("select KSPOIID from DEFSTORE where Id=:1", storeid);
            if (Func.IsNull(id))
                Func.ThrowExp("请先到店仓维护中配置快手门店Id");
            else {
                poi_id.put(storeid, id);
            }
        }
        return poi_id.get(storeid);
    }

    @Override
    protected boolean IsUpper() {
        return false;
    }

    @Override
    protected void btChk_Click() {
        if (txDocNo.getText().toString().length() == 0) {
            ShowWarning("请输入券号！");
            return;
        }
        PosPay pos = PosPay.Instance();
        try {
            String docno = Func.Trim(txDocNo.getText().toString(), " ");
            // The request sends the typed voucher number and needPay as text, along with system
            // variables 5202 and 5203 and the current item id.
            JsonOut jsout = DB.PostHttp("KSHttp", "prepare", CID, GetPoiId(), PosMain.Instance().ItemId,
                    FM.GetSysVar(5202), FM.GetSysVar(5203), docno, needPay + "");
            if (!jsout.success)
                Func.ThrowExp(jsout.error);
            boolean flag = false;
            // The first data table lists the codes covered by the voucher. cnt is kept only for
            // the error message when all of them are already used.
            int cnt = jsout.data.opt(0).Count();
            for (DataRow row : jsout.data.opt(0)) {
                // Strips ".00" so that a code returned as a number matches the keys stored in
                // DocThird.
                String id = row.opt(0).replace(".00", "");
                if (pos.DocThird().containsKey(id))
                    continue;
                txDocNo.setText(id);
                // Recording the code in PosPay makes a second check of the same voucher skip it
                // and take the next unused code.
                pos.DocThirdAdd(id, jsout.scale);
                flag = true;
                break;
            }
            if (!flag)
                Func.ThrowExp("无效：本券 " + cnt + " 份券码都已选");
            // 更新可抵折扣金额
            maxPrice = Func.ConvertMoney(jsout.error);
            // The reply reuses the error field for the voucher value when successful. maxPrice is
            // set from it before GetMax fills the price.
            nPrice.setText(Func.DFormat(GetMax(), "0.00"));
            // 更新状态
            btOK.setEnabled(true);
            nPrice.requestFocus();
            nPrice.selectAll();
            lbRst.setText("可以使用，券价值 " + jsout.error);
            lbRst.setTextColor(Color.BLACK);
            // Submits at once after a valid check, so the cashier does not have to press OK
            // separately.
            btOK_Click();
        } catch (Exception ex) {
            lbRst.setText(Func.GetErrMsg(ex));
            lbRst.setTextColor(Color.RED);
        }
    }

}
