package veltefen.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image button of the screens: an ImageView built in code or inflated from a layout. A toolbar
 * button (Builder.SetToolButton: no width of its own, the toolbar's height) is as wide as it is high.
 */
public class ImageViewEx extends ImageView {

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMeasuredWidth() == 0) setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
	}
}
