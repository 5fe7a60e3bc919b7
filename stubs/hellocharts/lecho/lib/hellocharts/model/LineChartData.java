// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the lines of a line chart.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class LineChartData extends AbstractChartData {
	public List<Line> lines;

	public LineChartData(List<Line> lines) {
		this.lines = lines;
	}

	/** A copy whose lines change apart from the given data's (a preview chart's data). */
	public LineChartData(LineChartData data) {
		this(new ArrayList<Line>());
		for (Line line : data.lines)
			lines.add(new Line(line));
		axisXBottom = data.axisXBottom;
		axisYLeft = data.axisYLeft;
	}

	public List<Line> getLines() {
		return lines;
	}
}
