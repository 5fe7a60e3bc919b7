/*
 * Fragment that shows a custom BI view of member analysis. Once the activity exists, Load uses
 * UserWait to fetch the Vip_Analysis dataset for the current user. It then renders the data into
 * plMain with DataBI.CustomShow and appends a refresh button. The button calls Load again, which
 * repeats the fetch and adds another button.
 */
package veltefen.winvip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataSet;
import veltefen.winfrag.UserBase;
import veltefen.winui.DataBI;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class VipAnalysis extends UserBase {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bicustom, null);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Load();
	}
	
	void Load(){
		// Declared final so the anonymous UserWait callback can capture it.
		final LinearLayout plMain=(LinearLayout)findViewById(R.id.plMain);
		new UserWait(this,new UserWaitRunAync() {
			DataSet ds;
			@Override
			public boolean execute() throws Exception {
				// The data is fetched in execute and kept in ds for success to render.
				ds=FormBase.DB.ExecuteDataSet("Vip_Analysis",FormBase.UserId);
				return true;
			} 
			
			@Override
			public void success() throws Exception{
				DataBI.CustomShow(plMain,ds);
				Button bt=new Button(plMain.getContext());
				bt.setText(Func.StrConv("刷新"));
				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						Load();
					}
				});
				Func.SetBackImage(bt,Func.GetDrawable(R.drawable.button_bg));
				plMain.addView(bt);
			} 
			
			@Override
			public void failure() { 
			}
		});
	}
	
}
