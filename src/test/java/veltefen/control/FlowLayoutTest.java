/*
 * Measures FlowLayout at an exact 250 px width with no height limit, then lays it out, to check
 * that children wrap into rows and that each child's margins offset it inside its row.
 */
package veltefen.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

	/**
	 * Adds a view 20 px high with 10 px side margins and 5 px top and bottom margins, so each
	 * child takes width + 20 by 30 px.
	 */
	private static View Tag(FlowLayout flow, int width) {
		View v = new View(RuntimeEnvironment.getApplication());
		ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(width, 20);
		p.setMargins(10, 5, 10, 5);
		v.setLayoutParams(p);
		flow.addView(v);
		return v;
	}

	@Test
	public void childrenWrapIntoRowsWithTheirMargins() {
		FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
		View a = Tag(flow, 80), b = Tag(flow, 80), c = Tag(flow, 80), d = Tag(flow, 300);
		flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());

		// 100 px a tag with margins: two fit in 250, the third starts row 2
		assertEquals(10, a.getLeft());
		assertEquals(5, a.getTop());
		assertEquals(110, b.getLeft());
		assertEquals(5, b.getTop());
		assertEquals(10, c.getLeft());
		// Row 1 is 5 + 20 + 5 = 30 px high, so row 2 starts at 30 and c sits 5 px below that, at
		// 35.
		assertEquals(35, c.getTop());
		// wider than the row: a row of its own
		assertEquals(10, d.getLeft());
		// d needs 300 + 20 = 320 px, more than 250, so it starts row 3 at 60, with its top at 65.
		assertEquals(65, d.getTop());
		// Three rows of 30 px give 90 px, since the height spec is unspecified.
		assertEquals(90, flow.getMeasuredHeight());
	}
}
