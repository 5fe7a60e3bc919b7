/*
 * A single-choice ListView over a DataTable that detects a quick second tap on the selected row
 * and reports that row's ID to the hosting FormBase through onPosListClick. It keeps the table and
 * its PosAdapter, and LoadData must run before any tap because the click handler reads both. The
 * selection helpers wrap ListView's checked-item API. onMeasure lets the list take the full height
 * of all its rows.
 */
package veltefen.winpos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import veltefen.common.Func;
import veltefen.common.util.DataTable;
import veltefen.common.util.DateTime;
import veltefen.winui.FormBase;

public class PosListView extends ListView{
	
	PosAdapter	listAdapter;

	DataTable datatable;

	LinearLayout main;

	FormBase form;

	 public PosListView(Context context) {
	        super(context);
	        Init();
	 }

	 public PosListView(Context context,AttributeSet attrs) {
	        super(context,attrs);
	        Init();
	 }

	 public PosListView(Context context,AttributeSet attrs,int defStyle) {
	        super(context,attrs,defStyle);
	        Init();
	 }

	 public void Init()
	 {
		 setChoiceMode(ListView.CHOICE_MODE_SINGLE); // 设置为单选
		 setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// A long press only marks the row. Returning false leaves the event unconsumed.
				setItemChecked(position, true);
				return false;
			}
		});

		 setOnItemClickListener(new OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View view,
	                                 int position, long id)
	         {  //快速重复点击当前选择行，则通知所在窗口
	        	 try{
					// A tap counts as a repeat when it hits the adapter's remembered position
					// within 300 ms of the previous tap. For example, taps at 1000 and 1250 ms on
					// row 2 report row 2's ID. A tap at 1400 ms instead reselects the row and
					// restarts the timer.
					if (listAdapter.SelPos == position
							&& DateTime.Millis() - listAdapter.SelPosTime < 300){
						if(parent.getContext() instanceof FormBase){
							((FormBase)parent.getContext()).onPosListClick(datatable.opt(position).getLong("ID"));
						}
					}else{
						listAdapter.SelPos = position;					
						setItemChecked(position, true);
						
						listAdapter.SelPosTime = DateTime.Millis();
						listAdapter.notifyDataSetChanged();
					}
	        	 }catch(Exception ex){
	        		 Func.UI.ShowToast(Func.GetErrMsg(ex)); 
	        	 }
	       
	         }
	     });

	 }
	//单选时可用
	public int SelPos()
	{	
		return  getCheckedItemPosition();
	}
	//单选时可用
	public void SelPos(int listPos)
	{	
		 setItemChecked(listPos,true); //设置选中位置
	}
	//多选时可用
	public void SelPos(int listPos,boolean bCheck)
	{	
		setItemChecked(listPos,bCheck); //设置选中位置
	}
	//多选时可用，所有选中的个数
	public int SelPosCount()
	{	
		return getCheckedItemCount();
	}	
	//多选时可用，所有选中的ID
	public long[] SelIds()
	{	
		return getCheckedItemIds();
	}	
	//多选可用，单选取第一个
	public long SelId()
	{	
		long[] ids = this.SelIds();
		return ids.length>0?ids[0]:0;
	}
	/*
	 * 加载数据源
	 * */
	public void LoadData(DataTable dt) { 
		
		datatable = dt;		
		// The adapter is created on the first load only; later loads swap its data and refresh the
		// list.
		if(listAdapter == null){
			listAdapter = new PosAdapter(this.getContext(),dt);		
			this.setAdapter(listAdapter);	
		}else{
			listAdapter.setItem(dt);
			listAdapter.notifyDataSetChanged();
		}
		        
   }
	/**
	 * Integer.MAX_VALUE>>2 is the largest size that fits beside MeasureSpec's two mode bits. With
	 * AT_MOST, the list measures every row instead of scrolling itself.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//提高heightMeasureSpec大小
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,
				MeasureSpec.AT_MOST);
		//重置大小
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
