/*
 * Horizontal scroll view that keeps drags for itself inside a pager. On each move event it looks
 * up the ViewPager with id vpTab from the root view and stops it intercepting the gesture, then
 * scrolls normally.
 */
package veltefen.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import veltefen.winui.R;

public class HScrollViewEx extends HorizontalScrollView {

        public HScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public HScrollViewEx(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HScrollViewEx(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch(ev.getAction()){
                case MotionEvent.ACTION_MOVE:
                    ViewPager p = (ViewPager)getRootView().findViewById(R.id.vpTab);
                    // A missing pager is skipped, so the view also works in layouts without one.
                    if( p != null )
                        p.requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return super.onTouchEvent(ev);
        }


}
