// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the part of a chart's value
// space that is shown, from left to right and from bottom to top.
package lecho.lib.hellocharts.model;

public class Viewport {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public Viewport() {
	}

	public Viewport(Viewport viewport) {
		left = viewport.left;
		top = viewport.top;
		right = viewport.right;
		bottom = viewport.bottom;
	}

	public float width() {
		return right - left;
	}

	/** Moves each side inwards, by dx on the left and the right and by dy at the top and the bottom. */
	public void inset(float dx, float dy) {
		left += dx;
		right -= dx;
		top -= dy;
		bottom += dy;
	}
}
