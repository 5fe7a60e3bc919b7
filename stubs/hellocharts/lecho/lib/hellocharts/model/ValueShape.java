// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the shape a line's points
// are drawn with.
package lecho.lib.hellocharts.model;

public enum ValueShape {
	CIRCLE
}
