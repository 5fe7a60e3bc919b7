/*
 * Form screen for creating a member. onCreate builds one edit panel per column of builder 338's
 * table and a separate tag search panel from builder 1923. DoAdd turns the collected panels into
 * one Oracle PL/SQL anonymous block: it declares a variable per column, assigns bound values,
 * inserts the row and hands the new id back through :r_out. The block runs through UserWait. On
 * success, tags chosen in the tag panel are saved with VIPTags_Edit and the form closes.
 */
package veltefen.winvip;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import veltefen.common.Column;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.PropType;
import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

public class VipAdd extends FormBase implements View.OnClickListener{ 
	LinearLayout plMain;
	PanelEx plVipNo;
	PanelEx plMobil;
	PanelEx plTag;
	List<PanelEx> panels=new ArrayList<PanelEx>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vipadd);
		try{
			plMain=(LinearLayout)findViewById(R.id.plMain);
			NaviBack();
	    	SetTitle("新增会员");
	    			
			// B must be set before any AddEdit call, because AddEdit reads its columns from B.T.
			B=new Builder(this,338);
			
			AddEdit("IMAGE1");
	    	AddEdit("VIPNAME");
	    	plVipNo=AddEdit("VIPNO");
	    	plMobil=AddEdit("MOBIL");
	    	//复制电话
	    	PanelEx bt=AddEdit("DEFVIP_SETMOBIL");
	    	// Gives the button the btCopy id so that onClick's switch routes its clicks.
	    	bt.Control().setId(R.id.btCopy);
	    	((Button)bt.Control()).setOnClickListener(this);
	    	AddEdit("WEIXIN");
	    	AddEdit("SEX");
	    	AddEdit("VIPTYPEID");
	    	AddEdit("BIRTHDAY");
	    	AddEdit("EMPID");
	    	AddEdit("REFID");
	    	Builder tagBuilder=new Builder(this,1923);
	    	Column tagColumn=tagBuilder.T.get("TAGID");
	    	// Clears the Required bit so the tag is optional; the check keeps the subtraction from
	    	// running when the bit is not set.
	    	if(tagColumn.Required()){
	    		tagColumn.PropType_2-=PropType.Required.Int;
	    	}
	    	// plTag is not in panels, so DoAdd never inserts it. Its value is saved separately
	    	// after the insert succeeds.
	    	plTag=new PanelEx(tagBuilder,tagColumn) ;
	    	plTag.GetSearch();
	    	plMain.addView(plTag);
	    	AddEdit("REMARK");
	    	PanelEx pl=AddEdit("STOREID");
	    	pl.SetText(FormBase.User.StoreName);
		
		}catch(Exception ex){
			ShowWarning(ex);
		}
    }
    
	@Override
	public void onClick(View v) { 
		try{
			switch(v.getId()){
				case R.id.btCancel:
					KeyboardHide(); 
					onBackPressed();
					break;
				case R.id.btAdd:
					DoAdd();
					break;
				case R.id.btCopy:  
					if(plVipNo!=null && plMobil!=null){
						// Copies the VIP number field into the mobile field.
						plMobil.SetEdit(plVipNo.GetEditVal());
					}
					break;
			} 
		}catch(Exception ex){
			ShowWarning(ex);
		} 
	} 
	
	void DoAdd() throws Exception{	
		Table table=B.T;	 
		List<String> dec=new ArrayList();
		List<String> exe=new ArrayList();
		new ArrayList<String>();
		List<String> key=new ArrayList();
		List<String> ins=new ArrayList();
		List<String> upd=new ArrayList();
		List<String> val=new ArrayList();
		
		dec.add("v_cnt number(10);");
		dec.add("v_id number(10);");
		
		// The bind index starts at 1 and advances only for columns that are actually included, so
		// it stays aligned with the values in val.
		int index=1;
    	Column column;
    	for(PanelEx pl:panels){ 
    		try{
	        	column=pl.C;
	        	// Skips columns that are not real, are mapped or have a default, and skips TAGID,
	        	// which is stored after the insert.
	        	if(!column.IsReal() || column.IsMapping() || column.IsDefault() || column.ColumnName.equals("TAGID")){
	        		continue;
	        	}  
	        	// For example, VIPNAME on real table T yields "v_VIPNAME T.VIPNAME%TYPE;".
	        	dec.add(Func.Format("v_{0} {1}.{2}%TYPE;",column.ColumnName,table.RealTable,column.ColumnName));
	        	// The statement at position i in exe matches val's entry i, because both lists
	        	// grow in the same order.
	        	exe.add(pl.GetEditReplace(index++));
	        	key.add(column.ColumnName);
	        	ins.add("v_"+column.ColumnName);
	        	upd.add(Func.Format("{0}=v_{0}",column.ColumnName));
	        	val.add(pl.GetEditVal()); 
	        	
	        	//存标签 
	        	if(column.IsFKMulti() || column.IsListView()){ 
	            	// A multi foreign key gets an extra _SQL variable and a list view gets an
	            	// extra _PATH variable, both typed like the base column. For example, REFID
	            	// becomes v_REFID_SQL, bound as :REFID_SQL.
	            	String colName=column.ColumnName+ (column.IsFKMulti()?"_SQL":"_PATH");
	            	dec.add(Func.Format("v_{0} {1}.{2}%TYPE;",colName,table.RealTable,column.ColumnName));
	            	exe.add(Func.Format("v_{0} := :{0};",colName));
		        		
	            	key.add(colName);
		        	ins.add("v_"+colName);
		        	upd.add(Func.Format("{0}=v_{0}",colName));
		        	val.add(pl.GetEditTag());
	            }
    		}catch(Exception ex){
    			Func.ThrowExp(ex);
    		} 
        } 
		
    	// CreateSQL returns a prefix for the column list and a prefix for the values list, which
    	// are placed before this form's keys and variables.
    	String cik=table.CreateSQL()[0];
    	String civ=table.CreateSQL()[1];
    	// Without an ID column the id comes from GET_SEQ on the real table; otherwise the entered
    	// id column's variable is reused.
    	if(Func.IsNullOrEmpty(B.T.ColID())){
    		exe.add("v_id := GET_SEQ('"+B.T.RealTable+"');");
    	}else{ 
    		exe.add("v_id := v_"+B.T.ColID()+";");
    	}
    	
    	// With no form columns, a trailing comma is trimmed, so "A,B," becomes "A,B" and the
    	// column list stays valid.
    	if(key.size()==0){
    		if(cik.endsWith(",")){cik=cik.substring(0,cik.length()-1); }
    		if(civ.endsWith(",")){civ=civ.substring(0,civ.length()-1); }
    	}
    	
    	
    	exe.add(Func.Format("\r\nINSERT INTO {0}(ID,{1}) VALUES(v_id,{2});",table.RealTable,cik+Func.Join(key),civ+Func.Join(ins)));
    	
    	//保存其它表
    	exe.add(table.ExecSaved(true));
    	// The output bind carries the new id back as the scalar result.
    	exe.add(":r_out := v_id;");
    	final String sql2=Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",Func.JoinX(dec),Func.JoinX(exe));
        
		new UserWait(VipAdd.this,new UserWaitRunAync() {		 
			@Override
			public boolean execute() throws Exception {
				// Values bind positionally, in the order they were added to val.
				ItemId=Func.ConvertInt(B._DB.ExecuteScalarSql(sql2,val.toArray()));
				return true;
			} 
			
			@Override
			public void success() throws Exception{
				// Tags are saved and the form is closed only when a positive id came back.
				if(ItemId>0){
					// Tags are stored only if the tag panel holds a value.
					if(!Func.IsNull(plTag.getTag())){
						B._DB.ExecuteNonQuery("VIPTags_Edit",1803,ItemId,UserId, plTag.getTag());
					}
					ShowToast("保存成功");
					B.UIClose();
				}
			} 
			
			@Override
			public void failure() { 
			}
    	});
    }
	
	/**
	 * Returns null when the table has no such column. Otherwise the panel joins both the layout
	 * and panels, and B._editPanels refers to that same list.
	 */
	PanelEx AddEdit(String name) throws Exception{
		PanelEx pl=null;
		Column c=this.B.T.get(name);
    	if(c!=null){  
    		pl=new PanelEx(B,c) ; 
    		pl.GetEdit(""); 
    		plMain.addView(pl); 
    		panels.add(pl);
    		B._editPanels=panels;
    	}
    	return pl;
	}
	
}
