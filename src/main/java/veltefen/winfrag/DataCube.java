/*
 * Fragment that opens the query-analysis screen for the table id in its arguments. A UserWait task
 * builds B for the table and B2 for saved cube rows. On success it initialises the cube from B
 * when B has a table, then fills B2's sub-edit view in the main layout and searches it. Without
 * arguments nothing happens.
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
import veltefen.winui.FormBase;
import veltefen.winui.R;

// 查询分析系统
public class DataCube extends UserBase
{
	public String Cascade; //级联
	public Builder B2;

	private ListViewEx listView;

	public DataCube()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(Func.IsPad ? R.layout.datacube_hd : R.layout.datacube_mi, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null)
		{
			TableId = GetArgInt("TableId");

			// Looked up before the task starts and held final so that success can hand it to B2.
			final View v = findViewById(R.id.main);
			new UserWait(this, new UserWaitRunAync()
			{
				@Override
				public boolean execute() throws Exception
				{
					B = new Builder(UIBase, TableId, Cascade);
					// This filter limits B2's rows to this table and to the logged-in user.
					String cas = Func.Format("SYSCUBE.TABLEID={0} AND SYSCUBE.CREATEID={1}",
							TableId,
							FormBase.UserId);
					B2 = new Builder(UIBase, 526, cas, null);
					return true;
				}

				@Override
				public void success() throws Exception
				{
					if (B.T != null)
					{
						B.GetCubeInit();
					}

					B2.GetEditSubInit(v);
					B2.DoSearch();
				}

				@Override
				public void failure()
				{
				}
			});
		}
	}
}
