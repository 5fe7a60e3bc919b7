/*
 * Shows one tab per entry of the "Names" argument and fills each tab with a VipListView the first
 * time it is selected; selecting it again re-runs that list's search. Each list calls back through
 * IVipForm: VipSearch runs the stored procedure named by the "Proc" argument for the current page
 * index and refreshes that list's grid. Clicking a row opens an edit form chosen by Proc with
 * request code 2, and returning from it re-searches the current tab. The refresh menu item
 * rebuilds the whole layout and reopens the tab that was showing.
 */
package veltefen.winvip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.CallDoc;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.winui.DataEdit;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VipLists extends FormBase implements ViewPager.OnPageChangeListener, IVipForm {
	ViewPager _vpTab;
	TabPageIndicator _indicator;
	/**
	 * Maps page index to its list view; a page gets an entry only once AddList has run for it, and
	 * a rebuilt page overwrites its old entry.
	 */
	HashMap<Integer, VipListView> lists = new HashMap<>();
    String Proc = "";
	int ResId=0;
	boolean HideImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnLoad(0);
	}
	/**
	 * Rebuilds the layout, the tabs and the fields read from the arguments; it is called from
	 * onCreate with page 0 and from the refresh menu with the current page.
	 */
	void OnLoad(final int initPage) {
		try {
			setContentView(R.layout.viplists);
			Proc = GetArg("Proc");
			ResId = GetImage(GetArg("Right"));
			HideImg=GetArgFlg("HideImg");
			List<String> names=Func.SplitArray(GetArg("Names"));
			NaviBack();
			SetTitle(GetArg("Title"));
			List<View> vs = new ArrayList<>();
			int i=0;
			for(String s:names){
				LinearLayout pl = new LinearLayout(this);    
				pl.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				pl.setLayoutParams(p);
				// The tag is how onPageSelected finds a page's container, e.g. the third name gets
				// "TAB_2".
				pl.setTag("TAB_"+i++);
				vs.add(pl);
			}
			ViewPagerAdapter vpa = new ViewPagerAdapter(vs);
			vpa.AddTitle(names);
			_vpTab = (ViewPager) findViewById(R.id.vpTab);
			_vpTab.setAdapter(vpa);
			_indicator = (TabPageIndicator) findViewById(R.id.indicator);
			_indicator.setViewPager(_vpTab);
			_indicator.setOnPageChangeListener(this);
			// A short background pause defers the first selection until the pager and indicator
			// have been set up, so onPageSelected can find the tab containers.
			new UserWait(this, false, new UserWaitRunAync() {
				@Override
				public boolean execute() throws Exception {
					Func.Sleep(100);
					return true;
				}
				@Override
				public void success() throws Exception {
					// Page 0 is already current, so setCurrentItem(0) would not report a page
					// change; the first list is built by calling onPageSelected directly.
					if(initPage==0){
						onPageSelected(initPage);
					}else{
						_vpTab.setCurrentItem(initPage, false);
					}
				}
				@Override
				public void failure() throws Exception {
				}
			});
		} catch (Exception ex) {
			ShowWarning(ex);
		}	
	}
	@Override
	public void VipSearch( final int calSum, final int end,final int beg) {
		// The page and its list are captured before the query starts, so the result goes to the
		// tab that asked for it even if the user swipes meanwhile.
		final int page = _vpTab.getCurrentItem();
		final VipListView listView = lists.get(page);
		new UserWait(this, false, new UserWaitRunAync() {
			DataSet ds=null;
			@Override
			public boolean execute() throws Exception {
				// The arguments go to the procedure as mode 2, the three paging values, the user
				// id and the tab index.
				ds = DB.ExecuteDataSetMT(Proc,2, calSum,end,beg, UserId,page);
				return true;
			}
			@Override
			public void success() {
				if (ds != null) {
					listView.RefreshGrid(ds);
				}
			}
			@Override
			public void failure() {
			}
		});		
	}
	@Override
	public boolean VipHideImg() {		
		return HideImg;
	}

	@Override
	public int VipResId(DataRow dr) {
		return ResId;
	}

	@Override
	public void VipOnClickItem(DataRow dr) throws Exception {		
		// Only these two procedures open a form; for any other Proc a click does nothing. Request
		// code 2 makes onActivityResult refresh the list afterwards.
		if(Proc.equals("VIPBIRTH_GET")) {
			OpenChild(VipEdit.class, 2, new String[] { "ItemId", "CallDoc","CallDay" }, dr.getInt("ID"), CallDoc.Birth.Int,dr.getInt("CALLDAY"));
		}else if(Proc.equals("VIPPOSDIS_GET")) {			
			OpenChild(DataEdit.class, 2, new String[] { "TableId", "ItemId", "IsAdd"}, dr.getInt("TableId"), dr.getInt("ID"),false);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override
	public void onPageSelected(int position) {
		try {
			if (_vpTab != null) {
				LinearLayout sv = (LinearLayout) _vpTab.findViewWithTag("TAB_" + position);
				// An empty container means the tab has not been visited yet, so its list is
				// created; otherwise the list that already exists searches again.
				if (sv != null&& sv.getChildCount()==0) {
					AddList(sv,position);
				}else{ 
					lists.get(_vpTab.getCurrentItem()).DoSearch();
				}
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	void AddList(LinearLayout sv, int position) throws Exception {
		View v = LayoutInflater.from(this).inflate(R.layout.viplist, null);
		VipListView list = (VipListView) v.findViewById(R.id.vipListView);
		// The list is registered before Init, so the map already holds it if Init leads to a
		// search through this form.
		lists.put(position, list);
		list.Init(this);
		sv.addView(v);	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Code 2 comes from VipOnClickItem; after such a child closes, the current tab is
			// searched again.
			if (requestCode==2){				
				int page = _vpTab.getCurrentItem();
				lists.get(page).DoSearch();
			}else{
			   super.onActivityResult(requestCode, resultCode, data);  
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
   	    AddMenu(menu,R.drawable.bt_refresh_en, "刷新");
   	
	    return super.onCreateOptionsMenu(menu);
    }
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {   
		switch(item.getItemId()){
		case R.drawable.bt_refresh_en: 
			// Refresh rebuilds everything but keeps the user on the same tab.
			OnLoad(_vpTab.getCurrentItem());			
			break;
		}
		   
	    return super.onOptionsItemSelected(item);
	}
}
