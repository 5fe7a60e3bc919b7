/*
 * Hosts the four bottom tabs of the member area in a FragmentTabHost and registers itself in
 * Func.VipMain. When the tab changes, the other tabs' fragments are hidden and the chosen tab's
 * fragment is shown, or added the first time, under a fixed tag, and the title and icon are
 * updated. The follow and sales fragments are created lazily and reused. The options menu shows
 * user info, opens member management or retail lists, or closes the app. Back asks for
 * confirmation, and activity results with code 2 on the follow tab go to the follow fragment.
 */
package veltefen.winvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.winfrag.DataList;
import veltefen.winfrag.UserSample;
import veltefen.winui.DataList_UI;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipMain extends FormBase implements View.OnClickListener {
	Fragment CurFrag;
	VipFollow vipFollow = null;
	DataList vipSales = null;
	private FragmentTabHost tabHost;
	private LayoutInflater layout;
	@SuppressWarnings("rawtypes")
	private Class[] lsCls = { VipHome.class, UserSample.class, UserSample.class, UserSample.class };
	private int[] lsImg = { R.drawable.tab_home_btn, R.drawable.tab_message_btn, R.drawable.tab_square_btn, R.drawable.tab_selfinfo_btn };
	/**
	 * These texts are also the tab tags, and onTabChanged compares the tag against the same
	 * converted strings to pick a branch.
	 */
	private String[] lsTxt = { Func.StrConv("快乐导购"), Func.StrConv("跟进"), Func.StrConv("会员消费"), Func.StrConv("会员分析") };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.formmain);
			Func.VipMain = this;
			NaviBack();
			initView();
			SetTitle("快乐导购", R.drawable.crm);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	private void initView() {
		layout = LayoutInflater.from(this);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Tab fragments are placed in the realtabcontent container, and so are the fragments added
		// in onTabChanged.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = lsCls.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(lsTxt[i]).setIndicator(getTabItemView(i));
			tabHost.addTab(tabSpec, lsCls[i], null);
		}
		tabHost.setOnTabChangedListener(TabChangeListener);
	}
	public TabHost getTabHost() {
		return tabHost;
	}
	private View getTabItemView(int index) {
		View view = layout.inflate(R.layout.tab_item_view, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(lsImg[index]);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(lsTxt[index]);
		return view;
	}
	@Override
	public void onClick(View v) {		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vipmain_menu, menu);
		SetTitle(menu, R.id.sys_info, "个人资料");
		SetTitle(menu, R.id.sys_emps, "成员管理");
		SetTitle(menu, R.id.sys_retail, "零售查询");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			item.getTitle().toString();
			switch (item.getItemId()) {
			case R.id.sys_info:
				// The server returns the user info as one string; full-width spaces in it become
				// line breaks for the message box.
				ShowMessage(DB.ExecuteScalar("GetUserInfo", Integer.valueOf(UserId)).replace("　", "\r\n"));
				break;
			case R.id.sys_emps:
				OpenChild(VipList.class, -1, new String[] { "Proc", "Title", "Right" }, "VIPSTORE_EMP","成员管理","icon_phone");
				break;
			case R.id.sys_retail:
				OpenChild(DataList_UI.class, -1, new String[] { "TableId", "IconId" }, 2285,R.drawable.news);
				break;
			case R.id.sys_exit:
				Close();
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				VipMain.this.finish();
			}
		}, "确认退出吗？");
	}

	/**
	 * The tab tag is the tab text, but content fragments use fixed tags ("VipHome", "VipFollow",
	 * "VipSales", "VipAnalysis"), so each branch hides the other three by those tags and looks up
	 * its own.
	 */
	TabHost.OnTabChangeListener TabChangeListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tag) {
			try {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment fg = (Fragment) fm.findFragmentByTag(tag);
				if (tag.equals(lsTxt[0])) { // 快乐导购
					HideFrag(fm, ft, "VipFollow", "VipSales", "VipAnalysis");
					fg = fm.findFragmentByTag("VipHome");
					if (fg == null) {
						ft.add(R.id.realtabcontent, new VipHome(), "VipHome");
					} else {
						ft.show(fg);;
					}
					SetTitle(lsTxt[0], R.drawable.crm);
				} else if (tag.equals(lsTxt[1])) { // 跟进
					HideFrag(fm, ft, "VipHome", "VipSales", "VipAnalysis");
					fg = fm.findFragmentByTag("VipFollow");
					if (fg == null) {
						ft.add(R.id.realtabcontent, VipFollow(), "VipFollow");
					} else {
						ft.show(fg);
					}
					SetTitle(lsTxt[1], R.drawable.message);
				} else if (tag.equals(lsTxt[2])) { // 会员消费
					HideFrag(fm, ft, "VipHome", "VipFollow", "VipAnalysis");
					fg = fm.findFragmentByTag("VipSales");
					if (fg == null) {
						ft.add(R.id.realtabcontent, VipSales(), "VipSales");
					} else {
						ft.show(fg);
						((DataList) fg).B.DoSearch();
					}
					SetTitle(lsTxt[2], R.drawable.search);
				} else if (tag.equals(lsTxt[3])) { // 会员分析
					HideFrag(fm, ft, "VipHome", "VipFollow", "VipSales");
					fg = fm.findFragmentByTag("VipAnalysis");
					if (fg == null) {
						ft.add(R.id.realtabcontent, new VipAnalysis(), "VipAnalysis");
					} else {
						ft.show(fg);
					}
					SetTitle(lsTxt[3], R.drawable.report);
				} 				
				// Hides, shows and adds are applied together in one commit.
				ft.commit();
				// The lookup uses the tab's tag, so this finds the fragment the tab host created
				// for the tab from lsCls, not the one added above under a fixed tag.
				CurFrag = (Fragment) fm.findFragmentByTag(tag);
			} catch (Exception ex) {
				Func.UI.ShowWarning(ex);
			}
		}
	};
	/**
	 * Creates the sales list once, bound to table 2199 through its arguments, and returns the same
	 * instance after that.
	 */
	DataList VipSales() {
		if(vipSales==null){
			vipSales=new DataList();
			Bundle args=new Bundle();
			args.putInt("TableId", 2199);
			vipSales.setArguments(args);
		}
		return vipSales;
	}
	VipFollow VipFollow() {
		if(vipFollow==null){
			vipFollow=new VipFollow();
		}
		return vipFollow;
	}
	/**
	 * Tags with no fragment yet, because that tab has never been opened, are skipped.
	 */
	void HideFrag(FragmentManager fm, FragmentTransaction ft, Object... args) {
		for (Object arg : args) {
			Fragment fg = (Fragment) fm.findFragmentByTag(arg.toString());
			if (fg != null)
				ft.hide(fg);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Results are forwarded only while tab index 1 (follow) is current; the follow
			// fragment exists then because showing that tab added it.
			if (requestCode == 2 && tabHost.getCurrentTab() == 1)			
				getSupportFragmentManager().findFragmentByTag("VipFollow").onActivityResult(requestCode, resultCode, data);
			else
				super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
