// Stand-in for the hellocharts chart library (lecho.lib.hellocharts): what every chart's data
// holds besides its values, the bottom and left axes.
package lecho.lib.hellocharts.model;

public abstract class AbstractChartData {
	public Axis axisXBottom;
	public Axis axisYLeft;

	public void setAxisXBottom(Axis axisXBottom) {
		this.axisXBottom = axisXBottom;
	}

	public void setAxisYLeft(Axis axisYLeft) {
		this.axisYLeft = axisYLeft;
	}
}
