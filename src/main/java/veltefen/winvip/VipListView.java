/*
 * Extends ListView with page-by-page loading driven by scrolling. The host form, through IVipForm,
 * runs each query and passes the result back to RefreshGrid. Page numbers are turned into a row
 * range; table 0 of the result holds the rows, and row 0 of table 1 holds the total CNT and the
 * footer text STR. A loading footer row and a Handler switch between the "more", "no more" and
 * loaded states, and isLoading blocks a second append while one is pending. Init needs the view
 * already inside its parent, and it starts the first search.
 */
package veltefen.winvip;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.R;
import veltefen.winui.UIBase;

public class VipListView extends ListView implements AbsListView.OnScrollListener
{
	public VipListView(Context context, AttributeSet attrs, int defStyle)  {super(context, attrs, defStyle);}
	public VipListView(Context context, AttributeSet attrs) {super(context, attrs);}
	public VipListView(Context context) {super(context);}
	IVipForm _ui;
	private View loadingView;
	private TextView loadtext;
	private int last_item_position;
	private boolean isLoading = false;
	VipAdapter listAdapter; 
	TextView mFoot;
    int PageIndex = 0;
    int PageSize = 20;
    int PageCount = 0;
    boolean CalSum;
    public void Init(IVipForm ui)
    {
    	_ui=ui;
    	// mFoot may be null when the parent has no listFoot view; SetCount checks for that.
    	mFoot=(TextView)((View)getParent()).findViewById(R.id.listFoot);
		loadingView = LayoutInflater.from(getContext()).inflate(R.layout.listload, null); 
    	loadtext=(TextView)loadingView.findViewById(R.id.textView1);
    	
		// 绑定监听器
		this.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{
				try
				{
					// The loading footer is also a list position, so taps beyond the adapter's
					// rows are ignored.
					if(arg2<listAdapter.getCount())
					_ui.VipOnClickItem(listAdapter.getItem(arg2));
				}
				catch (Exception ex) { ((UIBase)_ui).ShowWarning(ex);}  
			}
		});
		this.setCacheColorHint(0); 
		this.addFooterView(loadingView);
		this.setOnScrollListener(this); 
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		DoSearch(); 
    }
    public void ReSearch()
    {
    	PageIndex=0;
    	DoSearch();
    }
    public void DoSearch()
    {
    	CalSum=true;
    	// Reloads every row up to the current page in one request and recounts the total; with
    	// PageIndex 2 this asks for rows 1 to 60.
    	_ui.VipSearch(1, PageSize*PageIndex + PageSize, 1);
    }  
    public void DoSearchAppend()
    {  
    	CalSum=false;
    	// Fetches only the current page, without the count; with PageIndex 1 this asks for rows 21
    	// to 40.
    	_ui.VipSearch(0, PageSize*PageIndex + PageSize, PageSize * PageIndex + 1);
    }
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
	{ 
		last_item_position = firstVisibleItem + visibleItemCount - 1;  
		if (NoMore()) return; 
		// 数据已经全部加载，或数据为空时，或正在加载，不处理
		if (last_item_position == (totalItemCount -2) && !isLoading)
		{
			isLoading = true;
			PageIndex++;
			DoSearchAppend();
		} 
		if (this.getFooterViewsCount() == 0)
		{
			handler.sendEmptyMessage(1);
		}
	}
	public DataRow[] RefreshGrid(DataSet ds)
	{ 
		if (listAdapter == null)
		{
			listAdapter =new VipAdapter(this.getContext(),_ui, ds.opt(0));
			//设置适配器
			this.setAdapter(listAdapter); 
			SetCount(ds.opt(1).opt(0));
			this.setSelection(0);
		}
		else
		{
			// A full reload replaces the rows and recounts them, while an append keeps the
			// existing rows and adds the new page.
			if (CalSum) 
			{
				listAdapter.setItem(ds.opt(0));
				SetCount(ds.opt(1).opt(0));
			}
			else listAdapter.addItem(ds.opt(0));
			handler.sendEmptyMessage(0); 
		}
		  
		if(NoMore()) handler.sendEmptyMessage(-1);
		return listAdapter.getData().ToArray();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	 Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case -1:
				if (VipListView.this.getFooterViewsCount() == 0)
				{
					VipListView.this.addFooterView(loadingView);
				}
				loadtext.setTextColor(Color.RED);
				loadtext.setText("没有更多了...");
				break;
			case 0:
				listAdapter.notifyDataSetChanged();
				VipListView.this.removeFooterView(loadingView);
				isLoading = false;
				break;
			case 1:
				if (VipListView.this.getFooterViewsCount() == 0)
				{
					VipListView.this.addFooterView(loadingView);
				}
				loadtext.setTextColor(Color.BLACK);
				loadtext.setText("查看更多...");
				break;
			default:
				Log.w("VipListView", "异常:"+msg.obj.toString());
				break;
			}
		}
	}; 
	void SetCount(DataRow dr)
	{
		int count=Func.ConvertInt(dr.get("CNT"));
		// Rounds up: 45 rows give 2 full pages plus 1, so PageCount is 3. PageIndex is then
		// clamped into 0..PageCount-1, which is 0 when there are no rows.
		PageCount = count/PageSize + ((count % PageSize) > 0 ? 1 : 0); 
		if(PageIndex>=PageCount)PageIndex=PageCount-1;
		if(PageIndex<0)PageIndex=0;
		if(mFoot!=null) mFoot.setText(Func.StrConv("合计")+"："+dr.get("STR")); 
	} 
	/**
	 * True on the last page, and also when PageCount is 0.
	 */
	public boolean NoMore() {return PageIndex>=PageCount-1;}
	public int SelPos(){return listAdapter.SelPos;}
	public SparseBooleanArray SelPoss(){return this.getCheckedItemPositions();}
	public long[] SelIds(){return this.getCheckedItemIds();}	 
}
