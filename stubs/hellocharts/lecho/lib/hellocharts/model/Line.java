// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): a line through its points,
// with how it is to be drawn (colour, point shape, points and labels shown, label formatter).
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Line {
	public List<PointValue> values;
	public int color;
	public ValueShape shape = ValueShape.CIRCLE;
	public boolean hasPoints = true;
	public boolean hasLabels;
	public boolean hasLabelsOnlyForSelected;
	public SimpleValueFormatter formatter;

	public Line(List<PointValue> values) {
		this.values = values;
	}

	/** A copy whose settings change apart from this line's (the points are shared). */
	Line(Line line) {
		this(new ArrayList<PointValue>(line.values));
		color = line.color;
		shape = line.shape;
		hasPoints = line.hasPoints;
		hasLabels = line.hasLabels;
		hasLabelsOnlyForSelected = line.hasLabelsOnlyForSelected;
		formatter = line.formatter;
	}

	public Line setColor(int color) {
		this.color = color;
		return this;
	}

	public Line setShape(ValueShape shape) {
		this.shape = shape;
		return this;
	}

	public Line setHasPoints(boolean hasPoints) {
		this.hasPoints = hasPoints;
		return this;
	}

	public Line setHasLabels(boolean hasLabels) {
		this.hasLabels = hasLabels;
		return this;
	}

	public Line setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
		this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
		return this;
	}

	public Line setFormatter(SimpleValueFormatter formatter) {
		this.formatter = formatter;
		return this;
	}
}
