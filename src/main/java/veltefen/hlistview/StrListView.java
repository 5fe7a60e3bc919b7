/*
 * A ListView of FullName strings that switches between single and multiple choice and reads the
 * selection back as positions, rows, ids or the text of one item. LoadData creates a StrAdapter on
 * the first call and swaps the table in on later calls, so the layout chosen by resId is fixed by
 * the first call.
 */
package veltefen.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;

import java.util.ArrayList;
import java.util.List;

public class StrListView extends ListView {
	StrAdapter listAdapter;

	public StrListView(Context context) {
		super(context);
	}

	public StrListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SelectionMode(boolean isMulti) {
		if (isMulti) {
			this.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	public boolean IsMulti() {
		return this.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	}

	public int SelPos() {
		if (IsMulti()) {
			SparseBooleanArray arr = getCheckedItemPositions();
			// The checked positions can hold false entries for rows that were unchecked again, so
			// the first true key is taken. Keys are kept in ascending order, so this gives the
			// lowest checked position, or -1 when none is checked.
			for (int i = 0; i < arr.size(); i++) {
				if (arr.valueAt(i) == true) {
					return arr.keyAt(i);
				}
			}
			return -1;
		} else {
			return this.getCheckedItemPosition();
		}
	}

	public void SelPos(int i) {
		setItemChecked(i, true);
	}

	public void SelPos(int i, boolean sel) {
		setItemChecked(i, sel);
	}

	public List<Integer> SelPoss() {
		List<Integer> ids = new ArrayList<Integer>();
		SparseBooleanArray arr = getCheckedItemPositions();
		for (int i = 0; i < arr.size(); i++) {
			if (arr.valueAt(i) == true) {
				ids.add(arr.keyAt(i));
			}
		}
		return ids;
	}

	public List<DataRow> SelRows() {
		List<DataRow> ids = new ArrayList<DataRow>();
		SparseBooleanArray arr = getCheckedItemPositions();
		for (int i = 0; i < arr.size(); i++) {
			if (arr.valueAt(i) == true) {
				// Rows are looked up by position with opt on the adapter's current table.
				ids.add(this.listAdapter.getData().opt(arr.keyAt(i)));
			}
		}
		return ids;
	}

	public long[] SelIds() {
		// Ids come from the adapter's ID column, which is why StrAdapter reports stable ids.
		return getCheckedItemIds();
	}

	public long SelId() {
		return getCheckedItemIds().length > 0 ? getCheckedItemIds()[0] : 0L;
	}

	public String SelStr() {
		// A -1 position from an empty selection yields an empty string through getItemStr's bounds
		// check.
		return listAdapter.getItemStr(SelPos());
	}

	public int SelPosCount() {
		return getCheckedItemCount();
	}

	public void LoadData(DataTable dt) {
		LoadData(dt, 0);
	}

	public void LoadData(DataTable dt, int resId) {
		if (listAdapter == null) {
			listAdapter = new StrAdapter(getContext(), dt, resId);
			setAdapter(listAdapter);
		} else {
			listAdapter.setItem(dt);
			listAdapter.notifyDataSetChanged();
		}
	}
}
