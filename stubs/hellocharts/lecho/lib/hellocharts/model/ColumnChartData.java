// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the columns of a column
// chart.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class ColumnChartData extends AbstractChartData {
	public List<Column> columns;

	public ColumnChartData(List<Column> columns) {
		this.columns = columns;
	}

	/** A copy whose columns change apart from this data's. */
	ColumnChartData(ColumnChartData data) {
		this(new ArrayList<Column>());
		for (Column column : data.columns)
			columns.add(new Column(column));
		axisXBottom = data.axisXBottom;
		axisYLeft = data.axisYLeft;
	}

	public List<Column> getColumns() {
		return columns;
	}
}
