/*
 * Lists the user's own tags for the current table as rows, each with a delete icon, and adds new
 * tags from txAdd. OnLoad fetches VipTagsMy_Get through UserWait and LoadData rebuilds plMain from
 * table 0; adding or deleting a tag calls OnLoad again, so the list is always rebuilt from the
 * query.
 */
package veltefen.winvip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.ImageViewEx;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipTagMy extends FormBase implements View.OnClickListener {

	LinearLayout plMain;
	EditText txAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viptagmy);
		try {
			NaviBack();
			SetTitle("自建标签");		
			plMain = (LinearLayout) findViewById(R.id.plMain);
			txAdd = (EditText) findViewById(R.id.txAdd);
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
            	ds=DB.ExecuteDataSet("VipTagsMy_Get",tid,UserId);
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
	
	/**
	 * Clears plMain first so each reload replaces the rows instead of appending to them.
	 */
	void LoadData(DataSet ds){
		plMain.removeAllViews();
		for (DataRow dr : ds.opt(0)){
			LinearLayout lay=new LinearLayout(this);
			// Each row is 50 dp high; the text takes the width left over by its weight of 1.
			LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(-1, Func.dip2px(50));
			lay.setLayoutParams(ps);
			lay.setOrientation(LinearLayout.HORIZONTAL);
			lay.setBackgroundColor(Const.WHITE);
			lay.setPadding(15, 15, 15, 15);
			plMain.addView(lay);
			TextView tx =new TextView(this);
			LinearLayout.LayoutParams ps1=new LinearLayout.LayoutParams(0,-1);
			ps1.weight=1;
			tx.setLayoutParams(ps1);
			tx.setGravity(Gravity.CENTER_VERTICAL);
			tx.setText(dr.get("TAGNAME"));
			tx.setPadding(30, 0, 30, 0);
			tx.setTextSize(18);
			lay.addView(tx);
			
			// Delete button; the tag id is kept on the view
			ImageViewEx bt=new ImageViewEx(this);
			LinearLayout.LayoutParams ps2=new LinearLayout.LayoutParams(0,-1);
			ps2.weight=0;
			bt.setLayoutParams(ps2);
			bt.setImageResource(R.drawable.bt_delete_en);
			bt.setOnClickListener(this);
			bt.setTag(dr.get("ID"));
			lay.addView(bt);
		}

	}

	@Override
	public void onClick(View v) {
		try {
			// Every click whose id is not btAdd is handled as a delete and reads the tag id stored
			// on the clicked view.
			if (v.getId()==R.id.btAdd){
				DB.ExecuteNonQuery("VipTagsMy_Add",GetTableId(),UserId,txAdd.getText().toString());
				ShowToast("添加成功");
				OnLoad();
				// The field is cleared only after the insert succeeds; a failing insert skips this
				// and keeps the typed text.
				txAdd.setText("");
			}else{
				ShowQuestion(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Runs only after the user confirms; v is the view clicked when the
							// dialog opened.
							DB.ExecuteNonQuery("VipTagsMy_Del",GetTableId(),v.getTag());
							ShowToast("删除成功");
							OnLoad();
						}catch (Exception e){
							ShowWarning(e);
						}
						
					}
				}, "确认要删除？");
			}		
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
