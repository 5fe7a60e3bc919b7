/*
 * Lets the user pick either a VIP (Type 1) or sales staff (Type 2) and passes the choice to
 * PosMain before closing. VIPs are searched on demand through GetPosVip. Staff are loaded from
 * GetPosEmp and selected by typing, and a system flag decides whether several staff can be chosen.
 * Choosing several staff either opens PosEmps to enter each person's share, which returns through
 * onActivityResult request 103, or splits 100 evenly. VIP rows must pass SelectVip's expiry and
 * freeze checks, and dataRow keeps the accepted row.
 */
package veltefen.winpos;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.common.util.DateTime;
import veltefen.control.ImageViewEx;
import veltefen.hlistview.StrListView;
import veltefen.winui.Builder;
import veltefen.winui.DataEdit;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PosInput extends FormBase implements View.OnClickListener {
		
	private int type; // 1vip,2营业员
	public EditText txInput;
	public StrListView lsInput;
	public ImageViewEx btSearch;
	public ImageViewEx btScan;
	public DataTable dataTable;
	public DataRow dataRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.posinput);
		try {

			OnLoad();

		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void OnLoad() throws Exception 
	{
		txInput = (EditText) findViewById(R.id.txInput);
		lsInput = (StrListView) findViewById(R.id.lsInput);
		btSearch = (ImageViewEx) findViewById(R.id.btSearch);
		btScan = (ImageViewEx) findViewById(R.id.btScan);
		Func.SetVis(btScan);	
		
		// Only Type 1 shows the button for adding a new VIP record.
		this.type=GetArgInt("Type");
		if(type==1){
			this.findViewById(R.id.btNew).setVisibility(View.VISIBLE);
		}
		SetTitle("请选择"+(type==1?"VIP":"营业员"), R.drawable.back);

		// Multi-selection is allowed only for staff, and only when system flag 3959 is set.
		if (type == 2 && FormBase.FM.GetSysFlg(3959)) {
			lsInput.SelectionMode(true);
		
		} else {
			lsInput.SelectionMode(false);
		}
		txInput.requestFocus();	
		
		if (type==2) {
			// The staff list is queried only while dataTable is still empty.
			if (dataTable==null) {
				dataTable = DB.ExecuteTrans("GetPosEmp",PosMain.Instance().StoreId).opt(0);	
			}	
			lsInput.LoadData(dataTable);
			// The text watcher is attached only for staff. VIP rows are loaded by an explicit
			// search rather than filtered while typing.
			txInput.addTextChangedListener(textWatcher);
			Func.ToUpper(txInput); // 转换大写
			txInput.setHint("请输入营业员编号或缩写");
		}else{
			txInput.setHint("请输入 VIP 卡号、姓名或电话");
		}	
	}
	
	  
	@Override  
	  public boolean onOptionsItemSelected(MenuItem item) {  
		  switch (item.getItemId()) {  
		  case android.R.id.home:				
			 this.SetResultClose(-1);
			 break;		  
		 }
		  return super.onOptionsItemSelected(item);
	}
	
	@Override    
	   protected void onActivityResult ( int requestCode, int resultCode, Intent data){  
		try{          
			// Request 103 comes back from PosEmps with one rate per selected staff member.
			// rates[i] pairs with the i-th selected row, the same order in which the names were
			// sent, and the LinkedHashMap keeps that order for ShowEmp.
			if (requestCode == 103 && resultCode ==1) {
				String[] rates=Func.Split(data.getStringExtra("P1"));
				int i = 0;
				String name="";
				HashMap<String,Double>  emps = new LinkedHashMap<String,Double>();	
				for (DataRow dr : this.lsInput.SelRows()) {									
					name += (i > 0 ? "," : "") + dr.get("Name");
					emps.put(dr.get("ID"), Func.ConvertMoney(rates[i++]));
				}				
				PosMain.Instance().ShowEmp(emps, name);
				OkClose();
							
			}else if (requestCode == 22 && resultCode == RESULT_OK) {
				txInput.setText(data.getStringExtra("result"));
				DoSearch();
			}else if (requestCode == 2 && data!=null){				
				String id =data.getStringExtra("P1");
				dataTable =DB.ExecuteDataTable("GetPosVipById2",id, PosMain.Instance().ItemId);
				if (dataTable.Count()>0&&this.SelectVip(dataTable.opt(0))) {
					PosMain.Instance().ShowVip(dataTable.opt(0));  
				    this.SetResultClose(1);
				}
			}
	
	    }catch(Exception ex){
	  			ShowWarning(ex);
			}        
	   }  
	  

	TextWatcher textWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			txInput_TextChanged();
		}
	};

	/**
	 * In single mode, the first row whose FullName contains the upper-cased text is selected; if
	 * none matches, the selection is left unchanged. In multi mode the text is a list of codes:
	 * spaces and dots are turned into commas before Func.SplitArray splits it. So "01 02" checks
	 * rows whose Code or EMPAB equals 01 or 02 and unchecks all others, and empty text clears
	 * every choice.
	 */
	private void txInput_TextChanged() {
		String key = Func.ToUpperVal(txInput);
		if (lsInput.IsMulti() == false) {
			int i = 0;
			for ( DataRow row:dataTable) { 
				if (row.get("FullName").contains(key)) {// 选中第一个含有的数据
					lsInput.SelPos(i);
					break;
				}
				i++;
			}

		} else {
			if (dataTable == null || dataTable.Count() == 0) {
				return;
			}

			if (key.length() > 0) {
				key = key.replace(" ", ",").replace(".", ",");
				List<String> keys = Func.SplitArray(key);

				int i = 0;

				for ( DataRow row:dataTable) {
                    if(keys.contains(row.get("Code"))||keys.contains(row.get("EMPAB"))){
                    	lsInput.SelPos(i);
                	}else{
                		lsInput.SelPos(i, false);
                	}
					 i++;
				}
			} else {
				lsInput.clearChoices();
			}
		}
	}
	private void btOK_Click() throws Exception 
	{
		DataTable dtB;
		if(type==1) // vip
		{		
			// The chosen VIP row is re-read by ID through GetPosVipById2. If that does not return
			// exactly one row, the list row is used as is.
			if(lsInput.SelPos()<0){
				ShowWarning(getTitle().toString());
				return;
			}

			DataRow row = dataTable.opt(lsInput.SelPos());
			dtB = DB.ExecuteDataTable("GetPosVipById2",row.get("ID"), PosMain.Instance().ItemId);
			if(dtB.Count()==1){
				row = dtB.opt(0);				   
			}
		    if(this.SelectVip(row)) {
		    	PosMain.Instance().ShowVip(row);  
			    this.SetResultClose(1);
		    }	   		    
		}
		else if(type==2) // 营业员
		{
			// With nobody selected, flag 3958 lets the form close with no staff (null map and null
			// name). Otherwise the title text is shown as a warning.
			if(lsInput.SelPosCount()==0) {
				if(FM.GetSysFlg(3958)){
					PosMain.Instance().ShowEmp(null ,null);
					OkClose();
				}else{
					ShowWarning(getTitle().toString());
					return;
				}
						
			}else if(lsInput.SelPosCount()==1) {				
				DataRow dr = dataTable.opt(lsInput.SelPos());
				HashMap<String,Double>  emps = new LinkedHashMap<String,Double>();
				// A single staff member gets the whole share of 100.
				emps.put(dr.get("ID"), 100.0);
				PosMain.Instance().ShowEmp(emps, dr.get("NAME"));	
				OkClose();
			}
	        else{
			// 需要分成人数
			if(FormBase.FM.GetSysInt(3915) != 2) {
				ArrayList<String> arr = new ArrayList<String>();
				for (DataRow row : lsInput.SelRows()) {		
					arr.add(row.get("Name"));
				}
				Intent intent = new Intent(getContext(),
						PosEmps.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("Names", arr);
				intent.putExtras(bundle);
				this.StartActivityForResult(intent, 103);
				
				
			}else {  // 平均分
			   // Even split rounded to two places: three staff get 33.33 each, so the shares can
			   // total slightly under 100.
			   double avg = Func.Round(100.0 / lsInput.SelRows().size(), 2);

			   HashMap<String,Double>  emps = new LinkedHashMap<String,Double>();
		
			   int i = 0;
			   String name="";
				for (DataRow row : lsInput.SelRows()) {
					name += (i > 0 ? "," : "") + row.get("Name");
					i++;
					emps.put(row.get("ID"), avg);
				}
				PosMain.Instance().ShowEmp(emps , name);	
				OkClose();
				return;
			}
			
		   }	
				
		}
		
	}
	void DoSearch() throws Exception 
	{
		// For VIPs, non-empty text replaces the list with the matching rows and selects the first
		// one; no match throws, and onClick shows that error. For staff, the search only re-runs
		// the filter on the already loaded list.
		String code = Func.ToUpperVal(txInput);

		if(type==1) {// VIP
			if(code.length() == 0) {
				ShowWarning(txInput.getHint().toString());
				return ;
			}		
			dataTable = DB.ExecuteTrans("GetPosVip", code, PosMain.Instance().StoreId, UserId).opt(0);
			if(dataTable.Count()==0){
				Func.ThrowExp("没有找到匹配的 VIP 档案！");
				return;
			}
			lsInput.LoadData(dataTable);
			lsInput.SelPos(0);
			
		}else if(type==2){ //营业员			
			if(code.length() == 0) {
				ShowWarning(txInput.getHint().toString());
				return ;
			}					
			txInput_TextChanged();
		}
		
	}

	// 选择vip后的提示
	public boolean SelectVip(DataRow dr){
    	// An expired card is rejected only when flag 3963 is on; ValidDate and today are compared
    	// as integers via DateTime.Today().toInt(). A frozen card is always rejected. In both
    	// cases ShowWarning's result is returned, and dataRow stays unchanged.
    	String code = Func.ToUpperVal(txInput);
		if (dr.getInt("ValidDate") < DateTime.Today().toInt()&&FM.GetSysFlg(3963)) {
			return this.ShowWarning("卡号【"
							+ code + "】已于【"
							+ dr.get("ValidDate")
							+ "】过期，请与管理员联系！");

		} else if (Func.ConvertFlg(dr.get("Freeze"))) {
			return this.ShowWarning("卡号【"
							+ code + "】已冻结，请与管理员联系！");

		} else {
			 dataRow = dr;
		    return true;
		}    
	}
	
	void OkClose(){
		Close();		
	}	
	
	@Override
	public void onClick(View v) {
		try {			
			switch (v.getId()) {
			case R.id.btOK:
            	this.btOK_Click();					
				break;
			case R.id.btCancel:
				this.SetResultClose(-1);
				break;
			case R.id.btScan: 
				Func.DoScan(this);
				break;
			case R.id.btSearch:
				this.DoSearch();				
				break;
			case R.id.btNew: 
				// Builder.PBX is cleared before opening the editor for table 338 in add mode, with
				// the typed text passed as Key. Its result comes back as request 2.
				Builder.PBX=null;
				this.OpenChild(DataEdit.class, 2, new String[]{ "TableId", "IsAdd", "Key" }, 338, true, Func
						.ToUpperVal(txInput));				
				break;
			}
	
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}	
}
