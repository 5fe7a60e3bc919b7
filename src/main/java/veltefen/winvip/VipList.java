/*
 * Shows a generic paged member list whose data source and behaviour come from intent arguments:
 * Proc names the procedure, Right the row icon, HideImg whether icons are hidden, and Title the
 * heading. VipListView calls VipSearch for each page. VipSearch runs Proc through UserWait with
 * the paging numbers and the user id, and adds STYLEID and STOREID when STYLEID is present. Item
 * taps are routed by the procedure name. Both an edit opened with request code 2 and the refresh
 * menu reload the list through DoSearch.
 */
package veltefen.winvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.CallDoc;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipList extends FormBase implements  IVipForm
{
    VipListView vipListView;
	String Proc="";
	int ResId=0;
	boolean HideImg;
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viplist); 
		try 
		{
		    Proc=GetArg("Proc");
		    ResId=GetImage(GetArg("Right"));
		    HideImg=GetArgFlg("HideImg");
		     
			NaviBack();
			SetTitle(GetArg("Title"));
			vipListView=(VipListView)findViewById(R.id.vipListView); 
			// Init starts the first search at once, so Proc must already be read above.
			vipListView.Init(this);			
		} 
		catch (Exception ex) { ShowWarning(ex);} 
    	 
        
    }
	@Override
	public void VipSearch(final int calSum, final int end, final int beg)
	{
        new UserWait(this, false, new UserWaitRunAync()
        {
            DataSet ds = null;

            @Override
            public boolean execute() throws Exception
            {
            	if(HasArg("STYLEID"))
                    ds = DB.ExecuteDataSetMT(Proc, 2, calSum, end, beg, UserId,GetArg("STYLEID"),GetArg("STOREID"));
            	else ds = DB.ExecuteDataSetMT(Proc, 2, calSum, end, beg, UserId);
                return true;
            }

            @Override
            public void success()
            {
                if (ds != null)
                {
					vipListView.RefreshGrid(ds); 
                }
            } 

            @Override
            public void failure()
            {
            }
        });
      
       
	}

	@Override
	public int VipResId(DataRow dr) { return ResId; }
	@Override
	public void VipOnClickItem(DataRow dr) throws Exception 
	{ 
		// VIPSTORE_EMP rows dial their mobil column and VIPHOLIDAY_GET rows open VipSearch for
		// that holiday. GetStyleRetail_doc rows open a document page built from the row ID, and
		// any other procedure opens VipEdit with the caller's CallDoc.
		if(Proc.equals("VIPSTORE_EMP"))
			CallPhone(dr.get("mobil"));
		else if(Proc.equals("VIPHOLIDAY_GET"))
 			OpenChild(VipSearch.class,-1,new String[]{"CallDoc" , "HolidayId"}, CallDoc.Holiday.Int , dr.getInt("ID"));
		else if(Proc.equals("GetStyleRetail_doc"))
		{
			String url=DB.POSTURL+"/GetDoc.aspx?tid=129&id="+dr.get("ID")+"&appkey="+User.AppKey;
 			Func.OpenWebWithBack(this, url,"零售单明细", "");
		} 
		else
 			OpenChild(VipEdit.class,2,new String[] {"ItemId","CallDoc","RetailId"},dr.getInt("ID"),GetArgInt("CallDoc"),dr.getInt("RetailId"));
	}	
	@Override
	public boolean VipHideImg(){return HideImg;}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        
		try
		{
			if (requestCode == 2)
	         {
	             vipListView.DoSearch();
	         } 
			else super.onActivityResult(requestCode, resultCode, data);  
		}
		catch (Exception ex) {ShowWarning(ex);} 
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
	    AddMenu(menu, R.drawable.bt_refresh_en, "刷新");
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
	    switch(item.getItemId())
	    { 
	    	// The refresh item is matched by the same drawable id that was passed to AddMenu.
	    	case R.drawable.bt_refresh_en:
				vipListView.DoSearch();
		        break;  
	    }
	    return super.onOptionsItemSelected(item);
	}  
}
