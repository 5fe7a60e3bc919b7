// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): a column of bars at one
// position of the X axis, and whether their values are shown as labels.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Column {
	public List<ColumnValue> values;
	public boolean hasLabels;

	public Column(List<ColumnValue> values) {
		this.values = values;
	}

	/** A copy whose settings change apart from this column's (the values are shared). */
	Column(Column column) {
		this(new ArrayList<ColumnValue>(column.values));
		hasLabels = column.hasLabels;
	}

	public Column setHasLabels(boolean hasLabels) {
		this.hasLabels = hasLabels;
		return this;
	}
}
