package veltefen.hlistview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A field for a status that takes several values at once. A tap opens a list of the options with
 * a check box each; OK keeps the checked ones. The field shows the chosen names joined by commas,
 * and its value is the chosen values or-ed together (the options are bits).
 */
public class MultiSpinner extends TextView implements View.OnClickListener {

	private String title;
	private ArrayList<MultiSpinnerOption> dataList = new ArrayList<MultiSpinnerOption>();
	private Set<Object> checkedSet = new HashSet<Object>();

	public MultiSpinner(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDataList(ArrayList<MultiSpinnerOption> dataList) {
		this.dataList = dataList;
	}

	public void setCheckedSet(Set<Object> checkedSet) {
		this.checkedSet = checkedSet;
	}

	/**
	 * Chooses every option whose bits are in value.
	 */
	public void setValue(int value) {
		checkedSet.clear();
		for (MultiSpinnerOption option : dataList) {
			if ((option.getValue() & value) > 0)
				checkedSet.add(option.getValue());
		}
		ShowChecked();
	}

	public int GetValue() {
		int value = 0;
		for (MultiSpinnerOption option : dataList) {
			if (checkedSet.contains(option.getValue()))
				value |= option.getValue();
		}
		return value;
	}

	private void ShowChecked() {
		List<String> names = new ArrayList<String>();
		for (MultiSpinnerOption option : dataList) {
			if (checkedSet.contains(option.getValue()))
				names.add(option.getName());
		}
		setText(TextUtils.join(",", names));
	}

	@Override
	public void onClick(View v) {
		String[] names = new String[dataList.size()];
		final boolean[] checked = new boolean[dataList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = dataList.get(i).getName();
			checked[i] = checkedSet.contains(dataList.get(i).getValue());
		}
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkedSet.clear();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i])
								checkedSet.add(dataList.get(i).getValue());
						}
						ShowChecked();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
