/*
 * Adds text-message verification to the card check. After the base check succeeds, OK is disabled
 * again and the card's bound mobile number is read. Once the cashier confirms, SendSms issues a
 * code and reveals the code row. Pressing Enter in that field runs btSms_KeyUp, which verifies the
 * code and re-enables OK only when no error is raised. The password field is reused as the
 * digits-only code field.
 */
package veltefen.winpos.pay;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import veltefen.common.Func;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class PosCardSms extends PosCard implements View.OnClickListener {

    @Override
    protected void OnLoaded(){
        lbRst.setText("点击校验在线判断有效性...并发送验证码，收到验证短信后，输入验证码即可支付");
        SetText(findViewById(R.id.lbPass),"输入验证码");
        Func.OnlyNumber(txPass);
        //回车
        txPass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                  try {
                    // Enter on key down submits the code; returning false still lets the field
                    // handle the key itself.
                    btSms_KeyUp();
                  } catch (Exception e) {
                      Func.UI.ShowWarning(e);
                  }
                  break;
                default:
                  break;
               }
              }
              return false;
            }
        });
    }
    void btSms_KeyUp(){
        try{     
            PosMain pos = PosMain.Instance(); 
            // The code counts as verified when the procedure returns without throwing; an
            // exception leaves OK disabled and shows the error in red.
            DB.ExecuteNonQuery("PosCardChkSms",pos.ItemId, GetText(this.txDocNo),GetText(txPass)) ;
            btOK.setEnabled(true);
            lbRst.setTextColor(Color.BLACK);
            lbRst.setText("储值卡手机号验证成功");
        }catch(Exception ex){
            btOK.setEnabled(false);
            lbRst.setTextColor(Color.RED);
            lbRst.setText(Func.GetErrMsg(ex));
        } 
          
    }
    
    
    @Override
    protected void btChk_Click(){
        
        try{ 
            super.btChk_Click();
            if(btOK.isEnabled()){
                // OK stays disabled until the texted code is verified, even though the base check
                // passed.
                btOK.setEnabled(false);
                final String mobil =   DB.ExecuteScalarStr("select MOBIL from defcard where cid=:1 and docno=:2",CID,GetText(this.txDocNo)) ;
                // Only an all-digit, 11-character mobile number gets the send prompt; anything
                // else raises an error that the catch below shows in red.
                if(Func.IsDigital(mobil)&&mobil.length()==11){
                    this.ShowQuestion(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	SendSms(mobil);
                        } }, "需要短信验证，是否给 "+mobil+" 发送验证码" );
                }else{
                    Func.ThrowExp("储值卡绑定的手机号有误："+mobil);
                } 
            }
        }catch(Exception ex){
            lbRst.setTextColor(Color.RED);
            lbRst.setText(Func.GetErrMsg(ex));
        }
    }
    void SendSms(String mobil){
        String str ;
        try{
            String id = DB.ExecuteScalar("SmsSend_vcode",CID,mobil,"储值卡验证");
            // A non-empty code id is posted for sending, and a non-empty scale in that reply is
            // raised as an error message.
            if(!Func.IsNull(id)){
                 str = DB.PostHttp("SmsSends",id).scale; 
                 if(!Func.IsNull(str))
                    Func.ThrowExp(str);;
            }else{
                Func.ThrowExp("验证码生成失败");
            }
            lbRst.setTextColor(Color.BLACK);
            lbRst.setText("验证码已发送，如未收到，请管理员查看消息平台-消息发送");
            Func.SetVis(trPass);
            txPass.requestFocus();
            txPass.selectAll();
        }catch(Exception ex){
            lbRst.setTextColor(Color.RED);
            lbRst.setText(Func.GetErrMsg(ex));
        }
    } 
}
