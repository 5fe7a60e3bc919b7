package veltefen.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture at the side of a list row (member list), inflated from the row's layout.
 */
public class ImageViewList extends ImageView {

	public ImageViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
