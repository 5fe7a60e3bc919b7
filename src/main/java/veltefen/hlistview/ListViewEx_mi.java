/*
 * A paged list view that shows rows supplied by a Builder. It loads the next page when the user
 * scrolls near the end or taps the load footer, and it shows totals in a separate footer text.
 * Init must run first: it stores the Builder and sets up the footer, scroll listener, choice mode
 * and item clicks. Each RefreshGrid call then creates the ListAdapter_mi the first time, and later
 * replaces or appends rows. It posts messages to the handler, which updates the footer and clears
 * the isLoading flag that stops scroll and tap from starting a second page request at once.
 */
package veltefen.hlistview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DateTime;
import veltefen.winui.Builder;
import veltefen.winui.R;
import veltefen.winui.Selector;

public class ListViewEx_mi extends ListView implements OnScrollListener,IListView {
	/**
	 * Set by Init; every scroll, click and refresh reads paging, data, column and UI state from
	 * it, so Init must be called before any of them reach this view.
	 */
	Builder B;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * Adapter index of the last visible item, header and footer rows included, recomputed on every
	 * scroll.
	 */
	private int last_item_position;
	private LinearLayout layoutFoot;
	private TextView mFootSum;

	public ListViewEx_mi(Context context) {
		super(context);
	}

	public ListViewEx_mi(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewEx_mi(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	MyHScrollView  headSrcrollView;
	RelativeLayout mHead;
	LinearLayout   main;
	/**
	 * Totals view looked up in the parent layout by initListFoot; if it is not found it stays null
	 * and ShowCount builds the text but shows nothing.
	 */
	TextView 	   mFoot;
    
    @Override
	public void Init(Builder b) {
		B=b;
    	initListFoot();//初始化脚部
		// 加载底部显示为正在加载中
		loadingView = LayoutInflater.from(getContext()).inflate(R.layout.listload, null);
		loadtext = (TextView) loadingView.findViewById(R.id.textView1);
		loadtext.setOnClickListener(ClickListener);
		setCacheColorHint(Color.TRANSPARENT);
		addFooterView(loadingView);
		// 添加监听事件
		setOnScrollListener(this);	
		mCallback = new ModeCallback();
        if(B.Multi){
		   setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);//多选
		   setMultiChoiceModeListener(mCallback);
		}else{
		   setChoiceMode(CHOICE_MODE_SINGLE);
		}

		//单击选中事件
    	this.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try{
				// A second click on the same row within 300 ms counts as a double click. For
				// example, a click on row 4 at time 1000 stores SelPos 4 and SelPosTime 1000.
				// Another click on row 4 at 1250 gives 250 < 300 and selects (in a Selector) or
				// opens the editor; at 1400 it is handled as a new single click.
				if(listAdapter.SelPos==position && DateTime.Millis()-listAdapter.SelPosTime<300){//双击
					if(B._UI instanceof Selector)
						B.Select();
					else
					   B.OpenEdit();
				}else{//单击
					// In a multi-select Selector with SELECT_MULTI on, a tap checks the row;
					// otherwise the single position moves and the adapter redraws so it can show
					// it.
					if(B._UI instanceof Selector && B.Multi && Const.SELECT_MULTI()){
						setItemChecked(position,true );
					}else{
					   listAdapter.SelPos  = position;
					   listAdapter.SelPosTime=DateTime.Millis();
					   listAdapter.notifyDataSetChanged();
					}
				}}catch(Exception ex){
					B.ShowWarning(ex);
				}
			}
    		
    	});

	}
	public void initListFoot(){
		// Needs the view to be attached already, because the lookup goes through getParent().
		mFoot= (TextView)((View)getParent()).findViewById(R.id.listFoot);
	}
    /**
     * Message codes: 0 after a page has been merged, 1 to show the prompt for more rows, -1 when
     * no pages remain, -2 to show LoadtextMsg.
     */
    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    	  try{
    		switch(msg.what){
    		case 0://更新
    			listAdapter.notifyDataSetChanged();
    			// Removing the footer leaves getFooterViewsCount() at zero, which is the cue
    			// onScroll and the footer click use to post message 1 and bring the prompt back.
    			removeFooterView(loadingView);
    			// The only place isLoading is cleared, so a page request stays blocked until
    			// RefreshGrid has merged the previous one.
    			isLoading = false;
    			break; 
    		case 1: //显示查看更多
    			if(getFooterViewsCount()==0){
    				addFooterView(loadingView);
    			}
    			loadtext.setTextColor(Color.BLACK);
    			loadtext.setText("查看更多...");
    			break;   			
    		case -1: //显示没有更多
    			if(getFooterViewsCount()==0){
    				addFooterView(loadingView);
    			}
    			loadtext.setTextColor(Color.RED);
    			loadtext.setText("没有更多了...");
    			break;
    		case -2: //显示加载提示
    			if(getFooterViewsCount()==0){
    				addFooterView(loadingView);
    			}
    			loadtext.setTextColor(Color.RED);
    			loadtext.setText(LoadtextMsg);
    			break;

    		}
    	  }catch(Exception ex){
    		  
    	  }
    		
    	}   	
    };
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 判断是否滚到最后一行
		last_item_position = firstVisibleItem + visibleItemCount - 1;
		if(B.NoMore()) return; //没有更多记录了
		// Loading starts when the last visible index equals totalItemCount - 2, the last data row
		// just above the footer. For example, with 20 rows plus the footer, totalItemCount is 21
		// and a page is requested when index 19 is the last visible.
		if (last_item_position == totalItemCount - 2 && isLoading==false) {
			isLoading = true;
			// PageIndex is advanced before DoSearchAppend so that the search reads the next page.
			B.PageIndex++;
			B.DoSearchAppend();

		}
		if(getFooterViewsCount()==0){
			   handler.sendEmptyMessage(1);
		}
	}
	private boolean isLoading = false;
	ListAdapter_mi listAdapter;
	
	@Override
	public DataRow[] RefreshGrid() {
		if(listAdapter ==null){
			listAdapter =  new ListAdapter_mi(this.getContext(),B);
		    setAdapter(listAdapter);
			ShowCount();
			handler.sendEmptyMessage(1);
		}else{
			if(B.CalSum){//重新加载数据统计
				listAdapter.setItem(B.DataTable());
				if(Const.IDATASCAN()) setSelection(0);
				//获取合计数据
				ShowCount();	
			}else{
				listAdapter.addItem(B.DataTable());//追加数据
			}
			handler.sendEmptyMessage(0);
		}
		if(B.NoMore()){
			handler.sendEmptyMessage(-1);
		}
		return listAdapter.getData().ToArray();
	}
	/*
	 * 清除;
	 */
	@Override
	public void cleanAll(){
		if(listAdapter!=null){
			listAdapter.cleanAll();
			listAdapter.notifyDataSetChanged();
		}
	}
	private View loadingView;
	private TextView loadtext;
	
 	/* 
	 *在底部显示合计
	 */
 	void ShowCount(){
 		try{
			DataRow sum 	= B.DataSum();
			//共计：【】条
			String text=Func.StrConv("合计")+"："+sum.getStr("ROW_NUM").replace(".0", "")+" 行　";
			// Column totals are read by position starting at index 2, so the sum row must hold two
			// leading fields and then one value per ColumnInfo in the same order.
			int k=2;
			for(ColumnInfo ci:B.ColumnInfos){
				String v=sum.opt(k++);
				if(!Func.IsNull(v)){
					text+="　"+ci.DispName+"："+ci.format(v);
				}
			}
			if(mFoot!=null){
				mFoot.setText(text);
			}
 		}catch(Exception ex){
   		   B._UI.ShowWarning(ex);
   	    }
	   	
	}
	/**
	 * Checks every adapter row, then refreshes the count shown in the action bar.
	 */
	public void selectedAll(){
		for(int i=0;i<listAdapter.getCount();i++){
		    setItemChecked(i, true);
		}
	    mCallback.updateSeletedCount();
	}
	public void unSelectedAll(){
		clearChoices();
		setItemChecked(0, false);
		mCallback.updateSeletedCount();
	}
    ModeCallback mCallback;
	/**
	 * Drives the contextual action bar in multi-select mode. Its custom view shows the checked
	 * count, and one menu item switches between select-all and deselect-all depending on whether
	 * every row is checked.
	 */
	private class ModeCallback implements MultiChoiceModeListener {
		private TextView mSelectedCount;
		private View	 mMultiSelectActionBarView;
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
			// Sets SelPos to -1 so the single-click position and its double-click timing stop
			// applying while rows are checked.
			listAdapter.SelPos=-1;
			Func.FormMain.getMenuInflater().inflate(R.menu.listview_menu, menu);
			// The bar view is inflated once and reused by later action modes.
			if(mMultiSelectActionBarView==null){
				 mMultiSelectActionBarView = LayoutInflater.from(Func.FormMain.getContext()).inflate(R.layout.listview_action,null);
				 mSelectedCount = (TextView)mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
			}
			mode.setCustomView(mMultiSelectActionBarView);
			((TextView)mMultiSelectActionBarView.findViewById(R.id.title)).setText(R.string.select_item);
			return true;
        }

		@Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            if(mMultiSelectActionBarView == null){
            	ViewGroup v = (ViewGroup)LayoutInflater.from(Func.FormMain.getContext()).inflate(R.layout.listview_action,null);
                mode.setCustomView(v);
                mSelectedCount = (TextView)v.findViewById(R.id.selected_conv_count);
            }
            MenuItem mItem = menu.findItem(R.id.action_slelect);
            // The toggle title depends on whether the checked count equals the row count;
            // onItemCheckedStateChanged calls invalidate so this runs again after each check.
            if(getCheckedItemCount()==listAdapter.getCount()){
    			mItem.setTitle(R.string.action_deselect_all);
    		}else{
    			mItem.setTitle(R.string.action_select_all);
    		}
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
 	       switch (item.getItemId()) {
			  case R.id.action_slelect://全选或取消全选
				  // Same test as the title, so pressing the item does what its title shows.
				  if(getCheckedItemCount()==listAdapter.getCount()){
				    	  unSelectedAll();
				  }else{
					  selectedAll();
				  }
	    		  listAdapter.notifyDataSetChanged();
				  break;
			  } 	
	    	  return true; 		
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode drops all checks, so the next mode starts empty.
            clearChoices();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            updateSeletedCount();
            mode.invalidate();
            listAdapter.notifyDataSetChanged();
        }

        public void updateSeletedCount() {
		    mSelectedCount.setText(Integer.toString(getCheckedItemCount()));
	    }
	}

	@Override
	public int SelPos() {
		return listAdapter.SelPos;
	}
	
	@Override
	public SparseBooleanArray SelPoss() {
		return getCheckedItemPositions();
	}
	
	@Override
	public long[] SelIds() {
		return getCheckedItemIds();
	}
    String LoadtextMsg;
	/**
	 * Tapping the footer requests the next page the same way scrolling does, behind the same
	 * NoMore and isLoading checks.
	 */
	OnClickListener ClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(B.NoMore()==false && isLoading==false) {
				isLoading = true;
				B.PageIndex++;
				B.DoSearchAppend();
			}
			if(getFooterViewsCount()==0){
				   handler.sendEmptyMessage(1);
			}
		}
	};
	
	@Override
	public void ShowLoadtext(String msg){
		if (listAdapter ==null){
			listAdapter =  new ListAdapter_mi(this.getContext(),B);
		    setAdapter(listAdapter);
		    LoadtextMsg=msg;
		    handler.sendEmptyMessage(-2);
		}
	}
}
