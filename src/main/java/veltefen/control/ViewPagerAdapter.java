/*
 * Gives a ViewPager views that already exist: each page's view is added to the container when the
 * page is instantiated and removed when it is destroyed. The view doubles as the page's key, so
 * pages match by identity. Titles are kept apart and may be fewer than the views.
 */
package veltefen.control;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager made of ready views, one a page, with the titles the TabPageIndicator shows.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final List<View> views;
	private final List<String> titles = new ArrayList<String>();

	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	/**
	 * Appends after any titles already added, so the titles line up with pages by index.
	 */
	public void AddTitle(List<String> titles) {
		this.titles.addAll(titles);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position < titles.size() ? titles.get(position) : "";
	}
}
