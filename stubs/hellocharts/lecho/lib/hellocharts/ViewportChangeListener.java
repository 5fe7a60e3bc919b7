// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI: told of the new viewport each time a chart's current viewport is set.
package lecho.lib.hellocharts;

import lecho.lib.hellocharts.model.Viewport;

public interface ViewportChangeListener {
	void onViewportChanged(Viewport newViewport);
}
