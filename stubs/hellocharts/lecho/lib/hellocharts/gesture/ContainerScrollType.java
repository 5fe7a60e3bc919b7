// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): the direction in which a
// chart inside a scrolling container scrolls.
package lecho.lib.hellocharts.gesture;

public enum ContainerScrollType {
	HORIZONTAL
}
