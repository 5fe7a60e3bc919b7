/*
 * Runs the point-of-sale payment screen for one sale. It loads pay types from PosMain and
 * pre-fills the amount still due. It collects payment lines in arPayed, while Payed keeps their
 * rounded total. For a return (negative FAmount), LoadPayRet rebuilds refundable lines from
 * TmpRetailDtPayRet into arPayRet and turns them into negative payment lines. Choosing a pay type
 * that has an extension class opens a child screen, and its result (request code 19, 20 or 21)
 * comes back through onActivityResult into POSPay. On confirmation, btOK_Click verifies coupon
 * lines over HTTP, then rewrites the three Tmp pay tables for MasterId in one DECLARE/BEGIN/END
 * block and closes with result 1.
 */
package veltefen.winpos.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.JsonOut;
import veltefen.common.util.Triobject;
import veltefen.common.util.Triobjects;
import veltefen.control.ComboBoxFlat;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both listener interfaces itself: onClick dispatches buttons by view id, and
 * onCheckedChanged dispatches the two checkboxes by reference.
 */
public class PosPay extends FormBase implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
	static List<String> CLASSEX = Arrays.asList(new String[]{"PosWxPay", "PosAliPay", "PosUmsPay", "PosMisPay"});
	public DataTable DtExp;
	/**
	 * Sale id read from the launch arguments; it is used in the TmpRetailDtPayRet lookup, in the
	 * GETPOSPAYCHK call and as the p1 bind of the final write.
	 */
	public int MasterId;
	/**
	 * Amount due, read from the arguments. A negative value marks a return: it switches LoadPayRet
	 * and LoadPayedEx into refund handling and makes POSPay skip its overpay checks.
	 */
	public double FAmount;

	private Button btOK;
	private Button btPayReset;
	private Button btCancel;
	private CheckBox chkNoPayRet;
	private CheckBox chkCardNo;		//显示付款时刷卡信息
	private EditText txPay;
	private ComboBoxFlat cbPayType;
	private TextView txPayback;
	private TextView txPayLeft;
	private TextView txPayed;
	private TextView txSum;
	private LinearLayout lsPayed;
	
	/**
	 * Pay types keyed by id: First is the display name, Second is a flag passed to child screens
	 * as Password, and Third is the extension class name.
	 */
	private Triobjects arPayType;
	/**
	 * Payment lines keyed by pay type id, with the amount in First and the document number in
	 * Second. Their order matches the first child views of lsPayed, which PayLongClick relies on.
	 */
	private Triobjects arPayed;
	/**
	 * Refundable amounts from the original sale, stored as negative values keyed by pay type id.
	 * DocNo is in Second, the original order id in Third, CanRet in Flag and the minimum discount
	 * in Money.
	 */
	private Triobjects arPayRet;
	/**
	 * Shown under its own heading in the list and written to TmpRetailDtPayGift on confirm.
	 */
	private Triobjects arPayGift;
	/**
	 * Running total of arPayed, rounded to two decimals. It is compared with FAmount to get the
	 * change, the amount left and whether OK may submit.
	 */
	private double Payed; 			//已付款
	/**
	 * Created lazily by DocThird(). It maps a document number to the value sent with coupon
	 * verification and is cleared on every reset.
	 */
	HashMap<String, String> docThird;
	/**
	 * Live instance exposed through Instance(); btOK_Verify also reaches arPayed through it.
	 */
	static PosPay ui;
	int pay99;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pospay);
		try{
			OnLoad();
		}catch(Exception ex)
		{
			ShowWarning(ex);
		}
	}
	/**
	 * Reads the arguments, binds the views and loads pay types into arPayType and the combo box in
	 * the same order, so a combo index equals an arPayType index (SelPayType relies on this). The
	 * checkbox listeners are attached last, so the setChecked calls made by LoadPayedEx during
	 * load do not trigger a reset.
	 */
	public void OnLoad() throws Exception 
	{
		MasterId = GetArgInt("MasterId");
		FAmount = GetArgMoney("FAmount");
		btOK = (Button) findViewById(R.id.btOK);
		btPayReset = (Button) findViewById(R.id.btPayReset);
		btCancel = (Button) findViewById(R.id.btCancel);
		chkNoPayRet = (CheckBox) findViewById(R.id.chkNoPayRet);
		chkCardNo = (CheckBox) findViewById(R.id.chkCardNo);
		txPay = (EditText) findViewById(R.id.txPay);
		cbPayType = (ComboBoxFlat) findViewById(R.id.cbPayType);
		txPayback = (TextView) findViewById(R.id.txPayback);
		txPayLeft = (TextView) findViewById(R.id.txPayLeft);
		txPayed = (TextView) findViewById(R.id.txPayed);
		txSum = (TextView) findViewById(R.id.txSum);
		lsPayed = (LinearLayout) findViewById(R.id.lsPayed);
		
		SetText(btOK, "付款");
		SetText(btPayReset, "重付");
		SetText(btCancel, "取消");
		SetText(R.id.lbSum,"应付总额");
		SetText(R.id.lbPayType,"付款方式");
		SetText(R.id.lbPay,"付款");
		SetText(R.id.lbPayed,"已付明细");
		SetText(R.id.lbPayback,"找零");
		SetText(R.id.lbPayedSum,"已付款总额");
		SetText(R.id.lbPayLeft,"未付款总额");
		SetText(chkCardNo, "显示卡号");	
		SetText(chkNoPayRet, "手动退款");	
		arPayType = new Triobjects();
		arPayed = new Triobjects();
		arPayRet = new Triobjects();
		arPayGift = new Triobjects();
	    Func.OnlyNumber(txPay);
	    SetTitle("付款", R.drawable.back);
	    //赋值付款类型
		DataSet ds = PosMain.Instance().PayTypes();
		arPayType.Clear();
		// Each row of the first table holds id, name, flag and extension class, in that column
		// order.
		for (DataRow dr : ds.opt(0))
		{
			arPayType.Add(dr.opt(0), dr.opt(1),dr.opt(2),dr.opt(3));
			cbPayType.ItemsAdd(dr.opt(0),dr.opt(1));
		}
		// With a single pay type, onlyOne starts true, so the very first selection event is not
		// ignored and can open that type's child screen at once.
		if(arPayType.Count()==1){
			onlyOne = true;
		}
		cbPayTypeSelectFirst();
		cbPayType.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				cbPayType_SelectedIndexChanged();
			}
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		// LoadPayed(true) clears payments and runs LoadPayRet before LoadPayedEx, because
		// LoadPayedEx reads the arPayRet that LoadPayRet builds.
		LoadPayed(true);
		LoadPayedEx();
		chkCardNo.setOnCheckedChangeListener(this);
		chkNoPayRet.setOnCheckedChangeListener(this);
		ui = this;
	}
	/**
	 * Returns the combo to index 0 only when the first pay type has no extension class, so a reset
	 * does not land on a configured child-screen type. It expects arPayType to hold at least one
	 * entry.
	 */
	void cbPayTypeSelectFirst() 
	{
		if(Func.IsNull(arPayType.opt(0).Third()))
		{
			cbPayType.SelectedIndex(0);
		}
	}
	@Override
	public void onDestroy()
	{
		// Clears the static only while it still points at this screen, so a newer instance stays
		// reachable.
		if (ui == this) ui = null;
		super.onDestroy();
	}
	public static PosPay Instance() {
		return ui;
	}
	/**
	 * Adds the amount typed in txPay, with the document number held in its tag, as one line for
	 * the selected pay type. Negative amounts are refused unless manual refund is checked. A zero
	 * amount with no document number adds nothing and returns false. When FAmount is not negative,
	 * flag 3911 chooses between forbidding any overpay and allowing change below 100: with FAmount
	 * 50 and nothing paid, 149.99 passes but 150 fails.
	 */
	boolean POSPay() throws Exception
	{
		boolean res = false;
		double pay = Func.ConvertMoney(txPay.getText().toString());	
		String docNo=Func.ConvertStr(txPay.getTag());
		
		if (!chkNoPayRet.isChecked() && pay < 0)
		{
			res = Err("不能输入负数！");
		}else if (pay == 0 && Func.IsNull(docNo))
		{
			
		}else{
			if (FAmount >= 0 )
			{
				if (!FM.GetSysFlg(3911))
				{
					if (Payed + pay > FAmount)
					return Err("付款金额不能超过未付金额！");
				}else{
					if ((Payed + pay - 100) >= FAmount) //找零小于100
					return Err("找零金额需要小于 100 元！");
				}
			}
			
			// Clears the tag so that a document number returned by a child screen is attached to
			// one line only.
			txPay.setTag("");
			arPayed.Add(cbPayType.SelectedValue(), pay,docNo);
			Payed = Func.Round(Payed + pay, 2);
			
			// Passing btPayReset as sender stops LoadPayed from calling POSPay again through the
			// silent-pay flag, which would otherwise add the remaining amount in a loop.
			LoadPayed(btPayReset, false);
			res = true; 
		}
		return res;
		
	}
	//#region 加载付款单据
	public void LoadPayed() throws Exception {
		LoadPayed(false);
	}
	public void LoadPayed(boolean isRest) throws Exception
	{
		LoadPayed(null, isRest);
	}
	//调用特殊支付类型
	 public void LoadPayedEx() throws Exception
     {
         for (int i = 0; i < arPayRet.Count(); i++)
         {
        	 if(!arPayType.ContainsKey(arPayRet.GetKey(i))) continue;
        	 Triobject paytype = arPayType.GetByKey(arPayRet.GetKey(i));
        	 if (paytype == null)
             {
                 return;
             }
             String name = Func.ConvertStr(paytype.First());
             String classEx = Func.ConvertStr(paytype.Third());
             double pay = Func.ConvertMoney(arPayRet.opt(i).First());
             PosMain pos = PosMain.Instance();
             if (classEx.equals("PosWxPay") || classEx.equals("PosAliPay") ||classEx.equals("PosVspPay"))
             {
                OpenChild(PosEPay.class,20,new String[] {"ItemId","TYPE", "MASTERID", "FAMOUNT","STOREID"},PosMain.Instance().ItemId, name, pos.MasterId(), pay,pos.StoreId);
                break;
             }
             else if (classEx.equals("PosMisPay"))
             {
            	 OpenChild(PosMisPay.class,21,new String[] {"ItemId","TYPE", "MASTERID", "FAMOUNT","STORE"},pos.ItemId, name, pos.MasterId(), pay,pos.Store);
                break;
             }
             else if (classEx.equals("PosSqbPay"))
             {
            	OpenChild(PosSqbPay.class,21,new String[] {"TableId","ItemId","TYPENAME", "MASTERID", "FAMOUNT","STOREID","STORENO"},707,pos.ItemId, name, pos.MasterId(), pay,pos.StoreId,pos.StoreNo);
                break;
             }else if (classEx.equals("PosNXPay"))
             { 
                OpenChild(PosNXPay.class, 20, new String[] { "TableId", "ItemId", "TYPENAME", "MASTERID", "FAMOUNT", "STOREID", "STORENO" }, 707, pos.ItemId, name, pos.MasterId(), pay, pos.StoreId, pos.StoreNo);
                break;
             }
         }
         if (FAmount < 0)
         {
        	 PosMain pos = PosMain.Instance();
             DataTable dt = pos.DataTable;
             if (dt != null)
             {
                 boolean hasRet = false;
                 for (DataRow row : dt)
                 {
                     if (row.getInt("OrgMId") > 0)
                     {
                         hasRet = true;
                     }
                 }
                 // An order id counts as having an original sale, so manual refund is not forced
                 // on in that case.
                 if (pos.OrderId != 0) hasRet = true;  //有订单时不用判断
                 if (!hasRet && !chkNoPayRet.isChecked())
                 {
                     chkNoPayRet.setChecked(true);
                     return;
                 }
                 else if (hasRet && chkNoPayRet.isChecked())
                 {
                     chkNoPayRet.setChecked(false);
                 }
             }
         }
     }
	/**
	 * Redraws the totals and the payment list. With isRest it first restores the default type,
	 * drops all payments, rebuilds refund lines through LoadPayRet (which may add lines to
	 * arPayed) and clears the coupon map. The suggested amount is what is still due: FAmount 100
	 * with Payed 30 gives 70, and a covered positive sale gives 0. For a return, FAmount -50 with
	 * Payed -20 gives -30.
	 */
	public void LoadPayed(Object sender, boolean isRest) throws Exception
	{
		// Returns early when there are no pay types, because cbPayTypeSelectFirst and the list
		// both need at least one.
		if (cbPayType.Count() == 0) return;
		if (isRest)
		{
			cbPayTypeSelectFirst();
			arPayed.Clear();
			Payed = 0;
			LoadPayRet();
			DocThird().clear();					//重付 清空 第三方支付码
		}
		txSum.setText(Func.ToRMB(FAmount));
		double pay=0;
		if(FAmount>0){
			if(FAmount>Payed){
				pay=FAmount-Payed;
			}
		}
		else{
			pay=FAmount-Payed;
		}
		txPay.setText(Func.ConvertStr(Func.Round(pay,2)));
		txPayed.setText(Func.ToRMB(Payed));
		txPayLeft.setText(Func.ToRMB(FAmount>Payed?FAmount-Payed:0));
		txPayback.setText(Func.ToRMB(Payed>FAmount?Payed-FAmount:0));
		
		//赋值付款列表
		int sum = arPayed.Count() + 1;
		if (arPayGift.Count() > 0) sum += arPayed.Count() + 2;
		if (arPayRet.Count() > 0) sum += arPayRet.Count() + 2;
		//采用LinearLayout 实现列表，因列表有长按功能
		//付款，赠券，可退 三块
		lsPayed.removeAllViews();		// 清空原单据
		for (int i = 0; i < arPayed.Count(); i++)
		{
			AddPayItem(arPayed.GetKey(i),arPayed.opt(i));
		}
		for (int i = 0; i < arPayGift.Count(); i++)
		{
			if (i == 0) AddPayItem("赠券", 0,false);
			AddPayItem(arPayGift.GetKey(i),arPayGift.opt(i),false);
		}
		for (int i = 0; i < arPayRet.Count(); i++)
		{
			if (i == 0) AddPayItem("可退", 0,false);
			AddPayItem(arPayRet.GetKey(i),arPayRet.opt(i),false);
		}
		// On a reset, CheckCardDis shows a warning when a refundable line needs a higher minimum
		// discount than the sale has.
		if(isRest){
			CheckCardDis(); 
		}
			//静默付款方式
			if(FM.GetSysFlg(3992) && FAmount>0 && sender != btPayReset){
				POSPay();
			}
		// Selects the suggested amount so that typing replaces it.
		txPay.selectAll();

	}
	void AddPayItem(Object id, Triobject pay)
	{
		AddPayItem(id, pay, true);
	}
	/**
	 * Builds one row's text. The name comes from arPayType, from DefPayType when the id is not
	 * loaded, or stays the fixed fallback if that query fails. When chkCardNo is checked and a
	 * document number exists, the number replaces the name. The pad width passed to RPad is 23
	 * minus the amount's length: 12.5 formats as "12.50", giving 18, or 17 for a payment row
	 * showing a card number.
	 */
	void AddPayItem(Object id, Triobject pay,boolean main)
	{
		String name = "未知";
		if(!arPayType.ContainsKey(id)){
			try {
				
				name = DB.ExecuteScalarStr("select PayTypeName from DefPayType where id=:1",id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			name = arPayType.GetFirst(id).toString();
		}
		String val = Func.DFormat(Func.ConvertMoney(pay.First()), "0.00");
		int pad = 23 - val.length();
		if (chkCardNo.isChecked() && !"".equals(pay.Second()))
		{
			name = Func.ConvertStr(pay.Second());
			if (main) pad--;
		}
		AddPayItem(Func.RPad(name, pad) + val,Func.ConvertMoney(pay.First()), main);
	}
	/**
	 * Only payment rows are red, and only negative ones get the long-press handler that changes
	 * their pay type. Heading, gift and refundable rows use Const.POSDIAG.
	 */
	void AddPayItem(Object item,double val, boolean main)
	{
		TextView tv = new TextView(getContext());
		tv.setText(item.toString());
		tv.setPadding(10, 10, 10, 10);
		lsPayed.addView(tv);
		if (main)
		{
			tv.setTextColor(Color.RED);
			if (val<0)
			{   
				tv.setOnLongClickListener(PayLongClickListener);
			}
		}else
		{
			tv.setTextColor(Const.POSDIAG);
		}
	}
	//#endregion
	//点击事件
	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.btOK:
					btOK_Click();
					break;
				case R.id.btCancel:
					btCancel_Click();
					break;
				case R.id.btAdd:
					POSPay();
					break;
				case R.id.btPayReset: //重付
					btPayReset_Click();
					break;
			}
		}
		catch (Exception ex)
		{
			ShowWarning(ex);
		}
	}
	/**
	 * After the first selection event this is always true. Its only effect is to ignore that first
	 * event when more than one pay type exists.
	 */
	boolean onlyOne=false; //只有一种支付方式，
	/**
	 * Resolves the selected type's extension class, falling back to fixed display names when none
	 * is configured, then opens the matching child screen. The first group of classes (requests 20
	 * and 21) needs the typed amount to be positive and equal to FAmount - Payed rounded to two
	 * places, so typing 20 with 30 due throws. Other classes except "NA" open a screen on request
	 * 19 with the type name, the typed amount and the type's flag, and an unknown class throws.
	 * Any exception is shown and the default type is reselected.
	 */
	void cbPayType_SelectedIndexChanged()
	{
		try
		{
			
			if(!onlyOne){
				//首次选择时不触发支付
				onlyOne=true;
			}else{ 
			Triobject paytype = arPayType.GetByKey(cbPayType.SelectedValue());
			if (paytype == null)
			{
				return;
			}
			else {
				String classEx = Func.ConvertStr(paytype.Third());
				String key = cbPayType.getSelectedItem().toString();
				double pay = Func.ConvertMoney(txPay.getText().toString());
				if (Func.IsNull(classEx))
				{
					if (key.equals("储值卡") || key.equals("消费券"))
					{
						classEx = "PosCard";
					}else if(key.equals("VIP卡付款") || key.equals("积分付款"))
					{
						classEx = "PosVipPay";
					}
					else if(key.equals("活动消费"))
					{
						classEx = "PosVipAct";
					}
					//微信 支付宝 银行卡
					else if (key.equals("微信"))
					{
						classEx = "PosWxPay";
					}else if (key.equals("支付宝"))
					{
						classEx = "PosAliPay";
					}else if (key.equals("通联支付"))
					{
						classEx = "PosVspPay";
					}else if(key.equals("POS 通") || key.equals("银行卡收款"))
					{
						classEx = "PosUmsPay";
					}
					else if (key.equals("联迪刷卡") || key.equals("联迪扫码"))
					{
						classEx = "PosMisPay";
					}
				}
				// A type with no class and no matching name opens nothing; its amount is added
				// later when the add button calls POSPay.
				if (!Func.IsNull(classEx))
				{
                    PosMain pos = PosMain.Instance();
                    //微信 支付宝 通联支付
                    if (classEx.equals("PosWxPay") || classEx.equals("PosAliPay") || classEx.equals("PosVspPay")){
                        if (pay <= 0 )
                        {
                            Func.ThrowExp("金额大于零才能支付！");
                        }
                        if (pay != Func.Round(FAmount - Payed,2))
                        {
                            Func.ThrowExp("移动支付金额要等于未付金额！");
                        }
                        OpenChild(PosEPay.class,20,new String[] {"ItemId","TYPE", "MASTERID", "FAMOUNT","STOREID"},pos.ItemId, key, pos.MasterId(), pay,pos.StoreId);
                    }
                    else if (classEx.equals("PosUmsPay"))
                    {
                        if (pay <= 0 )
                        {
                            Func.ThrowExp("金额大于零才能支付！");
                        }
                        if (pay != Func.Round(FAmount - Payed,2))
                        {
                            Func.ThrowExp("移动支付金额要等于未付金额！");
                        }
                        OpenChild(PosUmsPay.class,21,new String[] {"ItemId","TYPE", "MASTERID", "FAMOUNT"},pos.ItemId, key, pos.MasterId(), pay);
                    }
                    else if (classEx.equals("PosMisPay"))
                    {
                        if (pay <= 0 )
                        {
                            Func.ThrowExp("金额大于零才能支付！");
                        }
                        if (pay != Func.Round(FAmount - Payed,2))
                        {
                           Func.ThrowExp("移动支付金额要等于未付金额！");
                        }
                        OpenChild(PosMisPay.class,21,new String[] {"ItemId","TYPE", "MASTERID", "FAMOUNT","STORE"},pos.ItemId, key, pos.MasterId(), pay,pos.Store);
                    }
                    //收钱吧 客户端插件
                    else if (classEx.equals("PosSqbPay"))
                    {
                       if (pay <= 0 )
                       {
                            Func.ThrowExp("金额大于零才能支付！");
                       }
                        if (pay != Func.Round(FAmount - Payed,2))
                        {
                            Func.ThrowExp("移动支付金额要等于未付金额！");
                        }
                        OpenChild(PosSqbPay.class, 21, new String[] { "ItemId", "TYPENAME", "MASTERID", "FAMOUNT", "STOREID", "STORENO" }, pos.ItemId, key, pos.MasterId(), pay, pos.StoreId, pos.StoreNo);
                    }
                    else if (classEx.equals("PosNXPay"))
                    {
                        if (pay <= 0)
                        {
                            Func.ThrowExp("金额大于零才能支付！");
                        }
                        if (pay != Func.Round(FAmount - Payed, 2))
                        {
                            Func.ThrowExp("移动支付金额要等于未付金额！");
                        }
                        OpenChild(PosNXPay.class, 20, new String[] { "TableId", "ItemId", "TYPENAME", "MASTERID", "FAMOUNT", "STOREID", "STORENO" }, 707, pos.ItemId, key, pos.MasterId(), pay, pos.StoreId, pos.StoreNo);
                    }  
					else if (!"NA".equals(classEx))
					{
					Class<?> cls = null;
					if(classEx.equals("PosVipPay"))
                    {
                        cls = PosVipPay.class;
                    }
					else if(classEx.equals("PosVipPaySms"))
                    {
						cls = PosVipPaySms.class;
                    }
                    else if(classEx.equals("PosVipAct"))
                    {
						cls = PosVipAct.class;
                    }
                    else if(classEx.equals("PosCard"))
                    {
						cls = PosCard.class;
                    }
                    else if(classEx.equals("PosCardYZ"))
                    {
						cls = PosCardYZ.class;
                    }
					else if(classEx.equals("PosDYQ"))
                    {
						cls = PosDYQ.class;
                    }
                    else if(classEx.equals("PosKSQ"))
                    {
						cls = PosKSQ.class;
                    }
                    else if(classEx.equals("PosCardSms"))
                    {
						cls = PosCardSms.class;
                    }
                    else if(classEx.startsWith("PosPay1."))
                    {
                        cls = PosPay1.class;
                    }
                    else if(classEx.startsWith("PosPay2."))
                    {
                        cls = PosPay2.class;
                    }
					else{
						Func.ThrowExp(key + " 未开通，请升级客户端或联系管理员");
					}
					OpenChild(cls,19,new String[]{"Type","Price","Password"},key,txPay.getText().toString(),Func.ConvertFlg(paytype.Second()));
					}
				}
			}
			}
		}catch (Exception ex)
		{
			ShowWarning(ex);
			cbPayTypeSelectFirst();
		}
	}

	/**
	 * Result code 1 means the child succeeded, with the amount in P1 and the document number in
	 * P2. Both go into txPay and its tag before POSPay, which reads them from there.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request 19 adds the line and lets the cashier keep paying. When the GETPOSPAYCHK
			// procedure exists, every existing line plus the new one is first sent as a <T> list
			// of <R> rows; if that call throws, the line is not added.
			case 19:
				try{
					if (resultCode == 1)
					{
						try{
						//回写支付明细
						if(Func.HasProc("GETPOSPAYCHK")){
							List<String> xml=new ArrayList<String>();
		                	 for(int i=0;i<arPayed.Count();i++){
		                		 xml.add(Func.Format("<R><P>{0}</P><A>{1}</A><D>{2}</D></R>",arPayed.GetKey(i),arPayed.opt(i).First(),arPayed.opt(i).Second()));
		                	 }
		                	 xml.add(Func.Format("<R><P>{0}</P><A>{1}</A><D>{2}</D></R>",cbPayType.SelectedValue(),data.getStringExtra("P1"),data.getStringExtra("P2")));
		                	 DB.ExecuteNonQuery("GETPOSPAYCHK",MasterId,"<T>"+Func.Join(xml,"")+"</T>");
						}
						txPay.setText(data.getStringExtra("P1"));
						txPay.setTag(data.getStringExtra("P2"));
						POSPay();
						}catch(Exception ex1)
						{
							ShowWarning(ex1);
						}
					}
					cbPayTypeSelectFirst();
				}catch(Exception ex)
				{
					ShowWarning(ex);
				}
				break;
			// Request 20 pays and confirms at once. A cancelled child also closes this screen with
			// result -1.
			case 20:
				try
				{
					if (resultCode == 1)
					{
						txPay.setText(data.getStringExtra("P1"));
						txPay.setTag(data.getStringExtra("P2"));
						POSPay();
						btOK_Click();
					}else{
						cbPayTypeSelectFirst();
						SetResultClose(-1);					
					}
				}catch(Exception ex)
				{
					ShowWarning(ex);
				}
				break;
			// Same as request 20, except that P2 is optional here and defaults to an empty string.
			case 21: //特殊支付返回
				try
				{
					if (resultCode == 1)
					{
						String p2 = data.getExtras().containsKey("P2") ? data.getStringExtra("P2") : "";

						txPay.setText(data.getStringExtra("P1"));
						txPay.setTag(p2); 
						POSPay();
						btOK_Click();
					}else{
						cbPayTypeSelectFirst();
						SetResultClose(-1);					
					}
				}catch(Exception ex)
				{
					ShowWarning(ex);
				}
				break;
		}
		
	}
	// 当前选中的支付方式
	public Triobject SelPayType(){
		return cbPayType.SelectedIndex() > -1 && cbPayType.SelectedIndex() < arPayType.Count() ? arPayType.opt(cbPayType.SelectedIndex()) : new Triobject();
	}
	//验证折扣
	public boolean CheckCardDis(){
		boolean res = true;
		PosMain pos = PosMain.Instance();
		double minDis = 100;
		DataTable table = pos.DataTable;
		for (DataRow dr : table.SelectInt("Status", "1,2,4,16"))
		{
			if (Func.Round(Func.ConvertMoney(dr.get("Discount")), 0) < minDis)									//四舍五入
			{
				minDis = Func.Round(Func.ConvertMoney(dr.get("Discount")), 0);
			}
		}
		
		for(Triobject tri :arPayRet){
			if(tri.Money()>minDis){
				res = Err(Func.Format("本单最低折扣 {3:0.##}% 不能小于 {0} {1} 最低折扣 {2:0.##}%！"
						, arPayType.GetFirst(tri.Tag()), tri.Second(), tri.Money(),minDis));
				break;
			}
		}
		return res;
		
		
	}
	//#region 加载退款单据
	void LoadPayRet() throws Exception
	{
		PosMain pos = PosMain.Instance();
		DataTable dt = pos.DataTable;
		DataTable dtRet = DB.ExecuteDataSetStr("select * From TmpRetailDtPayRet where masterid=:1", MasterId).opt(0);
		arPayRet = new Triobjects();
		for (DataRow row : dt)
		{
			double famount = -Func.ConvertMoney(row.get("FAmount")); //本单应退金额
			// Each sale row with status 8 or 64 and a positive refund due (its FAmount negated)
			// draws on the refundable rows of its original order, or on all of them when an order
			// id is set. For example, with 30 due and rows holding 20 and 50: the first gives -20
			// and leaves 10 due, and the second gives -10, keeps 40 and ends the loop.
			if (!Func.GetStatus("8,64", row.get("Status")) || !(famount > 0) || dtRet.size() <= 0) continue;
			DataTable dtOrg = dtRet;
			if(PosMain.Instance().OrderId==0)  dtOrg = dtRet.Select("OrgMId", row.getInt("OrgMId"));
			for (DataRow dr : dtOrg)
			{
				double amount = Func.ConvertMoney(dr.get("Amount")); //可退余额，只修改内存里的数据，不更新数据库
				if (amount == 0) continue;																				//可退金额为0
				double ret = 0;
				boolean isDone = false;
				if (amount > famount)																					//单项可退金额 大于 本单应退金额
				{
					ret = -famount;
					dr.put("AMOUNT", Func.ConvertStr(amount - famount));
					isDone = true;
				}
				else
				{
					if (famount > 0)																					//单项可退金额 小于 本单应退金额
					{
						ret = -amount;
						dr.put("AMOUNT", "0");
						famount -= amount; 																				//本单应退金额减少
					}
				}
				// Lines merge when both DocNo and original order id match, so one document drawn
				// on by several sale rows becomes a single amount.
				Triobject payret = null;
				for (Triobject tri : arPayRet)
				{
					if (Func.ConvertStr(dr.get("DocNo")).equals(Func.ConvertStr(tri.Second())) && dr.get("OrgId").equals(tri.Third()) )
					{
						payret = tri;
					}
				}
				if (ret != 0)
				{
					if (payret != null)
					{
						payret.setFirst(Func.ConvertMoney(payret.First()) + ret);
					}
					else if (ret != 0)
					{
						Triobject tri = arPayRet.Add(dr.get("PayTypeId"), ret, dr.get("DocNo"), dr.get("OrgId")); //记录原单id，防止跨单可退
						tri.setFlag(Func.ConvertFlg(dr.get("CanRet")));
						tri.setMoney(Func.ConvertMoney(dr.get("MinDis")));//最低折扣
					}
				}
				if (isDone) break;
			}
		}
		// With manual refund checked, only lines whose CanRet flag is false are appended to
		// arPayed. The method then returns before the VIP step and the final rounding.
		if (chkNoPayRet.isChecked())
		{
			//不回退
			for (int i = 0; i < arPayRet.Count(); i++)
			{
				if (!arPayRet.opt(i).Flag())
				{
					double amount = Func.ConvertMoney(arPayRet.opt(i).First());
					arPayed.Add(arPayRet.Keys().get(i), amount,arPayRet.opt(i).Second()); //改付款单号
					Payed += amount;
				}
			}
			return;
		}
		else  //回退
		{
			// Otherwise payments are rebuilt for a return. noRet sums the non-returnable amounts,
			// which are negative. If the refund due covers noRet, CanRet lines fill the rest and
			// non-returnable lines are added in full; if not, only non-returnable lines are used,
			// up to the amount due. Example: FAmount -100 and noRet -30 take 70 from CanRet lines,
			// then add -30, so Payed is -100.
			arPayed.Clear();
			Payed = 0.00;
			double noRet = 0.00; //退货退的金额
			for (int i = 0; i < arPayRet.Count(); i++)				//当可退没有时，只退不能退的金额；或全退时有不能退的金额，优先退不能退的
			{
				if (!arPayRet.opt(i).Flag())
				{
					noRet += Func.ConvertMoney(arPayRet.opt(i).First());
				}
			}
			if (FAmount < 0)
			{
				boolean canRet = true;//默认优先退可退金额
				if (noRet < 0)  
				{
					canRet = Math.abs(FAmount) >= Math.abs(noRet);
				}
				double famount = -FAmount;//本单应退金额金额
				if (canRet)
				{
					famount += noRet;	//先退可退 
				}
				for (int i = 0; i < arPayRet.Count(); i++)
				{
					
					if (canRet == arPayRet.opt(i).Flag())//单项退
					{
						double amount = -Func.ConvertMoney(arPayRet.opt(i).First());
						// The famount check keeps a remainder of zero from adding an empty line
						// and ending the loop early.
						if (amount > famount && famount != 0)
						{
							arPayed.Add(arPayRet.Keys().get(i), -famount,arPayRet.opt(i).Second());
							Payed += -famount;
							break;
						}
						else if (famount > 0)									
						{
							arPayed.Add(arPayRet.Keys().get(i), -amount,arPayRet.opt(i).Second()); 
							famount -= amount;
							Payed += -amount;
						}
					}
				}
				//可退优先退时：加上不可退的金额。
				if (canRet)
				{
					for (int i = 0; i < arPayRet.Count(); i++)
					{
						if (!arPayRet.opt(i).Flag())
						{
							arPayed.Add(arPayRet.Keys().get(i), arPayRet.opt(i).First(), arPayRet.opt(i).Second());
							Payed += Func.ConvertMoney(arPayRet.opt(i).First());
						}
					}
				}
			}
		}
		// VIP卡退款
		
		if(FM.GetSysFlg(3928) && FAmount < 0 && PosMain.Instance().VipId != 0){
			for (Triobject obj:arPayType)
			{
				if ("VIP卡付款".equals(obj.First())) {
					arPayed.Clear();
					arPayed.Add(obj.Tag(), FAmount);
					Payed = FAmount;
					break;
				}
			}
		}
		// Rounds half-up to two decimals to remove floating error built up by the repeated
		// additions above.
		BigDecimal   b   =   new   BigDecimal(Payed);  
		Payed = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	// 长按的付款项
	TextView PayItem;
	/**
	 * Offers every loaded pay type; the chosen index picks the id and name from lists built in the
	 * same order.
	 */
	void PayLongClick(View v)
	{
		PayItem =(TextView) v;
		final List<String> ids = new ArrayList<String>();
		final List<String> names = new ArrayList<String>();
		for(Triobject tri : arPayType)
		{	
			ids.add(tri.Tag().toString());
			names.add(tri.First().toString());
		}
		new AlertDialog.Builder(this).setTitle(Func.StrConv("修改付款方式")).setItems(Func.ToStrings(names),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PayLongClick(ids.get(which),names.get(which));
					}
				}

		).create().show();
	}
	/**
	 * The row's position in lsPayed equals its index in arPayed, so the key is replaced in place.
	 * The shown text swaps its first space-separated word for the new name.
	 */
	void PayLongClick(String id,String title)
	{
		int i = ((ViewGroup)PayItem.getParent()).indexOfChild(PayItem);
		arPayed.Keys().set(i, id);
		String s=PayItem.getText().toString();
		PayItem.setText(s.replace(Func.Split(s," ")[0], title));
	}
	
	public HashMap<String, String> DocThird() {
		if (docThird == null) docThird = new HashMap<String, String>();
		return docThird;
	}
	/**
	 * Both branches store the pair, so an existing document number is overwritten.
	 */
	public void DocThirdAdd(String DocNo,String Third){
		
		if(DocThird().containsKey(DocNo)){
			DocThird().put(DocNo, Third);
		}
		else{
			DocThird().put(DocNo, Third);
		}
	}
	//#endregion
	public Object SelectType() {
		return cbPayType.SelectedValue();
	}

	//重置为默认付款方式
	private void btPayReset_Click() throws Exception {
		
		LoadPayed(null, true);
	}

	// #region 提交单据
	boolean Err(String err)
	{
		return ShowWarning(err);
	}

	/**
	 * Copies arPayed into PosMain, then calls the coupon services line by line. Positive
	 * PosCardYZ, PosDYQ and PosKSQ lines are redeemed and negative PosDYQ and PosKSQ lines are
	 * cancelled. Any unsuccessful reply throws, which stops btOK_Click before the database write.
	 */
	private void btOK_Verify() throws Exception
	{
		int id = PosMain.Instance().ItemId;
		PosMain.Instance().arPayedSubmited = arPayed.Clone();
		for (int i = 0; i < arPayed.Count(); i++)
		{
			double amt = Func.ConvertMoney(arPayed.opt(i).First());
			String docNo = Func.ConvertStr(arPayed.opt(i).Second());
			String classEx = Func.ConvertStr(arPayType.GetThird(arPayed.GetKey(i)));
			if (amt > 0)
			{
				if (classEx.equals("PosCardYZ"))
				{
					JsonOut jsout = DB.PostHttp("YZHttp", "SetGift", CID, docNo,PosMain.Instance().StoreId);
					if(!jsout.success){
						Func.ThrowExp(jsout.error);
					}
				}
				else if (classEx.equals("PosDYQ"))
				{
					JsonOut jsout = DB.PostHttp("DYHttp", "verify", CID, PosDYQ.GetPoiId(),id,docNo,DocThird().get(docNo),PosMain.Instance().MasterId());
					if(!jsout.success)
					{ 
						Func.ThrowExp(jsout.error);
					}
				}
				else if (classEx.equals("PosKSQ"))
				{
					JsonOut jsout = DB.PostHttp("KSHttp", "verify", CID, PosKSQ.GetPoiId(),id,FM.GetSysVar(5202),FM.GetSysVar(5203),docNo,DocThird().get(docNo),PosMain.Instance().MasterId());
					if(!jsout.success)
					{ 
						Func.ThrowExp(jsout.error);
					}
                    //返回的券号与验证的券号不一致时，以返回的券号为准
                    if (!Func.IsNull(jsout.scale) && !docNo.equals(jsout.scale) ){
                        for (Triobject t :PosPay.Instance().arPayed)
                       {
                          if(docNo.equals(t.Second()))
                          {
                            t.setSecond(jsout.scale); //替换 arPayed
                          } 
                       }
                    }
				}
			}
			else if(amt < 0)
			{
				if (classEx.equals("PosDYQ"))
				{
					JsonOut jsout = DB.PostHttp("DYHttp", "cancelCheck", CID, PosDYQ.GetPoiId(),id,docNo);
					if(!jsout.success)
					{ 
						Func.ThrowExp(jsout.error);
					}
				}
				else if (classEx.equals("PosKSQ"))
				{
					JsonOut jsout = DB.PostHttp("KSHttp", "cancelCheck", CID, PosKSQ.GetPoiId(),id,FM.GetSysVar(5202),FM.GetSysVar(5203),docNo);
					if(!jsout.success)
					{ 
						Func.ThrowExp(jsout.error);
					}
				}
			}
                 
		}
	}
	// 转义 SQL 字符串中的单引号
	static Object SqlStr(Object v)
	{
		return v == null ? null : v.toString().replace("'", "''");
	}
	/**
	 * Submits only after CheckCardDis passes and Payed is at least FAmount. Unless flag 3911
	 * allows overpayment, Payed must equal FAmount exactly.
	 */
	private void btOK_Click() throws Exception
	{
		if (CheckCardDis())
		{
			if (Payed < FAmount)
			{
				cbPayTypeSelectFirst();
				Err("付款金额小于总金额，请继续付款！");
			}
			else if (FM.GetSysFlg(3911) || FAmount ==Payed)
			{
				btOK_Verify();
				Triobjects arNew = arPayed.Clone();
				List<String> sql = new ArrayList<String>();
				sql.add("v_id := :p1;");
				sql.add("v_cid := :p2;");
				sql.add("delete TmpRetailDtPay where MasterId=v_id;");
				sql.add("delete TmpRetailDtPayRet where MasterId=v_id;");
				sql.add("delete TmpRetailDtPayGift where MasterId=v_id;");
	
				// Overpayment becomes a negative change line on the type returned by Pay99. For
				// example, FAmount 80 and Payed 100 add -20, so the stored lines sum to FAmount.
				if (Payed > FAmount) //找零放到99的支付方式中
				{
					arNew.Add(Pay99(), FAmount - Payed);
				}
				for (int i = 0; i < arNew.Count(); i++)
				{
					sql.add(Func.Format("insert into TmpRetailDtPay(ID, cid, MasterId, PayTypeId, Amount, EmpId, PayDate, DocNo) values(get_seq('TmpRetailDtPay'),v_cid,v_id,{0},{1},{2}, to_char(sysdate,'yyyymmdd'),'{3}');", arNew.GetKey(i), arNew.opt(i).First(),UserId, SqlStr(arNew.opt(i).Second())));
				}
				for (int i = 0; i < arPayRet.Count(); i++)
				{
					sql.add(Func.Format("insert into TmpRetailDtPayRet(ID, cid, MasterId, PayTypeId, Amount, DocNo, CanRet, OrgId) values(get_seq('TmpRetailDtPayRet'),v_cid,v_id,{0},{1},'{2}',{3},{4});", arPayRet.GetKey(i), arPayRet.opt(i).First(), SqlStr(arPayRet.opt(i).Second()),arPayRet.opt(i).Flag()?1:0,arPayRet.opt(i).Third()));
				}
				for (int i = 0; i < arPayGift.Count(); i++)
				{
					sql.add(Func.Format("insert into TmpRetailDtPayGift(ID, cid, MasterId, PayTypeId, Amount, DocNo) values(get_seq('TmpRetailDtPayGift'),v_cid,v_id,{0},{1},'{2}');", arPayGift.GetKey(i), arPayGift.opt(i).First(), SqlStr(arPayGift.opt(i).Second())));
				}
				// All deletes and inserts run in one block, with MasterId and CID bound as p1 and
				// p2.
				DB.ExecuteScalarStr(Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
						"v_id number(10);v_cid number(10);", Func.JoinX(sql)), this.MasterId, CID);
				arPayed.Clear(); arPayRet.Clear(); arPayGift.Clear();
				SetResultClose(1);
			}else{
				cbPayTypeSelectFirst();
				Err("付款金额不等于总金额，请检查付款！");
			}
			
		}
	}

	/**
	 * Looked up once and cached. Zero means not found yet, so a failed or empty lookup is tried
	 * again on the next call.
	 */
	public int Pay99()
	{
		if (pay99 == 0)	try{pay99 = Func.ConvertInt(DB.ExecuteScalarStr("select id from defpaytype where paytype='99' and cid=:1",  CID));}catch(Exception ex){ex.printStackTrace();}
		return pay99;
	}
	void btCancel_Click()
	{
		SetResultClose(0);
	}
	/**
	 * Redraws the list without a reset, so the name column switches to card numbers and back.
	 */
	private void chkCardNo_CheckedChanged() throws Exception {
		
		LoadPayed();
	}
	
	/**
	 * These getters return the live lists themselves, so changes made by callers show up in this
	 * screen.
	 */
	public Triobjects ArPayed()
	{
		return arPayed;
	}

	public Triobjects ArPayRet()
	{
		return arPayRet;
	}

	public Triobjects ArPayGift()
	{
		return arPayGift;
	}
	public Triobjects ArPayType()
	{
		return arPayType;
	}

	/**
	 * Toggling manual refund runs a full reset, so LoadPayRet rebuilds the payments under the new
	 * mode.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try
		{
			if (buttonView == chkCardNo) chkCardNo_CheckedChanged();
			else if (buttonView == chkNoPayRet) btPayReset_Click();
		}
		catch (Exception ex)
		{
			ShowWarning(ex);
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
        { 
        // The home button closes the screen with -1, the same result as a cancelled child payment.
        case android.R.id.home:
        	SetResultClose(-1);
            break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true to consume the long press once the dialog is shown.
	 */
	View.OnLongClickListener PayLongClickListener=new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			PayLongClick(v);
			return true;
		}
	};
	
	/*
	 * 输入负数的原因：
	 * 
	 * 退单
	 */
}
