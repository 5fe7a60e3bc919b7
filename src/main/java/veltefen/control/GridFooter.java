package veltefen.control;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltefen.winui.R;

/**
 * The last row of a paged grid (GridAdapterPage). Status 1: a tap loads the next page; status 2:
 * a page is loading. Its id is foot_view_layout, the id GridViewPage's click handler looks for.
 */
public class GridFooter extends LinearLayout {

	private final ProgressBar loading;
	private final TextView text;
	private int status;

	public GridFooter(Context context) {
		super(context);
		setId(R.id.foot_view_layout);
		setGravity(Gravity.CENTER);
		setPadding(0, 16, 0, 16);
		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(loading);
		text = new TextView(context);
		text.setPadding(16, 0, 0, 0);
		addView(text);
		setStatus(1);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		loading.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
		text.setText(status == 2 ? "正在加载..." : "点击加载更多");
	}
}
