/*
 * Fragment with three module grids: favourites and search results loaded from the database, and
 * the modules currently running. LoadData binds the views and sets the column count, then calls
 * DoSeach and DoShow. DoSeach fills the favourite and search grids from one database call named
 * SysFavor_GetApp, filtered by the text box. DoShow fills the running grid from Func.RunModule.
 * Tapping any item opens the module whose id is in the item's tag, and a confirmed long press
 * either removes a favourite from SysFavor or closes a running module.
 */
package veltefen.winfrag;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.Module;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.GridAdapterEx;
import veltefen.control.GridViewEx;
import veltefen.control.ImageViewEx;
import veltefen.control.ViewHolder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class MenuFavor extends UserBase
{
	EditText txKey;
	ImageViewEx btSearch;
	GridViewEx gvFavor;
	GridViewEx gvRun;
	GridViewEx gvSearch;
	GridAdapterEx gaFavor;
	GridAdapterEx gaRun;
	GridAdapterEx gaSearch;

	/**
	 * Search button handler; reruns the favourite and search query with the current key.
	 */
	View.OnClickListener ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DoSeach();
		}
	};

	AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tag is converted to an int module id; the same listener serves all three grids.
			TextView tv = (TextView)ViewHolder.get(view, R.id.tv_item); // 得到当前显示的View
			Func.FormMain.OpenModule(Func.ConvertInt(tv.getTag()));
		}
	};

	AdapterView.OnItemLongClickListener FavorLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			TextView tv = (TextView)ViewHolder.get(view, R.id.tv_item); // 得到当前显示的View
			final int moduleId = Func.ConvertInt(tv.getTag());

			ShowQuestion(new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The row is deleted first and the tile is removed only if that succeeds,
						// so on an exception the grid still matches the table.
						FormBase.DB.ExecuteNonQueryStr("delete from SysFavor where userid=:1 and moduleid=:2", FormBase.UserId, moduleId);
						gaFavor.Remove(String.valueOf(moduleId));
						gaFavor.notifyDataSetChanged();
					}
					catch (Exception ex)
					{
						ShowWarning(ex);
					}
				}
			}, "确认要取消收藏？");
			return true;
		}
	};

	AdapterView.OnItemLongClickListener RunLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			TextView tv = (TextView) ViewHolder.get(view, R.id.tv_item); // 得到当前显示的View
			final int moduleId = Func.ConvertInt(tv.getTag());

			ShowQuestion(new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Func.FormMain.CloseModule(moduleId);
					// The Module object is looked up by id so that the same instance can be taken
					// out of the running list.
					Func.RunModule.remove(Func.AllModule.get(moduleId));
					gaRun.Remove(String.valueOf(moduleId));
					gaRun.notifyDataSetChanged();
				}
			}, "确认要关闭列表？");
			return true;
		}
	};

	public MenuFavor()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.menufavor, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LoadData();
	}

	public void LoadData()
	{
		txKey = (EditText) findViewById(R.id.txKey);
		Func.ToUpperZH(txKey);
		
		gvFavor = (GridViewEx) findViewById(R.id.gvFavor);
		gvRun = (GridViewEx) findViewById(R.id.gvRun);
		gvSearch = (GridViewEx) findViewById(R.id.gvSearch);
		
		// Four columns on phones; on pads ten in landscape and seven in portrait.
		int ic = 4;
		if (Func.IsPad)
			ic = Func.IsLandscape ? 10 : 7;
		
		gvFavor.setNumColumns(ic);
		gvRun.setNumColumns(ic);
		gvSearch.setNumColumns(ic);

		int sp = 0;
		gvFavor.setHorizontalSpacing(sp);
		gvFavor.setVerticalSpacing(sp);
		gvRun.setHorizontalSpacing(sp);
		gvRun.setVerticalSpacing(sp);
		gvSearch.setHorizontalSpacing(sp);
		gvSearch.setVerticalSpacing(sp);

		btSearch = (ImageViewEx) findViewById(R.id.btSearch);
		btSearch.setOnClickListener(ClickListener);
		
		// txKey must already be bound at this point, because DoSeach reads its value.
		DoSeach();

		DoShow();
	}

	public void DoShow()
	{
		// Rebuilt from Func.RunModule on every call; the running grid ignores the search key.
		gaRun = new GridAdapterEx(getContext());
		for (Module btm : Func.RunModule)
		{
			gaRun.Add(btm.DispName, GetImage(btm.Icon), String.valueOf(btm.ID));
		}

		gvRun.setAdapter(gaRun);
		gvRun.setOnItemClickListener(ItemClickListener);
		gvRun.setOnItemLongClickListener(RunLongClickListener);
	}

	void DoSeach()
	{
		try
		{
			final String key = Func.ToUpperVal(txKey);
			// Result table 0 fills the favourite grid, and table 1, when present, fills the search
			// grid.
			DataSet ds = FormBase.DB.ExecuteDataSetMT("SysFavor_GetApp", 2, FormBase.UserId, key);
			// Each call builds a fresh adapter, so the long-press handler acts on the gaFavor that
			// is currently shown.
			gaFavor = new GridAdapterEx(getContext());
			for (DataRow dr : ds.opt(0))
			{
				gaFavor.Add(Func.StrConv(dr.get("DispName")), GetImage(dr.get("Icon")), dr.get("ID"));
			}

			gvFavor.setAdapter(gaFavor);
			gvFavor.setOnItemClickListener(ItemClickListener);
			gvFavor.setOnItemLongClickListener(FavorLongClickListener);

			gaSearch = new GridAdapterEx(getContext());
			// If only one table comes back, the search grid is left empty rather than failing on
			// opt(1).
			if (ds.getCount() > 1)
			{
				for (DataRow dr : ds.opt(1))
				{
					gaSearch.Add(dr.get("DispName"), GetImage(dr.get("Icon")), dr.get("ID"));
				}
			}

			gvSearch.setAdapter(gaSearch);
			gvSearch.setOnItemClickListener(ItemClickListener);
		}
		catch (Exception ex)
		{
			ShowWarning(ex);
		}
	}
}
