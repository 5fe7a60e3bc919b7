// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): one bar of a column, with
// its height and colour.
package lecho.lib.hellocharts.model;

public class ColumnValue {
	public float value;
	public int color;

	public ColumnValue(float value, int color) {
		this.value = value;
		this.color = color;
	}

	public float getValue() {
		return value;
	}
}
