/*
 * Runs the order-meeting screen for one order and booking: it loads the order header and attribute
 * filters, then builds one tab page per visible list type. Which tabs exist is set by a bitmask
 * system variable. Every tab except position 1 is built lazily as a paged style grid, fed by
 * DefOrder_GetListPage and filtered by SQL made from checked attribute boxes. Position 1 is a
 * matrix of ordered quantities per size and color. Clicks on position 1 go to MatrixClick. Edit
 * screens are opened with request code 23 so that onActivityResult can refresh the cell text,
 * matrix and header summary.
 */
package veltefen.winorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.ComboBoxFlat;
import veltefen.control.GridViewPage;
import veltefen.control.ImageViewEx;
import veltefen.control.ImageViewNet;
import veltefen.control.SquareLayout;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewHolder;
import veltefen.control.ViewPagerAdapter;
import veltefen.control.ViewPagerEx;
import veltefen.winui.FormBase;
import veltefen.winui.R;
import veltefen.winui.UIBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//订货会，汇总订单
public class OrdMain extends FormBase implements View.OnClickListener,ViewPager.OnPageChangeListener,GridViewPage.OnGridListener,View.OnKeyListener{
	/**
	 * Grid per tab position, filled only when a non-matrix tab is first built in onPageSelected;
	 * position 1 never gets an entry.
	 */
	HashMap<Integer, GridViewPage> GRIDS;
	ViewPagerEx _vpTab;
	TabPageIndicator _indicator;
	/**
	 * One container per visible tab, in the same order as the tab titles and TYPES, so a pager
	 * position indexes all three.
	 */
	List<View> VIEWS;
	LinearLayout plMain;
	TextView lbMsg,selText;
	ImageViewEx btSearch;
	EditText txSearch;
	ComboBoxFlat ddlPage;
	CheckBox ckAllSize;
	int PageSize,OrderId,BespeakId;
	/**
	 * Chooses OrdEditRat over OrdEdit when a style is opened; set from the header row in LoadSum.
	 */
	boolean IsRat=false;
	DataSet dsAttrib;
	/**
	 * List-type code per visible tab, passed to DefOrder_GetListPage; the orders tab uses an empty
	 * code.
	 */
	ArrayList<String> TYPES;
	/**
	 * Static so that other forms can apply the same screenshot block through SetNoScreen.
	 */
	public static boolean NoScreen = false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordmain);
		SetTitle("订货会",R.drawable.back);
		lbMsg = (TextView) findViewById(R.id.lbMsg);
		lbMsg.setOnClickListener(this);
		_vpTab = (ViewPagerEx) findViewById(R.id.vpTab);
		try{
			PageSize=Func.IsPad?15:10;//每页大小
			OrderId = GetArgInt("OrderId");
			BespeakId = GetArgInt("BespeakId");
			// Table 0 holds attribute groups and table 1 their values; loaded once and reused for
			// every list tab.
			dsAttrib=DB.ExecuteTransMT("DefOrder_GetAttribs",2, OrderId);
			LoadSum();
			
			// Tab titles and type codes are parallel arrays, indexed by the same i in the loop
			// below.
			String []ss=new String[]{"首页","订单","必订","主推","停订","收藏","已订","未订"};
			String []tp=new String[]{"IsAll","","IsMust","IsMain","IsStop","IsFavor","IsDone","IsUndo"};
			List<String> ts=new ArrayList<String>();
			TYPES=new ArrayList<String>();
			VIEWS = new ArrayList<View>();  
	        GRIDS = new HashMap<Integer, GridViewPage>();
	        //SysVar 4073：显示Tab项目：1首页，2订单，3必订、4主推、5停订、6收藏、7已订、8未订
	        int n=Func.Str2Hex(FM.GetSysVar(4073)); 
	        for (int i=0;i<8;i++){
	        	// The first two tabs are always kept, so the orders tab is always at position 1,
	        	// the position treated as the matrix page. Tab i≥2 is kept when bit i-2 of n is
	        	// set: n=0x05 sets bits 0 and 2, giving 首页, 订单, 必订, 停订.
	        	if (i<2||(((int)Math.pow(2, i-2))&n)>0){
			        LinearLayout v=new LinearLayout(this); 
			        VIEWS.add(v);
			        ts.add(ss[i]);
			        TYPES.add(tp[i]);
	        	}
	        }
	        ViewPagerAdapter vpa=new ViewPagerAdapter(VIEWS);
	        vpa.AddTitle(ts);
	        _vpTab.setAdapter(vpa);
	        _indicator = (TabPageIndicator) findViewById(R.id.indicator);  
	        _indicator.setViewPager(_vpTab);
			_indicator.setOnPageChangeListener(this);
        	// The first page is built explicitly after a short background wait, because the
        	// page-change listener fires only when the page changes, not for the initial page.
        	new UserWait(this, false, new UserWaitRunAync(){
    			@Override
    			public boolean execute() throws Exception{
    				Func.Sleep(100);
    				return true;
    			}
    			@Override
    			public void success() throws Exception{
    		        onPageSelected(0);//调用页面初始化
			    }
				@Override
				public void failure()throws Exception {}
    		});
		} catch (Exception ex){
			ShowWarning(ex);
		}
	}
	
	/**
	 * Current pager position, used as the index into VIEWS, TYPES and GRIDS.
	 */
	int Index(){
		return _vpTab.getCurrentItem();
	}
	/**
	 * Reloads the header row; called on create, on tapping the message label, after an edit screen
	 * returns and after submit or unsubmit.
	 */
	public void LoadSum(){
		try {
			DataRow dr=DB.ExecuteDataRow("DefOrder_GetInfo",User.ID,OrderId,BespeakId);
			SetText(lbMsg,dr.get("infostr"));
			setTitle(dr.get("ordername"));
			IsRat=Func.ConvertFlg(dr.get("IsRat"));
			// A memo containing 禁止截屏 turns on the screenshot block for this and later forms.
			NoScreen= Func.ConvertStr(dr.get("ordermemo")).contains("禁止截屏");
			SetNoScreen(this);
		}catch (Exception ex){
			ShowWarning(ex);
		}
	}
	/**
	 * Only adds the secure flag, never clears it, so a window stays protected once NoScreen was
	 * true when it was set up.
	 */
	public static void SetNoScreen(FormBase frm){
		if (NoScreen) 
			frm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}
	/**
	 * Runs when an already built tab is selected again: the matrix tab repeats its search, and
	 * other tabs reload their grid from the first page.
	 */
	void DoSearch(){
		KeyboardHide();
		if (Index()==1){
			MatrixClick(btSearch);
		}else{
			KeyboardHide();
			GRIDS.get(Index()).init();
		}
	}
	//搜索、进入订货、刷新、扫码等
	@Override
	public void onClick(View v) {
		try{
			// Every click on the matrix tab is routed to MatrixClick, so the switch below serves
			// list tabs only.
			if (Index()==1){
				MatrixClick(v);
				return;
			}
			//-------------------------------------------------------------//
			switch (v.getId()){ 
			case R.id.btScan:
				Func.DoScan(this);
				break;
			case R.id.btSearch: 
				// Stays disabled until getCount re-enables it after the grid load, which blocks
				// repeated searches while one is running.
				v.setEnabled(false);
				KeyboardHide();
				GRIDS.get(Index()).init();
				break;
			case R.id.lbMsg:
				LoadSum();
				break;
			case R.id.btAttrib: //属性
				// The button's grandparent holds the attribute panel as its first child, which is
				// shown or hidden.
				View page=((LinearLayout)v.getParent().getParent()).getChildAt(0);
				if (page.getVisibility()==View.VISIBLE)
					page.setVisibility(View.GONE);
				else
					page.setVisibility(View.VISIBLE);
				break;
			default:
				// A grid cell was tapped; its text view carries the style ID set in getView, and
				// request code 23 triggers the refresh on return.
				selText=(TextView)ViewHolder.get(v, R.id.text);
				if (selText!=null){
					int id=Func.ConvertInt(selText.getTag());
					OpenChild(IsRat?OrdEditRat.class:OrdEdit.class, 23, new String[]{"BespeakId","ID"}, BespeakId, id);
				}
			}
		}catch (Exception ex){
			ShowWarning(ex);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0) {
		try{
			// Guards the call made from onCreate's async success in case the pager was never
			// found.
			if (_vpTab==null) return;
        	LinearLayout sv =(LinearLayout)VIEWS.get(arg0);
        	// A tab is built only once, while it is still empty; later selections refresh it
        	// through DoSearch instead.
        	if (sv!=null&&sv.getChildCount()==0){
        		if (arg0!=1){ //1是矩阵页
        			View page=Inflater(R.layout.ordlist, sv);
        			LoadAttribs(this,dsAttrib,page);
		            EditText txKey = (EditText) page.findViewById(R.id.txSearch);
		            txKey.setHint("序号、款号或品名");
		            GridViewPage grid = (GridViewPage) page.findViewById(R.id.grid);
		    		// The grid's tag is its tab position; onExecute and getView read it back to
		    		// find the page and grid.
		    		GRIDS.put(arg0, grid); 
		 	        grid.setTag(arg0);
		            grid.setNumColumns(Func.IsPad?5:2);
		            grid.PAGE_SIZE=PageSize;
		 	        grid.setOnGridListener(this);
		 	        grid.init();
        		}else{
        			MatrixLoad(sv);
        		}
        	}else{
        		DoSearch();
        	}
		} catch (Exception ex){
			ShowWarning(ex);
		}
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter pressed in a search box clicks the btSearch sibling in the same parent; false is
        // returned so the key still reaches the view.
        if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER){
            try{
                ((ViewGroup)v.getParent()).findViewById(R.id.btSearch).performClick();
            }catch (Exception ex) {
                ShowWarning(ex);
            }
        }
        return false;
    }

	/**
	 * Builds one horizontal row per attribute group from table 0 (column 0 ID, column 1 name,
	 * column 2 column number) and fills it with a checkbox for each table 1 value whose
	 * ATTRIBDefId matches the group ID. The context must implement View.OnKeyListener, or the cast
	 * below throws.
	 */
	public static void LoadAttribs(Context context,DataSet dsAttrib,View page)throws Exception{
        LayoutInflater mInflater=LayoutInflater.from(context);
        EditText txKey = (EditText) page.findViewById(R.id.txSearch);
        Func.ToUpperZH(txKey);
        txKey.setOnKeyListener((View.OnKeyListener)context);
        LinearLayout plAttrib = (LinearLayout) page.findViewById(R.id.plAttrib);
        if (dsAttrib.getCount()>0){
        	for (DataRow dr : dsAttrib.opt(0)){ //开始解析属性
            	LinearLayout pl = new LinearLayout(context);
            	pl.setPadding(2, 3, 2, 3);
            	pl.setBackgroundColor(Const.WHITE);
            	pl.setOrientation(LinearLayout.HORIZONTAL);
            	plAttrib.addView(pl);
            		TextView tv = new TextView(context);
            		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            		tv.setText(dr.opt(1)+"：");
            		tv.setGravity(Gravity.CENTER);
            		pl.addView(tv);
	            HorizontalScrollView hs = new HorizontalScrollView(context);
	            hs.setHorizontalScrollBarEnabled(false);
	            pl.addView(hs);
            		LinearLayout pl2 = new LinearLayout(context);
            		pl2.setOrientation(LinearLayout.HORIZONTAL);
            		pl2.setDividerDrawable(context.getResources().getDrawable(R.drawable.drive3));
            		pl2.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            		// The tag becomes the column name in GetAttribs: group column 3 yields
            		// "Attrib3".
            		pl2.setTag("Attrib"+dr.optInt(2));
            		hs.addView(pl2);
                // The row's tag points at the checkbox container so GetAttribs can reach it
                // without walking the scroll view.
                pl.setTag(pl2);
	            for (DataRow sub : dsAttrib.opt(1)){
	                //如果属性1的ID==属性分组的ID
	            	if (sub.getInt("ATTRIBDefId")==dr.optInt(0)){
	            		CheckBox chk = (CheckBox)mInflater.inflate(R.layout.checkbox, null);
	                    chk.setText(sub.opt(2));
	                    chk.setTextSize(13);
	                    chk.setTag(sub.optInt(0));
	                    pl2.addView(chk);
	            	}
	            }
            }
        }
	}
	/**
	 * Builds a WHERE fragment with one "a.AttribN in (...)" term per group that has checked boxes,
	 * joined with AND. Groups with nothing checked are left out, so no checks at all produce an
	 * empty join. Example: 5 and 7 checked under Attrib3 gives a term for Attrib3 listing 5 and 7.
	 */
	public static String GetAttribs(View page){
        ArrayList<String> sql = new ArrayList<String>();
        LinearLayout plAttrib = (LinearLayout)page.findViewById(R.id.plAttrib);
        for (int j = 0;j < plAttrib.getChildCount();j++)
        {
            LinearLayout pl2 = (LinearLayout)plAttrib.getChildAt(j).getTag();
            ArrayList<String> ids = new ArrayList<String>();
            for (int j2 = 0;j2 < pl2.getChildCount();j2++)
            {
                // Every child of the container is assumed to be a CheckBox, as LoadAttribs adds
                // nothing else.
                CheckBox chk = (CheckBox)pl2.getChildAt(j2);
                if (chk.isChecked()){
                    ids.add(chk.getTag().toString());
                }
            }
            if (ids.size() > 0){
                sql.add("a." + pl2.getTag() + " in (" + Func.Join(ids) + ")");
            }
        }
        return Func.Join(" AND ", sql.toArray());
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.back_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		try {
			switch (item.getItemId()){
			case R.id.btSelect:
				// Switching booking or going to the index closes this screen after opening the
				// next one.
				OpenChild(OrdBespeak.class,-1,new String[]{"OrderId"},OrderId);
				finish();
				break;
			case R.id.btSelectAll: 
				OpenChild(OrdIndex.class,-1,null);
				finish();
				break;
			case R.id.btSubmit: //提交订单
			case R.id.btUnsubmit: //撤销提交订单
				// Submit and unsubmit share one handler that picks the command from the item ID.
				DoSubmit(item.getItemId()); 
				break;
			case R.id.btDelete: 
				DoDelete(); 
				break;
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public DataSet onExecute(int page, Object tag) throws Exception {
		// The tag is the grid's tab position, so the filters and search text come from that tab's
		// page.
		View v=VIEWS.get(Func.ConvertInt(tag));
		String sql=GetAttribs(v);
		String key=Func.ToUpperVal((TextView)v.findViewById(R.id.txSearch));
		// The type code and the count container come from the current tab; page and PageSize drive
		// paging on the server.
		DataSet ds=DB.ExecuteTransMT("DefOrder_GetListPage",2,User.ID,BespeakId,TYPES.get(Index()),key, page, PageSize,sql);
		return ds;
	}

	@Override
	public void getCount(int total, Object tag) {
		// The tag carries the summary row whose msgstr is shown, and the search button disabled in
		// onClick is re-enabled here.
		DataRow dr=(DataRow)tag;
		View v=VIEWS.get(Index());
		TextView tx=(TextView)v.findViewById(R.id.txCount);
		tx.setText(dr.get("msgstr"));
		v.findViewById(R.id.btSearch).setEnabled(true);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent, Object tag) {
		try{
			// Recycled cells are reused; only a missing one is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(this).inflate(R.layout.grid_image, parent, false);
			}
			ImageViewNet img=(ImageViewNet)ViewHolder.get(convertView, R.id.image);
			TextView txt=(TextView)ViewHolder.get(convertView, R.id.text);
			// The row is taken from the grid of the tab named by the tag, at this position.
			DataRow dr=GRIDS.get(Func.ConvertInt(tag)).opt(position);
			if (dr!=null){
				Func.SetImageMini(img, dr,"image1_path");
				txt.setText(dr.get("StyleMemo2"));
				// The style ID stored here is what onClick reads to open the edit screen.
				txt.setTag(dr.getInt("ID")); 
				convertView.setOnClickListener(this);
			}
		}catch (Exception ex){
			ShowWarning(ex);
		}
		return convertView;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (requestCode){
		// A scan result is put into the current tab's search box and searched at once.
		case 22://扫码返回
			if (resultCode==RESULT_OK){
				try {
					View v = VIEWS.get(Index());
					SetText(v.findViewById(R.id.txSearch), data.getExtras().getString("result"));
					v.findViewById(R.id.btSearch).performClick();
				} catch (Exception ex) {
					ShowWarning(ex);
				}
			}
			break;
		case 23://刷新
			// No returned data means there is nothing to refresh.
			if (data==null) return;
			try{
				if (Index()==1){
					btSearch.performClick();
				}else{
					// The part of the cell text before 订 is kept, and " 订" plus the new total P1
					// is appended unless the total is "0".
					String[] ss=Func.Split(GetText(selText),"订");
					String total=data.getStringExtra("P1");
					if (!total.equals("0")) ss[0]=ss[0]+" 订"+total;
					SetText(selText,ss[0]);
				}
				LoadSum();
			}catch (Exception ex){
				ShowWarning(ex);
			}
			break;
		}
	}
	
	//订单撤销和提交
	void DoSubmit(final int id){
		final OrdMain main=this;
		final String cmd;
		if (id==R.id.btSubmit) {
			cmd="Submit";
		}else{
			cmd="Unsubmit";
		}
		ShowQuestion(new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
		    	// The server call runs in the background, and the header summary is reloaded
		    	// afterwards to show the new status.
		    	new UserWait((UIBase)main, new UserWaitRunAync(){
					@Override
					public boolean execute() throws Exception{
						DB.ExecuteNonQuery("BUSORDER_"+cmd,BespeakId,null);
						return true;
					}
					@Override
					public void success() throws Exception{
						LoadSum();
					}

					@Override
					public void failure()throws Exception {}
	    		});
			}
		},"确认要"+(id==R.id.btSubmit?"提交":"撤销提交")+"订单吗？");
	}
	//删除(作废)订单
	void DoDelete(){
		ShowQuestion(new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// Marks the booking deleted only where bstatus and status are both 1, then
					// leaves the screen whether or not a row matched.
					DB.ExecuteScalarStr("update busbespeak set isdel=1 where bstatus=1 and status=1 and id="+BespeakId);
					onBackPressed();
				} catch (Exception ex) {
					ShowWarning(ex);
				}
			}
		},"作废后不能恢复，确认要作废订单吗？");
	}
	
	//选款矩阵
	LinearLayout MatrixPage;
	/**
	 * hdSearch holds the condition of the last matrix search; a different current condition resets
	 * paging and rebuilds the page list.
	 */
	String hdSearch="",hdMasterId=""; 
	/**
	 * Inflates the pad or phone matrix layout, wires the page dropdown and Enter key, then clicks
	 * search for the first load.
	 */
	void MatrixLoad(LinearLayout sv){
		MatrixPage=(LinearLayout)Inflater(Func.IsPad?R.layout.ordmatrix_hd: R.layout.ordmatrix_mi, sv);
		ddlPage=(ComboBoxFlat)MatrixPage.findViewById(R.id.dllPage);
		txSearch=(EditText)MatrixPage.findViewById(R.id.txSearch);
		ckAllSize=(CheckBox)MatrixPage.findViewById(R.id.ckAllSize);
		btSearch=(ImageViewEx)MatrixPage.findViewById(R.id.btSearch);
		plMain=(LinearLayout)MatrixPage.findViewById(R.id.plMain);
		ddlPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				ddlPage_SelectedIndexChanged(ddlPage);
                ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		txSearch.setOnKeyListener(this);
		btSearch.performClick();
	}
	
	void MatrixClick(View v){
		try{
			switch(v.getId()){
			case R.id.btScan: //扫描
				Func.DoScan(this);
				break;
			case R.id.btSearch:
				MatrixShowData(v);
				// The condition is stored after the data is shown, so MatrixShowData compares
				// against the previous search.
				hdSearch=SearchCond();
				break;
			default:
				if (v instanceof SquareLayout){ 
					int id=Func.ConvertInt(v.getTag());
					OpenChild(IsRat?OrdEditRat.class:OrdEdit.class, 23, new String[]{"BespeakId","ID"}, BespeakId, id);
				}
			}
		}catch (Exception ex){
			ShowWarning(ex);
		}
	}
	
	void ddlPage_SelectedIndexChanged(View sender) {
		MatrixShowData(sender);
		hdSearch=SearchCond();
	}

	/**
	 * A color of 0 leaves the label without a background.
	 */
	TextView AddText(String txt,int height,int color){
		TextView lb=new TextView(this); 
		lb.setHeight(height); 
		if (color!=0) lb.setBackgroundColor(color); 
		lb.setGravity(Gravity.CENTER);
		SetText(lb,txt);
		return lb;
	}
	TextView AddText(String txt,int height){
		return AddText(txt, height,0);
	}
	TextView AddText(String txt){
		return AddText(txt, rowHeight,0);
	}
    /**
     * rowHeight is overwritten with 40 raw pixels in MatrixShowData on pads.
     */
    int rowHeight=Func.dip2px(20),iconSize=Func.dip2px(20);
    int[] Widths={100,100,80,60,40,50,80,90};
    //显示订货的矩阵信息
	void MatrixShowData(View sender){
		try{
			// The page falls back to 0 when nothing is selected or the condition changed: on page
			// 3, editing the search text restarts at page 0.
			int nPage=ddlPage.SelectedIndex();
			if (nPage<0||!SearchCond().equals(hdSearch)){
				nPage=0;
			}
			DataSet ds=DB.ExecuteTransMT("DefOrder_Matrix",4,UserId, BespeakId, GetText(txSearch),ckAllSize.isChecked()?1:0,nPage);
			DataTable dt=ds.opt(0);
			DataRow row=ds.opt(3).opt(0);
			// With no rows the old matrix is left in place and only the message changes.
			if (dt.Count()==0){
				SetText(MatrixPage.findViewById(R.id.lbMsg),"请先到首页订货");
				return;
			}
			SetText(MatrixPage.findViewById(R.id.lbMsg),row.get("MSG2"));
			row.getInt("BStatus");
			hdMasterId=row.get("MasterId");
			// The page list is rebuilt only on an explicit search or a changed condition; MaxPage
			// is zero-based, so MaxPage 2 gives items 1, 2 and 3.
			if (btSearch.equals(sender)||SearchChange()){
				ddlPage.Clear();
				if (dt.Count()>0){
					int maxPage=row.getInt("MaxPage");
					for (int i=0;i<=maxPage;i++)ddlPage.ItemsAdd((i+1)+"");
					// Keeps the selection inside the new list.
					if (nPage>maxPage)nPage=maxPage;
					ddlPage.SelectedIndex(nPage);
				}
			}
			plMain.removeAllViews();
			int hint=Const.HINT;
			int w1=Func. dip2px(230), w2=Func. dip2px(160);
			for (DataRow dr1:ds.opt(1)){
				// Sizes belonging to this group, used for both the header and every quantity row.
				DataTable drs=ds.opt(2).Select("SizeGid", dr1.getInt("ID"));
				TextView lbGrp=new TextView(this);
				SetText(lbGrp,dr1.opt(1)); 
				lbGrp.setPadding(8, 8, 8, 8);
				plMain.addView(lbGrp);
				LinearLayout item=(LinearLayout)Inflater(R.layout.ordmatrix_item, null);
				plMain.addView(item);
				LinearLayout plRow=(LinearLayout)item.findViewById(R.id.plRow);
				LinearLayout plImg=(LinearLayout)item.findViewById(R.id.plImg);
				LinearLayout plClr=(LinearLayout)item.findViewById(R.id.plClr);
				TableLayout plQty=(TableLayout)item.findViewById(R.id.plQty);
				if (Func.IsPad) {
					rowHeight=40;
					plRow.getLayoutParams().width=w1;
					plImg.getLayoutParams().width=w2;
				}
				plImg.addView(AddText("款号", rowHeight,hint));
   			    plClr.addView(AddText("颜色", rowHeight,hint));
  		        TableRow head = new TableRow(this);
  		        plQty.addView(head);
  		        for (DataRow dr2 : drs){
					TextView tx=new TextView(this);
					tx.setHeight(rowHeight);
					tx.setPadding(16, 0, 16, 0);
					tx.setGravity(Gravity.CENTER); 
					tx.setText(dr2.get("sizename"));
					tx.setBackgroundColor(hint);
					head.addView(tx);
  		        }
				head.addView(AddText(" 数量 ",rowHeight,hint));
				head.addView(AddText(" 订货价 ",rowHeight,hint));
				head.addView(AddText(" 订货金额 ",rowHeight,hint));
				//begin pic
				int CurrentID=0,hClr=rowHeight; 
				for (DataRow dr0:ds.opt(0).Select("SizeGid", dr1.get("ID"))){
					int ID=dr0.getInt("ID"); 
    				if (ID!=CurrentID){
    					int clrs=dr0.getInt("Clrs");
    					int hImg;
    					// With more than 4 colors each color row is one rowHeight tall; otherwise
    					// the rows stretch so the image spans 4 rows. With rowHeight 40 and 2
    					// colors, hClr is 80 and hImg is 160, plus 2 gives 162.
    					if (clrs>4){
    						hClr=rowHeight;hImg=hClr*clrs;
    					}else{
    						hClr=rowHeight*4/clrs;hImg=hClr*clrs;
    					}
    					// Adds 2 pixels for each gap between color rows.
    					hImg+=(2*clrs-2);
    					SquareLayout image = (SquareLayout)Inflater(R.layout.grid_image, null);
    					image.setTag(dr0.get("ID"));
    					image.setOnClickListener(this);
    					ImageViewNet img=(ImageViewNet)image.findViewById(R.id.image);
    					TextView txt=(TextView)image.findViewById(R.id.text);
    					Func.SetImageMini(img, dr0,"Image1_path");
    					SetText(txt,dr0.get("StyleMemo2")); 
    		    		
    					LinearLayout pl=new LinearLayout(this);
    					pl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,hImg));
    					pl.setGravity(Gravity.CENTER);
    					pl.setPadding(3, 3, 3, 3);
    		    		pl.addView(image);
    					plImg.addView(pl);
    					CurrentID=ID;
    				}
    				plClr.addView(AddText(dr0.get("ClrName"),hClr));
    				
    				int sum=0,i=0;
  		        	TableRow data=new TableRow(this);
  		        	plQty.addView(data);
  		        	for (DataRow dr2 : drs){
  		        		// The quantity is read from the column named by the size's sizecol, and an
  		        		// empty cell is shown for 0.
  		        		int qty=dr0.getInt(dr2.get("sizecol"));
  		        		sum+=qty;
  		        		TextView lb=AddText(qty==0?"":qty+"",hClr);
  		        		// Alternate size columns get the selection color.
  		        		if ((i++)%2==0)lb.setBackgroundColor(Const.SELECT);
  		        		data.addView(lb); 
  		        	} 
  		        	data.addView(AddText(sum+"",hClr,hint));
  		        	data.addView(AddText(dr0.getMoneyFmt("FPrice"),hClr,hint));
  		        	// The amount is the row's total quantity times its order price, formatted with
  		        	// up to two decimals.
  		        	data.addView(AddText(Func.DFormat(sum*dr0.getMoney("FPrice"),"0.##"),hClr,hint));
				}
			}
			// A blank row closes the list.
			plMain.addView(AddText(""));
		}catch (Exception ex){
			ShowWarning(ex);
		}
	}

	boolean SearchChange(){
		return !SearchCond().equals(hdSearch);
	}
	/**
	 * Combines the search text and the all-sizes flag, for example "A12|true", so a change to
	 * either counts as a new search.
	 */
	String SearchCond(){return GetText(txSearch)+'|'+ckAllSize.isChecked(); }
}
