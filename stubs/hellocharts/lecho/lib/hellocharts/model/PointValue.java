// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): one point of a line.
package lecho.lib.hellocharts.model;

public class PointValue {
	public float x;
	public float y;

	public PointValue(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getY() {
		return y;
	}
}
