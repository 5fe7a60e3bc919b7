/*
 * Collects a card or coupon number and a payment amount for one payment type, checks the number,
 * and returns both to the caller. onCreate runs OnLoadView, OnLoad and OnLoaded in that order, so
 * subclasses change the layout or setup through these hooks and replace btChk_Click with their own
 * check. A successful check sets maxPrice and enables OK. btOK_Click then limits the amount to the
 * smaller of maxPrice and the amount still owed, and closes with the formatted amount and the
 * number. Scanning and picking a coupon from a list both feed the number into the same check.
 */
package veltefen.winpos.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.Triobject;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

public class PosCard extends FormBase  implements View.OnClickListener{

    protected TableRow trPass;
    protected EditText txDocNo;
    protected EditText txPass;
    protected EditText nPrice;
    protected TextView lbDocNo;
    protected TextView lbPrice;
    protected Button btOK;
    protected Button btSel;
    protected TextView lbRst;
    /**
     * Read from the launching intent; when true the number field is masked and is not forced to
     * upper case.
     */
    protected boolean Password;
    /**
     * Ceiling set by the last successful check; it stays 0 until then, so GetMax returns 0 before
     * any check.
     */
    protected double maxPrice = 0;
    /**
     * Amount still owed, parsed from the "Price" extra; it is the other bound on the payable
     * amount.
     */
    protected double needPay = 0;
    protected String Type;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.setContentView(OnLoadView());
            OnLoad();
            OnLoaded();
        }catch(Exception ex){
            ShowWarning(ex);
        }
    }
    protected int OnLoadView(){
        return R.layout.poscard;
    }
    protected void OnLoad(){
        trPass = (TableRow)findViewById(R.id.trPass);
        txDocNo = (EditText)findViewById(R.id.txDocNo);
        txPass= (EditText)findViewById(R.id.txPass);
        nPrice = (EditText)findViewById(R.id. nPrice);
        lbDocNo= (TextView)findViewById(R.id.lbDocNo);
        lbPrice = (TextView)findViewById(R.id.lbPrice);
        btOK = (Button)this.findViewById(R.id.btOK);
        btSel = (Button)this.findViewById(R.id.btSel);
        lbRst = (TextView)findViewById(R.id.lbRst);
        
        txDocNo.setSelectAllOnFocus(true);
        nPrice.setSelectAllOnFocus(true);
        txDocNo.requestFocus();
        // Any return to the number field disables OK, so a changed number must be checked again
        // before paying.
        txDocNo.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    btOK.setEnabled(false);
            }
        });
        btOK.setEnabled(false);
        Func.OnlyNumber(nPrice);
        // The launching intent must carry extras with "Price", "Type" and "Password"; an exception
        // thrown here is shown as a warning by onCreate.
        String price = getIntent().getExtras().getString("Price");
        Type =  getIntent().getExtras().getString("Type");
        Password =  getIntent().getExtras().getBoolean("Password");
        if(Password){
            Func.PassWord(txDocNo);
        }
        needPay = Func.ConvertMoney(price);
        
        nPrice.setText(price);
        
        //消费券支持选择
        if(PosPay.Instance().SelPayType().First().equals("消费券")){
            if(PosMain.Instance().VipId>0)
                Func.SetVis(btSel);
        }
        SetTitle(Type, R.drawable.back);
    }
    
    protected void OnLoaded(){
        // The password row appears only for the stored-value card type, and only when system flag
        // 3972 is on.
        if(Type.equals("储值卡") && FM.GetSysFlg(3972))
            trPass.setVisibility(View.VISIBLE);
        if(!Password && IsUpper())
            Func.ToUpper(txDocNo);
    }
    
    protected boolean IsUpper(){
        return true;
    }
    
    public double GetPrice(){
         return Func.ConvertMoney(nPrice.getText().toString());
    }
    
    public String GetDocNo(){
         // Returns the upper-cased value when IsUpper holds and the trimmed text otherwise, so
         // subclasses returning false keep the case as typed.
         return IsUpper()? Func.ToUpperVal(txDocNo) : txDocNo.getText().toString().trim();
    }
    
    public double GetMax(){
        // Smaller of the checked ceiling and the amount owed: maxPrice 50 with needPay 80 gives
        // 50, and maxPrice 120 gives 80.
        return maxPrice<needPay ? maxPrice : needPay;
    }
    
    //付款
    protected void btOK_Click(){ 
        double amt = GetMax();
        // With GetMax at 50, an entry of 60 or -1 is refused and the form stays open; anything
        // from 0 to 50 passes.
        if(GetPrice()>amt || GetPrice()<0){
            ShowWarning("付款要在 0 - " + amt + " 之间！");
            return ;
        }
        // Result code 1 carries the amount formatted to two decimals plus the number; the cancel
        // paths close with -1.
        SetResultClose(1,Func.DFormat(GetPrice(),"0.00"),GetDocNo());
    } 
  //查询 
    protected void btChk_Click(){
        if(txDocNo.getText().toString().length()==0){
            ShowWarning("请输入编号！");
            return;
        }
        String rst = "";
        PosPay posPay = PosPay.Instance(); 
        try{
            int payType = Func.ConvertInt(posPay.SelPayType().Tag());
            // There is no break, so with several matches the last one sets the message; any match
            // leaves rst non-empty and skips the database check.
            for(Triobject tri : posPay.ArPayed()){  //判断本单是否已使用
                if( txDocNo.getText().toString().equals(tri.Second())){
                    rst = "无效：本单已用 "+ tri.First() ;
                }
            }
            // When flag 3971 is on, any earlier payment with a non-empty number and a different
            // pay type tag makes this one invalid, replacing the earlier message.
            if(FM.GetSysFlg(3971)){
	            for(Triobject tri : posPay.ArPayed()){  //判断同类型
	            	if(payType!=Func.ConvertInt(tri.Tag()) && !tri.Second().equals(""))
	            		rst = "无效：卡券同类才能一起用！";
	            }
            }
            if (rst.equals("")){
                String pass = txPass.getText().toString(); 
                // Uses the by-id procedure when it exists and passes the item id; otherwise the
                // other procedure gets the store and member ids. Both receive the upper-cased
                // number and the encrypted password text.
                if(Func.HasProc("POSCARDCHKBYID"))
                    rst =   DB.ExecuteScalar("PosCardChkById",UserId,Func.ToUpperVal(txDocNo),Func.Encrypt(pass),payType,PosMain.Instance().ItemId);
                else
                    rst =   DB.ExecuteScalar("PosCardChk",UserId,Func.ToUpperVal(txDocNo),Func.Encrypt(pass),payType, PosMain.Instance().StoreId,PosMain.Instance().VipId);
            }
        }catch(Exception ex){
            // The error text becomes the message and does not pass the valid-prefix test, so it is
            // shown in red.
            rst = Func.GetErrMsg(ex) ;
        }
        // A valid reply is split into fields. The first is shown, the second becomes the number
        // field's tag, and the third sets maxPrice; missing fields fall back to the upper-cased
        // number and 0.
        if (rst.startsWith("有效")){
            String[] ss = Func.Split(rst);
            rst = ss[0];
            txDocNo.setTag(ss.length>1? Func.ConvertStr(ss[1]):Func.ToUpperVal(txDocNo));
            maxPrice =  ss.length>2? Func.ConvertMoney(ss[2]):0;
            double price = ss.length>3? Func.ConvertMoney(ss[3]):0;
            
            String chk = "";
            if(Func.IsNull(chk)){
                // Prefills the capped amount and moves focus there so the cashier can lower it
                // before pressing OK.
                nPrice.setText(Func.DFormat(GetMax(),"0.00"));
                btOK.setEnabled(true);
                nPrice.requestFocus();
                nPrice.selectAll();
                lbRst.setTextColor(Color.BLACK );
            }else{
                lbRst.setTextColor(Color.RED);
                rst = chk;
            }
        }else
            lbRst.setTextColor(Color.RED);
        lbRst.setText(rst);
    }
    
    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()) {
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
            case R.id.btSel:
                // names and docs are filled in step, so the dialog index which selects the
                // matching document number.
                final List<String> names = new ArrayList<String>();
                final List<String> docs = new ArrayList<String>();
                DataSet ds = DB.ExecuteTrans("PosGift_Get",PosMain.Instance().ItemId,PosPay.Instance().FAmount);
                // Rows are read only when the returned set holds exactly one table; otherwise the
                // dialog opens with no items.
                if(ds.getCount()==1){
                    for(DataRow dr : ds.opt(0)){
                        names.add(dr.get("Title")+" 面值："+dr.get("amount") );
                        docs.add(dr.get("DOCNO"));
                    } 
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);     
                builder.setTitle(Func.StrConv("选择消费券"))     
                       .setItems(Func.ToStrings(names), new AlertDialog.OnClickListener(){  
                            
                        @Override  
                        public void onClick(DialogInterface dialog, int which) {  
                            GiftSel(docs.get(which)); 
                                
                        }  
                    });
               AlertDialog ad = builder.create();  
               ad.show();  
               break;
            default:
                break;
            }
        }catch(Exception ex){
            ShowWarning(ex);
        }
    }
    /**
     * Choosing a coupon checks it and pays at once if the check passes. btOK_Click still applies
     * the amount range check.
     */
    void GiftSel(String docno){
        if(Func.IsNull(docno)) 
            return; 
        this.txDocNo.setText(docno); 
        // Disabling first means OK is enabled afterwards only if this check succeeded.
        btOK.setEnabled(false);
       //校验
       btChk_Click();
       //自动付款
       if(btOK.isEnabled())
           btOK_Click();
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        try{
            // Only a successful result with request code 22 counts as a scan. Its "result" extra
            // replaces the number, which is then checked at once.
            if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
                String scanResult = data.getExtras().getString("result");
                txDocNo.requestFocus();
                txDocNo.setText(scanResult);
                btChk_Click(); 
                return;
            }else
                super.onActivityResult(requestCode, resultCode, data);
        }catch(Exception ex){
            ShowWarning(ex);
        }
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {   
        switch (item.getItemId()) {
            // The toolbar back arrow closes with -1, the same result as the cancel button.
            case android.R.id.home:
                SetResultClose(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
