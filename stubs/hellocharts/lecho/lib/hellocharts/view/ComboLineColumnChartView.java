// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI: a chart of columns and lines that keeps its data and its value touch listener and draws
// nothing.
package lecho.lib.hellocharts.view;

import android.content.Context;

import lecho.lib.hellocharts.model.ColumnValue;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.PointValue;

public class ComboLineColumnChartView extends AbstractChartView {
	public ComboLineColumnChartData comboLineColumnChartData;
	public ComboLineColumnChartOnValueTouchListener onValueTouchListener;

	public ComboLineColumnChartView(Context context) {
		super(context);
	}

	public void setComboLineColumnChartData(ComboLineColumnChartData data) {
		comboLineColumnChartData = data;
		SetData(data.columnChartData.columns, data.lineChartData.lines);
	}

	public void setOnValueTouchListener(ComboLineColumnChartOnValueTouchListener onValueTouchListener) {
		this.onValueTouchListener = onValueTouchListener;
	}

	/** Told which bar of which column, or which point of which line, was touched, or that nothing was. */
	public interface ComboLineColumnChartOnValueTouchListener {
		void onColumnValueTouched(int selectedLine, int selectedValue, ColumnValue value);

		void onPointValueTouched(int selectedLine, int selectedValue, PointValue value);

		void onNothingTouched();
	}
}
