package veltefen.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Holds the horizontal scroller of a list row. A row's container keeps the touches from its
 * scroller, so rows move only with the header (the list hands its touches to the header's
 * scroller). The header's (IsHead) lets them through: the header scrolls by itself and its
 * column titles take taps.
 */
public class InterceptScrollContainer extends LinearLayout {

	public boolean IsHead;

	public InterceptScrollContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !IsHead || super.onInterceptTouchEvent(ev);
	}
}
