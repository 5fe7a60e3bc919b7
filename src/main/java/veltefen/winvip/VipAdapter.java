/*
 * Backs a list view with the rows of a DataTable, rendering each from the viplistitem layout as an
 * optional left image, a title, a message and an optional right icon. The IVipForm host decides
 * whether left images exist at all (VipHideImg) and which icon each row gets (VipResId). Tapping
 * the left image of a row that has a VIPID opens VipEdit through the hosting FormBase. setItem,
 * addItem and cleanAll change the table directly, and none of them calls notifyDataSetChanged.
 * Rendering exceptions go to the host, which is cast to UIBase for that.
 */
package veltefen.winvip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.ImageViewList;
import veltefen.winui.FormBase;
import veltefen.winui.R;
import veltefen.winui.UIBase;

public class VipAdapter extends BaseAdapter {
	private Context context; 
	private DataTable dataTable;
	private IVipForm _ui;
	public int SelPos = -1;
	public long SelPosTime;
	public VipAdapter(Context context,IVipForm ui,DataTable dt) {
		this.context = context;
		LayoutInflater.from(context); 
		_ui=ui;
		this.dataTable=dt;
	}  
	@Override
	public int getCount() {
		return dataTable.size();
	}
	@Override
	public DataRow getItem(int position) {
		return dataTable.get(position);
	}  
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public long getItemId(int position) { 
		// The row's ID column, converted to a long, is the item id that hasStableIds promises to
		// keep stable.
		return Func.ConvertLong(this.dataTable.get(position).get("ID"));
	} 
	
	public void setItem(DataTable dt) {
		this.dataTable=dt;
	} 
	
	public void addItem(DataTable items) {
		for(DataRow item: items){
			this.dataTable.add(item);	
		} 
	} 
	
	public void cleanAll() {
		dataTable.clear();
	} 
	
	public DataTable getData() {
		return this.dataTable;
	}
    
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parentView) { 
		try{ 
		ViewHolder holder;
		if (convertView == null) { 
			convertView = LayoutInflater.from(context).inflate(R.layout.viplistitem,null); 
			holder = new ViewHolder();
			// The hide decision is made only when a view is first inflated. When hidden,
			// holder.imgLeft stays null, so image binding below is skipped for every reuse of that
			// view.
			if(_ui.VipHideImg()){
				convertView.findViewById(R.id.imgLeft).setVisibility(View.GONE);
			}else{
				holder.imgLeft=(ImageViewList) convertView.findViewById(R.id.imgLeft);
			}
			holder.txTitle=(TextView) convertView.findViewById(R.id.txTitle);
			holder.txMsg=(TextView) convertView.findViewById(R.id.txMsg);
			holder.imgRight=(ImageView) convertView.findViewById(R.id.imgRight);
			convertView.setTag(holder); 
		}
		else{  
			holder=(ViewHolder)convertView.getTag();	
		}  
		
		DataRow dr=dataTable.opt(position);
		if(holder.imgLeft!=null){
			Func.SetImageUrl(holder.imgLeft, dr.get("IMG"));
			// Listeners are reset on every bind because recycled views would otherwise keep the
			// click target of an earlier row.
			if(!Func.IsNull(dr.get("VIPID"))){
				holder.imgLeft.setOnClickListener(new ClickListener(dr));
			}else{
				holder.imgLeft.setOnClickListener(null);
				holder.imgLeft.setClickable(false);
			}
		}
		holder.txTitle.setText(dr.get("TITLE"));
		holder.txMsg.setText(dr.get("MSG"));
		// Zero or less hides imgRight.
		if(_ui.VipResId(dr)>0){
			holder.imgRight.setImageResource(_ui.VipResId(dr));
			holder.imgRight.setVisibility(View.VISIBLE);
		}else{
			holder.imgRight.setVisibility(View.GONE);
		}
		
		}catch (Exception e) {
			((UIBase)_ui).ShowWarning(e);
		}
		return convertView;
	}  
	
    class ViewHolder { 
    	public ImageViewList imgLeft;
        public TextView txTitle;
        public TextView txMsg;
        public ImageView imgRight;
    } 
    
    private class ClickListener implements View.OnClickListener{
    	DataRow dr;
    	
    	public ClickListener(DataRow dr){
    		this.dr=dr;
    	}
		@Override
		public void onClick(View v) { 
			if(dr!=null){
	    		// The adapter's context must be a FormBase, or this cast throws.
	    		FormBase act = (FormBase)context;
	        	switch(v.getId()){
	    			case R.id.imgLeft:
	    				// Opens VipEdit and passes the row's VIPID under the name ItemId.
	    				act.OpenChild(VipEdit.class, -1, new String[]{"ItemId"}, dr.getInt("VIPID"));
	    				 break;	 
	    		}
	       }
		}
    	
    }
}
