/*
 * Sets the store (or, with IsSale, the shipping party) and the one-character POS number kept in
 * the app settings. OnLoad shows the saved store by name and the saved number in editor panels
 * built from a Builder. Save maps the chosen name back to a store id and checks the number before
 * writing all three settings. OK asks for confirmation and closes with result 1 after a successful
 * save; cancel is refused while either setting is still empty.
 */
package veltefen.winpos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import veltefen.common.Func;
import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class PosStore extends FormBase implements View.OnClickListener{
	
	LinearLayout plTop;
	PanelEx plStore;
	PanelEx plStoreNo;
	
	boolean IsSale=false; // 是否是发货模式
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.posstore);
        try{
        	OnLoad();
        	
        }catch(Exception ex){
        	ShowWarning(ex);
        }
 
    }
    
    public void OnLoad() throws Exception {
    	this.IsSale = this.GetArgFlg("IsSale");
    	this.SetTitle(IsSale?"设置发货方":"设置店铺", R.drawable.shop);
        
    	// The setting holds a store id but the panel shows names, so the name is looked up first.
    	// max() yields a single value even when no row matches.
    	String key=DB.ExecuteScalarStr("select max(storename) from defstore where store=:1 and cid=:2", GetAppSet("Store"),CID);
    	
    	// Both the Builder's table and the store field's name depend on IsSale.
    	Builder b = new Builder(this,IsSale?2250:707);   	
    	
    	plStore = new PanelEx(b,b.T.get(IsSale?"ORIG":"STOREID"));
    	plStore.GetEdit(key);
    	    	
    	plStoreNo = new PanelEx(b,b.T.get("STORENO"));
    	plStoreNo.GetEdit(GetAppSet("StoreNo"));  
    	

    	plTop = (LinearLayout)findViewById(R.id.plTop);
    	
    	this.plTop.addView(plStore);
    	this.plTop.addView(plStoreNo);
    } 

    boolean Save(){
    	
    	try{
    		
    		
    		String store = this.plStore.GetEditVal();
    		// Maps the name back to an id; an unknown name gives an empty result and triggers the
    		// warning below.
    		String storeid=DB.ExecuteScalarStr("select max(store) from defstore where storename=:1 and cid=:2", store,CID);
    	
    		String storeno= this.plStoreNo.GetEditVal();
    		if( Func.IsNullOrEmpty(storeid)){
        		return this.ShowWarning("请选择收银店铺！");
        	}
        	// Requires exactly one digit or capital letter: "7" or "B" pass, while "12" or "b"
        	// fail.
        	if( !Func.RegMatch(storeno,"^[0-9A-Z]{1}$")){
        		return this.ShowWarning("POS机号必须是一位数字或字母！");
        	}
        	SetAppSet("Store", storeid);
        	SetAppSet("StoreName", store);
        	SetAppSet("StoreNo", storeno);
        			
    	}catch(Exception ex){
    		return this.ShowWarning(ex);
    	}
    			
		return true; 
    }

	@Override
	public void onClick(View v) {
		try{
			if(v.getId()== R.id.btOK){
				
				this.ShowQuestion(new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						if(PosStore.this.Save()){
							PosStore.this.SetResultClose(1);
						}						
					}
				},"保存后将关闭POS收银，需重新打开！");
								

			}else if(v.getId() == R.id.btCancel){
				// Cancel is refused until both settings exist, so the form cannot be left without
				// a store and POS number.
				if(Func.IsNullOrEmpty(this.GetAppSet("Store"))||Func.IsNullOrEmpty(this.GetAppSet("StoreNo"))){
					ShowWarning("请先设置店铺和POS机号");					
					return;
				}				
				this.SetResultClose(RESULT_CANCELED);				
			}
		}catch(Exception ex){
			ShowWarning(ex);
		}
		
	}

}
