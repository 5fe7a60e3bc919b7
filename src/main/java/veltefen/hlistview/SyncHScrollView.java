package veltefen.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroller that moves a linked one along with it (the sizes header and the
 * quantities below it); link both ways to scroll them together from either.
 */
public class SyncHScrollView extends HorizontalScrollView {

	private SyncHScrollView scrollView;

	public SyncHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollView(SyncHScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// scrollTo calls back only on a change, so the linked pair stops once both are at l.
		if (scrollView != null)
			scrollView.scrollTo(l, t);
	}
}
