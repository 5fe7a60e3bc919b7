/*
 * A ListView whose separate header and footer rows scroll sideways with the body, load more rows
 * page by page, and support single-tap selection or modal multi-select. Init reads its settings
 * from Builder B. It finds the listHead and listFoot layouts in the parent view, builds one
 * TextView per ColumnInfo in each, and adds a loading footer row. RefreshGrid creates or refills
 * the adapter and posts codes to the handler, which update the footer prompt. Scrolling to the end
 * or tapping the prompt raises B.PageIndex and calls DoSearchAppend. The isLoading flag guards
 * these calls and is cleared by handler code 0. Init needs the view already attached to its
 * parent.
 */
package veltefen.hlistview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class ListViewEx extends ListView implements AbsListView.OnScrollListener,IListView {

	/**
	 * Child index of the header column that shows the sort arrow; starts at 0, the first column.
	 */
	int SortIndex;
	MyHScrollView headSrcrollView;
	RelativeLayout mHead;
	RelativeLayout mFoot;
	ListAdapter listAdapter;
	Builder B;
	ModeCallback mCallback;
	LinearLayout main;

	public ListViewEx(Context context) {
		super(context);
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private TextView mFootSum;

	@Override
	public void Init(Builder b) {//横向移动时,表头,表尾不动
		B = b;
		// Head must be built before foot, because initListFoot attaches a listener to
		// headSrcrollView, which initListHead assigns.
		initListHead();
		initListFoot();
		loadingView = LayoutInflater.from(getContext()).inflate(R.layout.listload, null);
		loadtext = (TextView) loadingView.findViewById(R.id.textView1);

		loadtext.setOnClickListener(ClickListener);

		setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
		setCacheColorHint(Color.TRANSPARENT);// 设置拖动ListView时背景为透明，防止拖动的时候背景图会出来

		this.addFooterView(loadingView);
		setOnScrollListener(this);

		mCallback = new ModeCallback();
		// B.Multi chooses between modal multi-select with the action mode callback and plain
		// single choice.
		if (B.Multi) {
			this.setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
			this.setMultiChoiceModeListener(mCallback);
		} else
			this.setChoiceMode(CHOICE_MODE_SINGLE);// 只可选择一个选项

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					// A second tap on the same row within 300 ms acts as a double-tap: in a
					// Selector UI it selects, otherwise it opens the edit form. Example: tap row 3
					// at t=1000, again at t=1200, 200 < 300, so it opens. Any other tap stores
					// position and time and redraws so the adapter can highlight the row.
					if (listAdapter.SelPos == arg2 && DateTime.Millis() - listAdapter.SelPosTime < 300)
						if (B._UI instanceof Selector)
							B.Select();
						else
							B.OpenEdit();
					else {
						listAdapter.SelPos = arg2;
						listAdapter.SelPosTime = DateTime.Millis();
						listAdapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					B.ShowWarning(ex);
				}
			}
		});
	}

	public void initListHead() {
		mHead = (RelativeLayout) ((View) getParent()).findViewById(R.id.listHead);
		mHead.setFocusable(true);
		mHead.setClickable(true);
		mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
		
		TextView no=(TextView)mHead.findViewById(R.id.txNo);
		no.setText(Func.StrConv("序号"));
		no.setPadding(6, 8, 6, 8);//Left,Top,Right,Bottom

		headSrcrollView = (MyHScrollView) mHead.findViewById(R.id.horizontalScrollView1);
		InterceptScrollContainer c = (InterceptScrollContainer) mHead.findViewById(R.id.scroollContainter);
		c.IsHead = true;
		LinearLayout layout = (LinearLayout) mHead.findViewById(R.id.txViews);

		// Header cells are added in ColumnInfos order, so a cell's child index equals its column
		// index, which the sort handler relies on.
		for (final ColumnInfo info : B.ColumnInfos) {
			TextView tv = new TextView(mHead.getContext());
			layout.addView(tv);
			tv.setTextSize(14);
			tv.setPadding(6, 8, 6, 8);//Left,Top,Right,Bottom
			tv.setText(info.DispName);
			tv.setWidth(info.Width);
			tv.setGravity(info.getGravity());
			tv.setSingleLine(true);

			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);// 省略模式

			tv.setClickable(true);
			tv.setOnClickListener(new View.OnClickListener() {
				long lastTime = 0;
				@Override
				public void onClick(View v) {
					try{
						TextView tv = (TextView) v;
						// Only a double-click within 300 ms sorts; lastTime belongs to each cell's
						// own listener, so clicks on two different columns never pair up.
						if (DateTime.Millis() - lastTime < 300) {
							int index = ((ViewGroup) v.getParent()).indexOfChild(v);
							// Switching columns strips the arrows from the previously sorted
							// header before recording the new index.
							if (index != SortIndex) {
								TextView last = (TextView) ((ViewGroup) v.getParent()).getChildAt(SortIndex);// 取消原来表头的状态
								if (last != null)
									last.setText(last.getText().toString().replace("↑", "").replace("↓", ""));
								SortIndex = index;
							}

							// Toggle cycle: no arrow or ↓ becomes ↑, and ↑ becomes ↓. Example:
							// "Name" becomes "Name↑" (descending false), then "Name↓" (descending
							// true).
							if (tv.getText().toString().endsWith("↑"))
								tv.setText(tv.getText().toString().replace("↑", "↓"));
							else
								tv.setText(tv.getText().toString().replace("↓", "") + "↑");
							B.AfterUserSort(index, tv.getText().toString().endsWith("↓"));
						}
						lastTime = DateTime.Millis();
					}catch(Exception ex){
						B.ShowWarning(ex);
					}
				}
			});
		}
	}

	public void initListFoot() {
		mFoot = (RelativeLayout) ((View) getParent()).findViewById(R.id.listFoot);
		mFoot.setFocusable(true);
		mFoot.setClickable(true);

		MyHScrollView scrollView1 = (MyHScrollView) mFoot.findViewById(R.id.horizontalScrollView1);// 底部容器
		// Horizontal scrolling of the header is mirrored onto the footer's scroll view, so both
		// rows stay aligned.
		headSrcrollView.AddOnScrollChangedListener(new ListAdapter.OnScrollChangedListenerImp(scrollView1));

		mFootSum = (TextView) mFoot.findViewById(R.id.txNo);
		mFootSum.setTextSize(14);
		mFootSum.setText("");// 合计
		mFootSum.setPadding(6, 0, 6, 0);//Left,Top,Right,Bottom

		layoutFoot = (LinearLayout) mFoot.findViewById(R.id.txViews);

		for (final ColumnInfo info : B.ColumnInfos) {
			TextView tv = new TextView(mFoot.getContext());
			layoutFoot.addView(tv);
			// Each footer cell gets its column's ID so ShowCount can look it up directly.
			tv.setId(info.Column.ID);
			tv.setWidth(info.Width);
			tv.setGravity(info.getGravity());
			tv.setTextSize(14);
			tv.setPadding(6, 0, 6, 0);//Left,Top,Right,Bottom
		}
	}

	private TextView loadtext;
	private LinearLayout layoutFoot;
	private View loadingView;

	private int last_item_position;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Codes: 0 means a page of data is in, so redraw, drop the loading row and allow the
			// next load; -1 means no more rows; -2 shows LoadtextMsg; 1 shows the "more" prompt.
			// Codes -1, -2 and 1 re-add the footer if it was removed.
			switch (msg.what) {// UI界面的更新等相关操作
			case 0:
				listAdapter.notifyDataSetChanged();
				removeFooterView(loadingView);// ListView去掉最后一行
				isLoading = false;
				break;

			case -1:
				if (getFooterViewsCount() == 0)
					addFooterView(loadingView);
				loadtext.setTextColor(Color.RED);
				loadtext.setText("没有更多了...");
				loadtext.setTextSize(14);
				break;
			case -2:
				if (getFooterViewsCount() == 0)
					addFooterView(loadingView);
				loadtext.setTextColor(Color.RED);
				loadtext.setText(LoadtextMsg);
				break;
			case 1:	
				if (getFooterViewsCount() == 0)
					addFooterView(loadingView);
				loadtext.setTextColor(Color.BLACK);
				loadtext.setText("查看更多...");
				loadtext.setTextSize(14);
				break;
			default:
				Log.w("ListViewEx", "异常:" + msg.obj.toString());
				break;
			}
		};
	};

	String LoadtextMsg;

	@Override
	public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Adapter position of the last visible row, footer rows included.
		last_item_position = firstVisibleItem + visibleItemCount - 1;

		if (!B.NoMore()) {
			// Only an exact match triggers a load. Example: 20 rows plus the loading footer gives
			// total 21, so loading fires when last visible index is 19, the last data row.
			if (last_item_position == totalItemCount - 2)
				if (!isLoading) {
					// isLoading is set before the request so repeated scroll callbacks do not ask
					// for the same page twice; handler code 0 clears it.
					isLoading = true;
					B.PageIndex++;
					B.DoSearchAppend();
				}

			// Restores the "more" footer if a finished load removed it while more pages remain.
			if (getFooterViewsCount() == 0)
				handler.sendEmptyMessage(1);// 选择状态显示查看更多
		}

	}

	private boolean isLoading = false;

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {}

	OnClickListener ClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same paging step as the scroll path, triggered by tapping the loading text.
				if (!B.NoMore() && !isLoading) {
					isLoading = true;
					B.PageIndex++;
					B.DoSearchAppend();
				}
				if (getFooterViewsCount() == 0)
					handler.sendEmptyMessage(1);// 选择状态显示查看更多
			}
		};

	@Override
	public DataRow[] RefreshGrid() {
		// The first call creates and attaches the adapter. Later calls either replace or append
		// data and then post code 0.
		if (listAdapter == null) {
			listAdapter = new ListAdapter(getContext(), B, mHead);
			setAdapter(listAdapter);
			ShowCount();
			handler.sendEmptyMessage(1);// 选择状态显示查看更多
		} else {
			// With B.CalSum the whole data set is replaced and the footer totals are refreshed;
			// otherwise the new page is appended and totals stay unchanged.
			if (B.CalSum) {
				listAdapter.setItem(B.DataTable());// 替换数据
				if (Const.IDATASCAN())
					setSelection(0);
				ShowCount();
			} else {
				listAdapter.addItem(B.DataTable());// 增加数据
			}
			handler.sendEmptyMessage(0);
		}
		if (B.NoMore())
			handler.sendEmptyMessage(-1);
		// Returns every row the adapter now holds, not just the latest page.
		return listAdapter.getData().ToArray();
	}

	@Override
	public void cleanAll() {
		if (listAdapter != null) {
			listAdapter.cleanAll();
			listAdapter.notifyDataSetChanged();
		}
	}

	void ShowCount() {
		DataRow sum = B.DataSum();
		// Row count from the sum row, with ".0" removed, so "12.0" shows as "12".
		mFootSum.setText(sum.getStr("ROW_NUM").replace(".0", ""));
		// Column totals start at index 2 of the sum row: the first column reads index 2, the
		// second index 3, and so on.
		int i = 2;
		for (ColumnInfo info : B.ColumnInfos) {
			String v = sum.opt(i++);
			// Empty totals are skipped, so that footer cell keeps its previous text.
			if (!Func.IsNull(v)) {
				TextView tv = (TextView) layoutFoot.findViewById(info.Column.ID);
				tv.setText(info.format(v));
			}
		}
	}
	
	//列表触摸滑动处理逻辑
	class ListViewAndHeadViewTouchLinstener implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// 当在列表头 或 列表体 上 touch时
			headSrcrollView.onTouchEvent(arg1);
			return false;
		}
	}
	
	@SuppressWarnings("unused")
	private class ModeCallback implements MultiChoiceModeListener {
		private View mMultiSelectActionBarView;
		private TextView mSelectedCount;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Clears the single-tap highlight when multi-select mode starts.
			listAdapter.SelPos=-1;
			Func.FormMain.getMenuInflater().inflate(R.menu.listview_menu, menu);
			// The custom action bar view is inflated once and reused on later action modes.
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater.from(Func.FormMain.getContext()).inflate(
						R.layout.listview_action, null);
				mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
			}
			mode.setCustomView(mMultiSelectActionBarView);
			((TextView) mMultiSelectActionBarView.findViewById(R.id.title)).setText(R.string.select_item);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mMultiSelectActionBarView == null) {
				ViewGroup v = (ViewGroup) LayoutInflater.from(Func.FormMain.getContext()).inflate(
						R.layout.listview_action, null);
				mode.setCustomView(v);
				mSelectedCount = (TextView) v.findViewById(R.id.selected_conv_count);
			}
			MenuItem mItem = menu.findItem(R.id.action_slelect);

			// The menu title offers "deselect all" only when every adapter row is checked.
			if (getCheckedItemCount() == listAdapter.getCount()) {
				mItem.setTitle(R.string.action_deselect_all);
			} else {
				mItem.setTitle(R.string.action_select_all);
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_slelect:
				if (getCheckedItemCount() == listAdapter.getCount()) {
					unSelectedAll();
				} else {
					selectedAll();
				}
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
			// Leaving the action mode unchecks all rows.
			clearChoices();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			updateSeletedCount();
			// Invalidating makes onPrepareActionMode rerun, so the select/deselect title follows
			// the new count.
			mode.invalidate();
			listAdapter.notifyDataSetChanged();
		}

		public void updateSeletedCount() {
			mSelectedCount.setText(Integer.toString(getCheckedItemCount()));
		}
	}

	public void selectedAll() {
		// Checks every adapter position, then refreshes the count shown in the action bar.
		for (int i = 0; i < listAdapter.getCount(); i++)
			this.setItemChecked(i, true);
		mCallback.updateSeletedCount();
	}

	public void unSelectedAll() {
		this.clearChoices();
		this.setItemChecked(0, false);
		mCallback.updateSeletedCount();
	}

	@Override
	public int SelPos() {
		// Returns -1 before any adapter exists.
		return listAdapter != null ? listAdapter.SelPos : -1;
	}

	@Override
	public SparseBooleanArray SelPoss() {
		return getCheckedItemPositions();
	}

	@Override
	public long[] SelIds() {
		return getCheckedItemIds();
	}

	@Override
	public void ShowLoadtext(String msg) {
		// Acts only before the first RefreshGrid: creates an empty adapter and shows msg in the
		// footer. The message is stored before posting code -2, because the handler reads
		// LoadtextMsg.
		if (listAdapter == null) {
			listAdapter = new ListAdapter(getContext(), B, mHead);
			setAdapter(listAdapter);
			LoadtextMsg=msg;
			handler.sendEmptyMessage(-2);
		}
	}
}
