/*
 * Shows a follow-up list screen. A search panel built from the DAYLY column of a Builder filters
 * the rows of a VipListView, and that view pages through the rows by calling back into VipSearch.
 * VipSearch reads the panel's first search value and runs the VipFollow_Get procedure off the UI
 * thread through UserWait, then hands the result set to the list. The panel must exist before the
 * list is initialised, because Init immediately triggers a search that reads it. Adding or opening
 * an item launches DataEdit with request code 2, and returning from it re-runs the search.
 */
package veltefen.winvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import veltefen.common.Column;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.PanelEx;
import veltefen.winfrag.UserBase;
import veltefen.winui.Builder;
import veltefen.winui.DataEdit;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipFollow extends UserBase implements View.OnClickListener , IVipForm
{
    PanelEx first;
	LinearLayout plAct;
    VipListView vipListView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.vipfollow, null);
	}
    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		try
		{
			LoadData();			
		} 
		catch (Exception ex)
		{  
			ShowWarning(ex);
		}	
	}	
    void LoadData() throws Exception
    {
    	plAct=(LinearLayout)findViewById(R.id.plAct);
    	vipListView=(VipListView)findViewById(R.id.vipListView); 
    	
    	findViewById(R.id.btAdd).setOnClickListener(this);
    	
 		//生成Builder 
		B = new Builder(this , 2294);
		Column c=B.T.get("DAYLY");		
	 
		first=new PanelEx(B,c);
		first.GetSearch(); 
		// Changing the panel's filter resets the list to its first page through ReSearch instead
		// of only reloading the pages already shown.
		first.SetOnChanged(new Delegate(){
			@Override
			public void Do() throws Exception 
			{
				vipListView.ReSearch(); 
			} 
		});			
		// A width of 0 with a weight lets the panel take its width from the layout weight, and
		// index 0 places it ahead of plAct's existing children.
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		ps.weight=100; 
		first.setLayoutParams(ps);				
		plAct.addView(first,0);
		
		vipListView.Init(this);
    }	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btAdd:
		    	// The names are paired in order with the values that follow: TableId 2294, ItemId
		    	// 0 and IsAdd true open a blank record, and request code 2 is what
		    	// onActivityResult checks for.
		    	OpenChild(DataEdit.class , 2, new String[]{"TableId" , "ItemId" , "IsAdd"}, 2294 , 0 , true);
				break;
		}
		
	}	
	@Override
	public void VipSearch(final int calSum ,final int end,final int beg) 
	{
		try 
		{
	   		// TrimEnd strips the trailing comma, so a search value of "3," reaches the procedure
	   		// as "3".
	   		final String day=Func.TrimEnd((String)first.GetSearchVal().get(0), ",");	   		
	    	new UserWait(this,false, new UserWaitRunAync()
	    	{
	    		DataSet ds = null;
				@Override
				public boolean execute() throws Exception 
				{ 
					ds= FormBase.DB.ExecuteDataSetMT("VipFollow_Get", 2,calSum, end, beg, day , FormBase.UserId);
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
				public void failure() { } 
			});   			  
		} 
		catch (Exception ex) 
		{
			ShowWarning(ex);
		}
	}	
    @Override
	public boolean VipHideImg() {return false;}
    @Override
	public int VipResId(DataRow dr) 
	{ 
    	// A row whose STATUS is 2 shows the correct icon, and every other STATUS value shows the
    	// alarm icon.
    	return dr.getInt("STATUS")==2?R.drawable.correct:R.drawable.alarm;  
	} 	
	@Override
	public void VipOnClickItem(DataRow dr) throws Exception
	{
		OpenChild(DataEdit.class , 2, new String[]{"TableId" , "ItemId" , "IsAdd"}, 2294 , dr.getInt("ID") , false);		
	}	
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
		catch (Exception ex)
		{  
			ShowWarning(ex);
		} 
		
	}
}
