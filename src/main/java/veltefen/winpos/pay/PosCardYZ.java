/*
 * Replaces the card check with an HTTP lookup. It first refuses a number already used in this
 * bill, then posts the number and the amount owed. On success it takes the reply's scale as
 * maxPrice, prefills the capped amount and enables OK. Any failure, including an unsuccessful
 * reply, is shown in red and leaves OK unchanged.
 */
package veltefen.winpos.pay;

import android.graphics.Color;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.util.JsonOut;
import veltefen.common.util.Triobject;

public class PosCardYZ extends PosCard implements View.OnClickListener{

    @Override
    protected void btChk_Click(){
        if(txDocNo.getText().toString().length()==0){
            ShowWarning("请输入编号！");
            return;
        }
        PosPay posPay = PosPay.Instance(); 
        JsonOut jsout;
        try{
            for(Triobject tri : posPay.ArPayed()){  //判断本单是否已使用
                if( txDocNo.getText().toString().equals(tri.Second())){
                    Func.ThrowExp("无效：本单已用 ");
                }
            } 
            jsout = DB.PostHttp("YZHttp","GetGift",CID,GetDocNo(),needPay);   
            if(!jsout.success)
                Func.ThrowExp(jsout.error); 
            maxPrice = Func.ConvertMoney(jsout.scale); 
            nPrice.setText(Func.DFormat(GetMax(),"0.00"));
            btOK.setEnabled(true);
            nPrice.requestFocus();
            nPrice.selectAll();
            lbRst.setText("可以使用");
            lbRst.setTextColor(Color.BLACK );
        }catch(Exception ex){
            lbRst.setText(Func.GetErrMsg(ex));
            lbRst.setTextColor(Color.RED);
        }
    }
}
