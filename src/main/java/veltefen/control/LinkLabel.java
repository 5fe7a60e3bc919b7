/*
 * TextView styled as a link by every constructor: 14sp text, 5-pixel padding on each side and the
 * Const.LINK color; later setters can still override these.
 */
package veltefen.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import veltefen.common.Const;

public class LinkLabel extends TextView {

	public LinkLabel(Context context) {
		super(context);
		init();
	}

	public LinkLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LinkLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init(){
		setTextSize(14);
		setPadding(5, 5, 5, 5);
		setTextColor(Const.LINK);
	}


}
