/*
 * Volley network image view whose every constructor sets the noimg drawable twice: as the default
 * image shown before or without a loaded image, and as the image shown when loading fails.
 */
package veltefen.control;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.winui.R;

public class ImageViewNet extends NetworkImageView {

    public ImageViewNet(Context context) {
        super(context);
        init();
    }

    public ImageViewNet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewNet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        setDefaultImageResId(R.drawable.noimg);
        setErrorImageResId(R.drawable.noimg);
    }

}
