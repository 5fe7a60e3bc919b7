// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI: a line chart that keeps its data and its value touch listener and draws nothing.
package lecho.lib.hellocharts.view;

import android.content.Context;

import java.util.ArrayList;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

public class LineChartView extends AbstractChartView {
	public LineChartData lineChartData;
	public LineChartOnValueTouchListener onValueTouchListener;

	public LineChartView(Context context) {
		super(context);
	}

	public void setLineChartData(LineChartData lineChartData) {
		this.lineChartData = lineChartData;
		SetData(new ArrayList<Column>(), lineChartData.lines);
	}

	public void setOnValueTouchListener(LineChartOnValueTouchListener onValueTouchListener) {
		this.onValueTouchListener = onValueTouchListener;
	}

	/** Told which point of which line was touched, or that the touch was on no point. */
	public interface LineChartOnValueTouchListener {
		void onValueTouched(int selectedLine, int selectedValue, PointValue value);

		void onNothingTouched();
	}
}
