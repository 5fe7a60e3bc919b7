/*
 * Underlined blue TextView with 20sp text, styled by every constructor.
 */
package veltefen.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LinkLabelDis extends TextView {

	public LinkLabelDis(Context context) {
		super(context);
		init();
	}

	public LinkLabelDis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LinkLabelDis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init(){
		// setFlags replaces the paint's whole flag set, so afterwards only the underline flag is
		// set.
		getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		setTextSize(20);
		setTextColor(Color.BLUE);
	}


}
