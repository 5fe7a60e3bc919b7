/*
 * Member search screen: a Builder for table 2413 supplies the base list SQL and the columns behind
 * the filter panels, and one panel comes from table 1923. The filter view and the result list take
 * turns on screen via ShowSearch. VipSearch turns the panels' conditions, the keyword box, the
 * chosen sort and the paging values into a call to the VIPSearch_GET procedure and refreshes the
 * list. A row click opens VipEdit. The add button opens VipAdd with request code 410, and
 * returning from it re-runs the search.
 */
package veltefen.winvip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import veltefen.common.Column;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

public class VipSearch extends FormBase implements View.OnClickListener, IVipForm {
	LinearLayout plSearch;
	RelativeLayout plMain,plSearchMain;
	EditText txKey;
	VipListView listView;
	/**
	 * Panels in the order they were added; VipSearch collects their conditions in this order.
	 */
	List<PanelEx> panels = new ArrayList<PanelEx>();
	int SortCol=0;	
	/**
	 * The index of the picked item becomes SortCol and is sent to the procedure, so the order of
	 * these entries matters.
	 */
	static String[] SORTS = {"按消费金额排序","按消费次数排序","未消费天数排序","按回访时间排序","按开卡时间排序" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vipsearch);
		try {
			NaviBack();
			plSearchMain=(RelativeLayout)findViewById(R.id.plSearchMain);
			plMain = (RelativeLayout) findViewById(R.id.plMain);
			plSearch = (LinearLayout) findViewById(R.id.plSearch);
			txKey = (EditText) findViewById(R.id.txKey); 
			SetTitle("会员列表");
			B = new Builder(this, 2413);			
			B.GetListSQL();
			AddSearch("EMPID");
			AddSearch("VIPTYPEID");
			// TAGID belongs to a different builder (table 1923), so its panel is built here by
			// hand instead of through AddSearch, which always uses B.
			Builder b=new Builder(this, 1923);
			Column c = b.T.get("TAGID");
			PanelEx pl = new PanelEx(b, c);
			pl.Name = "TAGID";
			pl.GetSearch();
			panels.add(pl);
			plSearch.addView(pl);	
			pl=AddSearch("ADDDATE");
			// Blanks the first date field so the add-date filter starts empty.
			pl.GetDateCtrl(0).setText("");
			AddSearch("BIRTH");
			AddSearch("LASTDAY");
			AddSearch("TCNT");
			AddSearch("TOTLECOST");
			listView = (VipListView) findViewById(R.id.vipListView);
			listView.Init(this);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	/**
	 * Builds a search panel for a column of B, shows it and records it so its condition is
	 * included in later searches.
	 */
	PanelEx AddSearch(String name) throws Exception {
		Column c = B.T.get(name);
		PanelEx pl = new PanelEx(B, c);
		pl.GetSearch();
		plSearch.addView(pl);
		panels.add(pl);
		return pl;
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btCancel:
				KeyboardHide();
				ShowSearch(false);
				break;
			case R.id.btSearch:
				KeyboardHide();
				ShowSearch(false);
				listView.DoSearch();
				break;
			case R.id.btAdd:
				OpenChild(VipAdd.class, 410, null);
				break;
			case R.id.btKey:
				KeyboardHide();
				listView.DoSearch();
				break;
			case R.id.btFilter:
				ShowSearch(true);				
				break;
			case R.id.btSort:
				new AlertDialog.Builder(this).setTitle(Func.StrConv("选排序方式")).setItems(SORTS, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SortCol=id;
						listView.DoSearch();
					}} ).create().show();
				 break;
			} 
		} catch (Exception ex) {
			ShowWarning(ex);
		}	
	}
	/**
	 * True shows the filter panel and hides the list; false does the reverse.
	 */
	public void ShowSearch(boolean flag){
		if(flag){
			plSearchMain.setVisibility(View.VISIBLE);
			plMain.setVisibility(View.GONE);
		}else{
			plSearchMain.setVisibility(View.GONE);
			plMain.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void VipSearch(final int calSum, final int end, final int beg) {
		try {
			List<String> sqls = new ArrayList<String>();
			for (PanelEx pl : panels) {
				List<String> ss = pl.GetSearchSql(B._sqlfk);
				// The first element is the panel's condition; panels left empty contribute
				// nothing, so no filters means only the base SQL.
				if (!Func.IsNull(ss.get(0)))
					sqls.add(ss.get(0));
			}
			// the list query's VIPSEARCH alias is mapped back onto the DEFVIP table
			final String sql = B.SQLF.replace("DEFVIP VIPSEARCH", "DEFVIP") + Func.JoinCond(sqls);
			new UserWait(this, false, new UserWaitRunAync() {
				DataSet ds = null;
				@Override
				public boolean execute() throws Exception {
					// Conditions that use the VIPSEARCH alias prefix are rewritten to DEFVIP to
					// match the FROM clause changed above; arguments follow the procedure's order:
					// SQL, keyword, sort, holiday id, paging values, user id.
					ds = DB.ExecuteDataSetMT("VIPSearch_GET", 2, sql.replace("VIPSEARCH.", "DEFVIP."), GetText(txKey),SortCol,
							GetArgInt("HolidayId"), calSum, end, beg, UserId);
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
		} catch (Exception ex) {
			ShowWarning(ex);
		}	
	}
	@Override
	public int VipResId(DataRow dr) {		
		return R.drawable.arrow_right;
	}
	@Override
	public void VipOnClickItem(DataRow dr) throws Exception {
		// This child uses request code -1, and onActivityResult refreshes only for 410.
		OpenChild(VipEdit.class,-1, new String[] { "ItemId", "CallDoc","HolidayId" }, dr.getInt("ID"), GetArgInt("CallDoc"),GetArgInt("HolidayId"));
	}
	@Override
	public boolean VipHideImg() {		
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// 410 is the VipAdd request from btAdd, so the list reloads to include a newly added
			// member.
			if (requestCode==410){
				listView.DoSearch();
			}else{
			    super.onActivityResult(requestCode, resultCode, data);  
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
