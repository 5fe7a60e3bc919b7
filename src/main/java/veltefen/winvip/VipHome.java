/*
 * Builds the member home screen: a grid of fixed tiles tagged 1 to 8, extra module tiles listed by
 * the GETVIPGRID procedure, and a summary header filled by GetVipMain. Tapping a tile reads the
 * label text and tag from its tv_item view, and GV_click routes it either to a module or to a list
 * screen set up with a procedure name, title and options. The summary is fetched off the UI thread
 * through UserWait and can be reloaded with btRef. Failures while loading or routing are reported
 * through ShowWarning.
 */
package veltefen.winvip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.Module;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.CallDoc;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.GridAdapterEx;
import veltefen.control.GridViewEx;
import veltefen.control.ViewHolder;
import veltefen.winfrag.UserBase;
import veltefen.winui.DataBI;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipHome extends UserBase implements View.OnClickListener
{  
	/**
	 * Comma-separated labels handed to VipLists as its Names argument for tile 3; Names_PosDis
	 * does the same for tile 4.
	 */
	static String Names_Birth="今天生日, 临近生日";
	static String Names_PosDis="正在执行,即将开始,已结束";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.viphome, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		try
		{
			LoadData();
			 
		} catch (Exception ex){  ShowWarning(ex);}	
	}
	GridViewEx gvHome;
	TextView txFAMT,txQty,txQty2;
	AdapterView.OnItemClickListener ItemClickListener=new AdapterView.OnItemClickListener()
	{
		 public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		 { 
			TextView index=(TextView) ViewHolder.get(v, R.id.tv_item);
			// ConvertInt turns the view's tag into the int tile id that GV_click switches on.
			GV_click(index.getText().toString(), Func.ConvertInt(index.getTag()));
		}
	};  
	void LoadData() throws Exception
	{  
		gvHome=(GridViewEx)findViewById(R.id.gvHome);
		txQty=(TextView)findViewById(R.id.txQty);
		txQty2=(TextView)findViewById(R.id.txQty2);
		txFAMT=(TextView)findViewById(R.id.txFAMT);
		GridAdapterEx gaHome=new GridAdapterEx(getContext());
		gaHome.Add("会员列表",GetImage("crm"),"1");
		gaHome.Add("售后回访",GetImage("unsubmit"),"2");
		gaHome.Add("生日祝福",GetImage("toolsetup"),"3");
		gaHome.Add("门店活动",GetImage("file"),"4");
		gaHome.Add("节日祝福",GetImage("filter"),"5");
		gaHome.Add("休眠激活",GetImage("remind"),"6");
		gaHome.Add("我的回访",GetImage("reply"),"7"); 
		// Tile 8 appears only when the wxvip table holds a non-null EMPQD for the current CID.
		if(!Func.IsNull(FormBase.DB.ExecuteScalarStr("select max(EMPQD) from wxvip where cid=:1", FormBase.CID)))
		gaHome.Add("导购二维码",GetImage("wx"),"8");  	
		
		// Extra tiles come from GETVIPGRID only when that procedure exists. Ids with no entry in
		// Func.AllModule are skipped, and the module id becomes the tile's tag.
		if(Func.HasProc("GETVIPGRID"))
		{
			DataTable dt=FormBase.DB.ExecuteDataTable("GETVIPGRID",FormBase.UserId);
			for(DataRow dr:dt)
			{
				Module mod=Func.AllModule.get(dr.getInt("ID"));
				if(mod!=null) gaHome.Add(mod.DispName, GetImage(mod.Icon),mod.ID+"");
			} 
		}
		
		gvHome.setAdapter(gaHome); 
		gvHome.setOnItemClickListener(ItemClickListener);
		findViewById(R.id.plTop).setOnClickListener(this);
		findViewById(R.id.btAdd).setOnClickListener(this);
		findViewById(R.id.btRef).setOnClickListener(this);
		txFAMT=(TextView)findViewById(R.id.txFAMT);
		txQty=(TextView)findViewById(R.id.txQty);
		txQty2=(TextView)findViewById(R.id.txQty2);
		GetVipMain();
	}
	void GetVipMain()
	{
		new UserWait(this, false, new UserWaitRunAync() 
	    {
	    	DataRow dr=null;

			@Override
			public boolean execute() throws Exception 
			{ 
				dr=FormBase.DB.ExecuteDataRow("GetVipMain",FormBase.UserId);
				return true;
			} 
			 
			@Override
			public void success()  throws Exception
			{   
				// The row must hold FAMT, QTY and QTY2 columns, which fill the three header
				// counters.
				txFAMT.setText(dr.get("FAMT"));
                txQty.setText(dr.get("QTY"));
                txQty2.setText(dr.get("QTY2"));
                ShowToast("加载完成");
			}			
			@Override
			public void failure() 
			{ 
			}  
		});	
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.plTop: 
				// Opens DataBI with TableId 2270 and the file icon as IconId.
				OpenChild(DataBI.class,-1,new String[]{"TableId" , "IconId"},2270,GetImage("file"));
				break;
			case R.id.btAdd: 
				OpenChild(VipAdd.class,-1,null);
				break;
			case R.id.btRef: 
				GetVipMain();
				break;
		}
		
	}	 
	
	void GV_click(String name,int tag)
	{
		try
		{  
			// Any tag above 40 is opened as a module through Func.VipMain and skips the fixed
			// tiles below.
			if(tag>40){Func.VipMain.OpenModule(tag);return;}
			switch(tag)
			{
				case 1:
					OpenChild(VipSearch.class,-1,null);
					break;
				case 2: 
					// Each list tile passes the procedure that supplies its rows, the tile label
					// as the title and the right-hand icon. CallDoc, where given, is what VipList
					// later forwards to VipEdit.
					OpenChild(VipList.class,-1,new String[]{"Proc" , "Title","Right","CallDoc"},"VIPRETAIL_GET", name,"arrow_right",CallDoc.Retail.Int);
					break;
				case 3:
					OpenChild(VipLists.class,-1,new String[]{"Proc" , "Title","Names","Right","CallDoc"},"VIPBIRTH_GET",name , Names_Birth,"arrow_right",CallDoc.Birth.Int);
					break;
				case 4:			
					OpenChild(VipLists.class,-1,new String[]{"Proc" , "Title","Names","HideImg","Right"},"VIPPOSDIS_GET",name , Names_PosDis,true,"arrow_right");
					break;
				case 5:					
					OpenChild(VipList.class,-1,new String[]{"Proc" , "Title","HideImg","Right","CallDoc"},"VIPHOLIDAY_GET",name,true,"arrow_right",CallDoc.Holiday.Int);
					break;
				case 6:	
					OpenChild(VipList.class,-1,new String[]{"Proc" , "Title","Right","CallDoc"},"VIPSLEEP_GET", name,"arrow_right",CallDoc.Sleep.Int);					
					break;
				case 7: 
					OpenChild(VipList.class,-1,new String[]{"Proc" , "Title","Right"},"VIPCALLMY_GET", name,"arrow_right");
					break;
					
				case 8:				
					// The QR-code address is POSTURL followed by the scale field of the
					// GetWscACode response for the user's company and id.
					String url=FormBase.DB.POSTURL+FormBase.DB.PostHttpMT("GetWscACode", FormBase.User.Company,FormBase.UserId).scale;
					Func.OpenUrl(this, url, "导购二维码 - "+FormBase.User.UserName, FormBase.User.CompanyFName);
					break;
			} 			
		}
		catch (Exception e) {ShowWarning(e);}
	}
}
