/*
 * Fragment that shows a list screen for the table id in its arguments. A UserWait task builds
 * Builder B in execute. Success then initialises the list, but only when B has a table, and either
 * shows the mass tool or runs a search, as IsMassList decides. Without arguments it does nothing.
 */
package veltefen.winfrag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.hlistview.ListViewEx;
import veltefen.winui.Builder;
import veltefen.winui.R;

// 列表系统
public class DataList extends UserBase
{
	public String Cascade; //级联

	private ListViewEx listView;

	public DataList()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(Func.IsPad ? R.layout.datalist_hd : R.layout.datalist_mi, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null)
		{
			TableId = GetArgInt("TableId");

			new UserWait(this, new UserWaitRunAync()
			{
				@Override
				public boolean execute() throws Exception
				{
					B = new Builder(UIBase, TableId, Cascade, null);
					return true;
				}

				@Override
				public void success() throws Exception
				{
					// A null T leaves the fragment with its bare inflated layout and no search.
					if (B.T != null)
					{
						B.GetListInit();
						// 群呼短信记录不需要查询
						if (B.T.IsMassList())
						{
							B.ShowMassTool();
						}
						else
						{
							B.DoSearch();
						}
					}
				}

				@Override
				public void failure()
				{
				}
			});
		}
	}
}
