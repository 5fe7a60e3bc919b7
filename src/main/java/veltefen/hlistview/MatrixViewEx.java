/*
 * Paged list that fetches pages through a Delegate and shows them with a MatrixAdapter. Init
 * resets to page 0 and calls the delegate. LoadData takes a page of rows and the total row count:
 * page 0 replaces the rows and later pages append. The count sets pageCount, which NoMore compares
 * with pageIndex. Scrolling to the end raises pageIndex and calls the delegate again, and
 * isLoading blocks overlapping requests until handler message 0 clears it.
 */
package veltefen.hlistview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import veltefen.common.Delegate;
import veltefen.common.util.DataTable;
import veltefen.winui.R;

public class MatrixViewEx extends ListView implements OnScrollListener {
	private int last_item_position;

	public MatrixViewEx(Context context) {
		super(context);
	}

	public MatrixViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatrixViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	LinearLayout   main;
	Delegate search;
    
	public void Init(Delegate search) throws Exception {
		// Footer and scroll listener are set up only on the first Init, so later calls just
		// restart from page 0.
		if(loadingView==null){
		   loadingView = LayoutInflater.from(getContext()).inflate(R.layout.listload, null);
		   loadtext = (TextView) loadingView.findViewById(R.id.textView1);
		   setCacheColorHint(Color.TRANSPARENT);
		   addFooterView(loadingView);
	       setOnScrollListener(this);
		}
	    pageIndex = 0;
	    this.search=search;
		search.Do();
	}

    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// Message 1 picks its prompt from NoMore. Any unknown code is logged through msg.obj,
    		// so such a message must carry an object.
    		switch(msg.what){
    		case 0://更新
    			listAdapter.notifyDataSetChanged();
    			removeFooterView(loadingView);
    			isLoading = false;
    			break; 
    		case -1: //显示没有更多
    			if(getFooterViewsCount()==0){
    				addFooterView(loadingView);
    			}
    			loadtext.setTextColor(Color.RED);
    			loadtext.setText("没有更多了...");
    			break;
    		case 1:
    			if(getFooterViewsCount()==0)  addFooterView(loadingView);
    			if(NoMore()){
        			loadtext.setTextColor(Color.RED);
        			loadtext.setText("没有更多了...");	
    			}else{
        			loadtext.setTextColor(Color.BLACK);
        			loadtext.setText("查看更多...");
    			}
    			break;   			
    		default:
    			Log.w("ListViewEx", "异常:"+msg.obj.toString());
    			break;
    		}
    	}   	
    };
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 判断是否滚到最后一行
		last_item_position = firstVisibleItem + visibleItemCount - 1;
		if(NoMore()) return; //没有更多记录了
		if (last_item_position == totalItemCount - 2 && isLoading==false) {
			isLoading = true;
			pageIndex++;
			try {
				search.Do();
			} catch (Exception e) {
				// If the delegate throws, the page number and flag are rolled back so the next
				// scroll retries the same page.
				pageIndex--;
				isLoading = false;
				e.printStackTrace();
			}

		}
		if(getFooterViewsCount()==0){
			   handler.sendEmptyMessage(1);
		}
	}
	private boolean isLoading = false;
	MatrixAdapter listAdapter;
	
	public void LoadData(DataTable dt) {
		// Keeps the last known total row count.
		LoadData(dt, rowCount);
	}

	public void LoadData(DataTable dt, int count) {
		if (listAdapter == null) {
			listAdapter = new MatrixAdapter(getContext(), dt);
			setAdapter(listAdapter);
			handler.sendEmptyMessage(1);
		} else {
			if (pageIndex == 0) {
				listAdapter.setItem(dt);
				setSelection(0);
			} else {
				listAdapter.addItem(dt);
			}
			handler.sendEmptyMessage(0);
		}
		rowCount = count;
		SetCount();
		if (NoMore()) {
			handler.sendEmptyMessage(-1);
		}
	}
	// 当前页码
	public int pageIndex = 0;
	// 每页的记录数
	public int pageSize = 10;
	// 总页数
	public int pageCount = 0;
	// 总行数
	public int rowCount = 0;

	/**
	 * Ceiling division: 25 rows at 10 per page gives 2, then 3 pages. pageIndex is then clamped to
	 * 0..pageCount-1; with 0 rows pageCount is 0, so the index goes to -1 and then back to 0.
	 */
	void SetCount() {
		// 重新计算页数
		pageCount = (rowCount / pageSize);
		if ((rowCount % pageSize) > 0)
			pageCount++;
		// 超出页码范围即改为最后页和第一页
		if (pageIndex >= pageCount)
			pageIndex = pageCount - 1;
		if (pageIndex < 0)
			pageIndex = 0;
	}
	private View loadingView;
	private TextView loadtext;
	
	/**
	 * True on the last page: with pageCount 3, more remain only while pageIndex is 0 or 1. With
	 * pageCount 0 it is true at page 0.
	 */
	public boolean NoMore(){
		return pageIndex>=pageCount-1;
	}
	/**
	 * 1-based inclusive range of the current page: page 2 at size 10 gives GetBeg 21 and GetEnd
	 * 30.
	 */
	public int GetEnd(){
		return pageSize*pageIndex + pageSize;
	}
	public int GetBeg(){
		return pageSize*pageIndex + 1;
	}
	
	public MatrixAdapter GetAdapter(){
		return listAdapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
