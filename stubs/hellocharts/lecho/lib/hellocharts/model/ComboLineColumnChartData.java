// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): columns and lines drawn on
// one chart.
package lecho.lib.hellocharts.model;

public class ComboLineColumnChartData extends AbstractChartData {
	public ColumnChartData columnChartData;
	public LineChartData lineChartData;

	public ComboLineColumnChartData(ColumnChartData columnChartData, LineChartData lineChartData) {
		this.columnChartData = columnChartData;
		this.lineChartData = lineChartData;
	}

	/** A copy whose columns and lines change apart from the given data's (a preview chart's data). */
	public ComboLineColumnChartData(ComboLineColumnChartData data) {
		this(new ColumnChartData(data.columnChartData), new LineChartData(data.lineChartData));
		axisXBottom = data.axisXBottom;
		axisYLeft = data.axisYLeft;
	}

	public ColumnChartData getColumnChartData() {
		return columnChartData;
	}

	public LineChartData getLineChartData() {
		return lineChartData;
	}
}
