// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI: the small chart of columns and lines under the main one; its current viewport is the
// window the main chart shows (DataBI's viewport change listener hands it on). Keeps the window's
// colour, draws nothing.
package lecho.lib.hellocharts.view;

import android.content.Context;

public class PreviewLineColumnChartView extends ComboLineColumnChartView {
	public int previewColor;

	public PreviewLineColumnChartView(Context context) {
		super(context);
	}

	public void setPreviewColor(int previewColor) {
		this.previewColor = previewColor;
	}
}
