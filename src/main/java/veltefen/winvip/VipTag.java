/*
 * Shows tag checkboxes grouped under headers, pre-checks the ids passed in the IDS argument, and
 * returns the checked ids and names to the caller. OnLoad fetches two tables from VipTags_Get, and
 * LoadData rebuilds the panel from them: table 0 holds the tag rows and table 1 a count that
 * decides whether btAdd is shown. btAdd opens VipTagMy with request code 1, and onActivityResult
 * reloads the tags when that screen returns.
 */
package veltefen.winvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.FlowLayout;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

public class VipTag extends FormBase implements View.OnClickListener {

	LinearLayout plMain;
	/**
	 * Rebuilt on every LoadData in display order; btOK and btClear walk it.
	 */
	List<CheckBox> chks=new ArrayList<>();
	/**
	 * Ids are compared as strings against each row's ID value to decide the initial check state.
	 */
	List<String> IDS=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viptag);
		try {
			NaviBack();
			SetTitle("标签");
			IDS=Func.SplitArray(GetArg("IDS"));
						
			plMain = (LinearLayout) findViewById(R.id.plMain);
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void OnLoad() throws Exception {
		final int tid=GetTableId();
		new UserWait(this,false,new UserWaitRunAync() {
			DataSet ds=null;
            @Override
            public boolean execute() throws Exception  {
            	ds=DB.ExecuteDataSetMT("VipTags_Get",2,tid,UserId);
				return true;
            }
            @Override
            public void success() {
            	if (ds!=null)
            		LoadData(ds);
            }
            @Override
            public void failure() {
            }
        });
	}
	
	void LoadData(DataSet ds){
		plMain.removeAllViews();
		chks.clear();
		int last=0;
		FlowLayout flow=null;
		ViewGroup.MarginLayoutParams pltx = new ViewGroup.MarginLayoutParams(-2,-2);
	     pltx.setMargins(10, 5, 10,5);
		// Groups follow row order, so rows must arrive sorted by MASTERID; the first row needs a
		// non-zero MASTERID, because flow is only created when the id differs from last.
		for (DataRow dr : ds.opt(0)){
			int mid=dr.getInt("MASTERID");
			// Start a new group whenever the master id changes
			if (last!=mid){
				last=mid;
				LinearLayout lay=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.viptagitem, null);
				plMain.addView(lay);
				flow=(FlowLayout)lay.findViewById(R.id.flowlayout);
				TextView lb=(TextView)lay.findViewById(R.id.txTag);
				lb.setText(dr.get("TAGSNAME"));
			}
			CheckBox chk=(CheckBox)LayoutInflater.from(this).inflate(R.layout.checkbox, null);
			chk.setLayoutParams(pltx);
			chk.setText(dr.get("TAGNAME"));
			chk.setSingleLine();
			chk.setTextSize(13);
			// The integer ID on the tag is what btOK collects for the result.
			chk.setTag(dr.getInt("ID"));
			if (IDS.contains(dr.get("ID")))
				chk.setChecked(true);
			flow.addView(chk);
			chks.add(chk);
		}
		// Nothing here hides btAdd again, so once shown it stays visible across reloads.
		if (ds.opt(1).opt(0).getInt("CNT")>0)
			findViewById(R.id.btAdd).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:{
				String SQL="";
				String SQLX="";
				// Example: checked tags with ids 3 and 7 named A and B give SQL "3,7," and SQLX
				// "A,B,"; the result gets "3,7" and "A,B", and nothing checked gives two empty
				// strings.
				for (CheckBox chk: chks){
					if (chk.isChecked()){
						SQL+=chk.getTag()+",";
						SQLX+=GetText(chk)+",";
					}
				}
				if (Func.IsNull(SQL)){
					SetResultClose(1,"","");
				}else {
					SetResultClose(1, Func.Trim(SQL, ","),Func.Trim(SQLX, ","));
				}
				
				if (GetItemId()>0)
					DB.ExecuteNonQuery("VipTS_Save",GetTableId(),GetItemId(),SQL,UserId);
			}
			break;
			case R.id.btAdd:
				OpenChild(VipTagMy.class, 1, new String[]{"TableId"},GetTableId());
			break;
			case R.id.btClear:
				for (CheckBox chk: chks){
					if (chk.isChecked()){
						chk.setChecked(false);
					}
				}
				break;
			}

		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			try {
				// The rebuild resets check marks to the original IDS list, so changes made before
				// opening VipTagMy are dropped.
				OnLoad();
			}catch (Exception ex){
				ShowWarning(ex);
			}
		break;
		}
	}
}
