// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its callers in
// DataBI. A renderer is not rebuilt: the chart views are plain Views that keep the data and the
// settings the app gives them and draw nothing. The maximum viewport spans the data's values; the
// current viewport is the part shown, and each time it is set the viewport change listener is told.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.ViewportChangeListener;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

public abstract class AbstractChartView extends View {
	public Viewport maximumViewport = new Viewport();
	public Viewport currentViewport = new Viewport();
	public ViewportChangeListener viewportChangeListener;
	public boolean zoomEnabled = true;
	public ZoomType zoomType;
	public boolean scrollEnabled = true;
	public boolean containerScrollEnabled;
	public ContainerScrollType containerScrollType;

	public AbstractChartView(Context context) {
		super(context);
	}

	public Viewport getMaximumViewport() {
		return maximumViewport;
	}

	public void setCurrentViewport(Viewport viewport, boolean isAnimated) {
		currentViewport = new Viewport(viewport);
		if (viewportChangeListener != null)
			viewportChangeListener.onViewportChanged(new Viewport(currentViewport));
	}

	public void setViewportChangeListener(ViewportChangeListener viewportChangeListener) {
		this.viewportChangeListener = viewportChangeListener;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public void setZoomType(ZoomType zoomType) {
		this.zoomType = zoomType;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	public void setContainerScrollEnabled(boolean containerScrollEnabled, ContainerScrollType containerScrollType) {
		this.containerScrollEnabled = containerScrollEnabled;
		this.containerScrollType = containerScrollType;
	}

	/**
	 * New data: the maximum viewport becomes the span of its values, and all of it is shown.
	 * Column i stands at x = i and its bars rise from 0.
	 */
	void SetData(List<Column> columns, List<Line> lines) {
		Viewport span = null;
		for (int i = 0; i < columns.size(); i++) {
			span = Include(span, i, 0);
			for (ColumnValue value : columns.get(i).values)
				span = Include(span, i, value.value);
		}
		for (Line line : lines)
			for (PointValue value : line.values)
				span = Include(span, value.x, value.y);
		maximumViewport = span == null ? new Viewport() : span;
		currentViewport = new Viewport(maximumViewport);
	}

	static Viewport Include(Viewport span, float x, float y) {
		if (span == null) {
			span = new Viewport();
			span.left = span.right = x;
			span.bottom = span.top = y;
		}
		span.left = Math.min(span.left, x);
		span.right = Math.max(span.right, x);
		span.bottom = Math.min(span.bottom, y);
		span.top = Math.max(span.top, y);
		return span;
	}
}
