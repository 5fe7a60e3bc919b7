/*
 * A single-choice ListView that owns a ScanAdapter. AddData creates the adapter from the first
 * table and merges later tables into it. Auto and cleanAll forward to the adapter and refresh the
 * list, and GetSum reports row and quantity totals.
 */
package veltefen.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;

public class ScanListView extends ListView {
	ScanAdapter listAdapter;
	LinearLayout main;

	public ScanListView(Context context) {
		super(context);
		Init();
	}

	public ScanListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public ScanListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public void Init() {
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A long press checks the pressed row; returning false leaves the event unconsumed.
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				setItemChecked(position, true);
				return false;
			}
		});
	}

	public int SelPos() {
		return getCheckedItemPosition();
	}

	public void SelPos(int i) {
		setItemChecked(i, true);
	}

	public void SelPos(int i, boolean sel) {
		setItemChecked(i, sel);
	}

	public int SelPosCount() {
		return getCheckedItemCount();
	}

	public void Auto() {
		if (listAdapter != null) {
			listAdapter.Auto();
			listAdapter.notifyDataSetChanged();
		}
	}

	public void cleanAll() {
		if (listAdapter != null) {
			listAdapter.cleanAll();
			listAdapter.notifyDataSetChanged();
			// Dropping the adapter makes the next AddData wrap its table in a new adapter instead
			// of merging into the cleared one.
			listAdapter = null;
		}
	}

	public void AddData(DataTable dt) {
		if (listAdapter == null) {
			listAdapter = new ScanAdapter(getContext(), dt);
			setAdapter(listAdapter);
		} else {
			listAdapter.addItem(dt);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs an adapter, so call it after AddData. Example: rows with QTY 3 and 2 and QTYPRE 5 and
	 * 0 give row count 2 and quantity 5/5; the /target part is left off when all targets are 0.
	 */
	public String GetSum() {
		int sum = 0;
		int pre = 0;
		for (DataRow dr : listAdapter.getData()) {
			sum += dr.getInt("QTY");
			pre += dr.getInt("QTYPRE");
		}
		return "行数：" + listAdapter.getCount() + "，数量：" + sum + (pre > 0 ? "/" + pre : "");
	}
}
