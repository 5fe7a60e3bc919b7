/*
 * Checks a coupon through an HTTP "prepare" call tied to the current store's configured POI id,
 * then claims the first code in the reply that PosPay has not already claimed. This lets one
 * coupon with several codes pay several times. GetPoiId caches the id per store in a static map
 * shared by all instances. A store with no configured id raises an error and is not cached, so it
 * is queried again on the next call.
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

public class PosDYQ extends PosCard implements View.OnClickListener{
	static HashMap<Integer,String> poi_id = null;
	public static String GetPoiId()throws Exception{
		int storeid = PosMain.Instance().StoreId;
		if(poi_id==null)
			poi_id  = new HashMap<Integer,String>();
		if(!poi_id.containsKey(storeid)){
			String id =  FormBase.DB.ExecuteScalarStr("select DYPOIID from DEFSTORE where Id=:1",storeid);
			if(Func.IsNull(id))
				Func.ThrowExp("请先到店仓维护中配置抖音门店Id");
			else
				poi_id.put(storeid, id);
		}
		return poi_id.get(storeid);
	}
	@Override
	protected boolean IsUpper(){ 
		// Codes are kept as typed instead of being upper-cased.
		return false;
	}
    @Override
    protected void btChk_Click(){
        if(txDocNo.getText().toString().length()==0){
            ShowWarning("请输入券号！");
            return;
        }
        try{
        	String docno = Func.Trim(txDocNo.getText().toString()," ");
            JsonOut jsout = DB.PostHttp("DYHttp","prepare",CID,GetPoiId(),PosMain.Instance().ItemId,docno,needPay+"");                                                                      
            if(!jsout.success)
                Func.ThrowExp(jsout.error); 
            boolean flag  = false;
            int cnt = jsout.data.opt(0).Count();
            for(DataRow row :jsout.data.opt(0)){
            	// The first column, with any ".00" removed, is the code. If the reply holds 3
            	// codes and all are already claimed, the loop ends without a match and the error
            	// reports 3.
            	String id = row.opt(0).replace(".00", "");
            	if(!PosPay.Instance().DocThird().containsKey(id)){
            		txDocNo.setText(id);
            		PosPay.Instance().DocThirdAdd(id, jsout.scale);
            		flag = true;
            		break;
            	}
            }
            if(!flag)
                Func.ThrowExp("无效：本券 "+cnt+" 份券码都已选");
            // On success the coupon value is read from the reply's error field and used as the
            // ceiling.
            maxPrice = Func.ConvertMoney(jsout.error); 
            nPrice.setText(Func.DFormat(GetMax(),"0.00"));
            btOK.setEnabled(true);
            nPrice.requestFocus();
            nPrice.selectAll();
            lbRst.setText("可以使用，券价值 "+jsout.error);
            lbRst.setTextColor(Color.BLACK );
        }catch(Exception ex){
            lbRst.setText(Func.GetErrMsg(ex));
            lbRst.setTextColor(Color.RED);
        }
    }

}
