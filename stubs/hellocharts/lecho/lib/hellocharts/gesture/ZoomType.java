// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the direction in which a
// chart zooms.
package lecho.lib.hellocharts.gesture;

public enum ZoomType {
	HORIZONTAL
}
