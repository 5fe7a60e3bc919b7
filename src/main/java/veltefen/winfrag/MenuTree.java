/*
 * Fragment that shows the children of one module as swipeable tabs. LoadData takes the module id
 * from the arguments and makes one page per child. Each page holds a header per grandchild,
 * followed by a grid of that grandchild's children; tapping a tile opens that module. A
 * TabPageIndicator is bound to the pager, and this class, as its page listener, updates curModule
 * and the title on each page change.
 */
package veltefen.winfrag;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.Module;
import veltefen.control.GridAdapterEx;
import veltefen.control.GridViewEx;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewHolder;
import veltefen.control.ViewPagerAdapter;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

// 目录
public class MenuTree extends UserBase implements ViewPager.OnPageChangeListener
{
	private ViewPager _vpTab;

	public Module sysModule; //原始
	public Module curModule; //当前选中
	TabPageIndicator _indicator;

	public MenuTree()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.menutree, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			LoadData();
		}
		catch (Exception ex)
		{
			ShowWarning(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void LoadData()
	{
		// After this, tapping empty space in the fragment hides the soft keyboard.
		NaviHide();
		if (getArguments() != null)
		{
			int id = getArguments().getInt("ID");
			_vpTab = (ViewPager)findViewById(R.id.vp);

			List<View> views = new ArrayList<View>();
			sysModule = Func.AllModule.get(id);
			// curModule starts at index 0, the same index onPageSelected uses for the first page.
			curModule = sysModule.get(0);
			SetTitle();

			List<String> ts = new ArrayList<String>();
			// Four columns on phones; on pads ten or seven depending on orientation, as in
			// MenuFavor.
			int ic = 4;
			if (Func.IsPad)
				ic = Func.IsLandscape ? 10 : 7;
			
			for (Module mod : sysModule.Child)
			{
				ScrollView scroll = new ScrollView(getContext());
				scroll.setVerticalScrollBarEnabled(true);

				LinearLayout layout = new LinearLayout(getContext());
				layout.setBackgroundColor(Const.WHITE);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setDividerDrawable(getResources().getDrawable(R.drawable.drive5));
				layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

				for (Module sub : mod.Child)
				{
					// A failure in one group is reported with its name and the loop moves on, so
					// one bad group does not blank the whole page.
					try
					{
						// 标签头
						TextView tx = new TextView(getContext());
						tx.setPadding(5, 5, 5, 5);
						tx.setTextSize(15);
						tx.setBackgroundColor(Const.WHITE);
						tx.setText(sub.DispName);
						layout.addView(tx);

						// 一级目录
						if (sub.Child != null && sub.Child.size() > 0)
						{
							GridViewEx gv = new GridViewEx(getContext());
							gv.setHorizontalSpacing(0);
							gv.setVerticalSpacing(0);
							gv.setNumColumns(ic);
							GridAdapterEx ga = new GridAdapterEx(getContext());
							for (Module btm : sub.Child)
							{
								ga.Add(btm.DispName, GetImage(btm.Icon), String.valueOf(btm.ID));
							}

							gv.setAdapter(ga);
							gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									TextView tv = (TextView) ViewHolder.get(view, R.id.tv_item); // 得到当前显示的View
									Func.FormMain.OpenModule(Func.ConvertInt(tv.getTag()));
								}
							});
							layout.addView(gv);
						}
					}
					catch (Exception ex)
					{
						ShowWarning(sub.DispName + " 加载错误:" + ex.getMessage());
					}
				}

				scroll.addView(layout);
				// views and ts are appended together, so page i and title i come from the same
				// child.
				views.add(scroll);
				ts.add(mod.DispName);

				// Scrolls each page back to its top.
				scroll.fullScroll(View.FOCUS_UP);
			}

			// 初始化adapter
			ViewPagerAdapter vpa = new ViewPagerAdapter(views);
			vpa.AddTitle(ts);
			_vpTab.setAdapter(vpa);

			_indicator = (TabPageIndicator)findViewById(R.id.indicator);
			_indicator.setViewPager(_vpTab);
			_indicator.setOnPageChangeListener(this);
		}
	}

	public void SetTitle()
	{
		// The title always comes from sysModule; curModule only decides whether it is set.
		if (curModule != null)
		{
			Func.FormMain.SetTitle(sysModule);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// The pager position is used directly as the index into sysModule.
		curModule = sysModule.get(position);
		SetTitle();
	}
}
