// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): a chart axis with its
// labelled values, its name and whether grid lines are drawn across the chart.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Axis {
	public List<AxisValue> values;
	public String name;
	public boolean hasLines;

	public Axis() {
		this(new ArrayList<AxisValue>());
	}

	public Axis(List<AxisValue> values) {
		this.values = values;
	}

	public Axis setName(String name) {
		this.name = name;
		return this;
	}

	public Axis setHasLines(boolean hasLines) {
		this.hasLines = hasLines;
		return this;
	}
}
