package veltefen.winui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.SubTable;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;
import veltefen.common.flow.FlowEngine;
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
	/*控制*/
	public Context _Context;
  public ViewGroup _Main;				//主要界面
	public UIBase _UI;			//主界面
	public ViewPager _vpTab;	//多Tab
	public Builder _PB;					//父构造
	public Table T;					//控制构建实例
	Table DT;			//是否输入头表明细
	public boolean canSave;			//允许保存
	public List<PanelEx> _SearchPanels;	//查询界面集合
  LinearLayout _Navi;		//基础工具栏
  public LinearLayout _Tool;		//扩展按钮工具栏
  public IListView grid;			//列表显示控件
  public HashMap<Column,String> _sqlfk;	//选中的外键关系 返回 Search需要用，当切换多个Tab的时候，需要处理的问题
	public LinkedHashMap<Column,String> _sqlls; //定义列表主键，所有显示的字段
	public DataRow[] _rows;		//保留最后一次读取的数据
	public int _ItemId;					//返回选中的主表ID
	public SubTables _SubTables;
	public SubTable _SubTable;
	ComboBoxFlat toolCondKey;
	EditText toolCondVal;
	EditText txSku;
    
	/*设置条码框*/
	public void SetSku(View tx,boolean isDTB) {
		txSku = (EditText)tx;
		Func.ToUpperZH(txSku);
		txSku.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txSku.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	      {
	      		boolean rst = false;
	      		if (Func.IsEnter(actionId,event)) {	      			
	      			try {
	      				DoSkuAdd();
	      			}catch(Exception e){
	      				ShowWarning(e);
	      			}
	      			rst = true;
	      		}
	      		else {
	      			rst = Func.IsEnterDown(actionId, event);
	      		}
	          return rst;
	      }
	  });
    if(Const.SCAN_MULTI()>1)
    	txSku.setHint("倍数*"+Const.SCAN_MULTI());
    txSku.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				_UI.ShowInput(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog d = (AlertDialog) dialog;
						EditText e = (EditText) d.findViewById(1);
						int n = Func.ConvertInt(e.getText().toString(), 1);
						if (n>1) {
							txSku.setHint("倍数*"+n);
						} else if (n == 1) {
							txSku.setHint("");
						} else {
							_UI.ShowWarning("倍数不能小于1");
						}
						Const.SCAN_MULTI(n);
					}
				},FormBase.ShowNumber, Func.ConvertStr(Const.SCAN_MULTI()),"请输入倍数");
				return true;
			}
		});
    if(isDTB ? Const.SmartInput() : Const.SmartInputSku())
    	txSku.addTextChangedListener(textWatcher);		// 智能识别
	}
	
	/*初始化页面组件*/
	public void GetEditSubInit(View dtPage) throws Exception {
		/*查找页面组件*/
		_Main = (ViewGroup)dtPage.findViewById(R.id.plMainDt);
    _Tool = (LinearLayout)dtPage.findViewById(R.id.plMatrix);
    _Navi = (LinearLayout)dtPage.findViewById(R.id.toolNavi);
    grid = (IListView)dtPage.findViewById(R.id.listViewEx);
    ImageViewEx toolInsert = null;
    ImageViewEx toolDelete = null;
    /*为基本工具条控件增加事件*/
    if(_Navi!=null) {
    	toolCondKey = (ComboBoxFlat)_Navi.findViewById(R.id.toolCondKey);
    	toolCondVal = (EditText)_Navi.findViewById(R.id.toolCondVal);
    	ImageViewEx bt = (ImageViewEx)_Navi.findViewById(R.id.toolCond);
	    if(bt!=null)
	    	bt.setOnClickListener(this);
	    toolInsert = (ImageViewEx)_Navi.findViewById(R.id.toolInsert);
	    if(toolInsert!=null)
	    	toolInsert.setOnClickListener(this);
	    toolDelete = (ImageViewEx)_Navi.findViewById(R.id.toolDelete);
	    if(toolDelete!=null)
	    	toolDelete.setOnClickListener(this);
    }
		/*初始化ListView*/
	  GetListSQL();GridInit();
	  if(toolCondKey!=null) {
	    for(Column c:_sqlls.keySet()) {
	    	toolCondKey.ItemsAdd(c.DispName);
	    }
	    toolCondKey.SelectedIndex(0);
	  }
		/*设置可用权限*/
    if(_PB==null || _PB.canSave || _PB.Always()) {
    	if((T.CanInsert() || T.CanUpdate()) 
    			&& _Tool!=null && (T.IsMatrix() || Const.BOXSCAN.contains(T.ID))) {
    		/*设置矩阵条码*/
    		_Tool.setVisibility(View.VISIBLE);
    		SetSku(_Tool.findViewById(R.id.scanSku));
    		if (Const.BOXSCAN.contains(T.ID))
    			txSku.setHint(Func.StrConv("扫箱码"));
    		_Tool.findViewById(R.id.scanSkuAdd).setOnClickListener(this);
    		_Tool.findViewById(R.id.scanDrop).setOnClickListener(this);
    		if(_Tool.findViewById(R.id.scanScan)!=null)
    			_Tool.findViewById(R.id.scanScan).setOnClickListener(this);
    		if(_Tool.findViewById(R.id.scanScanBatch)!=null)
    			_Tool.findViewById(R.id.scanScanBatch).setOnClickListener(this);
    	}
    	/*设置基础工具栏*/
      if(_Navi!=null) {
	    	if (T.CanInsert())
	    		toolInsert.setVisibility(View.VISIBLE);
	    	if(T.HasAct(ActionType.Delete))
	    		toolDelete.setVisibility(View.VISIBLE);
	    	if(T.HasIsDel())
	    		SetToolButton(toolDelete, "作废", R.drawable.bt_recycle);
	    	else
	    		SetToolButton(toolDelete, "删除", R.drawable.bt_delete);
	    	toolDelete.setId(R.id.toolDelete);
	    }    	
    }
    /*设置矩阵检索*/
    if(T.IsStyleMode()) {
    	CheckBox ck = (CheckBox)_Navi.findViewById(R.id.toolMatrix);
  		ck.setVisibility(View.VISIBLE);
  		ck.setOnClickListener(this);
  		if(Const.STYLEMATRIX) {
  			ck.setChecked(true);
  		}    	    	
    }
    /*明细表头矩阵配置*/
    if(T.IsMatrix()) {
    	CheckBox ck = (CheckBox)_Navi.findViewById(R.id.ckMatrix);
    	if(ck!=null) {
	    	ck.setVisibility(View.VISIBLE);
	  		ck.setOnClickListener(this);
	  		if(Const.HEAD_GRID_DT()) {
	  			ck.setChecked(true);
	  		}
    	}    	
    }
	}
	/*界面切换后一些业务处理 也是单表对象切换的核心方法*/
	public void onPageSelected() {
		int pos = _vpTab.getCurrentItem();
		_SubTables.opt(pos-1).B = null;
		onPageSelected(pos);
	}
	@Override
	public void onPageSelected(final int pos) {
		try {
			if(pos==0) {
				_SubTable = null;
			}
			else {
				final int index = pos;
				final SubTable sub = _SubTables.opt(pos-1);
				_SubTable = sub;
				if(sub.Ones) {
	        /*数据不存在，加载数据*/					
					if(sub.B==null) {
						final Builder builder = this;
						new UserWait(_UI,new UserWaitRunAync(){
							@Override
							public boolean execute() throws Exception {
					    	sub.B = new Builder(_UI,sub.TableId,sub.FullName+"="+_ItemId,builder);
								DoLoad(sub.B.T.Loading);
					    	sub.B.T.ActionType_2 = sub.B.T.ActionType1;	// 构建界面
				    		sub.B.canSave = canSave;
				    		if(sub.NotSave)
				    			sub.B.canSave = false;
								sub.B.GetEditSql(_ItemId);
								return true;
							}
							@Override
							public void failure() { }
							@Override
							public void success() throws Exception {
								ViewGroup v = (ViewGroup)_vpTab.findViewWithTag("TAB_"+index);
								sub.B.GetEditOnesInit(v);
							}
			    	});
					}
					else if(!Func.IsNullOrEmpty(sub.B.T.Loading)) {
						/*数据存在 刷新Ones表*/
						new UserWait(_UI,new UserWaitRunAync(){
							@Override
							public boolean execute() throws Exception {
								DoLoad(sub.B.T.Loading);
								sub.B.GetEditSql(_ItemId);
								return true;
							}
							@Override
							public void failure() { }
							@Override
							public void success() throws Exception {
								ViewGroup v = (ViewGroup)_vpTab.findViewWithTag("TAB_"+index);
								sub.B.GetEditOnesInit(v);
							}
			    	});
					}
				}
				else {
	        /*数据不存在，加载数据*/					
					if(sub.B==null) {
						final Builder builder = this;
						new UserWait(_UI,new UserWaitRunAync(){
							@Override
							public boolean execute() throws Exception {
								String AddSQL = sub.FullName+"="+_ItemId;// 子表主外键
								if(!Func.IsNull(sub.IsDel))
									AddSQL+=" AND "+sub.IsDel+"=0";
					    	sub.B = new Builder(_UI,sub.TableId,AddSQL,builder);
					    	sub.B.T.ActionType_2 = sub.B.T.ActionType1;	// 构建界面
					    	return true;
							}
							@Override
							public void failure() { }
							@Override
							public void success() throws Exception {
								ViewGroup v = (ViewGroup)_vpTab.findViewWithTag("TAB_"+index);
								if(v.getChildCount()>0) v.removeAllViews();
								/*增加明细表头矩阵配置*/
					    	if(Const.HEAD_GRID_DT() && sub.B.T.IsMatrix() && sub.B.T.TableName.endsWith("DT")) {
					    		View dtPage = _UI.Inflater(Func.IsPad?R.layout.dataedit_hd_main:R.layout.dataedit_mi_main, null);
					    		v.addView(dtPage);
					    		DT = sub.B.T;sub.IsMatrix = true;
					    		GetEditInitHeadGrid(dtPage,true);
					    	}
					    	else {
					    		View dtPage = _UI.Inflater(Func.IsPad?R.layout.dataedit_hd_dt:R.layout.dataedit_mi_dt, null);
					    		v.addView(dtPage);
					    		sub.B.GetEditSubInit(dtPage);
					    		sub.B.DoSearch();
					    	}
							}
			    	});
					}
					else if(!sub.IsMatrix) {
						sub.B.DoSearch();
					}
				}
			}
		}catch(Exception e) {
			_UI.ShowWarning(e);
		}
	}	
	@Override
  public void onPageScrollStateChanged(int arg0) { }
  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) { }
	/*刷新单一表页*/
  public void GetEditOnesInit(ViewGroup v) throws Exception {
  	v.removeAllViews();
  	ScrollView scroll = new ScrollView(_Context);
  	scroll.setVerticalScrollBarEnabled(true);
  	v.addView(scroll);
  	ViewGroup p;
  	if (Func.IsPad) {
			p = new AbsoluteLayout(_Context);
		} else {
			p = new LinearLayout(_Context);
			((LinearLayout) p).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) p).setDividerDrawable(Func.GetDrawable(R.drawable.drive_v));
			((LinearLayout) p).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}
  	scroll.addView(p);
  	for(View c:GetEditPanel(true))
  		p.addView(c);
  }
	
	
	/*生成检索语句*/
	public List<String> GetSearchAdd() throws Exception {
    List<String> cls = new ArrayList<>(); //查询的栏位，NULL的时候不加
    List<String> cls2 = new ArrayList<>();
    List<String> tbs = new ArrayList<>(); //查询的表
    for(PanelEx p:_SearchPanels) {
    	List<String> s = p.GetSearchSql(_sqlfk);
    	if(!s.get(0).equals("")) {
    		cls.add(s.get(0));
    		cls2.add(s.get(1));
    		String q = Func.Split(s.get(0), ".")[0].replace("\r\n", "");
    		if(q.equals(T.TableName))
    			tbs.add(q);
    	}
    }
    if(cls.size()==0)	{
    	cls.add("1=1");
    	cls2.add(Const.All);
    }
    List<String> rst = new ArrayList<>();
    rst.add(Func.Join(" AND ",cls));
    rst.add(Func.Join(" "+Func.StrConv("并且")+" ", cls2));
    rst.add(Func.Join(",", tbs));
    return rst;
	}
	/*选择触发事件*/
	public boolean Select() throws Exception {
		if(SelIds().size()==0) {
    	return this._UI.ShowMessage("请选择查询的数据");
    }
    String SQL,SQLX;
  	if(_UI.GetArgFlg("Multi")) {
  		List<String> Ss = new ArrayList<>();
  		List<String> Ds = new ArrayList<>();
  		String s= _sqlls.get(T.DispKeyCol());// 显示栏
  		for(int i:SelPoss()) {
  			Ss.add(_rows[i].get("ID"));Ds.add(_rows[i].get(s));
  		}
  		SQL = T.TableName+".ID IN ("+Func.Join(Ss)+") ";
  		SQLX = "包含("+Func.Join(Ds)+")";
  		/* 生成VIEW的语句 */
			String sqlls = "";String sqlll = "";
			/*Cascade 表示透传 并发选择重要值，数量大于1的该值*/
			String Cascade = _UI.GetArg("Cascade");
			if(!Func.IsNullOrEmpty(Cascade))
				sqlll = " AND "+Cascade;
			SQL = Func.Format("SELECT {0}.ID FROM {1} {2} WHERE {3} {4} AND ({5})", 
	  			T.TableName,T.AliasName(),sqlls,T.CIDFilter,sqlll,SQL);
	  	if(!Func.IsNullOrEmpty(AllFilter())) {
	  		boolean isWhere = false;
	  		if(Builder.PBX!=null 
	  				&& AllFilter().startsWith(" AND exists(")
	  				&& AllFilter().contains("table(")
	  			&& (Builder.PBX.IsDataList() || Builder.PBX.IsSelector()))
	  			isWhere = true;
	  		if(!isWhere)
	  			SQL+=AllFilter();
	  	}
	  		
  	}
  	else {
  		SQL = Func.ConvertStr(SelId());
  		SQLX = ActiveDisp();
  	}
  	_UI.SetResultClose(1, SQL, SQLX);
    return true;
	}
	/*选择全部*/
	public void SelectAll() throws Exception {
		List<String> tbs = new ArrayList<>();
		/*取得筛选条件等数据*/
		List<String> s = GetSearchAdd();
		for(String x:Func.Split(Func.ConvertStr(s.get(2)), ","))
			tbs.add(x);
    String SQL = "("+s.get(0)+")";
    String SQLX = "("+s.get(1)+")";
    /* 生成VIEW的语句 */
		/* 表头表身多TAB修改 */
		String sqlls = "",sqlll = "";
		for (Column c:_sqlfk.keySet()) {
			if (tbs.contains(_sqlfk.get(c))) {
				sqlls += Func.Format(", {0} {1}", c.ForeignTable().RealTable, _sqlfk.get(c));
				sqlll += Func.Format(" AND {0}.ID(+)={1}", _sqlfk.get(c), c.FullName);
			}
		}
		/*Cascade 表示透传 并发选择重要值，数量大于1的该值*/
		String Cascade = _UI.GetArg("Cascade");
		if(!Func.IsNullOrEmpty(Cascade))
			sqlll += " AND "+Cascade;
		SQL = Func.Format("SELECT {0}.ID FROM {1} {2} WHERE {3} {4} AND ({5})", T.TableName,
				T.AliasName(), sqlls, T.CIDFilter, sqlll, SQL);
  	if(!Func.IsNullOrEmpty(AllFilter()))
  		SQL+=AllFilter();
  	_UI.SetResultClose(1, SQL, SQLX);	
	}
	
	/*手工调用流程 */
	/*1. 来自明细界面 2.取当前选中的值 */
	public boolean DoFlow() {
		try {
			if(_UI instanceof DataEdit) {
				((DataEdit)_UI).TableId = Const.FLOWRUN;
				((DataEdit)_UI).ItemId = FlowEngine.GetRunId(_ItemId, T.ID);
				((DataEdit)_UI).DoRefresh();
			}
			else {
				/*找到第一个选中的 */
  			DataRow[] ss = SelectCheck();
  			if(ss.length==0)
  				return ShowWarning("请选中要操作的纪录");
  			/*必须是一个单值 */
  			if(ss.length!=1)
  				return ShowWarning("只能选中一条纪录");
  			int id = ss[0].getInt("ID");
  			id = FlowEngine.GetRunId(id, T.ID);
				OpenEdit(Const.FLOWRUN,id);
			}
			return true;
		}catch(Exception e) {
			return ShowWarning(e);
		}
	}
	
}
