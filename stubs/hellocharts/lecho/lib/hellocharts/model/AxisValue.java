// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): one labelled position on an
// axis.
package lecho.lib.hellocharts.model;

public class AxisValue {
	public float value;
	public char[] label;

	public AxisValue(float value, char[] label) {
		this.value = value;
		this.label = label;
	}

	public char[] getLabel() {
		return label;
	}
}
