package veltefen.winui;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltefen.api.ShotShareUtil;
import veltefen.common.Column;
import veltefen.common.Columns;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTable;
import veltefen.common.Table;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.EqualType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.ShowType;
import veltefen.common.util.DataRow;
import veltefen.control.ComboBoxFlat;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.hlistview.IListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {
	
	public static Builder PBX;
	public UIBase _UI;
	public Context _Context;
	public Builder _PB;
	
	LinearLayout _Navi;
	public RelativeLayout _SearchMain;
	public ViewGroup _Search;
	public ViewGroup _Main;
	public LinearLayout _Tool;
	public IListView grid;
	public List<PanelEx> _SearchPanels;
	public TextView _txSqlx;
	
	public Table T;
	public LinkedHashMap<Column, String> _sqlls;
	public HashMap<Column, String> _sqlfk;
	public HashMap<String, String> _sqlMp;
	public String SQLS, SQLP, _FieldInfo;
	String SQLE, _txKeySql;
	public String SQLF;
	public String SQLFS;
	private int clrPos;

	public HttpProvider _DB;
	public int _ItemId;
	Button btSearch;
	EditText _txKey;

	public void GetBIInit() throws Exception {
		GetSearchInit();
		if (btSearch != null) {
			btSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_UI.KeyboardHide();
					ShowSearch(false);
					((DataBI) _UI).DoSearch();
				}
			});
		}
		for (PanelEx pl : GetSearch()) {
			_Search.addView(pl);
		}
		final PanelEx first = _SearchPanels.get(0);
		first.SetOnChanged(new Delegate() {
			@Override
			public void Do() throws Exception {
				btSearch.performClick();
			}
		});
		ImageViewEx bt = (ImageViewEx) _Tool.findViewById(R.id.btBISearch);
		bt.setOnClickListener(this);
		if (Func.IsPad) {
			for (PanelEx pl : _SearchPanels) {
				pl.getLayoutParams().height = -1;
			}
			_Tool.setOnClickListener(null);
		} else {
			_Search.removeView(first);
			LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, -1);
			ps.weight = 100f;
			first.setLayoutParams(ps);
			_Tool.addView(first, 0);
		}
	}

	public void GetBIGridInit(LinearLayout lay) throws Exception {
		grid = (IListView) lay.findViewById(R.id.listViewEx);
		GetListSQL();
		Multi = false;
		GridInit();
	}

	// 搜索条件初始化
	public void GetSearchInit() {
		// 查询条件
		_Search = (ViewGroup) _UI.findViewById(R.id.plSearch);
		_Main = (ViewGroup) _UI.findViewById(R.id.plMain);
		_Tool = (LinearLayout) _UI.findViewById(R.id.plAction);
		_txSqlx = (TextView) _UI.findViewById(R.id.txSqlx);
		grid = (IListView) _UI.findViewById(R.id.listViewEx);
		// 查询条件
		if (!Func.IsPad) {
			_SearchMain = (RelativeLayout) _UI.findViewById(R.id.plSearchMain);
			btSearch = (Button) _UI.findViewById(R.id.btSearch);
			if (btSearch != null) {
				Func.StrConv(btSearch);
				btSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_UI.KeyboardHide();
						ShowSearch(false);
						ReSearch();
					}
				});
			}
			Button btCancel = (Button) _UI.findViewById(R.id.btCancel);
			if (btCancel != null) {
				Func.StrConv(btCancel);
				btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_UI.KeyboardHide();
						_SearchMain.setVisibility(View.GONE);
						_Main.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	public void GetListInit() throws Exception {
		GetSearchInit();
		GetListSQL();
		for (PanelEx pl : GetSearch()) {
			_Search.addView(pl);
		}
		if (_UI instanceof Selector) {
			_UI.SetTitle(T.DispName + " - 选择");
			_UI.SetIcon(R.drawable.back);
			SelectorInit();
		} else {
			ToolInit();
		}
		GridInit();
	}

	// 列表sql
	public void GetListSQL() throws Exception {
		_sqlls = new LinkedHashMap<Column, String>();
		_sqlMp = new HashMap<String, String>();
		int i = 1;
		List<String> f1 = new ArrayList<String>();
		List<String> f3 = new ArrayList<String>();
		List<String> f4 = new ArrayList<String>();
		List<String> f5 = new ArrayList<String>();
		List<Integer> f6 = new ArrayList<Integer>();
		f6.add(1);
		Columns cols;
		if (IsListMi()) {
			cols = T.ListMi();
		} else {
			cols = T.Columns;
		}
		for (Column col : cols) {
			String al = "";
			String name = col.ColumnName;
			try {
				if (col.IsListDisp() && (col.IsReal())) {
					String f = "F" + i++;
					f1.add(f);
					al = col.GetFullName(_sqlfk);
					f3.add(al + " " + f);
					if (col.IsGroup && (col.DataType_2 == DataType.Decimal)) {
						f4.add(col.AggrTypeName() + "(" + al + ")");
					} else {
						f4.add("null");
					}
					_sqlls.put(col, f);
					_sqlMp.put(name, f);
					if (T.StatusColId == col.ID) {
						clrPos = i;
					}
					if (!col.HasPermis(PermisType.NoExport)) {
						f5.add(col.Decode(al));
						f6.add(col.FieldInfo());
						if (col.IsFKMulti()) {
							f5.add(al + "_SQL" + " " + col.DispName + "_SQL");
							f6.add(2);
						}
					}
				} else if (col.IsListDisp() && col.ControlType_2 == ControlType.Button) {
					f1.add(col.ColumnName);
					f3.add(Func.Format("'{0}' {1}", col.DispName, col.ColumnName));
					_sqlls.put(col, col.ColumnName);
				}
			} catch (Exception ex) {
				Func.ThrowExp(ex, name);
			}
		}
		// select
		SQLS = Func.Format("SELECT null ID, COUNT(1) Row_Num, {0} {1}", Func.Join(f4), SQLFS + " {0}");
		// select page
		SQLP = Func.Format(
				"SELECT ID, Row_Num, {0} FROM (\r\n" + "SELECT ROWNUM Row_Num, ID, {0} FROM (\r\n"
						+ "SELECT  {1}.ID, {2}",
				Func.Join(",", f1), T.TableName, Func.Join(f3)) + SQLF + " {0} {1}\r\n"
				+ ") WHERE ROWNUM<={2} ) WHERE Row_Num>={3}";

		// select export
		SQLE = Func.Format("SELECT {0}.ID, {1}", T.TableName, Func.Join(f5, ",\r\n")) + SQLF + " {0} {1}";
		_FieldInfo = Func.JoinInt(f6);
	}

	public boolean Multi = true;
	CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton seg, boolean isChecked) {
			Const.SELECT_MULTI(isChecked);
		}
	};

	void GridInit() throws Exception {
		if (grid != null) {
			CreateGridCol();
			grid.Init(this);
		}
	}

	// 查询控件
	public List<PanelEx> GetSearch() throws Exception {
		_SearchPanels = new ArrayList<PanelEx>();
		int index = 0;
		for (Column c : T.Columns) {
			if (c.IsSearchDisp()) {
				try {
					PanelEx pl = new PanelEx(this, c);
					index = GetSearch(pl, index);
					_SearchPanels.add(pl);
				} catch (Exception ex) {
					Func.ThrowExp("查询字段：" + c.DispName + " 异常：" + ex.getMessage());
				}
			}
		}
		index = AddPanelStore(index);
		// style
		if (T.ShowTypes(ShowType.BusPrint)) {
			Builder b = Builder.BuilderStyle(_UI);
			index = AddPanelEx(b, "STYLEID", index);
		}
		if (T.ID == 129) {
			Builder b = new Builder(_UI, 131);
			for (String n : new String[] { "DISID", "DISONEID", "ONEID" }) {
				index = AddPanelEx(b, n, index);
			}
		}
		if (T.RealTable.equals("DEFVIP") || T.RealTable.equals("DEFSTYLE")) {
			Builder b = new Builder(_UI, T.RealTable.equals("DEFVIP") ? 1923 : 1920);
			AddPanelEx(b, "TAGID", index);
		}
		return _SearchPanels;
	}

	int AddPanelStore(int index) throws Exception {
		if (!T.TableName.startsWith("BI")) {
			for (SubTable sub : T.SubTables()) {
				Table sub_t = FormBase.FM.Tables.get(sub.TableId);
				Column c = sub_t.get("STOREID");
				if (c != null && c.IsFKSingle() && c.ForeignTable().RealTable.equals("DEFSTORE")) {
					Builder b = new Builder(_UI, c.TableId);
					index = AddPanelEx(b, "STOREID", index);
					break;
				}
			}
		}
		return index;
	}

	int AddPanelEx(Builder b, String name, int index) throws Exception {
		if (b.T != null) {
			b._PB = this;
			Column c = b.T.get(name);
			if (b.T.ID != 131 || c.IsSearchDisp()) {
				PanelEx pl = new PanelEx(b, c);
				index = GetSearch(pl, index);
				pl.Name = name;
				_SearchPanels.add(pl);
			}
		}
		return index;
	}

	int GetSearch(PanelEx pl, int index) throws Exception {
		pl.GetSearch();
		if (Func.IsPad) {
			int n = Func.IsLandscape ? 4 : 3;
			AbsoluteLayout.LayoutParams pm = new AbsoluteLayout.LayoutParams(Const.WIDTH - 1, Const.HEIGTH - 1,
					(index % n) * Const.WIDTH, (index / n) * Const.HEIGTH);
			pl.setLayoutParams(pm);
			index++;
		}
		return index;
	}

	// 查询条件
	public List<String> GetSearchSql() throws Exception {
		List<String> sqls = new ArrayList<String>();
		List<String> sqlx = new ArrayList<String>();
		if (_SearchPanels != null) {
			for (PanelEx pl : _SearchPanels) {
				List<String> ss = pl.GetSearchSql(_sqlfk);
				if (!Func.IsNull(ss.get(0))) {
					sqls.add(ss.get(0));
					sqlx.add(ss.get(1));
				}
			}
		} else if (_Navi != null) {
			int ind = toolCondKey.SelectedIndex();
			int i = 0;
			String val = toolCondVal.getText().toString().trim();
			if (!Func.IsNullOrEmpty(val)) {
				for (Column col : _sqlls.keySet()) {
					if (ind == i++) {
						List<String> ss = new PanelEx(_Context).GetCodeSql(col.GetFullName(_sqlfk), col.DispName, val);
						if (ss.size() > 0)
							sqls.add(ss.get(0));
						if (ss.size() > 1)
							sqlx.add(ss.get(1));
						break;
					}
				}
			}
		}
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(Func.JoinCond(sqls));
		arr.add(Func.Join(" 并且 ", sqlx));
		return arr;
	}

	/**
	 * 收藏
	 */
	void DoFavor() {
		_UI.DoFavor(_UI.GetArgInt("ModuleId"));
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		try {
			if (IsDataList()) {
				switch (item.getItemId()) {
				case -2:
					DoFavor();
					break;
				case -1:
					DoBatch(item.getTitle().toString(), ActionType.ImpAnti);
					break;
				case -10:
					DoPrints();
					break;
				case -11:
					DoPrintSet(SelId());
					break;
				case -12:
					DoRdlcGrid(SelId());
					break;
				case -14:
					DoShare(SelId());
					break;
				case 0:
					OpenEdit(T.ID, SelId(), true);
					break;
				default:
					Column c = T.get(item.getItemId());
					item_Click(c.DispName, c);
					break;
				}
			} else if (_UI instanceof DataEdit) {
				switch (item.getItemId()) {
				case -1:
					DoImpAnti();
					break;
				case -10:
					DoPrint(_ItemId);
					break;
				case -11:
					DoPrintSet(_ItemId);
					break;
				case -12:
					DoRdlcGrid(_ItemId);
					break;
				case -13:
					ShotShareUtil.screenShot(_UI.getForm());
					break;
				case -14:
					DoShare(_ItemId);
					break;
				case 0:
					((DataEdit) _UI).IsAdd = true;
					((DataEdit) _UI).DoRefresh();
					break;
				default:
					Column c = T.get(item.getItemId());
					item_Click(c.DispName, c);
					break;
				}
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
		return false;
	}

	/**
	 * 分享
	 */
	void DoShare(int id) throws Exception {
		final String url = FormBase.DB.POSTURL + "/GetDoc.aspx?tid=" + T.ID + "&id=" + id + "&appkey="
				+ FormBase.User.AppKey;
		DataRow dr = _DB.ExecuteDataRow("GetDocShare", T.ID, id + "");
		Func.UI.CallWxUrl(url, dr.get("title"), dr.get("memo"), Func.HttpUrl(dr.get("img")));
	}

	void DoRdlcGrid(int id) {
		if (id <= 0) {
			ShowToast("请先选择单据");
		} else {
			PBX = this;
			OpenChild(RdlcGrid.class, -1, new String[] { "TableId", "ItemId" }, T.ID, id);
		}
	}

	EditText toolCondVal;
	ComboBoxFlat toolCondKey;

	// 选择导航
	void SelectorInit() {
		if (!Func.IsPad) {
			// 查询
			_txKey = new EditText(_Context);
			LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(Func.dip2px(120), -1);
			_txKey.setLayoutParams(ps);
			_txKey.setHint("查询关键字");
			_txKey.setTextSize(14);
			_txKey.setPadding(0, 0, 0, 0);
			Func.SetBorder(_txKey);
			Func.ToUpperZH(_txKey);
			_txKey.setSelectAllOnFocus(true);
			_txKey.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean done = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
						try {
							done = true;
							SelectorDone();
						} catch (Exception ex) {
							ShowWarning(ex);
						}
					}
					return done;
				}
			});
			_txKey.requestFocus();
			_Tool.addView(_txKey);
		}
		// 查询
		ImageViewEx bt = new ImageViewEx(_Context);
		SetToolButton(bt, "查询", R.drawable.bt_search);
		bt.setOnClickListener(this);
		_Tool.addView(bt);
		// 选择
		ImageViewEx bt1 = new ImageViewEx(_Context);
		SetToolButton(bt1, "选择", R.drawable.bt_select);
		bt1.setOnClickListener(this);
		_Tool.addView(bt1);
		// 选择带多行
		if (_UI.GetArgFlg("Multi")) {
			Multi = true;
			ImageViewEx bt2 = new ImageViewEx(_Context);
			SetToolButton(bt2, "选择所有", R.drawable.bt_selectall);
			bt2.setOnClickListener(this);
			_Tool.addView(bt2);
			ViewGroup.MarginLayoutParams pltx = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1);
			pltx.setMargins(10, 5, 10, 5);
			CheckBox chk = (CheckBox) LayoutInflater.from(_Context).inflate(R.layout.checkbox, null);
			chk.setLayoutParams(pltx);
			chk.setText("多选");
			chk.setSingleLine();
			chk.setTextSize(13);
			chk.setOnCheckedChangeListener(OnCheckedChange);
			chk.setChecked(Const.SELECT_MULTI());
			_Tool.addView(chk);
		}
		if (!Func.IsPad && T.ContainsName("MASTERID") && T.Columns.get("MASTERID").Scan()) {
			ImageViewEx bt2 = new ImageViewEx(_Context);
			SetToolButton(bt2, "扫描", R.drawable.bt_scan);
			bt2.setOnClickListener(this);
			_Tool.addView(bt2);
		}
		AddHintText();
	}

	// 按关键字查询
	void SelectorDone() {
		if (Func.IsPad) {
			ReSearch();
		} else {
			if (_txKey == null || Func.IsNull(_txKey.getText().toString())) {
				_txKeySql = "";
				ShowSearch(true);
			} else {
				List<String> sqls = new ArrayList<String>();
				String val = Func.ToUpperVal(_txKey);
				PanelEx pl = _SearchPanels.get(0);
				List<String> s2 = pl.GetCodeVal(val);
				val = s2.get(0);
				EqualType code = EqualType.Set(Func.ConvertInt(s2.get(1)));
				for (Column c : T.Columns) {
					String cn = c.ColumnName;
					String fn = c.FullName;
					if (!(c.IsForeign() || c.IsMapping())) {
						if (c.HasPermisOr(PermisType.Unique, PermisType.Letter) || T.DispKey == c.ID) {
							sqls.add(pl.GetCodeSqlX(code, fn, val));
						} else if (cn.endsWith("NAME")
								&& T.Columns.Contains(cn.substring(0, cn.length() - 4))) {
							sqls.add(pl.GetCodeSqlX(code, fn, val));
						}
					}
				}
				if (sqls.size() > 0)
					_txKeySql = " AND (" + Func.Join(sqls, " OR ") + ") ";
				else
					_txKeySql = "";
				_txKey.clearFocus();
				ReSearch();
			}
		}
	}

}
