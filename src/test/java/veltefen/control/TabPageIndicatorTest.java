/*
 * Drives TabPageIndicator with a real ViewPager in a Robolectric activity. The indicator builds
 * one text tab for each page title of the pager's adapter. A tap on a tab moves the pager and
 * reaches the listener registered on the indicator. Calling setViewPager again after the pager
 * gets a new adapter rebuilds the tabs from the new titles.
 */
package veltefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabPageIndicatorTest {

	/**
	 * Makes one empty view per title and gives the adapter those titles, which the indicator shows
	 * as tab texts.
	 */
	private static ViewPagerAdapter Pages(Activity activity, String... titles) {
		List<View> views = new ArrayList<View>();
		for (String t : titles) views.add(new View(activity));
		ViewPagerAdapter adapter = new ViewPagerAdapter(views);
		adapter.AddTitle(Arrays.asList(titles));
		return adapter;
	}

	/**
	 * The indicator's first child is the container holding one tab view per page.
	 */
	private static ViewGroup Tabs(TabPageIndicator indicator) {
		return (ViewGroup) indicator.getChildAt(0);
	}

	@Test
	public void tabsFollowThePagerAndItsNewAdapter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		TabPageIndicator indicator = new TabPageIndicator(activity, null);
		final List<Integer> selected = new ArrayList<Integer>();
		pager.setAdapter(Pages(activity, "A", "B", "C"));
		indicator.setViewPager(pager);
		// The listener is set on the indicator, not on the pager, so the tab tap below only
		// reaches it if the indicator passes the page change on.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		assertEquals(3, Tabs(indicator).getChildCount());
		assertEquals("B", ((TextView) Tabs(indicator).getChildAt(1)).getText().toString());

		// a tap on a tab shows its page and tells the screen
		Tabs(indicator).getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Arrays.asList(2), selected);
		assertTrue(Tabs(indicator).getChildAt(2).isSelected());

		// the same pager with a new adapter (a new search): the tabs are the new pages
		pager.setAdapter(Pages(activity, "X", "Y"));
		// The second argument is the page the new tabs start on, so tab 0 must be the selected one
		// afterwards.
		indicator.setViewPager(pager, 0);
		assertEquals(2, Tabs(indicator).getChildCount());
		assertEquals("Y", ((TextView) Tabs(indicator).getChildAt(1)).getText().toString());
		assertTrue(Tabs(indicator).getChildAt(0).isSelected());
	}
}
