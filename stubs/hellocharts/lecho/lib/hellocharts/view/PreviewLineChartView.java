// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI: the small line chart under the main one; its current viewport is the window the main
// chart shows (DataBI's viewport change listener hands it on). Keeps the window's colour, draws
// nothing.
package lecho.lib.hellocharts.view;

import android.content.Context;

public class PreviewLineChartView extends LineChartView {
	public int previewColor;

	public PreviewLineChartView(Context context) {
		super(context);
	}

	public void setPreviewColor(int previewColor) {
		this.previewColor = previewColor;
	}
}
