/*
 * Builds and runs a table-driven data screen: from a Table definition it writes Oracle SQL and
 * PL/SQL text, creates the Android search, toolbar and edit views, and handles clicks, scans, tab
 * changes and menu items. The constructor turns foreign-key columns into join aliases t1, t2, …
 * and builds three FROM/WHERE variants (SQLF, SQLFS, SQLFX), which the later SQL builders append
 * to. List screens call GetListSQL and DoSearch to fill a paged grid, and edit screens call
 * GetEditSql, GetEditInit and DoSave. Each sub-table tab gets its own child Builder whose _PB
 * points back here. Actions stored in column metadata are invoked by name through Func.InvokeEx,
 * and their JsonOut result feeds ButtonClicked. The static PBX field is set to the calling builder
 * before many child screens open, so each such open overwrites it.
 */
package veltefen.winui;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import veltefen.common.Column;
import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Delegate2;
import veltefen.common.DelegateJson;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTable;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.Tables;
import veltefen.common.enums.JoinType;
import veltefen.common.enums.OrientType;
import veltefen.common.enums.PropType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.JsonOut;
import veltefen.common.util.Status;
import veltefen.control.ComboBoxFlat;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.control.SquareLayout;
import veltefen.control.TabPageIndicator;
import veltefen.hlistview.IListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.AbsoluteLayout;
import veltefen.api.ShotShareUtil;
import veltefen.common.Columns;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.EqualType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.ShowType;
import android.widget.ImageView;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.AlignType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.SortType;
import veltefen.control.ViewPagerAdapter;
import veltefen.control.ViewPagerEx;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import veltefen.common.flow.FlowConsole;
import veltefen.common.flow.FlowEngine;
import veltefen.control.ComboAdapter;
import veltefen.control.LinkLabel;
import android.graphics.Rect;
import veltefen.common.enums.SelectType;
import veltefen.common.util.DateTime;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.graphics.Color;
import veltefen.common.TSQL;
import veltefen.common.util.StatusDt;
import veltefen.winpos.DisList;
import veltefen.winpos.pay.PosEPay;
import veltefen.winpos.pay.PosMisPay;
import veltefen.winpos.pay.PosUmsPay;
import veltefen.common.enums.AggrType;
import veltefen.winpos.PrintHelper;
import veltefen.winpos.PrintSet;
import veltefen.winpos.PrintView;
import veltefen.winpos.PosImage;

/**
 * One instance serves one screen or sub-table tab. It is also the click listener for every toolbar
 * button it creates, the page listener for the sub-table pager and the listener for the "others"
 * popup menu, so those handlers dispatch on view or menu id and on the screen type in _UI.
 */
public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Cache for StatusColor: the column aliases and flags it needs are filled once on the first
	 * call and reused for every row coloured afterwards.
	 */
	public class StatusColorArg
	{
		/**
		 * Alias of the STATUS column in the select list, or "" when it is not selected.
		 */
		String fx;
		String fxPick;
		String fxReview;
		boolean hasIsDel;
		boolean hasPick;
		boolean hasReview;
		boolean init;
		/**
		 * True for the three buying tables whose rows are coloured by a second status column.
		 */
		boolean isBuyer;
		/**
		 * Select-list alias of ISDEL; "" when the table has no ISDEL column.
		 */
		String isdel;
	}
	
	/**
	 * Container the search panels are added to; also toggled in height by AddHintText_Click on
	 * tablets.
	 */
	public ViewGroup _Search;
	
	/**
	 * Full-screen search page used on phones only; ShowSearch swaps it with _Main.
	 */
	public RelativeLayout _SearchMain;
	public ViewGroup _plTop,_plBtm,_Main;
	/**
	 * Main edit page; inflated when the screen layout does not contain one, and then added as page
	 * 0 of the tab pager.
	 */
	public View _plMain;


	/**
	 * Shows the readable form of the current search condition after each search.
	 */
	public TextView _txSqlx;


	public TabPageIndicator _indicator;

	
	/**
	 * Navigation bar of a detail tab, holding the condition combo, the condition value box and the
	 * insert and delete buttons.
	 */
	LinearLayout _Navi;
	
	/**
	 * Toolbar the generated buttons are appended to, in the order the init methods add them.
	 */
	public LinearLayout _Tool;
	public ViewPager _vpTab;
	public LinearLayout _tabSubItem;
	
	/**
	 * "Others" button; its popup menu _othersMenu collects less common actions and is shown only
	 * when it has items.
	 */
	ImageViewEx _others;
	PopupMenu _othersMenu;
	/**
	 * Column IDs returned by the GetOthers call in GetEditSql; filtered columns and "others" menu
	 * items on an existing record appear only if listed here.
	 */
	ArrayList<Integer> _lsOth;
	
	/**
	 * Holds the procedure name that WsReturn_Pay_FormClosing runs after a refund is confirmed or
	 * paid.
	 */
	public Object Tag;
	/**
	 * XML description of the cube dimensions and measures, built by GetCubeSQL as
	 * <T><R>…</R>…</T>.
	 */
	public String _CubeInfo;
	/**
	 * Comma-joined field type codes for the export and cube columns, in select-list order.
	 */
	public String _FieldInfo;
	/**
	 * Currently selected sub-table tab; null on the main page. Child builders test Always() on
	 * their parent, which reads this field.
	 */
	public SubTable _SubTable;
	public SubTables _SubTables;
	
	
	/**
	 * Shared builder for table 297, created on the first BuilderStyle call and reused by style
	 * panels and the style drop-down.
	 */
	static Builder _BuilderStyle;
	/**
	 * Cached log statement templates and the "CID,UserId" key they were built for; a change of
	 * company or user rebuilds them.
	 */
	static String _addLog,_addLog2,_addLogKey,_addLog2Key;
	/**
	 * Builder handed to the next child screen; each open that sets it replaces the previous value.
	 */
	public static Builder PBX;
	/**
	 * Builder that started a batch scan through DoScan(true).
	 */
	public static Builder ScanBatchB;
	
	/**
	 * Lazily filled by the first StatusColor call.
	 */
	StatusColorArg ColorArg;
	/**
	 * Grid column descriptions built by CreateGridCol, in _sqlls order minus zero-width columns;
	 * AfterUserSort indexes into this list.
	 */
	public ArrayList<ColumnInfo> ColumnInfos;
	/**
	 * Matrix detail table shown in the head grid; DTB is the builder created for it in
	 * GetEditInitHeadGrid.
	 */
	Table DT;
	Builder DTB;
	/**
	 * Called with the result row after each successful SKU or material scan.
	 */
	public Delegate2 DoSkuAdded;
	/**
	 * Edit query with one bind parameter for the item id; set by GetEditSql and reused by
	 * PosSetEdit.
	 */
	public String EditSql;
	/**
	 * Column whose action is running; set by item_Click and itemClick and read by the action
	 * methods.
	 */
	public Column InvokeC;
	public Delegate OpenChildClosed;
	/**
	 * Default values keyed by column ID, filled in GetEditSql from control text, today's date,
	 * remembered last values and the parent link.
	 */
	SparseArray<String> _ItemDef;
	public List<PanelEx> _SearchPanels;
	List<PanelEx> _btmSpan;
	/**
	 * Columns with a custom input type; GetEditInit creates a FlowConsole for those whose Process
	 * is "FlowConsole".
	 */
	List<Column> _customs;
	/**
	 * Summary row from the count query; its Row_Num holds the total row count.
	 */
	private DataRow _dataSum;
	/**
	 * Page data from the last search, returned by DataTable().
	 */
	private DataTable _dataTable;
	private DataTable _dest;
	private boolean _dynamic;
	/**
	 * Every edit panel, top part first, as created by GetEditPanel.
	 */
	public List<PanelEx> _editPanels;
	protected boolean _isPostBack;
	private ArrayList _listOrig;
	private DataTable _orig;
	/**
	 * Column name to select-list alias, e.g. "STATUS" to "F4"; GetFx reads it.
	 */
	public HashMap<String, String> _sqlMp;
	/**
	 * Column to select-list alias in select order. Button columns map to their own name in list
	 * queries and to null in edit queries.
	 */
	public LinkedHashMap<Column, String> _sqlls;
	List<PanelEx> _topSpan;
	/**
	 * Keyword box on phone selectors; its text becomes _txKeySql.
	 */
	EditText _txKey;
	/**
	 * Extra " AND (…)" condition from the selector keyword, appended to the panel conditions in
	 * DoSearch.
	 */
	String _txKeySql;
	ProgressBar barCube;
	CheckBox btAsync;
	Button btSearch;
	public boolean canSave;
	/**
	 * Result-row position of the status colour column. It is one above the alias number, because
	 * ID and Row_Num come first: alias F3 gives position 4.
	 */
	private int clrPos;
	private ArrayList colCub;
	private ArrayList colIds;
	private int delPos;
	private DataTable dt;
	CheckBox dtAllSize;
	LinearLayout dtMain;
	TextView dtMsg;
	EditText dtSearch;
	private String express;
	private String express2;
	private String express3;
	private int express4;
	private String expressAll;
	/**
	 * Grid the search results are shown in; null on screens that show only the matrix.
	 */
	public IListView grid;
	private int lckPos;
	ListView mPopView;
	PopupWindow mPopup;
	private String matrixCol;
	private int prtPos;
	public String selId;
	/**
	 * ORDER BY clause used by the paged and export queries; filled from the table's default order
	 * when empty.
	 */
	public String sortCol;
	private boolean sorting;
	ComboBoxFlat toolCondKey;
	EditText toolCondVal;
	DataRow row = null;
	private boolean showEditor = true;
	private boolean showSummary = true;
	/**
	 * Whether several rows can be chosen; GetBIGridInit turns it off and multi-select selectors
	 * turn it on.
	 */
	public boolean Multi = true;
	private boolean wrapText = false;
	private boolean selAll = false;
	private boolean isDataSet = false;
	private boolean saveAll = false;
	protected boolean _isRedraw = true;
	/**
	 * Remote connection for the WMS upload, created once on the first WMSAPI_SET call with flag
	 * 3525 on.
	 */
	HttpProvider wmsapi = null;
	
	/**
	 * Builds an empty builder: no screen, table or SQL is set, so only members that do not read
	 * them can be used.
	 */
	public Builder()
	{
	}
	/**
	 * Reads the table and its lookups, then builds the join aliases and FROM/WHERE text. cascade
	 * is an extra filter for this table, and pb is the parent builder of a sub-table or matrix.
	 */
	public Builder(UIBase ui,int id,String cascade ,Builder pb) throws Exception
	{
		_UI=ui;
		_Context=ui.getContext();
		_PB=pb;
		_DB=FormBase.DB;
		_UserId=FormBase.User.ID;
		TS=FormBase.FM.Tables;
		STS=FormBase.FM.Statuses;
		// When the table id is unknown, everything below is skipped, so T, _sqlfk and the SQL
		// fields stay null.
		T=TS.get(id);
		if(T!=null)
		{
			// Each foreign-key column gets an alias t1, t2, … in column order; GetFullName and
			// GetFullId use this map to qualify columns.
			_sqlfk=new HashMap<Column,String>();
			List<Integer>ls=new ArrayList<Integer>();
			List<Integer> lst=new ArrayList<Integer>();
			List<String>actlist=new ArrayList<String>();
			int index=1;
			for(Column c : T.Columns)
			{
				if(c.IsForeign()&& !c.HasProp(PropType.NoForeign))
				{
					// A COPYID column pointing at its own table gets no join.
					if(c.ColumnName.equals( "COPYID") && c.FkId==T.ID) continue;
					// Multi-key columns get no alias. Among columns sharing one FullName, only the
					// first gets an alias.
					if(!c.Multi()&& !actlist.contains(c.FullName))
					{
						_sqlfk.put(c, "t"+index++);
						actlist.add(c.FullName);
					}
					// Foreign tables and status lists not loaded yet are gathered and fetched in
					// one batch each, so later ForeignTable() calls find them.
					if(!TS.Contains(c.FkId)  && !ls.contains(c.FkId))
						ls.add(c.FkId);
				}
				else if(c.IsStatus() && !STS.Contains(c.StatusId)&& !lst.contains(c.StatusId))
					lst.add(c.StatusId);
			}
			TS.GetTables(Func.JoinInt(ls));
			STS.GetStatuss(Func.JoinInt(lst));
			
			// Must be set before the join loop, because AllFilter(), which the loop reads,
			// includes _cascadeSql.
			_cascadeSql=Func.ConvertStr(cascade);
			if(!Func.IsNull(_cascadeSql)& _cascadeSql.contains(";"))
			{
				// The part before ";" names the column and the rest is its condition. If that
				// column has alias t2, "COL;NAME='X'" becomes "t2.NAME='X'".
				String fl=Func.Split(_cascadeSql,";")[0];
				 Column vc=T.GetByFullName(fl);
				 if(_sqlfk.containsKey(vc))
					 _cascadeSql= _sqlfk.get(vc) +"."+Func.Split(_cascadeSql,";")[1];
			}
			// Plain strings feed SQLF (all joins), the "x" pair feeds SQLFX (report joins only)
			// and the "s" pair feeds SQLFS (joins the count query needs).
			String aliasSql1x="",aliasSql2x="";
			String aliasSql1="",aliasSql2="";
			String aliasSql1s="",aliasSql2s="";
			
			// Names, before the ";", of mapped row-dimension columns; a join is kept for reports
			// when it serves one of them.
			List<String> actCols=new ArrayList<String>();
			for(Column col:T.Columns)
			{
				if(col.OrientType_2==OrientType.DCRow)
				{
					if(col.ColumnName.contains(";"))
						actCols.add(Func.Split(col.ColumnName,";")[0]);
				}
			}
			for(Column c : _sqlfk.keySet())
			{
				Table tbl =c.ForeignTable();
				// A foreign column whose table cannot be loaded stops the whole construction with
				// this message.
				if(tbl==null)
					Func.ThrowExp(c.DispName +" 字段外联表不存在！");
				String aliname=_sqlfk.get(c);
				String SQL1=Func.Format(",{0} {1}",tbl.RealTable,aliname);
				// Oracle's (+) makes the join outer. Only inner joins on non-report tables drop
				// it.
				String join="(+)";
				if(c.JoinType_2==JoinType.INNER_JOIN && !T.IsRpt())
				{
					join="";
				}
				// Adds the join condition, e.g. " AND t1.ID(+)=<foreign key column>" for an outer
				// join.
				String SQL2=Func.Format(
						" AND {0}.ID{2}={1}",aliname,c.GetFullId(_sqlfk),join);
				aliasSql1+=SQL1;
				aliasSql2+=SQL2;
				
				// On report tables, only joins used by row dimensions, search display or mapped
				// row columns go into SQLFX.
				boolean sub= 
						T.IsRpt() 
						&&(c.OrientType_2==OrientType.DCRow ||
						c.IsSearchDisp() || actCols.contains(c.ColumnName));
				if(sub)
				{
					aliasSql1x+=SQL1;
					aliasSql2x+=SQL2;
				}
	
				// The count query needs the join when the column is searched, inner-joined or
				// filtered, or when any table or cascade filter exists.
				if(c.IsSearchDisp() ||c.JoinType_2==JoinType.INNER_JOIN
						||!Func.IsNull(AllFilter()) || !Func.IsNull(c.CascadeFilter)
						)
				{
					aliasSql1s+=SQL1;
					aliasSql2s+=SQL2;
				}
				
				// Tables 297 and 335 are also restricted to the current company
				if(c.JoinType_2==JoinType.INNER_JOIN && (tbl.ID==297||tbl.ID==335))
				{
					String cid=Func.Format(" AND {0}.CID={1}",aliname,FormBase.CID);
					aliasSql2+=cid;
					aliasSql2s+=cid;
					if(sub)
						aliasSql2x+=cid;
				}
				
				String Filter=tbl.DataFilter;
				// A foreign table's own data filter is applied only to inner joins, and on report
				// tables only when the report has no loading statement.
				if(c.JoinType_2==JoinType.INNER_JOIN
					&& !Func.IsNull(Filter)  
					&&( !T.IsRpt() || Func.IsNull(T.Loading))
					)
				{
					// For filters of the form exists(… table(…)…), the table expression is queried
					// once now, while the builder is being constructed.
					if(Filter.startsWith("exists(")&& Filter.contains("table("))
					{
						int ix=Filter.indexOf("table(");
						int idx=Filter.indexOf(")");
						// Takes the text from "table(" up to one character past the first ")" in
						// the filter.
						String gettab= Filter.substring(ix,idx+2);
						String tsql="select id from "+gettab;
						DataSet dss=_DB.ExecuteDataSetStr(tsql);
						DataTable dtt = dss.opt(0);
						SQL1="";
						// The id list decides the SQL form: none gives AND 1=0, one an equality,
						// up to ten an IN list, and more joins the table expression as an extra
						// alias ending in "ID".
						if(dtt.Count()==0)
							SQL2=" AND 1=0";
						else if(dtt.Count()==1)
						{
							SQL2=" AND  "+aliname+".ID="+dtt.opt(0).get("ID");
						}
						else  if(dtt.Count()<=10)
						{	
							List<String> lsid=new ArrayList<String>();
							for(int i=0;i<dtt.Count();i++)
								lsid.add(dtt.opt(i).get("ID"));
							SQL2=" AND  "+aliname+".ID in ("+Func.Join(lsid)+")";
						}
						else
						{
							SQL1=Func.Format(", {0} {1}ID", gettab,aliname);
							SQL2=Func.Format(" AND {0}ID.ID>0 AND {0}.ID={0}ID.ID", aliname);
						}
						aliasSql1+=SQL1;
						aliasSql2+=SQL2;
						
						aliasSql1s+=SQL1;
						aliasSql2s+=SQL2;
						
						if(sub)
						{
							aliasSql1x+=SQL1;
							aliasSql2x+=SQL2;
						}
						
					}
					else
					{
						// Other filters are upper-cased and the foreign table's name in them is
						// replaced by the alias, so they apply to this join.
						SQL2=" AND " +Filter.toUpperCase().replace(tbl.TableName, aliname);
						aliasSql2+=SQL2;
						aliasSql2s+=SQL2;
						if(sub)
							aliasSql2x+=SQL2;
					}
				}
				// Full joins add the table filter and the column's cascade filter as plain
				// conditions; the exists(table(…)) handling above does not apply to them.
				if(c.JoinType_2==JoinType.FULL_JOIN)
				{
					if(!Func.IsNull(Filter)   )
					{
						SQL2=" AND " +Filter.toUpperCase().replace(tbl.TableName, aliname);
						aliasSql2+=SQL2;
						aliasSql2s+=SQL2;
						if(sub)
							aliasSql2x+=SQL2;
					}
					
					if( !Func.IsNull(c.CascadeFilter))
					{
						SQL2=" AND " +c.CascadeFilter.toUpperCase().replace(tbl.TableName, aliname);
						aliasSql2+=SQL2;
						aliasSql2s+=SQL2;
						if(sub)
							aliasSql2x+=SQL2;
					}
				}
				
			}
			
			// WHERE starts with the company filter, so the appended conditions can all begin with
			// AND.
			SQLF=Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1,T.CIDFilter,aliasSql2,AllFilter());
			SQLFS=Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1s,T.CIDFilter,aliasSql2s,AllFilter());
			
			
			// Non-report tables use the same text as SQLF.
			SQLFX=T.IsRpt()? Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1x,T.CIDFilter,aliasSql2x,AllFilter()):SQLF;
					
		}
	}
	/**
	 * Builder without cascade filter or parent.
	 */
	public Builder(UIBase ui,int id) throws Exception
	{
	  this(ui,id,null,null);
	}
	/**
	 * Builder with a cascade filter and no parent.
	 */
	public Builder(UIBase ui,int id, String cascade) throws Exception
	{
	  this(ui,id,cascade,null);
	}
	public  UIBase _UI;
	public  Context _Context;
	/**
	 * Parent builder of a sub-table, matrix or helper; null on a top screen.
	 */
	public  Builder _PB;
	public  HttpProvider _DB;
	public  int _UserId;
	
	public   Tables TS;
	public  Status.Statuses  STS;
	public  Table T;
	public HashMap<Column,String> _sqlfk;
	/**
	 * Joins the table's data filter and the cascade filter into one condition string.
	 */
	public String AllFilter()
	{
		return Func.JoinCond(T.DataFilter ,_cascadeSql) ;
	}
	public String SQLF,SQLFS,SQLFX;
	private String dataFilter;
	
	/**
	 * Edit panels take precedence when they exist: if none matches the column, "" is returned
	 * without looking at search panels.
	 */
	public String GetReplaceVal(Column c) throws Exception
	{
		if(_editPanels!=null)
		{
			for(PanelEx pl:_editPanels)
				if(pl.C==c) return pl.GetReplaceVal();
		}
		else if(_SearchPanels!=null)
		{
			for(PanelEx pl:_SearchPanels)
				if(pl.C==c) return pl.GetReplaceVal();
		}
		return "";
		
	}
	// Cascade filter; given as "column;condition" it is rewritten onto that column's foreign-key alias
	public String _cascadeSql="";
	/**
	 * True when the next search also recounts rows and rebuilds the conditions; appending a page
	 * sets it false.
	 */
	public boolean CalSum;
	/**
	 * PageIndex is zero-based. PageCount is recalculated from the count query in SetCount.
	 */
	public int PageSize=20,PageCount,PageIndex;
	private int frozenCols,leftCol;
	private boolean[] mergs; 
	EditText txSku;
	 /**
	   * 是否是新增
	   */
	public  boolean _IsAdd;
	/**
	 * 是否连续增加记录
	 */
	public boolean _IsContinue;
	public int _ItemId;
	public DataRow _ItemData;
	
	/**
	 * Rows shown in the grid, returned by RefreshGrid; selection positions index into this array.
	 */
	public DataRow[ ] _rows;
	/**
	 * Paged query template: {0} condition, {1} order, {2} last row number, {3} first row number.
	 * _SqlP is its filled form.
	 */
	public  String SQLP;
	String _SqlP;
	/**
	 * Count and summary template with one {0} condition slot; _SqlS is its filled form.
	 */
	public  String SQLS;
	String _SqlS;
	/**
	 * Export query template with {0} condition and {1} order; _SqlE is its filled form.
	 */
	String SQLE;
	String _SqlE;
	
	/**
	 * Current search: [0] the SQL condition and [1] its readable text, reused by page appends.
	 */
	List<String> _SqlSP;
	private Object sqlType;
	
	/**
	 * Stores the "多选" checkbox state in the shared multi-select preference.
	 */
	CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			Const.SELECT_MULTI(isChecked);
		}
	};
	
	/**
	 * Handles the head-grid tools of an edit screen; scan and insert buttons act on the detail
	 * builder DTB, not on this one.
	 */
	View.OnClickListener ondtClickImg = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				switch (v.getId())
				{
					case R.id.btSearch:
						Builder.this.MatrixShowData();
						break;
					case R.id.scanDrop:
						// The drop-down is anchored to the parent view of the detail builder's SKU
						// box.
						Builder.this.ScanDrop((View) Builder.this.DTB.txSku.getParent(), Builder.this.DTB.GetSku());
						break;
					case R.id.scanSkuAdd:
						Builder.this.DTB.DoScanedBatch(Builder.this.DTB.GetSku());
						break;
					case R.id.scanScanBatch:
						Builder.this.DTB.DoScan(true);
						break;
					case R.id.scanInsert:
						// Only SKU-mode detail tables open a matrix here; the preference picks the
						// SKU-first or the style matrix.
						if(Builder.this.DT.IsSkuMode())
						{
							if(Const.SKU_FIRST())
								Builder.this.DTB.OpenMatrixSku();
							else
								Builder.this.DTB.OpenMatrix();
						}
						break;
					default:
						// a style tile opens the matrix grid for that style
						if(v instanceof SquareLayout && Builder.this.DT!=null && Builder.this.DT.ID>0)
						{
							// The matrix grid reads PBX, so it is pointed at the detail builder
							// before the screen opens.
							PBX=Builder.this.DTB;
							Builder.this.OpenChild(MatrixGrid.class, 3, new String[]{"Style", "TableId", "ItemId"},
									Func.ConvertStr(v.getTag()), Builder.this.T.ID, Builder.this._ItemId);
						}
						break;
				}
			}
			catch (Exception ex)
			{
				Builder.this.ShowWarning(ex);
			}
		}
	};
	
	/**
	 * Picks a style from the drop-down list; the style goes to the detail builder when one exists.
	 */
	AdapterView.OnItemClickListener dtItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				String style = Builder.this.mPopView.getItemAtPosition(position).toString();
				Builder.this.mPopup.dismiss();
				if(Builder.this.DTB!=null)
					Builder.this.DTB.DoScanedStyle(style);
				else
					Builder.this.DoScanedStyle(style);
			}
			catch (Exception e)
			{
				Func.UI.ShowToast(e);
			}
		}
	};
	
	/**
	 * Each checkbox saves its state as a preference in Const and applies it at once.
	 */
	CompoundButton.OnCheckedChangeListener dtHandle = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			CheckBox chk = (CheckBox) buttonView;
			boolean flg = chk.isChecked();
			if(chk.getId()==R.id.ckAllSize)
			{
				Const.ALL_SIZE(flg);
				Builder.this.MatrixShowData();
			}
			else if(chk.getId()==R.id.ckTop)
			{
				Const.HEAD_GRID_TOP(flg);
				Func.SetVis(Builder.this._plMain.findViewById(R.id.plTop), flg);
			}
			else if(chk.getId()==R.id.ckBtm)
			{
				Const.HEAD_GRID_BTM(flg);
				Func.SetVis(Builder.this._plMain.findViewById(R.id.plBtm), flg);
			}
			else if(chk.getId()==R.id.ckMatrix)
			{
				Const.HEAD_GRID_DT(flg);
				// Rebuilds the current sub-table tab so it switches between matrix and list view.
				Builder.this.onPageSelected();
			}
		}
	};
	
	/**
	 * Each text change reruns the style lookup with click false, so the drop-down updates in place
	 * and is not toggled closed.
	 */
	TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			try
			{
				Builder.this.ScanDrop((View) Builder.this.txSku.getParent(), Func.ToUpperVal(Builder.this.txSku), false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs after a named action returns. A successful result passes its scale text to
	 * ButtonClicked, which may open, refresh or close.
	 */
	DelegateJson itemClicked = new DelegateJson()
	{
		@Override
		public void Do(JsonOut jsout) throws Exception
		{
			if(jsout!=null && jsout.success)
			{
				Builder.this.ButtonClicked(Func.ConvertStr(jsout.scale), Builder.this.InvokeC);
				// The success toast appears only for actions whose column is marked Required, the
				// same ones that asked for confirmation.
				if(Builder.this.InvokeC.Required())
					Builder.this.ShowToast(Builder.this.InvokeC.DispName+"成功");
			}
		}
	};
	
	/**
	 * Phones swap the full-screen search page and the main page. Tablets show both, so nothing
	 * changes there.
	 */
	public void ShowSearch(boolean show)
	{
		if(!Func.IsPad)
		{
			if(show )
			{
				_SearchMain.setVisibility(View.VISIBLE);
				_Main.setVisibility(View.GONE);
			}
			else
			{
				_SearchMain.setVisibility(View.GONE);
				_Main.setVisibility(View.VISIBLE);
			}
		}
	}

	
	
	


	/**
	 * Sets up a BI screen: shared views, search panels, the search button and the BI search tool
	 * button.
	 */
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
		// Needs at least one search panel; changing the first one runs the search at once.
		final PanelEx first = _SearchPanels.get(0);
		first.SetOnChanged(new Delegate() {
			@Override
			public void Do() throws Exception {
				btSearch.performClick();
			}
		});
		ImageViewEx bt = (ImageViewEx) _Tool.findViewById(R.id.btBISearch);
		bt.setOnClickListener(this);
		// Tablets stretch every panel to full height and disable clicks on the toolbar. Phones
		// move the first panel into the toolbar with weight 100 so it takes the free width.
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

	/**
	 * The grid is found in the given layout, the list SQL is built, then single-row selection is
	 * set before the grid initialises.
	 */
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
		// Views are looked up by id in the screen; an id missing from the layout leaves the field
		// null, and the search and cancel buttons exist only on phones.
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

	/**
	 * GetListSQL runs before GridInit because CreateGridCol reads _sqlls; selectors get the
	 * selection toolbar and other lists the action toolbar.
	 */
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
		// Builds the list, count and export templates. Each displayed real column gets an alias
		// F1, F2, … that the grid, the colour logic and selection read back.
		_sqlls = new LinkedHashMap<Column, String>();
		_sqlMp = new HashMap<String, String>();
		int i = 1;
		List<String> f1 = new ArrayList<String>();
		List<String> f3 = new ArrayList<String>();
		List<String> f4 = new ArrayList<String>();
		List<String> f5 = new ArrayList<String>();
		List<Integer> f6 = new ArrayList<Integer>();
		// The leading 1 describes the ID column that the export query selects first.
		f6.add(1);
		Columns cols;
		// Phone lists use the reduced column set from ListMi.
		if (IsListMi()) {
			cols = T.ListMi();
		} else {
			cols = T.Columns;
		}
		for (Column col : cols) {
			String al = "";
			String name = col.ColumnName;
			try {
				// Only real columns are selected; shown button columns are added below as constant
				// text.
				if (col.IsListDisp() && (col.IsReal())) {
					String f = "F" + i++;
					f1.add(f);
					al = col.GetFullName(_sqlfk);
					f3.add(al + " " + f);
					// The summary row uses the aggregate for grouped decimal columns and null for
					// every other column, so its columns line up with the aliases.
					if (col.IsGroup && (col.DataType_2 == DataType.Decimal)) {
						f4.add(col.AggrTypeName() + "(" + al + ")");
					} else {
						f4.add("null");
					}
					_sqlls.put(col, f);
					_sqlMp.put(name, f);
					// Status colour position; see the clrPos field.
					if (T.StatusColId == col.ID) {
						clrPos = i;
					}
					// Columns without the NoExport permission go to the export query with their
					// decoded expression.
					if (!col.HasPermis(PermisType.NoExport)) {
						f5.add(col.Decode(al));
						f6.add(col.FieldInfo());
						// Multi-key columns also export their _SQL companion with field code 2.
						if (col.IsFKMulti()) {
							f5.add(al + "_SQL" + " " + col.DispName + "_SQL");
							f6.add(2);
						}
					}
				} else if (col.IsListDisp() && col.ControlType_2 == ControlType.Button) {
					// A shown button column selects its display name as a constant named after the
					// column.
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
		// The templates built above keep their {0} and later slots for DoSearch; _FieldInfo lists
		// the export field codes, starting with the ID entry.
		_FieldInfo = Func.JoinInt(f6);
	}


	/**
	 * Columns must be described before the grid is initialised with this builder.
	 */
	void GridInit() throws Exception {
		if (grid != null) {
			CreateGridCol();
			grid.Init(this);
		}
	}

	// 查询控件
	public List<PanelEx> GetSearch() throws Exception {
		// Builds one panel per searchable column, then adds the store, style, discount and tag
		// panels that certain tables get from other builders.
		_SearchPanels = new ArrayList<PanelEx>();
		int index = 0;
		for (Column c : T.Columns) {
			if (c.IsSearchDisp()) {
				try {
					PanelEx pl = new PanelEx(this, c);
					// The index only advances on tablets, where it sets the panel's grid cell.
					index = GetSearch(pl, index);
					_SearchPanels.add(pl);
				} catch (Exception ex) {
					Func.ThrowExp("查询字段：" + c.DispName + " 异常：" + ex.getMessage());
				}
			}
		}
		// Searches on a sub-table's store column are offered on the master list.
		index = AddPanelStore(index);
		// style
		if (T.ShowTypes(ShowType.BusPrint)) {
			// Tables with business printing can also be searched by style, through the shared
			// style builder.
			Builder b = Builder.BuilderStyle(_UI);
			index = AddPanelEx(b, "STYLEID", index);
		}
		// Table 129 borrows three discount columns from table 131.
		if (T.ID == 129) {
			Builder b = new Builder(_UI, 131);
			for (String n : new String[] { "DISID", "DISONEID", "ONEID" }) {
				index = AddPanelEx(b, n, index);
			}
		}
		// Member and style tables get a tag search panel from table 1923 or 1920.
		if (T.RealTable.equals("DEFVIP") || T.RealTable.equals("DEFSTYLE")) {
			Builder b = new Builder(_UI, T.RealTable.equals("DEFVIP") ? 1923 : 1920);
			AddPanelEx(b, "TAGID", index);
		}
		return _SearchPanels;
	}

	int AddPanelStore(int index) throws Exception {
		// Tables named BI… are skipped. Otherwise only the first sub-table whose STOREID is a
		// single key to DEFSTORE adds a panel.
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
		// The helper builder's _PB is set to this, so its panel can read this screen. Columns of
		// table 131 appear only when searchable.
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
		// On tablets panels sit in an absolute grid three cells wide in portrait and four in
		// landscape: with 3 columns, index 4 lands at column 1, row 1.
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
		// Each panel gives [condition, readable text]; panels with an empty condition are left
		// out.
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
			// Detail tabs search on one column chosen in the combo; its index follows _sqlls
			// order, the order the combo items were added.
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
		// [0] is all conditions joined; [1] is the readable texts joined with " 并且 ".
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(Func.JoinCond(sqls));
		arr.add(Func.Join(" 并且 ", sqlx));
		return arr;
	}

	/**
	 * 收藏
	 */
	void DoFavor() {
		// Saves this module as a favourite, using the ModuleId argument of the screen.
		_UI.DoFavor(_UI.GetArgInt("ModuleId"));
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		try {
			// Menu ids: 0 copies, negative ids are fixed actions, and positive ids are the IDs of
			// "Others" columns.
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
					// Positive ids look up the column and run its action with its display name.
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
				// Copy reloads the edit screen in add mode with the same item id, which
				// GetEditInit titles as a copy and DoSave stores as COPYID.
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
		// Returning false leaves the menu's default handling in place.
		return false;
	}

	/**
	 * 分享
	 */
	void DoShare(int id) throws Exception {
		// Share link to the document page on the server, with table, item and the user's app key.
		final String url = FormBase.DB.POSTURL + "/GetDoc.aspx?tid=" + T.ID + "&id=" + id + "&appkey="
				+ FormBase.User.AppKey;
		// The procedure returns the title, memo and image shown in the share.
		DataRow dr = _DB.ExecuteDataRow("GetDocShare", T.ID, id + "");
		Func.UI.CallWxUrl(url, dr.get("title"), dr.get("memo"), Func.HttpUrl(dr.get("img")));
	}

	void DoRdlcGrid(int id) {
		// The report grid needs a selected document; PBX lets it reach this builder.
		if (id <= 0) {
			ShowToast("请先选择单据");
		} else {
			PBX = this;
			OpenChild(RdlcGrid.class, -1, new String[] { "TableId", "ItemId" }, T.ID, id);
		}
	}


	// 选择导航
	void SelectorInit() {
		// Phones get a keyword box; Enter in it runs SelectorDone and consumes the key.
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
		// Search, select and (for multi-select) select-all buttons; their view ids are drawable
		// ids that onClick switches on.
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
			// Multi-select selectors add the select-all button and a checkbox bound to the shared
			// multi-select preference.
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
		// Phones get a scan button when the MASTERID column is scannable.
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
		// Tablets just re-run the search. On phones an empty keyword opens the search page and a
		// non-empty one builds an OR condition.
		if (Func.IsPad) {
			ReSearch();
		} else {
			if (_txKey == null || Func.IsNull(_txKey.getText().toString())) {
				_txKeySql = "";
				ShowSearch(true);
			} else {
				List<String> sqls = new ArrayList<String>();
				String val = Func.ToUpperVal(_txKey);
				// The first search panel parses the keyword into a value and a match type; needs
				// at least one search panel.
				PanelEx pl = _SearchPanels.get(0);
				List<String> s2 = pl.GetCodeVal(val);
				val = s2.get(0);
				EqualType code = EqualType.Set(Func.ConvertInt(s2.get(1)));
				// Searches unique, letter-code and display-key columns, plus each …NAME column
				// whose code column exists, e.g. STYLENAME when STYLE exists.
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
				// The OR group is kept in _txKeySql and added to the panel conditions by DoSearch.
				if (sqls.size() > 0)
					_txKeySql = " AND (" + Func.Join(sqls, " OR ") + ") ";
				else
					_txKeySql = "";
				_txKey.clearFocus();
				ReSearch();
			}
		}
	}




    /**
     * Adds one button per action the table allows, then the flow button, the "others" menu, the
     * close button and the tablet hint.
     */
    void ToolInit() {
        ImageViewEx bt;
        for (ActionType act : ActionType.values()) {
            // Anti-import and export are not toolbar buttons; anti-import goes to the menu.
            if (!T.HasAct(act)
                    || act == ActionType.ImpAnti
                    || act == ActionType.Export
                    ) {
                continue;
            }
            bt = new ImageViewEx(_Context);
            // The image id also becomes the view id, so onClick can switch on drawable ids.
            SetToolButton(bt, ActionType.GetText(act), _UI.GetImage("bt_" + act));
            bt.setOnClickListener(this);
            // Tables with soft delete show delete as "作废".
            if (act == ActionType.Delete && T.HasIsDel()) {
                SetToolButton(bt, "作废", R.drawable.bt_recycle);
            } else if ((act == ActionType.Submit || act == ActionType.Unsubmit)
                    && !Func.IsNullOrEmpty(T.SubmitText) && !T.SubmitText.equals("提交")
                    ) {
                // A custom submit text replaces "提交" in the button's tag, which onClick passes on
                // as the action name.
                bt.setTag(bt.getTag().toString().replace("提交", T.SubmitText));
            }
            _Tool.addView(bt);
        }

        // With system flag 2014 and a flow, the submit buttons are removed and a flow button goes
        // before revert, before export, or at the end.
        if (FormBase.FM.GetSysFlg(2014) && T.HasFlow()) {
            _Tool.removeView(_Tool.findViewById(R.drawable.bt_submit));
            _Tool.removeView(_Tool.findViewById(R.drawable.bt_unsubmit));
            bt = new ImageViewEx(_Context);
            SetToolButton(bt, Func.StrConv("流程办理"), _UI.GetImage("bt_flow"));
            bt.setOnClickListener(this);
            int i = _Tool.indexOfChild(_Tool.findViewById(R.drawable.bt_revert));
            if (i == -1) {
                i = _Tool.indexOfChild(_Tool.findViewById(R.drawable.bt_export));
            }
            if (i > -1) {
                _Tool.addView(bt, i);
            } else {
                _Tool.addView(bt);
            }
        }

        _others = new ImageViewEx(_Context);
        _othersMenu = new PopupMenu(_Context, _others);
        _othersMenu.setOnMenuItemClickListener(this);

        // Copy is offered only for insertable tables that are not views.
        if (T.CanInsert() && !T.IsView()) {
            _othersMenu.getMenu().add(0, 0, 0, Const.Copyto).setIcon(R.drawable.imcopy);
        }
        if (T.HasAct(ActionType.ImpAnti)) {
            _othersMenu.getMenu().add(0, -1, 0, Const.ImpAnti).setIcon(R.drawable.impanti);
        }
        if (T.ShowTypes(ShowType.Print)) {
            _othersMenu.getMenu().add(0, -10, 0, Const.Print).setIcon(R.drawable.print);
            _othersMenu.getMenu().add(0, -11, 0, Const.PrintSet).setIcon(R.drawable.pagesetup);
        }
        if (T.ID != 734 && T.ShowTypes(ShowType.BusPrint)) {
            _othersMenu.getMenu().add(0, -12, 0, Const.RdlcGrid).setIcon(R.drawable.table);
            _othersMenu.getMenu().add(0, -14, 0, Const.DoShare).setIcon(R.drawable.export);
        }
        // Tables 536 and 2199 get neither favourite nor close.
        if (T.ID != 536 && T.ID != 2199) {
            _othersMenu.getMenu().add(0, -2, 0, Const.Favor).setIcon(R.drawable.favs);
        }
        // Columns with the Others input type that are list-displayed become menu items under their
        // column ID.
        for (Column c : T.Columns) {
            if (c.InputType_2 != InputType.Others || !c.IsListDisp()) {
                continue;
            }
            _othersMenu.getMenu().add(0, c.ID, 0, c.DispName);
        }
        // The "others" button appears only when the menu has at least one item.
        if (_othersMenu.getMenu().size() > 0) {
            SetToolButton(_others, Const.Others, R.drawable.bt_others);
            _others.setOnClickListener(this);
            _Tool.addView(_others);
        }
        if (T.ID != 536 && T.ID != 2199) {
            ImageViewEx btClose = new ImageViewEx(_Context);
            SetToolButton(btClose, Const.Close, R.drawable.bt_close);
            btClose.setOnClickListener(this);
            _Tool.addView(btClose);
        }
        AddHintText();
    }

    //******************************控制按钮
    public static void SetToolButton(ImageView bt, String name, int Img) {
        // The tag carries the button text and the view id is the image id, which click handling
        // depends on.
        bt.setTag(name);
        bt.setId(Img);
        // When a language is set, the resource id one above Img is shown.
        if (!Func.IsNull(Func.Lang)) {
            bt.setImageResource(Img + 1);
        } else {
            bt.setImageResource(Img);
        }
        bt.setBackgroundColor(Const.WHITE);
        bt.setScaleType(ImageView.ScaleType.FIT_XY);
        bt.setPadding(5, 5, 5, 5);
        bt.setLayoutParams(new LinearLayout.LayoutParams(0, -1));
    }

    /**
     * Turns _sqlls into grid column descriptions with alignment, format and initial sort.
     */
    void CreateGridCol() throws Exception {
        showSummary = T.ShowTypes(ShowType.Summary);
        wrapText = T.ShowTypes(ShowType.WrapText);
        prtPos = T.PrintColId;
        // Child grids may save all rows when the parent screen can save.
        saveAll = _PB != null && _PB.canSave;
        ColumnInfos = new ArrayList<>();
        for (Column col : _sqlls.keySet()) {
            try {
                // Zero-width columns are left out, so ColumnInfos indexes can differ from _sqlls
                // positions.
                if (col.ColWidth == 0) {
                    continue;
                }
                ColumnInfo info = new ColumnInfo(col);
                ColumnInfos.add(info);
                info.Fx = _sqlls.get(col);
                // Single foreign keys are aligned by the data type of the foreign table's display
                // key; a missing display key stops the grid.
                if (col.IsFKSingle() && !col.ColumnName.contains(";")) {
                    if (col.ForeignTable().DispKeyCol() == null) {
                        Func.ThrowExp("表【" + col.ForeignTable().DispName + "】没有设置显示主键！");
                    }
                    DataType type = col.ForeignTable().DispKeyCol().DataType_2;
                    switch (type) {
                        case Decimal:
                            info.AlignType = AlignType.Right;
                            break;
                        case DateTime:
                        case Boolean:
                        case Status:
                            info.AlignType = AlignType.Center;
                            break;
                    }
                } else if (col.ControlType_2 == ControlType.Button || col.ControlType_2 == ControlType.ListView) {
                    info.AlignType = AlignType.Center;
                } else switch (col.DataType_2) {
                    case DateTime:
                        // Date columns that are not pure dates are shown as formatted strings.
                        if (!col.IsDate()) {
                            info.DataType = DataType.String;
                        }
                        info.FormatString = col.FormatString();
                        info.AlignType = AlignType.Center;
                        break;
                    case Decimal:
                        // Custom format first, else precision: precision 2 gives "0.00" and 0
                        // gives "0". Names ending "(%)" add "％".
                        if (!Func.IsNullOrEmpty(col.CustomFormat)) {
                            info.FormatString = col.CustomFormat;
                        } else if (col.Precision > 0) {
                            info.FormatString = "0." + Func.NewString("0", col.Precision);
                        } else {
                            info.FormatString = "0";
                        }
                        if (col.DispName.endsWith("(%)")) {
                            info.FormatString += "％";
                        }
                        info.AlignType = AlignType.Right;
                        break;
                    case Boolean:
                    case Status:
                        info.AlignType = AlignType.Center;
                        break;
                }
                // Columns in the table's order-by show their sort direction.
                if (T.OrderBy().containsKey(col)) {
                    info.SortType = T.OrderBy().get(col).toUpperCase().equals("DESC") ?
                            SortType.Descending : SortType.Ascending;
                }
            } catch (Exception ex) {
                // Wraps the error with the column name.
                throw new Exception("生成字段失败：" + col.DispName + "\r\n" + Func.GetErrMsg(ex));
            }
        }
    }


    public void ShowMassTool() {
        ShowToolMsg(Func.StrConv("大数据默认隐藏，请点击查询"));
    }

    /**
     * Errors, such as a missing grid, are ignored.
     */
    public void ShowToolMsg(String msg) {
        try {
            grid.ShowLoadtext(msg);
        } catch (Exception e) {
        }
    }


    /**
     * Starts again from the first page.
     */
    public void ReSearch() {
        PageIndex = 0;
        this.DoSearch();
    }

    /**
     * Reloads every row up to the current page: with PageSize 20 and PageIndex 2 it fetches rows 1
     * to 60 and recounts.
     */
    public void DoSearch() {
        CalSum = true;
        DoSearch(PageSize * PageIndex + PageSize, 1);
    }

    public void DoSearch(Delegate back) {
        CalSum = true;
        DoSearch(PageSize * PageIndex + PageSize, 1, back);
    }

    /**
     * Fetches only the current page's rows: PageSize 20 and PageIndex 2 give rows 41 to 60,
     * without recounting or rebuilding conditions.
     */
    public void DoSearchAppend() {
        CalSum = false;
        DoSearch(PageSize * PageIndex + PageSize, PageSize * PageIndex + 1);
    }

    void DoSearch(int end, int beg) {
        DoSearch(end, beg, null);
    }

    /**
     * Runs the count and the page query with the current conditions and refreshes the grid; back
     * runs after the grid is refreshed.
     */
    void DoSearch(int end, int beg, final Delegate back) {
        try {
            // Screens without a grid show the matrix of this builder or, failing that, of the
            // parent.
            if (grid == null) {
                if (DT != null) {
                    MatrixShowData();
                } else if (_PB != null && _PB.DT != null) {
                    _PB.MatrixShowData();
                }
            } else if (SQLS != null) {
                // Conditions are rebuilt on full searches or when none exist yet; appends reuse
                // them so pages stay consistent.
                if (CalSum || _SqlSP == null) {
                    _SqlSP = GetSearchSql();
                    if (!Func.IsNull(_txKeySql)) {
                        _SqlSP.set(0, _SqlSP.get(0) + _txKeySql);
                    }
                }
                if (Func.IsNullOrEmpty(sortCol)) {
                    sortCol = T.GetOrderBy(_sqlfk);
                }
                if (PageIndex < 0) {
                    PageIndex = 0;
                }
                    // Fills the templates from GetListSQL: condition into all three, order into
                    // page and export, then end and start rows into the page query.
                    _SqlS = Func.Format(SQLS.toString(), _SqlSP.get(0));
                    _SqlP = Func.Format(SQLP.toString(), _SqlSP.get(0), sortCol, end, beg);
                    _SqlE = Func.Format(SQLE, _SqlSP.get(0), sortCol);
                // Shows the readable condition and notes any table or cascade filter.
                if (_txSqlx != null) {
                    _txSqlx.setText("查询条件：" + _SqlSP.get(1)
                            + (Func.IsNullOrEmpty(T.DataFilter) ? "" : " 含表过滤")
                            + (Func.IsNullOrEmpty(_cascadeSql) ? "" : " 含字段过滤"));
                }
                new UserWait(_UI, false, new UserWaitRunAync() {
                    @Override
                    public boolean execute() throws Exception {
                        // The count query runs only on full searches; the page query always runs.
                        if (CalSum) {
                            _dataSum = _DB.ExecuteDataRowStr(_SqlS);
                        }
                        _dataTable = _DB.ExecuteDataSetStr(_SqlP).opt(0);
                        return true;
                    }

                    @Override
                    public void success() {
                        try {
                            if (CalSum && _dataSum != null) {
                                SetCount();
                            }
                            // RefreshGrid returns the rows shown, which selection methods index
                            // into.
                            _rows = grid.RefreshGrid();
                            if (back != null) {
                                back.Do();
                            }
                        } catch (Exception ex) {
                            _UI.ShowWarning(ex);
                        }
                    }

                    @Override
                    public void failure() {
                    }
                });
            }
        } catch (Exception ex) {
            _UI.ShowWarning(ex);
        }
    }

    /**
     * 45 rows with PageSize 20 give PageCount 3, and PageIndex is clamped into 0 to 2.
     */
    void SetCount() {
        int count = Func.ConvertInt(_dataSum.get("Row_Num"));
        if (PageSize > 0) {
            PageCount = (count / PageSize);
            if ((count % PageSize) > 0) PageCount += 1;
            if (PageIndex >= PageCount) PageIndex = PageCount - 1;
            if (PageIndex < 0) PageIndex = 0;
        }
    }

    /**
     * Page 0 is the main edit page. Sub-table pages are empty layouts tagged TAB_1, TAB_2, …,
     * filled later by onPageSelected.
     */
    private void GetEditInitMI() {
        if (_vpTab != null) {
            _vpTab.setOnPageChangeListener(this);
            //add main page
            List<View> vs = new ArrayList<View>();
            List<String> ts = new ArrayList<String>();
            vs.add(_plMain);
            ts.add(T.DispName);
            //add sub tab board
            if (_SubTables != null) {
                int i = 1;
                for (SubTable sub : _SubTables) {
                    LinearLayout lay = new LinearLayout(_Context);
                    lay.setOrientation(LinearLayout.VERTICAL);
                    lay.setTag("TAB_" + i++);
                    vs.add(lay);
                    ts.add(sub.DispName);
                }
            }
            ViewPagerAdapter vpa = new ViewPagerAdapter(vs);
            vpa.AddTitle(ts);
            _vpTab.setAdapter(vpa);
            // Swiping is turned off on tablets.
            if (_vpTab instanceof ViewPagerEx) {
                ((ViewPagerEx) _vpTab).setScrollble((!Func.IsPad));
            }
            // The tab indicator is shown only when there are sub-tables.
            if (_SubTables != null) {
                //add indicator
                _indicator = (TabPageIndicator) _UI.findViewById(R.id.indicator);
                _indicator.setViewPager(_vpTab);
                _indicator.setOnPageChangeListener(this);
                _indicator.setVisibility(View.VISIBLE);
            }
        }
    }




    /**
     * Builds the edit screen. GetEditSql must have run first, because this reads _sqlls, _lsOth,
     * _ItemData and _ItemDef.
     */
    public void GetEditInit(int DataItemId, boolean isAdd, boolean isContinue) throws Exception {
        _ItemId = DataItemId;
        _IsAdd = isAdd;
        _IsContinue = isContinue;

        _Tool = (LinearLayout) _UI.findViewById(R.id.plAction);

        _vpTab = (ViewPager) _UI.findViewById(R.id.vpTab);
        _plMain = _UI.findViewById(R.id.plMain);
        // Inflates the tablet or phone main page when the layout has none.
        if (_plMain == null) {
            _plMain = _UI.Inflater(Func.IsPad ? R.layout.dataedit_hd_main : R.layout.dataedit_mi_main, null);
        }
        _plTop = (ViewGroup) _plMain.findViewById(R.id.plTop);
        _plBtm = (ViewGroup) _plMain.findViewById(R.id.plBtm);

        // Sub-tables are loaded only for existing records.
        if (!_IsAdd && T.Subs > 0)
            _SubTables = new SubTables(T.ID, _ItemId);

        GetEditInitMI();

        // Add mode with an item id is a copy.
        _UI.SetTitle(T.DispName + " - " + (isAdd ? (_ItemId > 0 ? Const.Copyto : Const.Insert) : Const.Update));

        // Matrix tables under a parent can always save.
        canSave = isAdd ? T.CanInsert() : T.CanUpdate();
        if (_PB != null && T.IsMatrix()) {
            canSave = true;
        }

        // Button flags for an existing record, narrowed below by its data.
        boolean bDelete = !isAdd && T.HasAct(ActionType.Delete) && T.HasIsDel();
        boolean bRevert = !isAdd && T.HasAct(ActionType.Revert) && T.HasIsDel();
        boolean bHardDelete = !isAdd && T.HasAct(ActionType.Delete) && !T.HasIsDel();
        boolean bSubmit = !isAdd && T.HasAct(ActionType.Submit);
        boolean bUnsubmit = !isAdd && T.HasAct(ActionType.Unsubmit);
        boolean bImpAnti = !isAdd && T.HasAct(ActionType.ImpAnti);
        boolean bPrint = !isAdd && T.ShowTypes(ShowType.Print);
        boolean bCopyto = !isAdd && T.CanInsert();
        boolean bRefresh = !isAdd;

        // A deleted row keeps only revert. A live row loses revert, and a table without ISDEL gets
        // neither delete nor revert.
        if (!_IsAdd && _ItemData != null) {
            if (_ItemData.contains("ISDEL")) {
                if (Func.ConvertFlg(_ItemData.get("ISDEL"))) {
                    bDelete = bHardDelete = bSubmit = bCopyto = bImpAnti = bUnsubmit = canSave = false;
                } else {
                    bRevert = false;
                }
            } else {
                bDelete = bRevert = false;
            }
            // With submit value 2: status 1 hides unsubmit and, under SubmitLimit, submit unless 1
            // is SubmitLast; status 2 or more locks editing and offers unsubmit only at exactly 2.
            if (T.StatusColumn() != null && _ItemData.contains(T.StatusColumnName())) {
                int nstatus = Func.ConvertInt(_ItemData.get(T.StatusColumnName()));
                int status = T.SubmitValue();
                if (nstatus < status) {
                    bUnsubmit = false;
                    if (nstatus != T.SubmitLast() && T.SubmitLimit) {
                        bSubmit = false;
                    }
                } else {
                    bDelete = bHardDelete = bSubmit = canSave = false;
                    bUnsubmit &= nstatus == status;
                }
                // Anti-import needs the status list's highest value.
                bImpAnti &= nstatus == T.StatusColumn().Status().GetMax();
            }
        }

        boolean bSubPrint = bPrint && bSubmit;

        // A read-only parent makes this screen read-only unless its sub-table filter is marked
        // always.
        if (_PB != null && !_PB.canSave && !_PB.Always()) {
            canSave = bDelete = bHardDelete = bSubmit = bUnsubmit = bCopyto = false;
        }

        if (_Tool != null) {

            // In flow mode, existing records that are not deleted get a flow button instead of
            // submit, and saving needs flow column permission.
            if (FormBase.FM.GetSysFlg(2014) && T.HasFlow() && !isAdd) {
                if (!bRevert) {
                    SetButton("Flow", true);
                    bSubPrint = bSubmit = bUnsubmit = false;
                    canSave &= FlowEngine.GetColPers(T, _ItemId);
                }
            }

            // Views cannot be copied.
            if (T.IsView()) bCopyto = false;

            // Buttons are added in this order for the true flags only.
            SetButton("Save,Recycle,Revert,Delete,Submit,Unsubmit,SubmitPrint",
                    canSave, bDelete, bRevert, bHardDelete, bSubmit, bUnsubmit, bSubPrint);


            // A read-only screen is titled as a search.
            if (!canSave) _UI.SetTitle(T.DispName + " - " + Const.Search);

            _others = new ImageViewEx(_Context);
            _othersMenu = new PopupMenu(_Context, _others);
            _othersMenu.setOnMenuItemClickListener(this);

            if (bCopyto) {
                _othersMenu.getMenu().add(0, 0, 0, Const.Copyto);
            }
            if (bImpAnti) {
                _othersMenu.getMenu().add(0, -1, 0, Const.ImpAnti);
            }
            if (T.ShowTypes(ShowType.Print)) {
                _othersMenu.getMenu().add(0, -10, 0, Const.Print).setIcon(R.drawable.print);
                _othersMenu.getMenu().add(0, -11, 0, Const.PrintSet).setIcon(R.drawable.pagesetup);
            }
            if (T.ID != 734 && T.ShowTypes(ShowType.BusPrint)) {
                _othersMenu.getMenu().add(0, -12, 0, Const.RdlcGrid).setIcon(R.drawable.table);
                _othersMenu.getMenu().add(0, -14, 0, Const.DoShare).setIcon(R.drawable.export);
            }
            // Others columns appear for existing records only when visible in edit and listed by
            // GetOthers.
            if (!isAdd) {
                for (Column c : T.Columns) {
                    if (c.InputType_2 == InputType.Others && c.IsModifyDisp() && _lsOth.contains(c.ID)) {
                        _othersMenu.getMenu().add(0, c.ID, 0, c.DispName);
                    }
                }
            }

            if (_othersMenu.getMenu().size() > 0) {
                SetToolButton(_others, Const.Others, R.drawable.bt_others);
                _others.setOnClickListener(this);
                _Tool.addView(_others);
            }

            if (bRefresh) {
                ImageViewEx btRefresh = new ImageViewEx(_Context);
                SetToolButton(btRefresh, Const.Refresh, R.drawable.bt_refresh);
                btRefresh.setOnClickListener(this);
                _Tool.addView(btRefresh);
            }

            ImageViewEx btClose = new ImageViewEx(_Context);
            SetToolButton(btClose, Const.Close, R.drawable.bt_close);
            btClose.setOnClickListener(this);
            _Tool.addView(btClose);

            // The continue checkbox is moved to the end of the toolbar when adding.
            if (_IsAdd && canSave) {
                CheckBox b = (CheckBox) _Tool.findViewById(R.id.btContinue);
                b.setChecked(_IsContinue);
                b.setVisibility(View.VISIBLE);
                _Tool.removeView(b);
                _Tool.addView(b);
            }

            AddBlankText();
        }

        View v;
        // Top panels come before bottom ones, because only the top call creates _editPanels.
        for (PanelEx pz : GetEditPanel(true)) {
            v = pz;
            _plTop.addView(v);
        }

        // FlowConsole goes to the main page on tablets and to the top part on phones.
        if (_customs != null) {
            for (Column col : _customs) {
                if (col.Process.equals("FlowConsole")) {
                    FlowConsole flow = new FlowConsole(_Context);
                    if (Func.IsPad)
                        ((ViewGroup) _plMain).addView(flow, 0);
                    else
                        _plTop.addView(flow, 0);
                    flow.OnLoad((DataEdit) _UI);
                }
            }
        }

        // The bottom part exists only when the sub item has a real sort position.
        if (_plBtm != null && T.SubItem().SortId < Integer.MAX_VALUE) {
            for (PanelEx pz : GetEditPanel(false)) {
                v = pz;
                _plBtm.addView(v);
            }
            if (_plBtm.getChildCount() > 0)
                _plBtm.setVisibility(View.VISIBLE);
        }

        // The head grid shows the table named <TableName>DT for existing records with sub-tables,
        // when the preference is on.
        if (_plMain != null && IsDataEdit() && Const.HEAD_GRID() && !isAdd && T.ID != 734 && T.SubTables().Count() > 0) {
            DT = FormBase.FM.Tables.get(FormBase.FM.Tables.get(T.ID).TableName + "DT");
            GetEditInitHeadGrid(_plMain, false);
        }
    }


    /**
     * Drop-down for a clicked button: a second click closes it.
     */
    void ScanDrop(View v, String sku) throws Exception {
        ScanDrop(v, sku, true);
    }

    void ScanDrop(final View v, final String sku, boolean click) throws Exception {
        // An empty code closes the drop-down.
        if (Func.IsNull(sku)) {
            if (mPopup != null && mPopup.isShowing()) mPopup.dismiss();
            return;
        }
        // Built once: a non-focusable drop-down whose list tag keeps the style lookup SQL, with
        // one slot for the code.
        if (mPopView == null) {
            mPopView = (ListView)
                    LayoutInflater.from(_Context).inflate(R.layout.pop_view, null);
            mPopup = new PopupWindow(mPopView, 0, ViewGroup.LayoutParams.WRAP_CONTENT);

            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mPopup.setFocusable(false);
            mPopup.setTouchable(true);
            mPopup.setOutsideTouchable(true);
            mPopup.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));

            Builder b = BuilderStyle(_UI);
            Column c = b.T.get("STYLEID");
            String sql = c.GetReplaceVal(c.GetForeignSql(), b);
            mPopView.setTag(sql);
        }
        // A click on an open drop-down closes it; a click on a closed one hides the keyboard
        // first.
        if (click) {
            if (mPopup.isShowing()) {
                mPopup.dismiss();
                return;
            }
            _UI.KeyboardHide();
        }
        new UserWait(_UI, false, new UserWaitRunAync() {
            DataSet ds = null;

            public boolean execute() throws Exception {
                // Single quotes in the code are doubled before it is placed in the SQL text.
                ds = FormBase.DB.ExecuteDataSetStr(Func.Format(mPopView.getTag().toString(), sku.replace("'", "''")));
                return true;
            }

            public void success() throws Exception {
                // An empty result shows one "=无=" row.
                if (ds.opt(0).getCount() == 0) {
                    DataRow dr = new DataRow();
                    dr.put("ID", "=无=");
                    dr.put("STYLE", "");
                    ds.opt(0).add(dr);
                }
                ComboAdapter adpt = new ComboAdapter(_UI.getContext(), ds.opt(0), "STYLE");
                adpt.ItemClick = new Delegate2() {
                    @Override
                    public void Do(Object tag) {
                        DtItemClick(Func.ConvertInt(tag));
                    }
                };
                mPopView.setAdapter(adpt);
                if (!mPopup.isShowing()) {
                    // Tablets match the anchor width; phones use the screen width less 30.
                    mPopup.setWidth(Func.IsPad ? v.getWidth() : Const.SCWIDTH - 30);
                    mPopup.showAsDropDown(v, 0, 5);
                }
            }

            public void failure() {
            }
        });
    }


    /**
     * Opens the style at the clicked position, on the detail builder when one exists.
     */
    public void DtItemClick(int position) {
        try {
            String style = mPopView.getItemAtPosition(position).toString();
            mPopup.dismiss();
            if (DTB != null) {
                DTB.DoScanedStyle(style);
            } else {
                DoScanedStyle(style);
            }
        } catch (Exception ex) {
            Func.UI.ShowToast(ex);
        }
    }

    /**
     * Sets up the matrix head grid when DT is a matrix table; returns whether it did. isdt means
     * it sits on a detail tab.
     */
    boolean GetEditInitHeadGrid(View plMain, boolean isdt) throws Exception {
        boolean result = false;
        if (DT != null && DT.IsMatrix()) {
            // The detail table's action set is switched before a builder is made for it.
            DT.ActionType_2 = DT.ActionType1;
            // The detail builder's parent is this screen, so its scans use this item id.
            DTB = new Builder(_UI, DT.ID);
            DTB._PB = this;
            result = true;

            LinearLayout plNavi = (LinearLayout) plMain.findViewById(R.id.plNavi);
            // The navigation bar is inflated into plNavi and attached there.
            LinearLayout toolNavi = (LinearLayout) LayoutInflater.from(_Context).inflate(R.layout.dataedit_dt_navi, plNavi, true);

            // Top and bottom parts follow their saved visibility preferences.
            if (!Const.HEAD_GRID_TOP()) {
                Func.SetVis(plMain.findViewById(R.id.plTop), false);
            }
            if (!Const.HEAD_GRID_BTM()) {
                Func.SetVis(plMain.findViewById(R.id.plBtm), false);
            }

            dtSearch = (EditText) toolNavi.findViewById(R.id.txSearch);
            dtAllSize = (CheckBox) toolNavi.findViewById(R.id.ckAllSize);
            dtMain = (LinearLayout) plMain.findViewById(R.id.plMain);
            dtMsg = (TextView) plMain.findViewById(R.id.lbMsg);

            Func.SetVis(dtMsg);
            dtSearch.setHint("款号或品名");
            dtAllSize.setChecked(Const.ALL_SIZE());
            dtAllSize.setOnCheckedChangeListener(dtHandle);

            // On a detail tab only the matrix toggle is shown; on the main page the top and bottom
            // toggles are shown.
            if (isdt) {
                ((CheckBox) plMain.findViewById(R.id.ckMatrix)).setChecked(Const.HEAD_GRID_DT());
                ((CheckBox) plMain.findViewById(R.id.ckMatrix)).setOnCheckedChangeListener(dtHandle);
                Func.SetVis(plMain.findViewById(R.id.ckMatrix), true);
                Func.SetVis(plMain.findViewById(R.id.ckTop), false);
                Func.SetVis(plMain.findViewById(R.id.ckBtm), false);

            } else {
                ((CheckBox) plMain.findViewById(R.id.ckTop)).setChecked(Const.HEAD_GRID_TOP());
                ((CheckBox) plMain.findViewById(R.id.ckBtm)).setChecked(Const.HEAD_GRID_BTM());
                ((CheckBox) plMain.findViewById(R.id.ckTop)).setOnCheckedChangeListener(dtHandle);
                ((CheckBox) plMain.findViewById(R.id.ckBtm)).setOnCheckedChangeListener(dtHandle);
            }

            plMain.findViewById(R.id.btSearch).setOnClickListener(ondtClickImg);
            plMain.findViewById(R.id.scanDrop).setOnClickListener(ondtClickImg);

            // Scan tools appear only when the screen can save or is marked always.
            if (canSave || Always()) {
                LinearLayout matrix = (LinearLayout) toolNavi.findViewById(R.id.plMatrix);
                if (matrix != null) {
                    Func.SetVis(matrix);
                    DTB.SetSku(matrix.findViewById(R.id.scanSku), true);
                    matrix.findViewById(R.id.scanSkuAdd).setOnClickListener(ondtClickImg);
                    matrix.findViewById(R.id.scanScanBatch).setOnClickListener(ondtClickImg);
                    matrix.findViewById(R.id.scanInsert).setOnClickListener(ondtClickImg);
                }
            }
            // The matrix loads as soon as it is set up.
            MatrixShowData();
        }
        return result;
    }


    /**
     * The shared style builder is pointed at the current screen on each call.
     */
    static Builder BuilderStyle(UIBase ui) throws Exception {
        if (_BuilderStyle == null) _BuilderStyle = new Builder(ui, 297);
        _BuilderStyle._UI = ui;
        return _BuilderStyle;
    }

    /**
     * Loads the matrix for this record through GetRdlcGrid with the search text, all-size flag and
     * price flag, and draws it into dtMain.
     */
    void MatrixShowData() {
        try {
            // "1" when the detail table has a price column, else "0".
            String fprice = DT != null && DT.HasFPrice() ? "1" : "0";
            DataSet ds = _DB.ExecuteTransMT("GetRdlcGrid", 3,
                    T.ID, _ItemId, FormBase.UserId, dtSearch.getText().toString(),
                    dtAllSize.isChecked() ? "1" : "0", fprice
            );
            RdlcGrid.MatrixShowData((FormBase) this._UI, ds, dtMain, dtMsg, ondtClickImg);
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Tablets get a full-width hint; clicking it expands or folds the search area, and it is
     * applied once here.
     */
    void AddHintText() {
        if (_Tool != null && Func.IsPad) {
            LinkLabel hint = new LinkLabel(_Context);
            FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            hint.setLayoutParams(ps);
            hint.setText("点击展开查询条件");
            hint.setGravity(Gravity.CENTER);
            hint.setBackgroundColor(Const.WHITE);
            _Tool.addView(hint);

            AddHintText_Click();
            if (_Search != null) {
                hint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddHintText_Click();
                    }
                });
            }
        }
    }

    /**
     * Toggles between a fixed height and wrap content.
     */
    void AddHintText_Click() {
        ViewGroup.LayoutParams p = _Search.getLayoutParams();
        if (p.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            p.height = Const.HEIGTH;
        } else {
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        _Search.setLayoutParams(p);
    }

    /**
     * White filler at the end of the edit toolbar.
     */
    void AddBlankText() {
        if (_Tool != null) {
            TextView hint = new TextView(_Context);
            FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            hint.setLayoutParams(ps);
            hint.setText("");
            hint.setBackgroundColor(Const.WHITE);
            _Tool.addView(hint);
        }
    }

    /**
     * names and vis are parallel; each true flag adds that button, so at least as many flags as
     * names are needed.
     */
    void SetButton(String names, boolean... vis) {
        int i = 0;
        for (final String name : Func.Split(names, ",")) {
            if (vis[i++]) {
                ImageViewEx bt = new ImageViewEx(_Context);
                SetToolButton(bt, _UI.GetString(name), _UI.GetImage("bt_" + name));
                bt.setOnClickListener(this);
                _Tool.addView(bt);
                if ((name.equals("Submit") || name.equals("Unsubmit")) && !Func.IsNullOrEmpty(T.SubmitText) && !T.SubmitText.equals("提交")) {
                    bt.setTag(bt.getTag().toString().replace("提交", T.SubmitText));
                }
            }
        }
    }


    /**
     * Call with isTop true before false: only the top call creates _editPanels, and GetEditSql
     * must have filled _sqlls first.
     */
    public PanelEx[] GetEditPanel(boolean isTop) throws Exception {
        List<PanelEx> pls = new ArrayList<PanelEx>();

        if (isTop) this._editPanels = new ArrayList<PanelEx>();

        if (isTop)
            _topSpan = new ArrayList<PanelEx>();
        else
            _btmSpan = new ArrayList<PanelEx>();

        // Starts before cell 0; Locate moves to the first free cell.
        int i = -1;
        for (Column col : _sqlls.keySet()) {
            // Columns sorting before the sub item go to the top part and the rest to the bottom
            // part.
            if ((isTop && col.SortId >= T.SubItem().SortId)
                    || (!isTop && col.SortId < T.SubItem().SortId))
                continue;

            // When editing an existing row, a filtered column is shown only if GetOthers listed
            // its ID.
            if (!Func.IsNull(col.Filter) && _ItemId > 0 && !_lsOth.contains(col.ID))
                continue;

            // Values come from the loaded row, else from the defaults for the column ID.
            String fn = _sqlls.get(col), value = "";
            if (!Func.IsNullOrEmpty(fn))
                if(_ItemData!=null)
                    value = Func.ConvertStr(_ItemData.get(fn));
                else if(_ItemDef.indexOfKey(col.ID)>=0)
                    value = _ItemDef.get(col.ID);

            PanelEx pl = new PanelEx(this, col);
            // If the parent builder cannot save, this form is read-only unless its sub table
            // filter is marked always.
            if(_PB==null || _PB.canSave || _PB.Always())
                pl.CanSave = canSave && ((_IsAdd && col.IsInsertEdit()) || (!_IsAdd && col.IsModifyEdit()));
            else
                pl.CanSave=false;
            // Locate runs before the panel joins the span list, so a panel never collides with
            // itself.
            if (Func.IsPad)
                i = Locate(i, pl, isTop);

            if (col.RowSpan > 1 || col.ColSpan > 1) {
                if (isTop)
                    _topSpan.add(pl);
                else
                    _btmSpan.add(pl);
            }

            if (col.IsFKMulti() || col.IsListView()) {
                // The companion _SQL or _PATH value has the next alias, e.g. F3 becomes F4.
                fn = "F" + (Func.ConvertInt(fn.replace("F", "")) + 1);
                if(_ItemData!=null)
                    pl.SetEditTag(_ItemData.get(fn));
                else if(!Func.IsNullOrEmpty(value))
                {
                    // Remembered defaults for these columns are stored as value, tab, tag;
                    // anything else is used whole.
                    String[] ss = Func.Split(value, "\t");
                    if (ss.length == 2) {
                        value = ss[0];
                        pl.SetEditTag(ss[1]);
                    }
                }
            }

            // Builds the panel's control with its value; both halves go into _editPanels and this
            // call's result.
            pl.GetEdit(value);
            _editPanels.add(pl);
            pls.add(pl);
        }
        return pls.toArray(new PanelEx[pls.size()]);
    }


    // Places the panel in the next free grid cell, skipping cells covered by spanning panels.
    int Locate(int i, PanelEx pl, boolean isTop) {
        // Grid is 4 cells wide in landscape and 3 in portrait.
        int cols = Func.IsLandscape ? 4 : 3;
        ++i;
        // A line-start panel jumps to the next row start, e.g. with 3 columns, cell 4 moves to 6.
        if (pl.C.IsLineBeg())
            if ((i % cols) > 0)
                i += (cols - i % cols);

        // One pixel less per spanned cell leaves a gap; cell 5 with 3 columns lands at column 2,
        // row 1.
        AbsoluteLayout.LayoutParams pm = new AbsoluteLayout.LayoutParams((Const.WIDTH - 1) * pl.C.ColSpan,
                (Const.HEIGTH - 1) * pl.C.RowSpan
                , i % cols * Const.WIDTH, i / cols * Const.HEIGTH);
        // The cell is assigned before checking it, so a retry simply overwrites it.
        pl.setLayoutParams(pm);

        // A panel that overflows the right edge (8 pixels of slack allowed) or overlaps a spanning
        // panel retries at the next cell.
        if ((pm.x + pm.width) <= (Const.WIDTH * cols + 8)) {
            Rect r = new Rect(pm.x, pm.y, pm.x + pm.width, pm.y + pm.height);
            for (PanelEx span : (isTop ? _topSpan : _btmSpan)) {
                ViewGroup.LayoutParams lp = span.getLayoutParams();
                if (lp instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) lp;
                    Rect r1 = new Rect(p.x, p.y, p.x + p.width, p.y + p.height);
                    // Rect.intersect is false for panels that only share an edge.
                    if (r1.intersect(r)) {
                        // The search goes on from the cell just tried.
                        i = Locate(i, pl, isTop);
                        break;
                    }
                }
            }
        } else
            i = Locate(i, pl, isTop);

        // The last cell used is returned so the next panel starts after it.
        return i;
    }

    // A sub table whose filter carries the /*ALWAYS*/ marker stays editable even when the parent cannot be saved.
    public boolean Always(){
        // A child builder calls this on its parent, where _SubTable is the tab currently shown.
        return _SubTable!=null && _SubTable.Filter.endsWith("/*ALWAYS*/");
    }

    /**
     * Builds EditSql and loads the record for id, or for a new one gathers defaults. Must run
     * before GetEditInit and GetEditPanel.
     */
    public void GetEditSql(int id) throws Exception {
        this._ItemId = id;
        this._sqlls = new LinkedHashMap<Column, String>();
        this._sqlMp = new HashMap<String, String>();
        int i = 1;
        // Reset on each call; GetOthers fills it for existing records.
        this._lsOth = new ArrayList<Integer>();

        List<String> f3 = new ArrayList<String>();

        this._ItemDef = new SparseArray<String>();
        for (Column col : T.Columns) {
            try {
                String name=col.ColumnName;
                // Insert-display columns for new records, modify-display columns for existing
                // ones.
                if ((_IsAdd && col.IsInsertDisp()) || (!_IsAdd && col.IsModifyDisp())) {
                    if (col.IsReal()) {
                        // Aliases run F1, F2, ...; multi-key and list-view columns take two
                        // consecutive aliases.
                        String fn = new StringBuilder("F").append(i++).toString();
                        String fs = col.GetFullName(this._sqlfk);
                        f3.add(new StringBuilder(String.valueOf(fs)).append(" ").append(fn).toString());
                        this._sqlls.put(col, fn);
                        this._sqlMp.put(name, fn);
                        if (col.IsFKMulti()) {
                            fn = new StringBuilder("F").append(i++).toString();
                            f3.add(new StringBuilder(String.valueOf(fs)).append("_SQL ").append(fn).toString());
                        } else if (col.IsListView()) {
                            fn = new StringBuilder("F").append(i++).toString();
                            f3.add(new StringBuilder(String.valueOf(fs)).append("_PATH ").append(fn).toString());
                        }

                        if (col.DataType_2 == DataType.DateTime) {
                            // A date with precision 0 defaults to today, or to the date from the
                            // third comma-separated part of ControlText.
                            if (col.Precision == 0) {
                                DateTime day = DateTime.Today();
                                if (!Func.IsNull(col.ControlText)) {
                                    String[] ss = col.ControlText.split(",");
                                    if (ss.length > 2)
                                        day = Func.GetPreDate(ss[2]);
                                }
                                this._ItemDef.put(col.ID, day.toString("yyyyMMdd"));
                            }
                        } else
                            this._ItemDef.put(col.ID, col.ControlText);
                    } else
                        if (col.ControlType_2 == ControlType.Button)
                            this._sqlls.put(col, null);
                        else if (col.InputType_2 == InputType.Custom) {
                            if (this._customs == null)
                                this._customs = new ArrayList<Column>();
                            this._customs.add(col);
                        }
                }
            } catch (Exception ex) {
                // Rethrows with the column name so the failing column is known.
                Func.ThrowExp(ex, col.ColumnName);
            }
        }

        // Extra columns are selected without F aliases, only when editing an existing row.
        if (!_IsAdd) {
            // These extra columns feed ISDEL checks, status colour and key links.
            for (Column col : T.Columns) {
                if (col.ColumnName.equals("ISDEL"))
                    f3.add(col.FullName);
                else if (col.ID == T.StatusColId) {
                    if (col.IsMapping())
                        f3.add(col.GetFullName(this._sqlfk));
                    else
                        f3.add(col.FullName);
                }

                if (col.IsFKSingle() && !col.ColumnName.contains(";"))
                    f3.add(col.FullName);
            }
        }

        // SQLF must end in a condition, because AND is appended directly after it.
        this.EditSql = Func.Format("SELECT {2}.ID, {0} {1} AND {2}.ID=:p1",
                Func.Join(",", f3), this.SQLF, T.TableName);

        // With no id there is no record to read, so only defaults are gathered.
        if (this._ItemId > 0) {
            // The loading statement runs before the row is read, so its effects show in the loaded
            // data.
            if (!_IsAdd)
                DoLoad(T.Loading);

            if (T.IsDtStyle()) {
                // Load the whole style of the master row instead of the single row.
                String orig = new StringBuilder(String.valueOf(T.RealTable)).append(".ID=:p1").toString();
                // The master table name is RealTable without its last five characters.
                String dt = T.RealTable.substring(0, T.RealTable.length() - 5);
                String dest = Func.Format("{0}.masterid=(select a.masterid from {1} a where a.ID=:p1) AND {0}.styleid=(select b.styleid from {1} a, defsku b where a.ID=:p1 and a.skuid=b.id)",
                        T.RealTable, dt);
                // Only text exactly matching "<RealTable>.ID=:p1" is rewritten; otherwise the
                // query stays single-row.
                this.EditSql = this.EditSql.replace(orig, dest);
            }
            // The id is bound to :p1.
            this._ItemData = this._DB.ExecuteDataRowStr(EditSql, this._ItemId);
            // No row means the edit cannot continue.
            if (this._ItemData == null) Func.ThrowExp("数据不存在或无权限！");
            if(!_IsAdd){
                // Null fields of an existing row take the computed default.
                for(Column c:T.DefEdit()){
                    // Only columns with a computed default are filled.
                    if(this._ItemDef.indexOfKey(c.ID)>-1){
                        String fx=this.GetFx(c.ColumnName);
                        if (!Func.IsNull(fx) && Func.IsNull(this._ItemData.get(fx)))
                            this._ItemData.set(fx, this._ItemDef.get(c.ID));
                    }
                }
            }

            // Columns listed here may be shown, and used as menu items, on this record.
            DataSet dsOth = this._DB.ExecuteTrans("GetOthers", this._UserId, T.ID, this._ItemId);
            for (DataRow dr : dsOth.opt(0))
                this._lsOth.add(Func.ConvertInt(dr.opt(0)));
        } else {
            // Last-used values replace the defaults already stored under the same column ID.
            DataSet ds = this._DB.ExecuteDataSetStr(Func.Format("SELECT a.COLUMNID, a.DEFLAST FROM SYSDEFLAST a, SYSCOLUMN b WHERE a.USERID={0} AND a.TABLEID={1} and a.COLUMNID=b.ID and BITAND(b.PERMISTYPE,65536)>0",
                    FormBase.UserId, T.ID));
            // Remembered values are read only for columns with the 65536 permission bit.
            for (DataRow dr : ds.opt(0)) {
                int colid = Func.ConvertInt(dr.opt(0));
                String val = Func.ConvertStr(dr.opt(1));
                this._ItemDef.put(colid, val);
            }

            // A new child row defaults its link column to the parent's display key.
            if(_PB!=null && _PB._SubTable!=null){
                // Needs the parent's current sub-table; the value is the parent's display key.
                SubTable sub=_PB._SubTable;
                int colid=sub.ColumnId;
                String val= _PB.GetDispKeyVal();
                this._ItemDef.put(colid, val);
            }
        }
    }

    /**
     * A loading statement ending ":2" gets the item and user ids; "P:2" runs "P" with both. Empty
     * statements do nothing.
     */
    void DoLoad(String loading)throws Exception {
        if(!Func.IsNullOrEmpty(loading))
            if(loading.endsWith(":2"))
                this._DB.ExecuteNonQuery(loading.replace(":2",""), this._ItemId,this._UserId);
            else
                this._DB.ExecuteNonQuery(loading, this._ItemId);
    }

    /**
     * Before panels exist, the item id stands in for the display key.
     */
    public String GetDispKeyVal() throws Exception {
        // Once panels exist, returns the display-key panel's value, or "" when no panel matches.
        if (_editPanels != null) {
            for (PanelEx pl : _editPanels) {
                if (pl.C.ID == T.DispKey) return pl.GetEditVal();
            }
            return "";
        } else
            return String.valueOf(_ItemId);
    }

    public void DoSave() throws Exception {
        DoSave(null);
    }

    /**
     * Builds one PL/SQL block for the edited columns, runs it in the wait dialog, then DoSaved and
     * Saved.
     */
    void DoSave(final Delegate Saved) throws Exception {
        // A failed check shows the warning, runs DoSave_Deal, refreshes the sub items and abandons
        // the save.
        try{
            // Runs only when the database has DOSAVE_CHECK.
            if(Func.HasProc("DOSAVE_CHECK"))
                this._DB.ExecuteNonQuery("DoSave_Check", T.ID, _ItemId, _UserId);
        }catch(Exception e){
            ShowWarning(e);
            this._DB.ExecuteNonQuery("DoSave_Deal", T.ID, _ItemId, _UserId);
            // Refreshes the sub items of this screen.
            this.ButtonClicked("", false, SelectType.SubItem, 0);
            return;
        }

        // dec holds declarations, exe statements, def remembered-value updates, key/ins/upd the
        // column lists and val the bound values in :p order.
        List<String> dec = new ArrayList<String>(), exe = new ArrayList<String>(), def = new ArrayList<String>();
        List<String> key = new ArrayList<String>(), ins = new ArrayList<String>(), upd = new ArrayList<String>(), val = new ArrayList<String>();
        dec.add("v_cnt number(10);");
        dec.add("v_id number(10);");
        // Starts at 1 to match :p1.
        int paramNo = 1;

        for (PanelEx pl : this._editPanels) {
            try {
                Column c = pl.C;
                // New records always write doc numbers and dates. Otherwise only real, non-mapped,
                // non-default editable columns are written.
                if (((c.IsDocNo() || c.DataType_2 == DataType.DateTime) && this._IsAdd)
                    || (c.IsReal() && !c.IsMapping() && !c.IsDefault() && pl.CanSave)) {
                    // The column linking to the parent is skipped here; on insert it is filled
                    // from the parent's item id.
                    if (!(c.IsForeign() && _PB!=null && c.ID==_PB._SubTable.ColumnId)) {
                        if (!c.TmpSql()) {
                            // Each variable takes its column's type; the _SQL/_PATH companion
                            // reuses the same column type.
                            dec.add(Func.Format("v_{0} {1}.{2}%TYPE;", c.ColumnName, T.RealTable, c.ColumnName));
                            // GetEditReplace writes the assignment from the bound parameter.
                            exe.add(pl.GetEditReplace(paramNo));
                            key.add(c.ColumnName);
                            ins.add(new StringBuilder("v_").append(c.ColumnName).toString());
                            upd.add(Func.Format("{0}=v_{0}", c.ColumnName));
                            val.add(pl.GetEditVal());
                            paramNo++;
                            if (c.IsFKMulti() || c.IsListView()) {
                                String name = new StringBuilder(String.valueOf(c.ColumnName)).append(c.IsFKMulti() ? "_SQL" : "_PATH").toString();
                                dec.add(Func.Format("v_{0} {1}.{2}%TYPE;", name, T.RealTable, c.ColumnName));
                                exe.add(Func.Format("v_{0} := :p{1};", name, paramNo++));
                                key.add(name);
                                ins.add(new StringBuilder("v_").append(name).toString());
                                upd.add(Func.Format("{0}=v_{0}", name));
                                val.add(pl.GetEditTag());
                            }
                        } else {
                            // Arguments evaluate left to right: with paramNo 5 this binds :p5,
                            // :p6, :p7 and leaves paramNo at 8, matching the three values added
                            // next.
                            exe.add(Func.Format("insert into tmpsql(id,tmp_txt,tmp_Sql) values(:p{0},:p{1},:p{2});", paramNo++, paramNo++, paramNo++));
                            val.add(c.ColumnName);
                            val.add(pl.GetEditVal());
                            val.add(pl.GetEditTag());
                        }
                        if (c.HasPermis(PermisType.DefLast)) {
                            // Refers to the last bound parameter; for multi-key columns the value
                            // and tag are joined with a tab, the form GetEditPanel splits.
                            String var = new StringBuilder("p").append((paramNo - 1)).toString();
                            if (c.IsFKMulti())
                                var = new StringBuilder("p").append((paramNo - 2)).append("||'\t'||:").append("p").append((paramNo - 1)).toString();
                            def.add(Func.Format("DELETE SYSDEFLAST WHERE USERID={0} AND COLUMNID={1};"
                                    , FormBase.UserId, c.ID));
                            def.add(Func.Format("INSERT INTO SYSDEFLAST(ID,CID,USERID,TABLEID,COLUMNID,DEFLAST) VALUES(GET_SEQ('SYSDEFLAST'),{0},{1},{2},{3},:{4});"
                                    , FormBase.CID, FormBase.UserId, T.ID, c.ID, var));
                        }
                    }
                }
            } catch (Exception ex) {
                Func.ThrowExp(ex);
            }
        }

        // Insert: fixed create columns, then the parent link and copy source, then the edited
        // columns.
        if (this._IsAdd) {
            // A comma is appended only when edited columns follow.
            String cid = T.CreateSQL()[0], civ = T.CreateSQL()[1], end = key.size() > 0 ? "," : "";
            if (this._PB != null) {
                // The parent link column takes the parent's item id.
                cid += new StringBuilder(String.valueOf(T.get(_PB._SubTable.ColumnId).ColumnName)).append(end).toString();
                civ += new StringBuilder(String.valueOf(_PB._ItemId)).append(end).toString();
            }
            // A copy records the source record in COPYID.
            if (_ItemId > 0 && T.ContainsName("COPYID")) {
                cid += new StringBuilder("COPYID").append(end).toString();
                civ += new StringBuilder(String.valueOf(_ItemId)).append(end).toString();
            }
            // The new id comes from the table sequence, or from the value entered for the id
            // column.
            exe.add(Func.IsNullOrEmpty(T.ColID())
                    ? "v_id := GET_SEQ('" + T.RealTable + "');"
                    : "v_id := v_" + T.ColID() + ";");

            // Without edited columns, the trailing comma from CreateSQL or the parent/copy columns
            // is removed.
            if (key.size() == 0) {
                if (cid.endsWith(","))
                    cid = cid.substring(0, cid.length() - 1);
                if (civ.endsWith(","))
                    civ = civ.substring(0, civ.length() - 1);
            }
            // E.g. "INSERT INTO T(ID,CID,…,NAME) VALUES(v_id,…,v_NAME);" joined from the lists.
            exe.add(Func.Format("\r\nINSERT INTO {0}(ID,{1}) VALUES(v_id,{2});", T.RealTable, cid + Func.Join(key), civ + Func.Join(ins)));
        } else {
            // Update: the row id is fixed and only edited columns change.
            exe.add(Func.Format("v_id :={0};", this._ItemId));
            if (upd.size() > 0) {
                String real = T.RealTable;
                // Style tables update the master table named without its last five characters.
                if (T.IsDtStyle()) {
                    // Style tables update the master table, then call RealTable_SAVE unless a
                    // Saved statement is set.
                    real = real.substring(0, real.length() - 5);
                    exe.add(Func.Format("UPDATE {0} SET {1} WHERE ID=v_id;", real, Func.Join(upd)));
                    if (Func.IsNull(T.Saved))
                        exe.add(new StringBuilder(String.valueOf(T.RealTable)).append("_SAVE(v_id,0);").toString());
                }
                else
                    exe.add(Func.Format("UPDATE {0} SET {1} WHERE ID=v_id {2};", T.RealTable, new StringBuilder(String.valueOf(T.ModifySQL())).append(Func.Join(upd)).toString(), T.ViewFilter()));
            }
        }
        // The table's Saved procedure runs after the changes, then the parent's.
        exe.add(T.ExecSaved(this._IsAdd));
        exe.add(_PB!=null ? _PB.ExecSaved(0):"");
        if (def.size() > 0)
            exe.addAll(def);
        // The block returns the saved row id through r_out.
        exe.add(":r_out := v_id;");

        // All statements run in one anonymous block, so they are sent together in a single call.
        final String sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", Func.JoinX(dec), Func.JoinX(exe));
        // The wait dialog runs the block and shows success afterwards.
        new UserWait(_UI, new UserWaitRunAync() {
            @Override
            public boolean execute() throws Exception {
                // After an insert, _ItemId holds the new row id; _IsAdd is unchanged.
                Builder.this._ItemId = Func.ConvertInt(Builder.this._DB.ExecuteScalarSql(sql, val.toArray()));
                return true;
            }

            @Override
            public void success() throws Exception {
                // DoSaved refreshes or saves sub-tables before the caller's callback.
                Builder.this.DoSaved();
                if (Saved != null)
                    Saved.Do();
                _UI.ShowToast("保存成功");
            }

            @Override
            public void failure() {
            }
        });
    }



	

	/**
	 * PageIndex is zero-based. With PageCount 3 this is true from index 2 on, and it is always
	 * true when PageCount is 0.
	 */
	public boolean NoMore(){return PageIndex >= PageCount - 1;}
	
	/**
	 * Forwards to the screen.
	 */
	public boolean ShowToast(String msg, Object... args){
		return _UI.ShowToast(msg, args);
	}
	
	public boolean ShowMessage(String msg, Object... args){
		return _UI.ShowMessage(msg, args);
	}
	
	public void ShowQuestion(DialogInterface.OnClickListener yes, String msg, Object... args){
		_UI.ShowQuestion(yes, msg, args);
	}
	
	public void ShowQuestion(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, String msg, Object... args){
		_UI.ShowQuestion(yes, no, msg, args);
	}
	
	public boolean ShowWarning(String msg, Object... args){
		return _UI.ShowWarning(msg, args);
	}

	public boolean ShowWarning(Exception ex){
		return _UI.ShowWarning(ex);
	}
	
	/**
	 * Sets up the SKU box with the non-matrix smart-input setting.
	 */
	public void SetSku(View tx){SetSku(tx, false);}

	void SubItem_Clicked(View sub){}

	/**
	 * col indexes ColumnInfos; the new order triggers a full search.
	 */
	public void AfterUserSort(int col, boolean DESC)throws Exception {
		// Sorting is skipped when the table is flagged NoSort.
		if (this.T == null || !this.T.ShowTypes(ShowType.NoSort)) {
			Column c = this.ColumnInfos.get(col).Column;
			// For example " ORDER BY <column> DESC". AddOrderId receives the column's uniqueness
			// to decide on a tie-breaker.
			sortCol = " ORDER BY " + c.GetFullName(this._sqlfk);
			sortCol += DESC ? " DESC" : " ASC";
			sortCol = this.T.AddOrderId(sortCol, c.IsUnique());
			DoSearch();
		}
	}

	/**
	 * Existing records whose sub item names a process get a PC-only warning.
	 */
	public void GetEditSub()throws Exception {
		if (this._IsAdd)
			return;
		Column subItem = this.T.SubItem();
		if (subItem != null) {
			// 如果数据录入有颜色等子表
			if (!Func.IsNullOrEmpty(subItem.Process)) {
				// 需要在PC端处理的子表，直接提示
				ShowWarning("请用PC端操作 " + subItem.Process);
			}
		}
	}

	/**
	 * Phones use the reduced list column set except on BI screens.
	 */
	public boolean IsListMi() {
		return !Func.IsPad && !(_UI instanceof DataBI);
	}

	/**
	 * Both list screen variants count as lists.
	 */
	public boolean IsDataList() {
		return _UI instanceof DataList || _UI instanceof DataList_UI;
	}

	public boolean IsSelector() {
		return _UI instanceof Selector;
	}

	/**
	 * Both cube screen variants count as cubes.
	 */
	public boolean IsDataCube() {
		return _UI instanceof DataCube || _UI instanceof DataCube_UI;
	}
	
	public boolean IsDataBI() {
		return _UI instanceof DataBI;
	}
	
	public boolean IsDataEdit() {
		return _UI instanceof DataEdit;
	}

	public String ExecSaved(boolean isAdd) {
		return ExecSaved(isAdd?1:0);
	}
	
	public String ExecSaved(int isAdd) {
		// Empty when no Saved procedure is set. Otherwise, with Saved "P", item 42 and isAdd 1,
		// this gives "P(42, 1);".
		return this.T == null || Func.IsNullOrEmpty(this.T.Saved)	? "" : 
			Func.Format("{0}({1}, {2});", this.T.Saved, _ItemId, isAdd);
	}
	
	public String ExecSaved() {
		// T must not be null here. Tables with a MODIFYID column get an audit update first, joined
		// to the Saved call by CRLF.
		return this.T.ContainsName("MODIFYID") ? 
			Func.Format("update {0} set modifyid={1}, modifytime=sysdate where id={2};\r\n{3}"
					, this.T.RealTable, _UserId, _ItemId, ExecSaved(0)) : 
					ExecSaved(0);
	}

	void DoSaved()throws Exception 
	{
		// Add mode assumes the UI is a DataEdit. Continue reopens it as a new blank record;
		// otherwise it reloads the saved record in edit mode.
		if(this._IsAdd) {
			// The continue checkbox is read when present.
			View v = this._UI.findViewById(R.id.btContinue);
			if(v instanceof CheckBox) {
				this._IsContinue = ((CheckBox)v).isChecked();
			}
			// refresh
			DataEdit edit = (DataEdit)this._UI;
			// The screen takes the continue flag and parent before refreshing.
			edit.IsContinue = this._IsContinue;
			edit.PB = this._PB;
			
			if(this._IsContinue) {
				edit.ItemId = 0;
				edit.IsAdd = true;
			} else {
				edit.ItemId = this._ItemId;
				edit.IsAdd = false;
			}
			edit.DoRefresh();
		}
		else if(this._SubTables != null) {
			// Only subtables marked Ones that already have a builder are saved.
			for(SubTable sub : this._SubTables) {
				if(sub.Ones) {
					if(sub.B != null) 
						sub.B.DoSave();
				}
			}
		}
	}

	/**
	 * Has no effect.
	 */
	public void FocusRow() {
	}

	/**
	 * Clears and focuses the SKU box for the next scan.
	 */
	public void FocusSku() {
		if (this.txSku != null) {
			this.txSku.setText("");
			this.txSku.requestFocus();
		}
	}

	public int SelId() {
		List<Integer> ids = this.SelIds();
		// -1 means nothing is selected.
		return ids.size() > 0 ? ids.get(0) : -1;
	}

	public List<Integer> SelIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Grid position of a single selection, or -1.
		int one = grid.SelPos();
		// A valid single-selection position takes precedence over the grid's multi-selection.
		if(one > -1 && one < this._rows.length) {
			ids.add(this._rows[one].getInt("ID"));
		}
		else {
			// Multi-selection ids come straight from the grid.
			for (long id : grid.SelIds()) 
				ids.add(Func.ConvertInt(id));
		}
		return ids;
	}

	public int SelPos() {
		List<Integer> ids = this.SelPoss();
		return ids.size() > 0 ? ids.get(0) : -1;
	}

	public List<Integer> SelPoss() {
		List<Integer> ids = new ArrayList<Integer>();
		// Same precedence as SelIds, returning positions.
		int one = grid.SelPos();
		if(one > -1 && one < this._rows.length) {
			ids.add(one);
		}
		else {
			SparseBooleanArray arr = grid.SelPoss();
			for (int k = 0; k < arr.size(); k++) {
				// The array can hold false entries for positions that were unchecked, so only true
				// values count.
				if (arr.valueAt(k))
					ids.add(arr.keyAt(k));
			}
		}
		return ids;
	}

	/*
	 * 当前选择行
	 */
	public DataRow[] SelectCheck() {
		// Copies the selected rows from _rows.
		List<Integer> list = SelPoss();
		DataRow []drs = new DataRow[list.size()];
		int i = 0;
		for(int pos : list) {
			// Positions index straight into _rows, so they must come from the current rows.
			drs[i++] = _rows[pos];
		}
		return drs;
	}
	
	/**
	 * 当前行对象
	 */
	public DataRow ActiveRow() {
		// Needs a selection. With none, SelPos is -1 and the index throws.
		return this._rows[SelPos()];
	}

	public String ActiveDisp() {
		// Returns "" when there are no rows, no valid selection or no display key column. The key
		// column is mapped to its query alias through _sqlls.
		return (this._rows == null
				|| SelPos() < 0
				|| SelPos() >= this._rows.length
				|| this.T.DispKeyCol() == null) ? "" :
					ActiveRow()
						.get(this._sqlls.get(this.T.DispKeyCol())).toString();
	}


	/**
	 * Same as SelId.
	 */
	public int ActiveId() {
		return SelId();
	}

	/**
	 * 当前行ID的字符串形式
	 */
	public String ActiveIndex() {
		// -1 as text when nothing is selected.
		return "" + SelId();
	}

	
	/**
	 * Opens the selected record for edit, with this builder's parent.
	 */
	public Intent OpenEdit() {
		return OpenEdit(this.T.ID, SelId(), false);
	}

	public Intent OpenEdit(int tableId, int id) {
		return OpenEdit(tableId, id, false);
	}
	
	
	/**
	 * Passes on this builder's parent, not this builder.
	 */
	Intent OpenEdit(int tableId, int id, boolean isAdd)
	{
		return
		OpenEdit(tableId, id, isAdd, this._PB);
	}
	
	/**
	 * Opens with no cascade filter.
	 */
	public Intent OpenEdit(int tableId, int id, boolean isAdd, Builder pb) 
	{
		return
		OpenEdit(tableId, id, isAdd, "", pb)	;
	}
	/**
	 * 
	 * @param pb 打开编辑，某些链接打开，不应该设成主编辑，因此要当前的pb单独传入
	 */
	public Intent OpenEdit(int tableId, int id, boolean isAdd, String cascade, Builder pb) {
		// Table id 0 opens nothing and shows no message.
		if (tableId == 0)
			return null;
		Intent intent = null;
		try {
			// The target table comes from the loaded tables.
			Table t = this.TS.get(tableId);
			// With id <= 0 and isAdd false, nothing opens and null is returned.
			if (id > 0 || isAdd) {
				if(t.TableName.endsWith("VIEW") && t.ContainsName("DOCTYPE")) {
					/*
					 * 多种材料单据，虚拟视图。编辑
					 */
					String tb;
					if(id == 0) {
						tb = t.TableName.replace("VIEW", "");
					}
					else {
						// F1 of the active row names the real table.
						tb = this.ActiveRow().get("F1");
					}
					// The item id handed on is this id divided by 10 with integer division, e.g.
					// 1234 becomes 123. A new record (id 0) takes its table name from this view's
					// name with "VIEW" removed; an existing one reads it from column F1 of the
					// active row.
					return OpenEdit(this.TS.get(tb).ID, id/10, isAdd, pb);
				}
				else if(t.Memo.toUpperCase().equals("EDITVIEW")) {
					// EDITVIEW tables hold a table id and document id per row; the edit opens that
					// document with no parent.
					String tb = _DB.ExecuteScalarStr("select REALTABLE from systable where id=:1", tableId);
					DataRow dr = _DB.ExecuteDataRowStr("select TABLEID,DOCID from " + tb + " where id=:1", id);
					return OpenEdit(dr.getInt("TABLEID"), dr.getInt("DOCID"), isAdd, null);
				}
				else if(this.T.IsStyleMode() && Const.STYLEMATRIX) {
					// Drops the last 5 characters of RealTable, e.g. a 12-character name keeps its
					// first 7. Throws if RealTable is shorter than 5 characters.
					String wtb = this.T.RealTable.substring(0, this.T.RealTable.length() - 5);
					// Finds the style of the record's SKU and opens the style matrix instead.
					String style = _DB.ExecuteScalarStr("select b.style from " + wtb + " a, defstyle b, defsku c where a.id=:1 and a.skuid=c.id and c.styleid=b.id", id);
					OpenMatrix(style, null);
					return null;
				}
				// Arguments for the edit screen.
				intent = new Intent(this._UI.getContext(), DataEdit.class);
				Bundle args = new Bundle();
				args.putInt("TableId", tableId);
				args.putInt("ItemId", id);
				args.putInt("IconId", this._UI.GetIconId());
				args.putBoolean("IsAdd", isAdd);
				args.putString("Cascade", cascade);
				intent.putExtras(args);
				// Set before the edit screen is started, and overwritten by every later edit
				// opened from any builder.
				PBX = pb;
				// Request code 2 is the same code UIClose passes to SetResultClose.
				OpenChild(intent, 2);
			}
		} catch (Exception e) {
			// Any failure while resolving or opening is reported here and turns the result into
			// null.
			this._UI.ShowWarning(e);
			intent = null;
		}
		return intent;
	}

	/**
	 * Opens without a close callback.
	 */
	public void OpenChild(Intent frm, int code) {
		OpenChild(frm, code, null);
	}

	public void OpenChild(Intent intent, int code, Delegate closed) {
		// Every call replaces the close delegate; passing null clears the previous one.
		this.OpenChildClosed = closed;
		// The screen is given this builder before the child starts.
		_UI.SetBuilder(this);
		_UI.StartActivityForResult(intent, code);
	}

	/**
	 * The screen builds and opens the child from the key and value pairs.
	 */
	public void OpenChild(Class<?> cls, int code, String[] keys,
			Object... vals) {
		_UI.SetBuilder(this);
		_UI.OpenChild(cls, code, keys, vals);
	}


	/**
	 * Page data from the last search.
	 */
	public DataTable DataTable() {
		return _dataTable;
	}

	/**
	 * Summary row from the last full search.
	 */
	public DataRow DataSum() {
		return _dataSum;
	}

	/**
	 * Dispatches by screen type, then by view id.
	 */
	@Override
	public void onClick(View v) {
		try {
			// The tag is the button text.
			final String text = Func.ConvertStr(v.getTag());
			if (IsDataList()) {
				switch (v.getId()) {
				// Toolbar views use drawable resource ids as their view ids. Their tag holds the
				// button text used in prompts and batch actions.
				case R.drawable.bt_close:
					this._UI.Close();
					break;
				case R.drawable.bt_delete:
				case R.drawable.bt_recycle:
					DoBatch(text, ActionType.Delete);
					break;
				case R.drawable.bt_export:
				case R.drawable.bt_impanti:
				case R.drawable.bt_others:
					_othersMenu.show();
					break;
				case R.drawable.bt_flow:
					DoFlow();
					break;
				case R.drawable.bt_insert:
					OpenEdit(this.T.ID, 0, true);
					break;
				case R.drawable.bt_revert:
					DoBatch(text, ActionType.Revert);
					break;
				case R.drawable.bt_search:
					this._UI.KeyboardHide();
					if (Func.IsPad) {
						ReSearch();
						break;
					}
					ShowSearch(true);
					break;
				case R.drawable.bt_submit:
					DoBatch(text, ActionType.Submit);
					break;
				case R.drawable.bt_unsubmit:
					DoBatch(text, ActionType.Unsubmit);
					break;
				case R.drawable.bt_update:
					OpenEdit();
					break;
				default:
					break;
				}
			} else if (this._UI instanceof Selector) {
				// Selectors hide the keyboard before any button.
				this._UI.KeyboardHide();
				switch (v.getId()) {
				case R.drawable.bt_close:
					this._UI.Close();
					break;
				case R.drawable.bt_scan:
					DoScan(false);
					break;
				case R.drawable.bt_search:
					SelectorDone();
					break;
				case R.drawable.bt_select:
					Select();
					break;
				case R.drawable.bt_selectall:
					SelectAll();
					break;
				default:
					break;
				}
			} else if (this._UI instanceof DataEdit) {
				// Edit buttons return directly, except the two that fall through to DoSkuAdd.
				switch (v.getId()) {
				case R.drawable.bt_close:
					UIClose();
					return;
				case R.drawable.bt_delete:
				case R.drawable.bt_recycle:
					DoDelete(text);
					return;
				case R.drawable.bt_flow:
					DoFlow();
					return;
				case R.drawable.bt_others:
					_othersMenu.show();
					return;
				case R.drawable.bt_refresh:
					((DataEdit) this._UI).DoRefresh();
					return;
				case R.drawable.bt_revert:
					DoRevert();
					return;
				case R.drawable.bt_save:
					DoSave(null);
					return;
				case R.drawable.bt_submit:
					this._UI.ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// When the record can be saved, submit runs only from the save
								// callback, so it happens after the save finishes.
								if (Builder.this.canSave) {
									Builder.this.DoSave(new Delegate() {
										@Override
										public void Do() throws Exception {
											Builder.this.DoSumbit(text);
										}
									});
								} else {
									Builder.this.DoSumbit(text);
								}
							} catch (Exception ex) {
								Builder.this._UI.ShowWarning(ex);
							}
						}
					}, "确认要{0}吗?", text);
					return;
				case R.drawable.bt_submitprint:
					DoSubmitPrint(text);
					return;
				case R.drawable.bt_unsubmit:
					DoUnsumbit(text);
					return;
				case R.id.toolCond:
					ReSearch();
					return;
				case R.id.toolInsert:
				case R.id.scanInsert:
					// SKU tables open a matrix and material tables the material matrix.
					if (this.T.IsSkuMode()) {
						if (Const.SKU_FIRST()) {
							OpenMatrixSku();
							return;
						}
						OpenMatrix();
						return;
					}
					if (this.T.IsMatMode()) {
						OpenMatrixMat();
						return;
					}
					// Tables that are neither SKU nor material mode open a blank edit. Tables
					// ending in DTRAT and DEFBOXSRAT go to the rate matrix instead.
					if (!this.T.TableName.endsWith("DTRAT") && !this.T.TableName.equals("DEFBOXSRAT")) {
						OpenEdit(this.T.ID, 0, true, this._UI.B());
						return;
					}
					OpenMatrixRat();
					return;
				case R.id.toolDelete:
					DoBatch(text, ActionType.Delete);
					return;
				case R.id.scanDrop:
					ScanDrop((View) this.txSku.getParent(), GetSku());
					return;
				case R.id.scanSkuAdd:
					// Only scanSkuAdd and ckMatrix break out of this switch. Every other case
					// returns, so only these two reach DoSkuAdd after the switch.
					break;
				case R.id.scanScanBatch:
					DoScan(true);
					return;
				case R.id.ckMatrix:
					// Only this checkbox and scanSkuAdd break out of the switch, so toggling it
					// also refreshes the page and runs DoSkuAdd.
					Const.HEAD_GRID_DT(((CheckBox) _Navi.findViewById(R.id.ckMatrix)).isChecked());
					this._PB.onPageSelected();
					break;
				case R.id.toolMatrix:
					// Saves the style-matrix preference.
					Const.STYLEMATRIX = ((CheckBox) _Navi.findViewById(R.id.toolMatrix)).isChecked();
					return;
				case R.id.scanScan:
					DoScan(false);
					return;
				default:
					// 子表标签切换
					if (v.getTag() instanceof SubTable) {
						// The sub-table label's id is its page index.
						_vpTab.setCurrentItem(v.getId());
					}
					return;
				}
				DoSkuAdd();
			} else if (IsDataCube()) {
				// Cube screens handle their own ids.
				CubeClick(v.getId());
			} else if (IsDataBI()) {
				// BI search runs at once on tablets and opens the search page on phones.
				switch (v.getId()) {
				case R.id.btBISearch:
					if (Func.IsPad) {
						((DataBI) this._UI).DoSearch();
						break;
					}
					ShowSearch(true);
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			this._UI.ShowWarning(ex);
		}
	}

	public void UIClose() {
		if (this._UI instanceof DataEdit) {
			// Returns the item and table ids as strings with result code 2.
			this._UI.SetResultClose(2, "" + ((DataEdit) this._UI).ItemId,
					"" + ((DataEdit) this._UI).TableId);
		} else {
			this._UI.Close();
		}
	}

	/**
	 * Confirms, then saves (when allowed), submits and prints the record.
	 */
	void DoSubmitPrint(final String text) {
		this._UI.ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Print runs only after submit succeeds.
					if (Builder.this.canSave) {
						Builder.this.DoSave(new Delegate() {
							@Override
							public void Do() throws Exception {
								Builder.this.DoSumbit(text, new Delegate() {
									@Override
									public void Do() throws Exception {
										Builder.this.DoPrint(Builder.this._ItemId);
									}
								});
							}
						});
					} else {
						Builder.this.DoSumbit(text, new Delegate() {
							@Override
							public void Do() throws Exception {
								Builder.this.DoPrint(Builder.this._ItemId);
							}
						});
					}
				} catch (Exception ex) {
					Builder.this._UI.ShowWarning(ex);
				}
			}
		}, "确认要{0}吗?", text);
	}

	/**
	 * The screen is given this builder before scanning starts.
	 */
	public void DoScan(Boolean isBatch) {
		this._UI.SetBuilder(this);
		if (isBatch) {
			// Batch mode keeps this builder in the static ScanBatchB.
			ScanBatchB = this;
			Func.DoScan(this._Context, true);
		} else {
			Func.DoScan(this._Context);
		}
	}

	/**
	 * Puts the code in the SKU box, adds it and returns the scan result row.
	 */
	public DataRow DoScanedBatch(String sku) throws Exception {
		DataRow row = null;
		try {
			if (this.txSku != null) {
				this.txSku.setText(sku);
			}
			row = DoSkuAddOne(sku);
		} catch (Exception ex) {
			// The failure sound plays before the exception is rethrown.
			Func.Ding(false);
			Func.ThrowExp(ex);
		}
		return row;
	}

	/**
	 * Shows the style in the SKU box and opens its matrix, then clears the box.
	 */
	public void DoScanedStyle(String style) throws Exception {
		try {
			if (this.txSku != null) {
				this.txSku.setText(style);
			}
			if (!Func.IsNull(style)) {
				OpenMatrix(style, new Delegate() {
					@Override
					public void Do() throws Exception {
						Builder.this.FocusSku();
					}
				});
			} else {
				// An empty style only plays a sound and clears the SKU field for the next scan.
				Func.Ding(true);
				FocusSku();
			}
		} catch (Exception ex) {
			Func.Ding(false);
			Func.ThrowExp(ex);
		}
	}

	/**
	 * Other screens send the code to the SKU box and add it.
	 */
	public void DoScaned(String sku) throws Exception {
		if (this._UI instanceof Selector) {
			// In a selector the scanned code goes to the key field and runs the search.
			this._txKey.requestFocus();
			this._txKey.setText(sku);
			SelectorDone();
		} else if (this.txSku != null) {
			this.txSku.requestFocus();
			this.txSku.setText(sku);
			DoSkuAdd();
		}
	}

	/**
	 * Scans go to the current sub-table's builder.
	 */
	public void DoScanedEdit(String sku) throws Exception {
		// Needs the current subtable to have a builder with a SKU field, i.e. the scan tab is
		// active.
		if (this._SubTable != null && this._SubTable.B != null && this._SubTable.B.txSku != null) {
			this._SubTable.B.DoScaned(sku);
		} else {
			ShowWarning("请切换到扫码标签页");
		}
	}

	/*控制*/
    
	/*设置条码框*/
	public void SetSku(View tx,boolean isDTB) {
		// Sets up the SKU box: upper-case input, Enter adds, long press sets the multiplier.
		txSku = (EditText)tx;
		Func.ToUpperZH(txSku);
		txSku.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txSku.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	      {
	      		boolean rst = false;
	      		// Enter runs DoSkuAdd; other key events are consumed only when they are an Enter
	      		// key-down.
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
    // Shows the multiplier when above 1.
    if(Const.SCAN_MULTI()>1)
    	txSku.setHint("倍数*"+Const.SCAN_MULTI());
    // A long press asks for a multiplier: 3 shows "倍数*3", 1 clears the hint, and less than 1
    // warns.
    txSku.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				_UI.ShowInput(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog d = (AlertDialog) dialog;
						EditText e = (EditText) d.findViewById(1);
						// Text that does not convert gives 1.
						int n = Func.ConvertInt(e.getText().toString(), 1);
						if (n>1) {
							txSku.setHint("倍数*"+n);
						} else if (n == 1) {
							txSku.setHint("");
						} else {
							_UI.ShowWarning("倍数不能小于1");
						}
						// Only values of 1 or more are saved.
						if (n >= 1)
							Const.SCAN_MULTI(n);
					}
				},FormBase.ShowNumber, Func.ConvertStr(Const.SCAN_MULTI()),"请输入倍数");
				return true;
			}
		});
    // Matrix boxes use the general smart-input setting; others use the SKU one.
    if(isDTB ? Const.SmartInput() : Const.SmartInputSku())
    	txSku.addTextChangedListener(textWatcher);		// 智能识别
	}
	
	/*初始化页面组件*/
	public void GetEditSubInit(View dtPage) throws Exception {
		/*查找页面组件*/
		_Main = (ViewGroup)dtPage.findViewById(R.id.plMainDt);
    // Finds the views of a detail tab page; _Tool here is the matrix scan bar.
    _Tool = (LinearLayout)dtPage.findViewById(R.id.plMatrix);
    _Navi = (LinearLayout)dtPage.findViewById(R.id.toolNavi);
    grid = (IListView)dtPage.findViewById(R.id.listViewEx);
    ImageViewEx toolInsert = null;
    ImageViewEx toolDelete = null;
    /*为基本工具条控件增加事件*/
    if(_Navi!=null) {
    	// Binds the condition combo and value box.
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
	  // Combo items follow _sqlls order, which GetSearchSql relies on.
	  if(toolCondKey!=null) {
	    for(Column c:_sqlls.keySet()) {
	    	toolCondKey.ItemsAdd(c.DispName);
	    }
	    toolCondKey.SelectedIndex(0);
	  }
		/*设置可用权限*/
    if(_PB==null || _PB.canSave || _PB.Always()) {
    	// Matrix and box-scan tables get the scan bar when the table can insert or update.
    	if((T.CanInsert() || T.CanUpdate()) 
    			&& _Tool!=null && (T.IsMatrix() || Const.BOXSCAN.contains(T.ID))) {
    		/*设置矩阵条码*/
    		_Tool.setVisibility(View.VISIBLE);
    		SetSku(_Tool.findViewById(R.id.scanSku));
    		// Box-scan tables ask for a box code.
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
	    	// The insert and delete buttons show only when the table allows them.
	    	if (T.CanInsert())
	    		toolInsert.setVisibility(View.VISIBLE);
	    	if(T.HasAct(ActionType.Delete))
	    		toolDelete.setVisibility(View.VISIBLE);
	    	// SetToolButton sets the view id to the image id, so the id is set back to toolDelete
	    	// for onClick.
	    	if(T.HasIsDel())
	    		SetToolButton(toolDelete, "作废", R.drawable.bt_recycle);
	    	else
	    		SetToolButton(toolDelete, "删除", R.drawable.bt_delete);
	    	// Restores the id that onClick matches.
	    	toolDelete.setId(R.id.toolDelete);
	    }    	
    }
    /*设置矩阵检索*/
    if(T.IsStyleMode()) {
    	// Style tables show the style-matrix toggle.
    	CheckBox ck = (CheckBox)_Navi.findViewById(R.id.toolMatrix);
  		ck.setVisibility(View.VISIBLE);
  		ck.setOnClickListener(this);
  		if(Const.STYLEMATRIX) {
  			ck.setChecked(true);
  		}    	    	
    }
    /*明细表头矩阵配置*/
    if(T.IsMatrix()) {
    	// Matrix tables show the matrix toggle.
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
		// Clears the current tab's builder so it is rebuilt; needs a sub-table tab to be current.
		int pos = _vpTab.getCurrentItem();
		_SubTables.opt(pos-1).B = null;
		onPageSelected(pos);
	}
	@Override
	public void onPageSelected(final int pos) {
		try {
			// Page 0 is the main page.
			if(pos==0) {
				_SubTable = null;
			}
			else {
				final int index = pos;
				final SubTable sub = _SubTables.opt(pos-1);
				_SubTable = sub;
				// Single-record tabs show edit panels; other tabs show a list or matrix.
				if(sub.Ones) {
	        /*数据不存在，加载数据*/					
					if(sub.B==null) {
						final Builder builder = this;
						new UserWait(_UI,new UserWaitRunAync(){
							@Override
							public boolean execute() throws Exception {
					    	// Cascade ties the child to this item, and this builder is its parent.
					    	sub.B = new Builder(_UI,sub.TableId,sub.FullName+"="+_ItemId,builder);
								DoLoad(sub.B.T.Loading);
					    	sub.B.T.ActionType_2 = sub.B.T.ActionType1;	// 构建界面
				    		// The child can save when this screen can, unless the sub-table
				    		// forbids it.
				    		sub.B.canSave = canSave;
				    		if(sub.NotSave)
				    			sub.B.canSave = false;
								// Loads the child's record or defaults.
								sub.B.GetEditSql(_ItemId);
								return true;
							}
							@Override
							public void failure() { }
							@Override
							public void success() throws Exception {
								// The page is found by the tag set in GetEditInitMI.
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
								// Existing single-record tabs reload only when they have a loading
								// statement.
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
						// List tabs build their child builder once.
						final Builder builder = this;
						new UserWait(_UI,new UserWaitRunAync(){
							@Override
							public boolean execute() throws Exception {
								// Rows marked by the sub-table's IsDel column are excluded.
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
								// Removes any view left from before.
								if(v.getChildCount()>0) v.removeAllViews();
								/*增加明细表头矩阵配置*/
					    	if(Const.HEAD_GRID_DT() && sub.B.T.IsMatrix() && sub.B.T.TableName.endsWith("DT")) {
					    		// Matrix detail tables show the head grid instead of a list.
					    		View dtPage = _UI.Inflater(Func.IsPad?R.layout.dataedit_hd_main:R.layout.dataedit_mi_main, null);
					    		v.addView(dtPage);
					    		// DT makes MatrixShowData in this builder show the sub-table.
					    		DT = sub.B.T;sub.IsMatrix = true;
					    		GetEditInitHeadGrid(dtPage,true);
					    	}
					    	else {
					    		// Otherwise the detail list is built and searched.
					    		View dtPage = _UI.Inflater(Func.IsPad?R.layout.dataedit_hd_dt:R.layout.dataedit_mi_dt, null);
					    		v.addView(dtPage);
					    		sub.B.GetEditSubInit(dtPage);
					    		sub.B.DoSearch();
					    	}
							}
			    	});
					}
					else if(!sub.IsMatrix) {
						// An existing list tab re-searches; a matrix tab does not reload here.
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
  	// Redraws the single-record tab: a scroll view holding edit panels.
  	v.removeAllViews();
  	ScrollView scroll = new ScrollView(_Context);
  	scroll.setVerticalScrollBarEnabled(true);
  	v.addView(scroll);
  	ViewGroup p;
  	// Tablets use absolute layout for Locate; phones stack panels.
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
    // Builds [condition, readable text, aliases used] from the search panels.
    List<String> cls = new ArrayList<>(); //查询的栏位，NULL的时候不加
    List<String> cls2 = new ArrayList<>();
    List<String> tbs = new ArrayList<>(); //查询的表
    for(PanelEx p:_SearchPanels) {
    	List<String> s = p.GetSearchSql(_sqlfk);
    	if(!s.get(0).equals("")) {
    		cls.add(s.get(0));
    		cls2.add(s.get(1));
    		// The alias is the text before the first dot, with line breaks and leading "("
    		// removed: "(t2.CODE='X')" gives "t2".
    		String q = Func.TrimStart(Func.Split(s.get(0), ".")[0].replace("\r\n", ""), "(");
    		if(!q.equals(T.TableName))
    			tbs.add(q);
    	}
    }
    // No condition becomes "1=1".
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
		// Returns the selection to the caller screen with result code 1.
		if(SelIds().size()==0) {
    	return this._UI.ShowMessage("请选择查询的数据");
    }
    String SQL,SQLX;
  	// Multi-select returns a subquery of ids; single select returns the id and its display.
  	if(_UI.GetArgFlg("Multi")) {
  		List<String> Ss = new ArrayList<>();
  		List<String> Ds = new ArrayList<>();
  		// Alias of the display key column.
  		String s= _sqlls.get(T.DispKeyCol());// 显示栏
  		for(int i:SelPoss()) {
  			Ss.add(_rows[i].get("ID"));Ds.add(_rows[i].get(s));
  		}
  		// E.g. "T.ID IN (5,9)".
  		SQL = T.TableName+".ID IN ("+Func.Join(Ss)+") ";
  		SQLX = "包含("+Func.Join(Ds)+")";
  		/* 生成VIEW的语句 */
			String sqlls = "";String sqlll = "";
			/*Cascade 表示透传 并发选择重要值，数量大于1的该值*/
			String Cascade = _UI.GetArg("Cascade");
			// The caller's cascade filter is added.
			if(!Func.IsNullOrEmpty(Cascade))
				sqlll = " AND "+Cascade;
			SQL = Func.Format("SELECT {0}.ID FROM {1} {2} WHERE {3} {4} AND ({5})", 
	  			T.TableName,T.AliasName(),sqlls,T.CIDFilter,sqlll,SQL);
	  	if(!Func.IsNullOrEmpty(AllFilter())) {
	  		boolean isWhere = false;
	  		// An exists(table(…)) filter is not added when PBX is a list or selector.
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
  		// The id and the display text of the selected row.
  		SQL = Func.ConvertStr(SelId());
  		SQLX = ActiveDisp();
  	}
  	_UI.SetResultClose(1, SQL, SQLX);
    return true;
	}
	/*选择全部*/
	public void SelectAll() throws Exception {
		// Returns every row matching the current search as a subquery.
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
		// Only joins used by the conditions are added.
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
		// Edit screens switch to the flow run record; lists open it for one selected row.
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
	




	// 批量执行选中记录的删除/提交/撤销/还原/冲账
	public boolean DoBatch(final String actName, final ActionType act)
	{
		// Confirms, then runs the action for every selected id in one block.
		final List<Integer> drs = SelIds();
		if (drs == null || drs.size() == 0)
		{
			return ShowWarning("请选中要" + actName + "的纪录");
		}

		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					DoBatch();
				}
                catch (Exception ex)
				{
					ShowWarning(ex);
				}
			}

			// Builds per-id PL/SQL for the action, runs it, and re-searches even on failure.
			boolean DoBatch() throws Exception
			{
				// E.g. "5,9,12", bound as :p1.
				final String ids = Func.JoinInt(drs);

				final List<String> exec = new ArrayList<String>();
				String filter = T.ViewFilter();
				// Sets v_id and the action label used in error text.
				exec.add(Func.Format("select id, ' {0}异常：' into v_id, v_act from {1} where id=g.id {2};", actName, T.RealTable, filter));
				// Anti-import skips the update statement.
				if (act != ActionType.ImpAnti)
					exec.add(T.UpdateSQL());
				// Loads the status only when the table limits by status.
				if (T.StatusLimit())
					exec.add(Func.Format("select {0} into v_status from {1} where id=g.id {2};", T.StatusColumnName(), T.RealTable, filter));
				if (T.HasIsDel())
					exec.add(Func.Format("select isdel into v_isdel from {0} where id=g.id {1};", T.RealTable, filter));

				// Adds the checks and statements for the chosen action.
				switch (act)
				{
				case Delete:
					if (T.HasIsDel())
						exec.add(Func.Format("if v_isdel=1 then\r\ngeterr('已作废，不能{1}！');end if;", T.RealTable, actName));

					if (T.StatusLimit())
						exec.add(Func.Format("if v_status>={0} then\r\ngeterr('单据已提交，不能{1}！');end if;", T.SubmitValue(), actName));
					// The table's recycle procedure runs before deletion.
					if (!Func.IsNullOrEmpty(T.Recycle))
						exec.add(T.Recycle + "(g.id);");
					// Soft delete marks ISDEL; hard delete removes the row.
					exec.add(Func.Format(T.HasIsDel() ? "update {0} set isdel=1 where id=g.id;" : "delete from {0} where id=g.id;", T.RealTable));

					// Hard delete also removes the row's MS rows.
					if (!T.HasIsDel() && T.IsMS())
					{
						exec.add(Func.Format("delete from {0}MS where DTid=g.id;", T.RealTable));
					}
					break;

				case Submit:
					if (T.HasIsDel())
						exec.add(Func.Format("if v_isdel=1 then\r\ngeterr('已作废，不能{1}！');end if;", T.RealTable, actName));

					if (T.StatusLimit())
						exec.add(Func.Format("if v_status!={0} then\r\ngeterr('状态为 {1} 才能{2}！');end if;", T.SubmitLast(), T.GetStatusName(T.SubmitLast()), actName));

					// 提交存储过程
					if (Func.IsNullOrEmpty(T.Submit))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					// Submit procedures invoked by name on the builder need an open record.
					if (T.Submit.endsWith("()"))
						return ShowWarning("请打开单据后提交！");

					// ":2" procedures also take the user id.
					String submit = T.Submit;
					if (submit.endsWith(":2"))// 带入用户ID
					{
						exec.add(Func.Format("{0}(g.id, {1}, '');", submit.replace(":2", ""), _UserId));
					}
					else
					{
						exec.add(Func.Format("{0}(g.id, '');", submit));
					}
					break;

				case Unsubmit:
					if (T.StatusLimit())
						exec.add(Func.Format("if v_status!={0} then\r\ngeterr('状态为 {1} 才能{2}！');end if;", T.SubmitValue(), T.GetStatusName(T.SubmitValue()),
								actName));

					// 撤销存储过程
					if (Func.IsNullOrEmpty(T.Unsubmit))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					String Unsubmit = T.Unsubmit;
					if (Unsubmit.endsWith(":2"))// 带入用户ID
					{
						exec.add(Func.Format("{0}(g.id, {1}, '');", Unsubmit.replace(":2", ""), _UserId));
					}
					else
					{
						exec.add(Func.Format("{0}(g.id, '');", Unsubmit));
					}
					break;

				case Revert:
					exec.add(Func.Format("update {0} set isdel=0 where id=g.id;", T.RealTable));
					break;

				case ImpAnti:
					// 冲账存储过程
					if (Func.IsNullOrEmpty(T.Import))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					exec.add(T.Import + "(g.id, " + _UserId + ", '');");
					break;
				default:
					break;
				}

				// The parent's Saved call runs after the loop.
				String save = "";
				if (_PB != null)
					// 父表保存
					save = _PB.ExecSaved(0);

				// Plain hard deletes of matrix DT rows use one dynamic delete.
				boolean isDt = act == ActionType.Delete && T.IsMatrix() && T.RealTable.endsWith("DT") && (!T.HasIsDel()) && Func.IsNull(T.Recycle);
				// Each id runs inside its own savepoint; a failure rolls back that id and adds its
				// error text.
				final String sql = isDt ? Func.Format("declare \r\nv_sql clob;\r\nbegin\r\nv_sql :='delete from {0} where id in ('||:p1||')';\r\nexecute immediate v_sql;\r\n{1} --父表SAVE\r\n:r_out := '';\r\nend;", T.RealTable, save)

						: Func.Format(
								"declare \r\nv_ids clob;\r\nv_err clob;\r\nv_id number(10);\r\nv_doc nvarchar2(100);\r\nv_act nvarchar2(100);\r\nv_status number(10);\r\nv_isdel number(1);\r\nbegin\r\nv_ids := :p1;\r\nfor g in (select id from table(getsplit(v_ids))) loop\r\nBEGIN\r\n    savepoint a;\r\n    {0}\r\nEXCEPTION\r\n   WHEN OTHERS THEN\r\nrollback to a;\r\nv_err := v_err || v_doc || v_act || substr(SQLERRM,12,100) || chr(13) || chr(10);\r\nEND;\r\nend loop;\r\n{1} --父表SAVE\r\n:r_out := v_err;\r\nend;",
								Func.JoinX(exec), save);

				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						// The block returns errors through r_out; none triggers the SMS hook.
						String msg = _DB.ExecuteScalarSql(sql, ids);
						if (Func.IsNull(msg))
							T.SmsTrig(act, ids);
						else
							Func.ThrowExp(msg);
						return true;
					}

					@Override
					public void success() throws Exception
					{
						// The list is searched again after success.
						DoSearch();
					}

					@Override
					public void failure()
					{
						DoSearch(); // 出错也刷新，因为部分成功部分失败
					}
				});

				return true;
			}

		}, "确定要 {0} 选中的 {1} 项？", actName, drs.size());
		return true;
	}


	/**
	 * Log insert template with {0} table id and {1} action text, cached per company and user.
	 */
	public static String AddLog()
	{
		String key = FormBase.CID + "," + FormBase.UserId;
		if (_addLog == null || !key.equals(_addLogKey))
		{
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into syslog(id,cid,tableid,action,masterid,docid,source,createid) values(get_seq('syslog'),");
			sql.append(FormBase.CID);
			// Quotes in the host text are doubled.
			sql.append(",{0},'{1}',getdocno({0},v_id),v_id,'" + Func.IPHost().replace("'", "''") + "',");
			sql.append(FormBase.UserId);
			sql.append(");\r\n");
			_addLog = sql.toString();
			_addLogKey = key;
		}
		return _addLog;
	}

	/**
	 * Log template with {0} table, {1} action and {2} message cut to 200 characters.
	 */
	public static String AddLog2()
	{
		String key = FormBase.CID + "," + FormBase.UserId;
		if (_addLog2 == null || !key.equals(_addLog2Key))
		{
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into syslog(id,cid,tableid,action,masterid,source,createid) values(get_seq('syslog'),");
			sql.append(FormBase.CID);
			sql.append(",{0},'{1}',substr('{2}',1,200),'" + Func.IPHost().replace("'", "''") + "',");
			sql.append(FormBase.UserId);
			sql.append(")");
			_addLog2 = sql.toString();
			_addLog2Key = key;
		}
		return _addLog2;
	}

	// 作废
	void DoDelete(final String text)
	{
		// Confirms and deletes or voids the open record, then closes.
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						List<String> exec = new ArrayList<String>();
						// The item id is bound to :p1.
						exec.add("v_id := :p1;");

						exec.add(T.UpdateSQL());

						// Submitted records cannot be voided.
						if (T.StatusLimit())
						{
							exec.add(Func.Format("select {0} into v_status from {1} where id=v_id;", T.StatusColumnName(), T.RealTable));
							exec.add(Func.Format("if v_status>={0} then\r\ngeterr('单据已提交，不能作废！');end if;", T.SubmitValue()));
						}

						if (!Func.IsNullOrEmpty(T.Recycle))
							exec.add(T.Recycle + "(v_id);");

						exec.add(Func.Format(T.HasIsDel() ? "update {0} set isdel=1 where id=v_id;" : "delete from {0} where id=v_id;", T.RealTable));

						if (!T.HasIsDel() && T.IsMS())
							exec.add(Func.Format("delete from {0}MS where dtid=v_id;", T.RealTable));

						// Voiding a flow record also recycles its flow.
						if (T.HasIsDel() && T.HasFlow())
							exec.add(Func.Format("flowrun_recycle({0},v_id,1);", T.ID));

						if (_PB != null)
							// 父表保存
							exec.add(_PB.ExecSaved(0));

						// Log tables are not logged.
						if (!T.TableName.endsWith("LOG"))
						{
							exec.add(Func.Format(AddLog(), T.ID, text));
						}

						// Declares the two variables the statements use.
						String sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", "v_id number(10);v_status number(10);", Func.JoinX(exec));

						_DB.ExecuteNonQueryStr(sql, _ItemId);
						return true;
					}

					@Override
					public void failure()
					{
					}

					@Override
					public void success() throws Exception
					{
						// Closes the screen after deletion.
						UIClose(); // 删除后退出界面
					}
				});

			}
		}, "确定要{0}吗？", text);
	}

	// 作废还原
	void DoRevert()
	{
		// Confirms, clears ISDEL, logs and refreshes.
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						String sql = "v_id := :p1;\r\n" + T.UpdateSQL();
						sql += "update {0} set isdel=0 where id=v_id;";
						sql += Func.Format(AddLog(), T.ID, "还原"); // 记录日志
						// {0} in the update becomes the real table name.
						sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", "v_id number(10);", Func.Format(sql, T.RealTable));

						_DB.ExecuteNonQueryStr(sql, _ItemId);
						return true;
					}

					@Override
					public void failure()
					{
					}

					@Override
					public void success() throws Exception
					{
						((DataEdit) _UI).DoRefresh();
					}
				});

			}
		}, "确定要还原吗？");
	}

	// 冲账
	public void DoImpAnti()
	{
		// Runs the anti-import procedure, then closes.
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					DoWhile(T.Import + "(v_id, " + _UserId + ",v_emit);", new Delegate()
					{
						@Override
						public void Do() throws Exception
						{
							UIClose();
						}
					});
				}
                catch (Exception e)
				{
					_UI.ShowWarning(e);
				}
			}
		}, "确定要冲账吗？");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param proc
	 *            存储过程，返回错误
	 * @throws Exception
	 */
	public void DoWhile(String proc) throws Exception
	{
		// Wraps proc in a block that returns errors in r_out, then runs it with no third
		// parameter.
		DoWhile(Func.Format("declare\r\n" + "v_emit  varchar2(255);\r\n" + "v_err   varchar2(512);\r\n" + "v_id    number(10);\r\n" + "begin\r\n" + "v_id := :p1;\r\n" + "v_emit := :p2;\r\n" + "begin\r\n" + "    savepoint a;\r\n"
				+ "    {0}      \r\n" + "EXCEPTION\r\n" + "    WHEN OTHERS THEN\r\n" + "    rollback to a;\r\n" + "    v_err := SQLERRM || substr(SQLCODE,-3);\r\n" + "end;\r\n"
				+ ":r_out := v_err;\r\n" + "end;", proc), "");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param proc
	 *            存储过程，返回错误
	 * @param Success
	 *            成功回调
	 * @throws Exception
	 */
	public void DoWhile(String proc, final Delegate Success) throws Exception
	{
		// Same wrapper with a success callback.
		DoWhile(Func.Format("declare\r\n" + "v_emit  varchar2(255);\r\n" + "v_err   varchar2(512);\r\n" + "v_id    number(10);\r\n" + "begin\r\n" + "v_id := :p1;\r\n" + "v_emit := :p2;\r\n" + "begin\r\n" + "    savepoint a;\r\n"
				+ "    {0}      \r\n" + "EXCEPTION\r\n" + "    WHEN OTHERS THEN\r\n" + "    rollback to a;\r\n" + "    v_err := SQLERRM || substr(SQLCODE,-3);\r\n" + "end;\r\n"
				+ ":r_out := v_err;\r\n" + "end;", proc), "", "", Success);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param p3
	 *            存储过程第三个参数
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3) throws Exception
	{
		// Runs without confirmed codes.
		DoWhile(sql, p3, "");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3, String emit) throws Exception
	{
		// Runs without callbacks.
		DoWhile(sql, p3, emit, null);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @param Success
	 *            成功回调
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3, String emit, final Delegate Success) throws Exception
	{
		// Runs without a failure callback.
		DoWhile(sql, p3, emit, Success, null);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @param Success
	 *            成功回调
	 * @param Failure
	 *            失败回调
	 * @throws Exception
	 */
	public void DoWhile(final String sql, final String p3, final String emit, final Delegate Success, final Delegate Failure) throws Exception
	{
		// Runs sql, asking confirmation for warning codes and retrying until no error is left.
		new UserWait(_UI, new UserWaitRunAync()
		{
			// The block's r_out.
			String rst = "";

			@Override
			public boolean execute() throws Exception
			{
				// Binds item id, confirmed codes and optional third parameter.
				if (Func.IsNullOrEmpty(p3))
					rst = _DB.ExecuteScalarSql(sql, _ItemId, emit);
				else
					rst = _DB.ExecuteScalarSql(sql, _ItemId, emit, p3);
				return true;
			}

			@Override
			public void success() throws Exception
			{
				// No message means success.
				if (Func.IsNull(rst))
				{
					if (Success != null)
						Success.Do();
				}
				else if (rst.length() >= 3)
				{
					// The last three characters are the code. A leading "ORA-20" has its first 10
					// characters cut, e.g. "ORA-20001:".
					final String code = rst.substring(rst.length() - 3);
					String errm = rst.substring(0, rst.length() - 3);
					if (errm.startsWith("ORA-20"))
						errm = errm.substring(10).trim();
					// Codes other than 000 ask to confirm and rerun with the code added to emit,
					// e.g. "" becomes "512,". Code 000 is raised as an error.
					if (!code.equals("000"))
					{
						_UI.ShowQuestion(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									DoWhile(sql, p3, (emit + code + ","), Success, Failure);
								}
                                catch (Exception ex)
								{
									_UI.ShowWarning(ex);
								}
							}
						}, errm);
					}
					else
						Func.ThrowExp(errm);
				}
				else
					Func.ThrowExp(rst);
			}

			@Override
			public void failure() throws Exception
			{
				if (Failure != null)
					Failure.Do();
			};
		});
	}

	// 撤销提交
	void DoUnsumbit(final String text)
	{
		// Confirms, runs the unsubmit procedure with logging, then refreshes.
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					if (Func.IsNullOrEmpty(T.Unsubmit))
						Func.ThrowExp("请先设置【" + text + "】存储过程！");
					String sql = T.UpdateSQL();

					String unsubmit = T.Unsubmit;
					if (unsubmit.endsWith(":2"))// 带入用户ID
						sql += Func.Format("{0}(v_id, {1}, v_emit);\r\n", unsubmit.replace(":2", ""), _UserId);
					else
						sql += Func.Format("{0}(v_id, v_emit);\r\n", unsubmit);
					
					sql += Func.Format(AddLog(), T.ID, text); // 记录日志

					DoWhile(sql, new Delegate()
					{
						@Override
						public void Do() throws Exception
						{
							((DataEdit) _UI).DoRefresh();
						}
					});
				}
                catch (Exception ex)
				{
					_UI.ShowWarning(ex);
				}
			}
		}, "确认要{0}吗？", text);
	}

    public void DoSumbit(String text) throws Exception
    {
        DoSumbit(text, null);
    }
    public void DoSumbit(String text, Delegate Submited) throws Exception
    {
        DoSumbit(T.Submit, text, Submited);
    }
    public void DoSumbit(String submit, String text, Delegate Submited) throws Exception {
        if (Func.IsNullOrEmpty(submit))
            Func.ThrowExp("请先设置【" + text + "】存储过程！");
        // A submit value ending in "()" is called by name as a method on this builder, with text
        // as its argument. Any other value is a procedure name added to the update SQL.
        if (submit.endsWith("()"))
            Func.InvokeEx(this, submit, text);
        else {
            String sql = T.UpdateSQL();
            // A ":2" suffix marks a procedure that also takes the user id. The suffix is stripped
            // first, so "P:2" with user 7 gives "P(v_id, 7, v_emit);".
            if (submit.endsWith(":2"))
                sql += Func.Format("{0}(v_id, {1}, v_emit);\r\n", submit.replace(":2", ""), _UserId);
            else
                sql += Func.Format("{0}(v_id, v_emit);\r\n", submit);
            sql += Func.Format(AddLog(), T.ID, text);
            DoWhile(sql, new Delegate() {
                @Override
                public void Do() throws Exception {
                    T.SmsTrig(ActionType.Submit, _ItemId);
                    // "批量提交" leaves the window open. Every other text closes it before Submited
                    // runs.
                    if (!"批量提交".equals(text))
                        UIClose();
                    if (Submited != null)
                        Submited.Do();
                }
            });
        }
    }
    public int StatusColor(DataRow dr) throws Exception {
        // Column aliases are looked up on the first call and reused for every later row.
        if (ColorArg == null)
        {
            ColorArg = new StatusColorArg();
            ColorArg.fxPick = GetFx("PICKED");
            ColorArg.fxReview = GetFx("REVIEWED");
            ColorArg.hasPick = !Func.IsNull(ColorArg.fxPick);
            ColorArg.hasReview = !Func.IsNull(ColorArg.fxReview);
            // isdel holds the select-list alias of ISDEL, or "" when the table has no such column.
            ColorArg.isdel = T.HasIsDel() ? _sqlls.get(T.get("ISDEL")) : "";
            ColorArg.hasIsDel = T.HasIsDel();
            // The comma appended to the name stops a shorter name from matching the start of a
            // longer entry, e.g. BUSBPUR against BUSBPURRET.
            ColorArg.isBuyer = ("BUSBPLAN,BUSBPUR,BUSBPURRET,".contains(T.TableName + ","));
            ColorArg.fx = GetFx("STATUS");
        }
        // clr starts black; i stays 0, so the review status list is loaded in each branch that
        // needs it.
        int s, clr = Color.BLACK;
        int i = 0;
        // With no status column position, only deleted rows get a colour and all other rows stay
        // black.
        if (clrPos <= 0) {
            if (ColorArg.hasIsDel && ColorArg.hasIsDel && Func.ConvertFlg(dr.get(ColorArg.isdel)))
                clr = Const.DELETE;
        } else {
            StatusDt.StatuseDts ssView = null;
            if (ColorArg.isBuyer || T.ID == 182 || T.ID == 150) {
                // s is the status at which the colour comes from the column at clrPos. It is 2 for
                // tables 182 and 150 and 1 for the buyer tables. A status below s keeps black.
                s = (T.ID == 182 || T.ID == 150) ? 2 : 1;
                int bstatus = Func.ConvertInt(dr.opt(clrPos));
                int status = Func.ConvertInt(dr.get(ColorArg.fx));
                if (status == s)
                    clr = T.GetStatusColor(bstatus);
                else if (status > s)
                    clr = T.get("STATUS").Status().Children.GetByVal(status).StatusColor;
                // The deleted colour is applied last, so it overrides any status colour.
                if (ColorArg.hasIsDel && Func.ConvertFlg(dr.get(ColorArg.isdel)))
                    clr = Const.DELETE;
            } else {
                int state = Func.ConvertInt(dr.opt(clrPos));
                // For state 2, a review column takes priority over a pick column.
                if (ColorArg.hasReview && state == 2) {
                    if (i == 0) {
                        ssView = T.get("REVIEWED").Status().Children;
                    }
                    clr = ssView.GetByVal(Func.ConvertInt(dr.get(ColorArg.fxReview))).StatusColor;
                }
                else if (ColorArg.hasPick && state == 2) {
                    int picked = Func.ConvertInt(dr.get(ColorArg.fxPick));
                    // A picked value of 2 gives red and 4 gives argb(255,255,0,128). Other values
                    // fall back to the state colour.
                    if (picked == 2)
                        clr = Color.RED;
                    else if (picked == 4)
                        clr = Color.argb(255, 255, 0, 128);
                    else
                        clr = T.GetStatusColor(state);
                }
                else
                    clr = T.GetStatusColor(state);
                if (ColorArg.hasIsDel&&Func.ConvertFlg(dr.get(ColorArg.isdel)))
                    clr = Const.DELETE;
            }
        }
        return clr;
    }
    /**
     * The name is matched upper-cased. The result is "" when the table lacks the column or the
     * query does not select it.
     */
    public String GetFx(String name) {
        name = name.toUpperCase();
        if (!T.ContainsName(name)) return "";
        if (!_sqlMp.containsKey(name)) return "";
        return _sqlMp.get(name);
    }
    /**
     * Opens the matrix with no style.
     */
    public void OpenMatrix() {
        OpenMatrix("", null);
    }
    void OpenMatrix(String style, Delegate closed) {
        Intent intent = new Intent(_UI.getContext(), MatrixGrid.class);
        Bundle args = new Bundle();
        args.putString("Style", style);
        // A parent passes its table and item.
        if (_PB != null) {
            args.putInt("TableId", _PB.T.ID);
            args.putInt("ItemId", _PB._ItemId);
        }
        intent.putExtras(args);
        // PBX holds the builder that opened the child, and each open overwrites it.
        PBX = this;
        OpenChild(intent, 3, closed);
    }
    public void OpenMatrixMat() {
    }
    /**
     * Opens the rate matrix with no style.
     */
    public void OpenMatrixRat() {
        OpenMatrixRat("", null);
    }
    public void OpenMatrixRat(String style, Delegate closed) {
        Intent intent = new Intent(_UI.getContext(), MatrixRat.class);
        Bundle args = new Bundle();
        args.putString("Style", style);
        if (_PB != null) {
            args.putInt("TableId", _PB.T.ID);
            args.putInt("ItemId", _PB._ItemId);
        }
        intent.putExtras(args);
        PBX = this;
        OpenChild(intent, 3, closed);
    }
    /**
     * Opens the SKU-first matrix.
     */
    public void OpenMatrixSku() {
        Intent intent = new Intent(_UI.getContext(), MatrixSku.class);
        PBX = this;
        OpenChild(intent, 3);
    }
    /**
     * _ItemId is set before the query runs. Only real columns present in the select list are
     * filled.
     */
    public DataRow PosSetEdit(int id) throws Exception {
        _ItemId = id;
        DataRow data = _DB.ExecuteDataRowStr(EditSql, _ItemId);
        for (PanelEx pl : _editPanels)
        {
            Column col = pl.C;
            if (col.IsReal() && _sqlls.containsKey(col))
            {
                String fn = _sqlls.get(col);
                pl.SetEdit(data.get(fn));
            }
        }
        return data;
    }

    /**
     * Returns the panel for a column name, or null.
     */
    public PanelEx GetPanel(String columnName)
    {
        PanelEx pl;
        Column c = T.get(columnName);
        // A top panel means the edit layout, and search panels are only used when there is none.
        // Panels match by Column reference, and null means no match.
        if (_plTop != null)
        {
            for (int i = 0; i < _editPanels.size(); i++)
            {
                pl = _editPanels.get(i);
                if (pl.C == c)
                    return pl;
            }
        }else if (_SearchPanels!=null){
            for (int i = 0; i < _SearchPanels.size(); i++)
            {
                pl = _SearchPanels.get(i);
                if (pl.C == c)
                    return pl;
            }
        }
        return null;
    }
    /**
     * Returns a panel's edited value, or "".
     */
    public String GetPanelVal(String columnName) throws Exception
    {
        PanelEx pl = GetPanel(columnName);
        if (pl != null)
        {
            // Multi-FK and list-view panels return their tag instead of the displayed text.
            if (pl.C.IsFKMulti() || pl.C.IsListView())
                return pl.GetEditTag();
            return pl.GetEditVal();
        }
        return "";
    }

    public DataRow DoSkuAddOne(String sku) throws Exception {
        String where = "";
        DataRow dr = null;
        // Order matters. Box shortcuts come first, and an empty sku or missing parent also stops
        // here with null returned. Box-scan tables come next, then the normal SKU scan.
        if (DoSkuAddOneBox(sku))
        { }
        else if (Const.BOXSCAN.contains(T.ID))
        {
            DoBoxAdd(sku);
        }
        else
        {
            boolean flag = false;
            String multiSku;
            // Table 708 scans only lines of the current POS status.
            if (T.ID == 708)
                where = " AND STATUS=" + PosMain.Instance().StatusDt;
            if (!T.ShowTypes(ShowType.MultiIndex))
            {
                // When quantity is kept in another column but QTY exists, the generated block
                // moves the scan to the lowest row of the same master and SKU whose count plus
                // v_qty still fits QTY.
                if (!T.ColQty().equals("QTY") && T.ContainsName("QTY"))
                    flag = true;
            }
            if (flag) multiSku = Func.Format("select min(id) into v_id2 from {0} where masterid=v_masterid and {1}+v_qty<=qty and {2}=v_skuid {3};\r\n".concat(
                "           if v_id2 is not null and v_id2!=v_id then\r\n" +
                    "               v_id:=v_id2;\r\n" +
                    "           end if;"), T.RealTable, T.ColQty(), T.ColSkuId(), where);
            else multiSku = "";

            // Argument order must match placeholders {0} to {9} in SCANSKU.
            String sql = Func.Format(TSQL.SCANSKU, T.RealTable, T.ExecSaved(1),
                T.ExecSaved(0), T.InsertMS(), _PB.ExecSaved(), T.ColSkuId(),
                T.ColQty(), IsSkuAdd2(), where, multiSku);
            //如果存在已经出库,已退货
            if (T.ContainsName("STATUSRET2")) {
                // Only the text "<table> where " is rewritten, so rows with STATUSRET2 other than
                // 0 are excluded from the match.
                sql = sql.replace(T.RealTable + " where ", T.RealTable + " where STATUSRET2=0 and ");
            }
            // Binds code, multiplier, user and parent item.
            dr = _DB.ExecuteDataRowSql(sql, sku, Const.SCAN_MULTI(), _UserId, _PB._ItemId);
            // MsScan opens the selection screen and Style opens the matrix. Otherwise it beeps and
            // refreshes. DoSkuAdded fires in every case, before any child closes.
            if (Func.ConvertFlg(dr.get("MsScan"))) {
                Intent intent = new Intent(_UI.getContext(), MsScan.class);
                Bundle args = new Bundle();
                args.putInt("SkuId", dr.getInt("SkuId"));
                intent.putExtras(args);
                PBX = this;
                OpenChild(intent, 210, new Delegate() {
                    @Override
                    public void Do() throws Exception {
                        FocusSku();
                    }
                });
            } else {
                String style = dr.get("Style");
                if (!Func.IsNull(style)) {
                    OpenMatrix(style, new Delegate() {
                        @Override
                        public void Do() throws Exception {
                            FocusSku();
                        }
                    });
                } else {
                    Func.Ding(true);
                    FocusSku();
                    DoSearch();
                }
            }
            if (DoSkuAdded != null)
                DoSkuAdded.Do(dr);
        }
        return dr;
    }
    /**
     * Adds a scanned material to the parent record.
     */
    void DoMatAdd() throws Exception
    {
        // An empty box only regains focus.
        String sku = GetSku();
        if (sku.length() == 0)
            txSku.requestFocus();
        else
        {
            // Fills SCANMAT with the parent's material type.
            String sql = Func.Format(TSQL.SCANMAT, T.RealTable, T.ExecSaved(1),
     T.ExecSaved(0), T.InsertMS(), _PB.ExecSaved(), T.ColSkuId(),
     T.ColQty(), _PB.MatType());
            try {
                // Each material scan adds a quantity of 1.
                DataRow dr = _DB.ExecuteDataRowSql(sql, sku, 1, _UserId, _PB._ItemId);
                // A sound, clear and refresh follow each success.
                Func.Ding(true);
                FocusSku();
                DoSearch();
                if (DoSkuAdded != null)
                    DoSkuAdded.Do(dr);
            }catch(Exception ex){
                Func.Ding(false);
                ShowWarning(ex);
                txSku.selectAll();
                txSku.requestFocus();
            }
        }
    }
    /**
     * Upper-cased and trimmed SKU text.
     */
    public String GetSku() {
        return txSku.getText().toString().toUpperCase().trim();
    }
    public void DoSkuAdd() throws Exception {
        // Tables keyed by MATID take the material path.
        if (T.ColSkuId().equals("MATID"))
            DoMatAdd();
        else {
            // An empty box only regains focus.
            String sku = GetSku();
            if (sku.length() == 0)
                txSku.requestFocus();
            else {
                try {
                    String rst = "";
                    if (T.Memo.contains("DoSkuAdd"))
                        rst = _DB.ExecuteScalar(T.TableName + "_DoSkuAdd", _PB._ItemId, _UserId, sku, "1");
                    // rst stays "" unless the table memo names DoSkuAdd. An empty result means the
                    // normal add path runs, and a non-empty one means the procedure handled the
                    // scan.
                    if (rst.equals("")) {
                        //出现交互
                        if (!OpenDisList(sku))
                            DoSkuAddOne(GetSku());
                    } else {
                        FocusSku();
                        DoSearch();
                    }
                }catch(Exception ex){
                    Func.Ding(false);
                    ShowWarning(ex);
                    txSku.selectAll();
                    txSku.requestFocus();
                }
            }
        }
    }
    /**
     * Adds a box code through BusBoxAdd.
     */
    void DoBoxAdd(String sku) throws Exception
    {
        _DB.ExecuteNonQuery("BusBoxAdd", sku, _UserId, _PB._ItemId, T.ID);
        Func.Ding(true);
        FocusSku();
        DoSearch();
    }
    boolean DoSkuAddOneBox(String sku) {
        boolean result = false;
        // Returning true here makes DoSkuAddOne add nothing.
        if (Func.IsNull(sku) || _PB == null)
            result = true;
        else if (T.ID == 797 || T.ID == 828) {
            String IN = "";
            // Table 828 uses the BUSBOXIN_ panels and 797 uses the BUSBOX_ panels.
            if (T.ID == 828) IN = "IN";
            // Shortcut codes print the parent document and then click its NEXT or DONE button,
            // after dropping Required from that button's column.
            if (sku.equals(Const.BOXSHORTCUT())) {
                _PB.DoPrint(_PB._ItemId);
                PanelEx pl = _PB.GetPanel("BUSBOX" + IN + "_NEXT");
                pl.C.DelProp(PropType.Required);
                ((Button) pl.Control()).performClick();
                result = true;
            } else if (sku.equals(Const.BOXSHORTCUT2())) {
                _PB.DoPrint(_PB._ItemId);
                PanelEx pl = _PB.GetPanel("BUSBOX" + IN + "_DONE");
                pl.C.DelProp(PropType.Required);
                ((Button) pl.Control()).performClick();
                result = true;
            }
        }
        return result;
    }

    public boolean OpenDisList(int skuid) throws Exception {
        boolean result = false;
        if (T.ID == 708) {  //出现交互
            // The SKU text is written into the box so later GetSku calls see it.
            String sku = _DB.ExecuteScalarStr("select sku from defsku where id=:1", skuid);
            txSku.setText(sku);
            result = OpenDisList(sku);
        }
        return result;
    }
    public boolean OpenDisList(String sku) throws Exception {
        // This applies only to table 708 with system flag 3993 on and POS status 1 or 16.
        if (T.ID == 708 && FormBase.FM.GetSysFlg(3993) && (PosMain.Instance().StatusDt == 1 || PosMain.Instance().StatusDt == 16)) {  //出现交互
            DataTable dt = _DB.ExecuteTrans("GetPosDis", _PB._ItemId, sku).opt(0);
            // DisList reads the static SKU and table set here. It returns true only when there are
            // rows, which skips the normal add.
            if (dt.getCount() > 0) {
                DisList.SKU = sku;
                DisList.dataTable = dt;
                _UI.OpenChild(DisList.class, 151, null);
                return true;
            }
        }
        return false;
    }
    /**
     * Material type from the MATTYPE panel.
     */
    public int MatType() throws Exception {
        int i = 3;
        if (_editPanels != null)
            for (PanelEx pl : _editPanels)
                if (pl.C.ColumnName.equals("MATTYPE"))
                {
                    // MATTYPE falls back to 3 when the panel is missing or its value does not
                    // convert.
                    i = Func.ConvertInt(pl.GetReplaceVal(), 3);
                    break;
                }
        return i;
    }


    /**
     * Runs each SMS trigger for this record and sends the ids it returns.
     */
    public JsonOut SMSTRIG() throws Exception {
        JsonOut jout =new JsonOut();
        try {
            DataTable dt =FormBase.DB.ExecuteDataTable("GetSmsTrig2", T.ID, FormBase.CID, InvokeC.ID);
            // With no trigger settings it warns and returns with success still false.
            if (dt == null || dt.Count() <= 0) {
                ShowWarning("没有相关的短信触发设置，请先到短信平台中设置！");
                return jout;
            }
            for (DataRow dr : dt) {
                // The trigger procedure returns the ids to send.
                String ids = FormBase.DB.ExecuteScalar(dr.get("TrigProc"),_ItemId, dr.get("ID"));
                // Trailing commas are trimmed, and an empty id list sends nothing.
                if (!Func.IsNull(Func.TrimEnd(ids, ","))) {
                    String err = FormBase.DB.PostHttp("SmsSends", ids).scale;
                    if (!Func.IsNull(err)){
                        // The first send error stops the remaining triggers. It is caught below
                        // and shown, and success stays false.
                        Func.ThrowExp(err);
                    }
                }
            }
            // Success only when every trigger sent without error.
            jout.success =true;
        } catch (Exception ex) {
            ShowWarning("触发异常：" + ex.getMessage());
        }
        return jout;
    }

    /**
     * Edit screens send the record and lists send the selected ids; other screens send nothing.
     */
    public JsonOut SMSSEND_SEND(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        if (_UI instanceof DataEdit)
        {
            int id = ((DataEdit)_UI).ItemId;
            FormBase.DB.PostHttp("SmsSends", id + "");
        }
        else if (_UI instanceof DataList)
        {
            FormBase.DB.PostHttp("SmsSends", Func.JoinInt(SelIds()));
        }
        jout.success =true;
        return jout;
    }

    /**
     * Saves, then submits as "记账".
     */
    public JsonOut SAVE_SUBMIT(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        // The submit runs only as the callback after saving.
        DoSave(new Delegate() {
            @Override
            public void Do() throws Exception {
                DoSumbit("记账");
            }
        });
        jout.success =true;
        return jout;
    }

    /**
     * Saves and reports success.
     */
    public JsonOut SAVE(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        DoSave();
        jout.success =true;
        return jout;
    }


    /**
     * Uses the payment flow without return.
     */
    public JsonOut BUSAMOUNTADJFAST_SUBMIT(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        jout.success=BusPay(false);
        return jout;
    }

    public JsonOut BUSPAY_SUBMIT(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        jout.success=BusPay(false);
        return jout;
    }

    public JsonOut BUSPAYRET_SUBMIT(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        // The return variant passes true to BusPay.
        jout.success=BusPay(true);
        return jout;
    }




    /**
     * Reads the payment and opens the screen for its pay class.
     */
    boolean BusPay(boolean ret) throws Exception {
        DataRow dr = _DB.ExecuteDataRow("GetBusPay2", T.ID, _ItemId, ret ? 1 : 0);
        if (dr == null) {
            return ShowWarning("找不到退货信息！");
        }
        // The fields passed to the payment screens.
        String masterid = dr.get("MASTERID");
        String paytype = dr.get("PAYTYPENAME");
        String classEx = Func.ConvertStr(dr.get("CLASSEX"));
        // The amount is rounded to 2 places before the zero check, so 0.004 counts as zero and is
        // rejected.
        double amount = Func.Round(Func.ConvertMoney(dr.get("AMOUNT")), 2);
        if (amount == 0.0) {
            return ShowWarning("金额必须大于零！");
        }
        String[] Orig = null;
        if (ret) {
            // The refund limit is compared while the amount is still positive. Only then is it
            // negated.
            if (amount > Func.ConvertMoney(dr.get("ORIGAMT"))) {
                return ShowWarning("退款金额不能大于原单金额！");
            }
            amount = -amount;
            // ORIGAMT is passed twice, after ORIGDOC.
            Orig = new String[]{dr.get("ORIGDOC"), dr.get("ORIGAMT"), dr.get("ORIGAMT")};
        }
        // Store id and name for the pay screens.
        int storeid = dr.getInt("STOREID");
        String store = dr.get("STORE");
        // route the payment to the screen that handles its pay class
        if (classEx.equals("PosWxPay") || classEx.equals("PosAliPay") || classEx.equals("PosVspPay")) {
            _UI.OpenChild(PosEPay.class, 20, new String[]{"TYPE", "MASTERID", "FAMOUNT", "ORIG", "STOREID"},
                    paytype, masterid, amount, Orig, storeid);
        } else if (classEx.equals("PosUmsPay")) {
            // PosUmsPay and PosMisPay share request code 21. PosEPay uses 20.
            _UI.OpenChild(PosUmsPay.class, 21, new String[]{"TYPE", "MASTERID", "FAMOUNT", "ORIG"}, paytype,
                    masterid, amount, Orig);
        } else if (classEx.equals("PosMisPay")) {
            _UI.OpenChild(PosMisPay.class, 21, new String[]{"TYPE", "MASTERID", "FAMOUNT", "ORIG", "STORE"},
                    paytype, masterid, amount, Orig, store);
        } else {
            // Pay classes with no screen are booked directly through the table's submit command,
            // with "()" removed.
            DoSumbit(T.Submit.replace("()", ""), "记账", null);
        }
        return true;
    }

    /**
     * Queries payment status for the first selected row.
     */
    public JsonOut BUSPAY_CHK(String jin) {
        JsonOut jout = new JsonOut();
        try {
            DataRow[] drs = SelectCheck();
            if (drs.length == 0) {
                Func.ThrowExp("请先选择！");
            }
            final DataRow dr = drs[0];
            // Column names come from GetFx, and only the first checked row is queried.
            final String MASTERID = dr.get(GetFx("MasterId"));
            final String TYPE = dr.get(GetFx("PayTypeId"));
            new UserWait(_UI, new UserWaitRunAync() {
                JsonOut jsout;

                @Override
                public boolean execute() throws Exception {
                    // Asks the remote payment service about the document.
                    jsout = _DB.PostHttpMT("EPAY", TYPE + ".Query", _UserId, MASTERID);
                    return true;
                }

                @Override
                public void success() throws Exception {
                    if (jsout.success) {
                        ShowMessage(MASTERID + " 收款成功");
                        // "status=1" means only rows still at status 1 move to 2, so repeating the
                        // query does not rewrite the submitter or date.
                        _DB.ExecuteScalarStr("update buspay set status=2, submiter=:1, submitdate=sysdate where id=:2 and status=1",
                                _UserId, dr.get("ID"));
                        DoSearch();
                    }
                }

                @Override
                public void failure() throws Exception {

                }
            });
            jout.success = true;
        } catch (Exception ex) {
            ShowWarning(ex);
        }
        return jout;
    }

    /**
     * Asks for a key and registers it on the company's own server.
     */
    public JsonOut SYSCOMPANYALL_REGCODE(String jin) {
        JsonOut jout = new JsonOut();
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                // The input box created by ShowInput is read by view id 1.
                String pswd = ((EditText) alert.findViewById(1)).getText().toString();
                try {
                    // Columns are read by position: 0 is COMPANYCODE and 1 is URL, following the
                    // select order.
                    DataRow dr = _DB.ExecuteDataRowStr("select COMPANYCODE,URL from SYSCOMPANYAll where id=:1", _ItemId);
                    HttpProvider dp = new HttpProvider();
                    dp.SetPostUrl(dr.opt(1));
                    DataRow row = dp.ExecuteDataRow("CheckLogin", dr.opt(0), "000", Func.Encrypt("YOUR_PASSWORD"),
                            Func.IPHostv4(), "SUP");
                    // The token from this login must be set before the registration call to that
                    // company's server.
                    dp.TOKEN = row.get("token");
                    // Registers the key for the company returned by the login.
                    JsonOut js = dp.PostHttp("SYSCOMPANY_REGCODE", pswd, new Object[]{row.get("CID")});
                    if (js.success) {
                        ShowMessage("注册成功");
                    }
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
            }
        }, FormBase.ShowPassword, "", "请输入密钥");
        return jout;
    }

    /**
     * Asks for a key and registers it for this company.
     */
    public JsonOut SYSCOMPANY_REGCODE(String jin) {
        JsonOut jout = new JsonOut();
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                String pswd = ((EditText) alert.findViewById(1)).getText().toString();
                try {
                    _DB.PostHttp("SYSCOMPANY_REGCODE", pswd, _ItemId);
                    ShowMessage("注册成功");
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
            }
        }, FormBase.ShowPassword, "", "请输入密钥");
        return jout;
    }

    public JsonOut TMPRETAIL_VIP(String jin) {
        JsonOut jout = new JsonOut();
        PBX = null;
        int id = PosMain.Instance().VipId;
        // no member yet: open the add form, else the member's edit form
        OpenChild(DataEdit.class, 2, new String[]{"TableId", "ItemId", "IsAdd"}, id == 0 ? 338 : 1127, id, id == 0);
        return jout;
    }

    /**
     * Copies VIPNO into the mobile panel.
     */
    public JsonOut DEFVIP_SETMOBIL(String jin) {
        JsonOut jout = new JsonOut();
        try {
            PanelEx p1 = GetPanel("VIPNO");
            PanelEx p2 = GetPanel("Mobil");
            if (p1 != null && p2 != null) {
                p2.SetEdit(p1.GetEditVal());
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
        return jout;
    }

    public JsonOut BUSSALE_RATIO(String jin) {
        JsonOut jout = new JsonOut();
        try {
            // PBX points at this builder while the ratio form is open. TMPRETAIL_VIP clears it.
            PBX = this;
            OpenChild(BusSale_Ratio.class, -1, new String[]{"TableId", "ItemId"}, T.ID, _ItemId);
        } catch (Exception ex) {
            ShowWarning(ex);
        }
        return jout;
    }

    /**
     * Opens the store matrix for table 2125.
     */
    public JsonOut BUSASSIGN2_MATRIX(String jin) throws Exception {
        JsonOut jout = new JsonOut();
        String sku = "";
        int id = _ItemId;
        // For table 2127, _ItemId is a BUSASSIGN2PUR row. The matrix opens on that row's master id
        // and filters by its SKU.
        if (T.ID == 2127) {
            DataRow dr = _DB.ExecuteDataRowStr("select a.masterid,b.sku from BUSASSIGN2PUR a, defsku b where a.skuid=b.id and a.id=:1",
                    _ItemId);
            sku = dr.get("sku");
            id = dr.getInt("masterid");
        }
        _UI.OpenChild(MatrixStores.class, 4, new String[]{"TableId", "ItemId", "Sku"}, 2125, id, sku);
        return jout;
    }

    /**
     * Type 2 asks for a box number.
     */
    public JsonOut DEFBOX_SCAN2(String jin) {
        return DEFBOX_SCAN(2);
    }

    /**
     * Type 1 scans a box.
     */
    public JsonOut DEFBOX_SCAN(String jin) {
        return DEFBOX_SCAN(1);
    }

    /**
     * On an existing record the box check runs first; the scan starts only when it passes.
     */
    public JsonOut DEFBOX_SCAN(final int type) {
        JsonOut jout = new JsonOut();
        try {
            if (IsDataEdit() && _ItemId > 0) {
                // check the current box before scanning the next one
                String sql = Func.Format("DEFBOX_CHECK({0},v_emit);", _ItemId);
                // The check runs inside a savepoint. Any error is rolled back to it, and the
                // message plus the last 3 characters of SQLCODE are returned in r_out instead of
                // being raised.
                sql = Func.Format("declare\r\nv_emit  varchar2(255);\r\nv_err   varchar2(512);\r\nv_id    number(10);\r\nbegin\r\nv_id := :p1;\r\nv_emit := :p2;\r\nbegin\r\n    savepoint a;\r\n    {0}      \r\nEXCEPTION\r\n    WHEN OTHERS THEN\r\n    rollback to a;\r\n    v_err := SQLERRM || substr(SQLCODE,-3);\r\nend;\r\n:r_out := v_err;\r\nend;",
                        sql);
                // The scan only starts through the delegate passed to DoWhile.
                DoWhile(sql, "", "", new Delegate() {
                    @Override
                    public void Do() throws Exception {
                        defbox_scan(type);
                    }
                });
            } else {
                defbox_scan(type);
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
        return jout;
    }

    /**
     * Type 1 scans with request code 222; type 2 asks for the number.
     */
    void defbox_scan(int type) {
        if (type == 1) {
            // The form is given this builder before the scan with request code 222 starts.
            _UI.SetBuilder(this);
            Func.DoScan(_Context, 222);
        } else if (type == 2) {
            _UI.ShowInput(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        AlertDialog alert = (AlertDialog) dialog;
                        String no = ((EditText) alert.findViewById(1)).getText().toString();
                        BoxScaned(no);
                    } catch (Exception ex) {
                        ShowWarning(ex);
                    }
                }
            }, FormBase.ShowString, "", "请扫码打开装箱单");
        }
    }

    /**
     * Opens the box found for the scanned number.
     */
    public void BoxScaned(String rst) throws Exception {
        // When a box number was used more than once, the newest id (the highest) is taken. An id
        // of 0 is treated as "not found".
        int id = Func.ConvertInt(_DB.ExecuteScalarStr("select max(id) from defbox where cid=:1 and masterid=:2",
                FormBase.CID, rst));
        if (id == 0) {
            ShowWarning("找不到箱码 " + rst);
        } else if (IsDataList()) {
            OpenEdit(T.ID, id);
        } else if (IsDataEdit()) {
            ((DataEdit) _UI).TableId = T.ID;
            ((DataEdit) _UI).ItemId = id;
            ((DataEdit) _UI).DoRefresh();
        }
    }

    /**
     * Sends RFID tags to the record in batches.
     */
    public void InsertRFID(final String[] ss) {
        try {
            // The id is captured before the wait starts, so later changes to _ItemId do not affect
            // the rows inserted.
            final int id = _ItemId;
            new UserWait(_UI, new UserWaitRunAync() {
                @Override
                public boolean execute() throws Exception {
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    // send the tags in batches of 500
                    for (String s : ss) {
                        i++;
                        // The first four characters of each tag are dropped, so a tag shorter than
                        // 4 characters throws. For example, 1200 tags go out as 500, 500 and then
                        // 200 in the final call.
                        sb.append("<E>" + s.substring(4) + "</E>");
                        if (i % 500 == 0) {
                            _DB.ExecuteTransMT("RFID_2DT_APP", 1, FormBase.CID, id, "<T>"
                                    + sb.toString() + "</T>", T.ID);
                            sb = new StringBuilder();
                        }
                    }
                    if (sb.length() > 0) {

                        _DB.ExecuteTransMT("RFID_2DT_APP", 1, FormBase.CID, id, "<T>"
                                + sb.toString() + "</T>", T.ID);

                    }
                    return true;
                }

                @Override
                public void success() {

                    ShowToast("扫入成功 " + ss.length);
                }

                @Override
                public void failure() {

                }
            });
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Runs a column's action: an external activity, a child screen, or its process with optional
     * confirmation.
     */
    public void item_Click(String text, Column c) {
        InvokeC = c;
        try {
            // Empty text does nothing.
            if (!Func.IsNullOrEmpty(text)) {
                String exp = c.CascadeFilter;
                // A CascadeFilter starting with "com." names an activity to launch as
                // "class[,package]|…". Only the part before "|" is used.
                if (!Func.IsNullOrEmpty(exp) && exp.startsWith("com.")) {
                    exp = Func.Split(exp, "|")[0];
                    if (!exp.contains(",")) {
                        // Without a package, the package is the class name up to its last dot. For
                        // example, "com.a.b.Scan" gets package "com.a.b".
                        exp += "," + exp.substring(0, exp.lastIndexOf("."));
                    }
                    // Class name then package.
                    String[] ss = Func.Split(exp, ",");
                    Intent intent = new Intent();
                    intent.setClassName(ss[1], ss[0]);
                    ((FormBase) _UI).startActivityForResult(intent, 500);
                } else {

                    String msg = c.Memo;
                    String cmd = c.Process;
                    // If Process names a class, that class opens as a child form with this item
                    // and table name.
                    Class<?> cls = Func.GetType(cmd);
                    if (cls != null) {
                        OpenChild(cls, -1, new String[]{"Query", "Query2"}, _ItemId, T.TableName);
                    } else {
                        if (Func.IsNull(msg)) {
                            msg = Func.Format("确定要{0}吗？", text);
                        }
                        // Confirmation is asked only for columns marked Required.
                        if (c.Required() && !Func.IsNull(msg)) {
                            ShowQuestion(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        itemClick(text, c);
                                    } catch (Exception ex) {
                                        ShowWarning(ex);
                                    }
                                }
                            }, msg);
                        } else {
                            itemClick(text, c);
                        }

                    }
                }
            }

        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Runs each process command, then opens the record named by the cascade filter.
     */
    void itemClick(String text, Column c) throws Exception {
        InvokeC = c;
        // Process may hold several "|"-separated commands. Entries ending in "()" are invoked as
        // methods of this builder, and any other entry goes to DoOther.
        for (final String cmd : Func.Split(Func.RepNamespace(c.Process), "|")) {
            if (cmd.endsWith("()")) {
                if (IsDataList()) {
                    item_DataList(text, c);
                } else {
                    JsonOut jout;
                    // The item id passed to named methods.
                    final String id = Func.ConvertStr(_ItemId);
                    if (_UI instanceof DataEdit) {
                        // When saving is allowed and the column asks for it, the record is saved
                        // first and the command runs after the save.
                        if (canSave && c.ProcSave()) {
                            DoSave(new Delegate() {
                                @Override
                                public void Do() throws Exception {
                                    itemClicked.Do(Func.InvokeEx(Builder.this, cmd, id));
                                }
                            });
                        } else {
                            jout = Func.InvokeEx(this, cmd, id);
                            itemClicked.Do(jout);
                        }

                    } else {
                        jout = Func.InvokeEx(this, cmd, id);
                        itemClicked.Do(jout);
                    }
                }
            } else if (!Func.IsNullOrEmpty(cmd)) {
                if (canSave && c.ProcSave()) {
                    DoSave(new Delegate() {
                        @Override
                        public void Do() throws Exception {
                            DoOther(InvokeC);
                        }
                    });
                } else {
                    DoOther(c);
                }
            }
        }
        // Opens the table and item ids named by the cascade filter.
        if (!Func.IsNullOrEmpty(c.CascadeFilter))

        {
            // CascadeFilter names two columns, read from _ItemData directly or through their
            // _sqlls alias. Only a pair opens an edit form (table id, item id).
            String[] ss = Func.Split(c.CascadeFilter);
            List<Integer> ls = new ArrayList<>();
            DataRow dr = _ItemData;
            for (String s : ss) {
                if (dr.contains(s)) {
                    ls.add(Func.ConvertInt(dr.get(s)));
                } else {
                    ls.add(Func.ConvertInt(dr.get(_sqlls.get(T.get(s)))));
                }
            }
            if (ls.size() == 2) {
                OpenEdit(ls.get(0), ls.get(1), false, null);
            }

        }
    }

    /**
     * Runs a column's process on selected rows in a list.
     */
    public void item_DataList(String text, final Column c) throws Exception {
        JsonOut jout;
        final String cmd = c.Process;
        // Temp-SQL processes take all ids at once.
        if (c.TmpSql()) {

            // With no rows selected, the command applies to every id matching the current search,
            // in list order. The confirmation shows the count.
            final List<Integer> ids = SelIds();
            if (ids.size() == 0) {
                DataSet ds = _DB.ExecuteDataSetSql("SELECT " + T.TableName + ".ID " + SQLF + _SqlSP.get(0) + sortCol);
                for (DataRow dr : ds.opt(0)) {
                    ids.add(Func.ConvertInt(dr.opt(0)));
                }
            }

            ShowQuestion(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JsonOut jout = Func.InvokeEx(Builder.this, cmd, Func.JoinInt(ids));
                        itemClicked.Do(jout);
                    } catch (Exception ex) {
                        ShowWarning(ex);
                    }
                }
            }, "确定要" + text + " " + ids.size() + " 条？");
        } else {
            jout = new JsonOut();
            DataRow[] drs = SelectCheck();
            if (drs.length > 0) {
                for (DataRow dr : drs) {
                    // The command runs once per selected row. _ItemId ends at the last row, and
                    // only the last result is passed to itemClicked.
                    _ItemId = Func.ConvertInt(dr.opt(0));
                    jout = Func.InvokeEx(this, cmd, _ItemId + "");
                }
            } else {
                // With no selection the command still runs, with an empty id.
                jout = Func.InvokeEx(this, cmd, "");
            }

            // The last result drives the refresh.
            itemClicked.Do(jout);
        }

    }

    /**
     * Uses the column's close flag, select type and precision.
     */
    public void ButtonClicked(String rst, Column c) {
        ButtonClicked(rst, c.ProcClose(), c.SelectType_2, c.Precision);
    }


    /**
     * True when the record has sub-tables.
     */
    public boolean HasSub() {
        return _SubTables != null && _SubTables.Count() > 0;
    }



    public boolean IsDataEditOrPosMain() {
        return _UI instanceof DataEdit || _UI instanceof PosMain;
    }

    /**
     * Handles "OpenEditNew(t,i)" and "OpenEdit(t,i)" results; returns false for anything else.
     */
    public boolean DoOpenEdit(String rst) {
        if (rst.startsWith("OpenEditNew")) {
            // "OpenEditNew(" is 12 characters, so "OpenEditNew(338,15)" becomes "338,15)", then
            // "338,15", giving table id 338 and item id 15.
            String[] ss = Func.Split(Func.TrimEnd(rst.substring(12), ")"));
            OpenEdit(Func.ConvertInt(ss[0]), Func.ConvertInt(ss[1]));
            return true;
        } else if (rst.startsWith("OpenEdit")) {
            String[] ss = Func.Split(Func.TrimEnd(rst.substring(9), ")"));
            // An edit form reloads itself with the new table and item instead of opening another
            // form.
            if (_UI instanceof DataEdit) {
                ((DataEdit) _UI).TableId = Func.ConvertInt(ss[0]);
                ((DataEdit) _UI).ItemId = Func.ConvertInt(ss[1]);
                DoRefresh();
            } else {
                OpenEdit(Func.ConvertInt(ss[0]), Func.ConvertInt(ss[1]));
            }
            return true;
        }
        return false;
    }

    /**
     * Reacts to an action result: open, close, switch tab or refresh.
     */
    public void ButtonClicked(String rst, boolean procClose, SelectType selectType, int precision) {

        if (IsDataEditOrPosMain()) {

            if (DoOpenEdit(rst)) {
                // After "OpenEditNew" the code falls through to the tab or refresh step below. A
                // plain "OpenEdit" stops here.
                if (rst.startsWith("OpenEditNew")) {

                } else {
                    return;
                }
            } else {
                // Only a result that is not an OpenEdit command can close the form.
                if (procClose) {
                    _UI.Close();
                    return;
                }
            }

            if (selectType == SelectType.SubItem && HasSub()) {
                // For sub-item results, precision holds the sub-table tab index. When Func.IsPad
                // is false, tabs are one position later, so precision 0 selects tab 1.
                int index = precision;
                if (!Func.IsPad) {
                    index++;
                }
                int cur = _vpTab.getCurrentItem();
                if (cur != index) {
                    // Out-of-range indexes are ignored rather than passed to the pager.
                    if (index >= 0 && index < _vpTab.getAdapter().getCount()) {
                        _vpTab.setCurrentItem(index);
                    }
                } else {
                    // Selecting the page that is already current does not fire onPageSelected, so
                    // it is called directly to reload that tab.
                    onPageSelected(index);
                }
            } else {
                ((DataEdit) _UI).DoRefresh();
            }
        } else if (IsDataList()) {
            // Lists open an OpenEdit result or re-search.
            if (rst.startsWith("OpenEdit")) {
                String[] ss = Func.Split(rst.substring(9).replace(")", ""));
                OpenEdit(Func.ConvertInt(ss[0]), Func.ConvertInt(ss[1]));
            } else {
                DoSearch();
            }
        }
    }
    int GetItemId() {
        // In a list this is the active row's id, otherwise the edited item.
        return IsDataList() ? ActiveId() : _ItemId;


    }


    /**
     * *工具栏面板*
     */
    /**
     * *搜索面板*
     */



    void DoOther(final Column c) {

        // Lists use the selection, or the active row when none is selected.
        List<Integer> ids = new ArrayList<>();
        if (IsDataList()) {
            ids = SelIds();
            if (ids.size()==0) ids.add(GetItemId());
        }
        else {
            ids.add(GetItemId());
        };

        final List<Integer> ids2=ids;
        new UserWait(_UI, new UserWaitRunAync() {
            String rst="";
            public boolean execute() throws Exception
            {
                // A numeric column memo sets a longer timeout, above the default 20 only.
                int timeout=20;
                if (Func.IsDigital(c.Memo))
                {
                    timeout=Func.ConvertInt(c.Memo);
                    if (timeout>20) _DB.TimeOut=timeout;
                }
                // Process runs once per id.
                String proc=c.Process;
                try {
                for(int id:ids2)
                {
                    // ":2" processes return a result and take the user id; the last id's result is
                    // kept.
                    if (proc.endsWith(":2")) {
                        rst=_DB.ExecuteScalar(proc.replace(":2",""),id,_UserId);
                    }
                    else _DB.ExecuteNonQuery(proc,id);
                }
                } finally {
                // The default timeout is restored even on failure.
                if (timeout>20) _DB.TimeOut=20;
                }
                return true;
            }
            public void success() throws Exception
            {
                // The result drives ButtonClicked.
                ButtonClicked(rst,c);
            }
            public void failure() throws Exception
            {

            }
        });

    }

    /**
     * Builds the cube search panels and toolbar.
     */
    public void GetCubeInit() throws Exception {

        _Search=(ViewGroup) _UI.findViewById(R.id.plSearch);
        _Tool=(LinearLayout) _UI.findViewById(R.id.plAction);
        GetCubeSQL();
        for(PanelEx pl:this.GetSearch())
        {
            _Search.addView(pl);
        }
        ToolCubeInit();
    }

    
    /** 数据立方查询部分SQL **/

    
    /** 维度&指标定义 **/

    /** 获取数据立方SQL **/
    void GetCubeSQL() throws Exception
    {
        // Builds the cube detail query, grouped query and dimension XML.
        _sqlls=new LinkedHashMap<Column, String>();
        int i=1;
        int j=1;
        List<String> f2=new ArrayList<String>();
        StringBuilder sb=new StringBuilder();
        List<String> f3=new ArrayList<String>();
        List<String> f4=new ArrayList<String>();
        List<String> f5=new ArrayList<String>();
        List<Integer> f6=new ArrayList<Integer>();
        for(Column col:T.Columns)
        {
            try{
                // Dimension and measure columns with OrientType above 1 go into the detail query
                // and the XML.
                if(col.OrientType_2.Int>1){
                    String f="F"+(i++);//列名
                    String s=col.GetFullName(_sqlfk);
                    String xml="";
                    // Measures record their aggregate and number format.
                    if(col.OrientType_2==OrientType.DCData){
                        String colName=col.ColumnName;
                        if(col.IsMapping()) colName=Func.Split(colName, ";")[1];
                        xml=Func.Format("<F>{0}</F><O>{1}</O><N>{2}</N><A>{3}</A>", colName, col.OrientType_2.Int, col.NumberFormat(), col.AggrType_2.Int);
                        if(Func.IsNullOrEmpty(col.SummaryCub)) f2.add(s);
                        else{
                            xml+=Func.Format("<S>{0}</S>", col.SummaryCub);
                        }
                    }
                    else{
                        // Dimensions are decoded and their quotes removed.
                        f2.add(col.Decode(s, f).replace("\"", ""));
                        xml=Func.Format("<F>{0}</F><O>{1}</O>", f, col.OrientType_2.Int);
                        if(col.IsGroup) xml+="<G>1</G>";
                        if(col.DataType_2==DataType.Decimal&&col.AggrType_2==AggrType.DCSum)
                        {
                            xml+="<A>1</A>";
                        }
                    }
                    sb.append(Func.Format("<R><D>{0}</D>{1}</R>", col.DispName, xml));
                }
                String disp="\""+col.DispName+"\"";
                // Row dimensions are grouped and ordered in the summary query.
                if(col.OrientType_2==OrientType.DCRow){//行维度
                    String f="F"+(j++);
                    String s=col.GetFullName(_sqlfk);
                    f3.add(col.Decode(s, f));
                    f4.add(f+disp);
                    f5.add(f);
                    f6.add(col.FieldInfo());
                }
                // Measures are aggregated in the summary query.
                if(col.OrientType_2==OrientType.DCData){
                    String agr=col.AggrTypeName();
                    if(Func.IsNull(col.SummaryXls)){
                        String colName=col.ColumnName;
                        if(col.IsMapping()) colName=Func.Split(colName, ";")[1];
                        f3.add(col.GetFullName(_sqlfk));
                        f4.add(Func.Format("{0}({1}) {2}", agr, colName, disp));
                    }
                    else{
                        f4.add(Func.Format("{0} {1}", col.SummaryXls, disp));
                    }
                    // A line break follows the 9th, 19th, … entry.
                    if(f4.size()%10==9){
                        f4.set(f4.size()-1, f4.get(f4.size()-1)+"\r\n");
                    }
                    f6.add(col.FieldInfo());
                }
            }
            catch(Exception ex){
                Func.ThrowExp(ex.getMessage()+col.DispName);
            }
        }
        // Ends the detail select list with a constant 0.
        f2.add("0");
        // The main table is aliased m in the cube queries.
        SQLF=SQLF.replace(T.AliasName()+" ", T.RealTable+" m ");
        SQLFX=SQLFX.replace(T.AliasName()+" ", T.RealTable+" m ");
        // Detail query with one condition slot.
        SQLP=("SELECT "+Func.Join(f2)+SQLF+" {0}").replace(T.TableName+".", "m.");
        // CubeClick fills the remaining {0} with the condition.
        SQLS=Func.Format("SELECT {0} \r\nFROM (SELECT {1} {2} {{0}}) t \r\nGROUP BY {3} ORDER BY {3}", Func.Join(f4), Func.Join(f3), SQLFX, Func.Join(f5));
        SQLS=SQLS.replace(T.TableName+".", "m.");
        _CubeInfo="<T>"+sb+"</T>";
        _FieldInfo=Func.JoinInt(f6);
    }
    
    /** 工具栏 **/
    void ToolCubeInit()
    {
        // Search, history, favourite and close buttons, then the async checkbox and progress bar.
        ImageViewEx bt;
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "查询", R.drawable.bt_search);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "历史", R.drawable.bt_update);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "收藏", R.drawable.bt_favs);
        bt.setOnClickListener(this);
        _Tool.addView(bt);

        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "关闭", R.drawable.bt_close);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        // The async checkbox is moved to the end.
        btAsync=(CheckBox) _Tool.findViewById(R.id.btAsync);
        btAsync.setVisibility(View.VISIBLE);
        _Tool.removeView(btAsync);
        _Tool.addView(btAsync);
        barCube=new ProgressBar(_Context);
        barCube.setVisibility(View.GONE);
        _Tool.addView(barCube);
        AddHintText();
    }
    
    /**
     * Collects each panel's cube XML condition.
     */
    public List<String> GetSearchCube() throws Exception
    {
        List<String> sqls=new ArrayList<String>();
        if(_SearchPanels!=null)
        {
            for(PanelEx pl: _SearchPanels)
            {
                sqls.add(pl.GetSearchCube(_sqlfk));
            }
            return sqls;
        }
        return sqls;
    }

    /**
     * 数据立方Grid工具栏按钮逻辑处理*
     */
    void CubeClick(int id) throws Exception {
        // Handles cube toolbar ids.
        switch (id) {
            case R.drawable.bt_close:
                _UI.Close();
                break;
            case R.id.toolDelete:
            {
                DoBatch("删除", ActionType.Delete);
                break;
            }
            case R.id.toolCond:
            {
                this.DoSearch();
                break;
            }
            case R.drawable.bt_favs:
            {
                DoFavor();
                break;
            }
            case R.drawable.bt_search:
            {
                // Search and cube conditions for the request.
                List<String> sqls1 = GetSearchSql();
                List<String> sqls2=GetSearchCube();
                String FileMemo=sqls1.get(1);
                String sql=SQLS.toString();
                String xls=this._FieldInfo;
                String SQL;
                String SQL2="";
                // Tables with a loading statement send the CID clause and the panels' cube XML
                // instead.
                if(!Func.IsNull(T.Loading))
                {
                    SQL=Func.Format(sql, " AND m.CID={0}");
                    SQL2="<T>"+Func.Join(sqls2,"")+"</T>";
                }
                else{
                    SQL=Func.Format(sql, sqls1.get(0).replace(T.TableName+".","m."));
                }
                final int TableId=T.ID;
                // Async builds run in the background.
                final boolean async=btAsync.isChecked();
                barCube.setVisibility(View.VISIBLE);
                final UIBase ui=_UI;
                final String s1=SQL;
                final String s2=SQL2;
                new UserWait(_UI,false,new UserWaitRunAync() {
                    JsonOut jout=new JsonOut();
                    public boolean execute() throws Exception
                    {
                        // Sends the cube request with a 60-second timeout.
                        jout =_DB.PostHttp("SysCube", 60, "", new Object[]{async?1:0, ".xlsx", FormBase.UserId, TableId, FileMemo, s1, s2, "", xls});
                        return true;
                    }
                    public void success() throws Exception
                    {
                        // The result holds file name and path separated by a tab.
                        String[] ss=Func.Split(Func.ConvertStr(jout.scale),"\t");
                        if(jout.success&&ss.length==2){
                            Func.OpenUrl(ui, ss[1],ss[0]);
                        }
                        // The history list is refreshed.
                        DataCubeB2().DoSearch();
                        barCube.setVisibility(View.GONE);
                    }
                    public void failure() throws Exception
                    {
                        barCube.setVisibility(View.GONE);
                    }

                });
                break;
            }
            case R.drawable.bt_update:
            {
            	// Opens the selected earlier result.
            	int i1=DataCubeB2().SelId();
            	if(i1>0){
            		DataRow dr=_DB.ExecuteDataRowStr("select filename,filename_path from syscube where id=:1", i1);
            		Func.OpenUrl(_UI, dr.opt(1), dr.opt(0));
            	}
            	else ShowMessage("选择要打开的报表！");

                break;
            }

        }
    }
    /**
     * The second builder of the cube screen.
     */
    public Builder DataCubeB2(){
        return (_UI instanceof DataCube)? ((DataCube)_UI).B2 : ((DataCube_UI)_UI).B2;
    }

    /**
     * 获取当前打印机名称
     */
    public String GetPrinter() {
        // Printer setting for this table.
        return GetPrinter(T.ID);
    }

    /**
     * Reads the printer system variable.
     */
    public String GetPrinter(int tid) {
        int parmcode = GetPrinterParm(tid);
        return FormBase.FM.GetSysVar(parmcode);
    }

    /**
     * Tables 129 and 707 use 3900, 734 uses 3101, box print tables 3102, others 3100.
     */
    int GetPrinterParm(int tid) {
        if (tid == 129 || tid == 707) return 3900;
        if (tid == 734)return 3101;
        else if (Const.BOXPRINT.contains(tid)) return 3102;
        return 3100;
    }

    /**
     * 获取当前打印机MAC
     */
    public String GetPrinterMac() {
        // "Name|MAC" gives the MAC; "YM:" values are kept whole; other values without "|" give "".
        String prt = this.GetPrinter(T.ID);
        if (!Func.IsNull(prt) && prt.startsWith("YM:") == false) {
            String[] ss = Func.Split(prt, "|");
            if (ss.length > 1) prt = ss[1];
            else prt = "";
        }
        return prt;
    }

    /**
     * Saves the printer for this table.
     */
    public void SetPrinter(String val) {
        try {
            FormBase.FM.SetSysVar(GetPrinterParm(T.ID), val);
        } catch (Exception e) {
            this.ShowToast("保存打印机失败！" + e.getMessage());
        }
    }

    /**
     * Opens print setup for the record.
     */
    void DoPrintSet(int id) {
        PBX = this;
        OpenChild(PrintSet.class, -1, new String[]{"TableId", "ItemId"}, T.ID, id);
    }

    /**
     * Previews with this table's template.
     */
    public void DoPrintView(int id) {
        DoPrintView(id, T.ID);
    }

    /**
     * 显示打印预览
     */
    public void DoPrintView(int id, int tableId) {
        // Previews with the template, or opens setup when none exists.
        try {
            PBX = this;
            int tempid = PrintHelper.GetTempId(tableId);
            if (tempid > 0) OpenChild(PrintView.class, -1, new String[]{"TempId", "ItemId"}, tempid, id);
            else DoPrintSet(id);
        } catch (Exception ex) {
            this.ShowWarning(ex);
        }
    }

    /**
     * Remote print first, then local printer or preview.
     */
    public void DoPrint(int id) {
        try {
            //尝试远程打印，已处理则返回
            if (DoPrintRemote(id)) return;

            PBX = this;
            String printer = GetPrinterMac();
            if (Func.IsNullOrEmpty(printer)) DoPrintView(id);
            else {
                PrintHelper.Create(printer, T.ID, id);
            }
        } catch (Exception ex) {
            this.ShowWarning(ex);
        }
    }

    // 提交远程打印，返回当前模板是否为远程打印模板
    public boolean DoPrintRemote(int id) throws Exception {
        // Submits to a remote printer when the template says so.
        if (!PrintHelper.GetTemp(T.ID)) return false;
        String sql = PrintHelper.SQLS.get(T.ID); //查询数据内容
        sql = sql.replace("$ID$", id + "");//替换ID
        DataSet ds = FormBase.DB.ExecuteDataSetStr(sql);
        if (ds.getCount() == 1 && "远程打印".equals( ds.opt(0).opt(0).get("K"))) {
            DataRow dr = ds.opt(0).opt(0);
            FormBase.DB.ExecuteNonQuery("sysprint_add", T.ID,id,dr.get("V"),dr.get("P"),FormBase.UserId);
            this.ShowToast("已提交远程打印机 " + dr.get("P") );
            return true;//是远程打印模板已处理
        }
        return false;//非远程打印模板
    }

    /**
     * Prints the selected records.
     */
    public void DoPrints() throws Exception {
        List<Integer> ids = this.SelIds();
        if (ids.size() > 0) {
            //单条时尝试远程打印
            if (ids.size() == 1 && this.DoPrintRemote(ids.get(0))) return;
            String printer = GetPrinterMac();
            if (Func.IsNullOrEmpty(printer)) DoPrintView(ids.get(0));
            else if (!PrintHelper.GetTemp(T.ID) && !printer.startsWith("YM:")) {
                // No local template and no "YM:" printer opens setup.
                DoPrintSet(this.SelId());
            } else if (ids.size() == 1) {
                PrintHelper.Create(printer, T.ID, ids.get(0));
            } else {
                // Several records ask before printing.
                ShowQuestion(new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     try {
                                         for (Integer id : ids) {
                                             PrintHelper.Create(printer, T.ID, id);
                                         }
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                             },
                        "是否要批量打印 " + ids.size() + " 条单据？");
            }
        } else {
            this.ShowWarning("请选择要打印的单据！");
        }

    }

    /**
     * Tables 131 and 708.
     */
    public boolean IsRetailDt() {
        return T.ID == 131 || T.ID == 708;
    }

    /**
     * Alternative SKU add for retail details.
     */
    public boolean IsSkuAdd2() {
        boolean b = IsRetailDt() && !FormBase.FM.GetSysFlg(3961);
        return b || (T.ID == 708 && PosMain.Instance().StatusDt == 16);
    }

    /**
     * Recomputes related price fields from an edited discount or quantity.
     */
    public void SetExprValue(PanelEx pl, String value) {

        try {
            DataRow dr = _ItemData;
            double val = Func.ConvertMoney(value);
            String f1 = _sqlMp.containsKey("DPRICE") ? _sqlMp.get("DPRICE") : "";//单价
            String f2 = _sqlMp.containsKey("RPRICE") ? _sqlMp.get("RPRICE") : "";//吊牌价
            // Unit price, 0 when absent.
            double dprice=(f1!="") ? Func.ConvertMoney(dr.get(f1)) : 0;
            double dis = dprice * val / 100;
            String real = pl.C.ColumnName;

            // DISCOUNT 80 with RPRICE 200 sets FPRICE 160.
            if (real.equals("DISCOUNT")) {//Discount 折扣
                double fprice = ((f2 != "") ? Func.ConvertMoney(dr.get(f2)) : Func.ConvertMoney(dr.get(f1))) * val / 100;
                GetPanel("FPRICE").SetEdit(Func.ConvertStr(fprice));
            } else if (real.equals("DISAMOUNT")) {//定单折扣
                String s = _sqlMp.containsKey("DAMOUNT") ? _sqlMp.get("DAMOUNT") : "";
                // DISAMOUNT sets FAMOUNT from DAMOUNT.
                GetPanel("FAMOUNT").SetEdit(Func.ConvertStr(Func.ConvertMoney(dr.get(s)) * val / 100));
            } else if (Const.SYSDIS.contains(real)) {//金额折扣
                GetPanel(real.replace("DIS", "FPRICE")).SetEdit(Func.ConvertStr(dis));
            }else if (real.equals("QTYZIP")) {//QTYZIP 件数
                // QTYZIP 3 with MINZIP 12 sets QTY 36.
                double fprice= Func.ConvertInt(dr.get(_sqlMp.get("MINZIP"))) * val;
                GetPanel("QTY").SetEdit(Func.ConvertStr(fprice));
            }


        } catch (Exception ex) {

            this.ShowWarning(ex);
        }
    }

    /**
     * 根据Tag返回Column，不存在返回NULL
     **/
    public Column GetByTag(String tag) {
        // Finds the column by alias, ignoring case.
        for (Column col : _sqlls.keySet()) {
            if (_sqlls.get(col).toUpperCase().equals(tag.toUpperCase())) {
                return col;
            }
        }
        return null;
    }

    /**
     * Fills panels from a key passed in for certain tables.
     */
    public void GetEditAfter(String key) throws Exception {
        if (Func.IsNull(key)) return;

        switch (T.ID) {
            case 338:
                GetPanel("VIPNO").SetEdit(key);
                GetPanel("MOBIL").SetEdit(key);
                break;
            case 2053:
                // Fills store, VIP and employee from the key.
                DataRow dr = _DB.ExecuteDataRow("VipAmtAdj_Init", key);
                if (dr != null) {
                    GetPanel("STOREID").SetEdit(dr.get("STORENAME"));
                    GetPanel("VIPID").SetEdit(dr.get("VIPNO"));
                    GetPanel("EMPID").SetEdit(dr.get("EMPNAME"));
                }
                break;
            case 2294:
            case 2330:
                GetPanel("VIPID").SetEdit(key);
                break;
        }
    }

    public JsonOut QDRETAIL_ADDR(String jin) throws Exception
    {
        // Both address actions require a VIP to be chosen first.
        String vip = GetPanelVal("VIPID");
        if (Func.IsNull(vip))
            Func.ThrowExp("请先选择VIP客户");
        _UI.SetBuilder(this);
        PBX = null;
        // quotes are doubled so the VIP number cannot break out of the SQL literal
        String cascade = "exists(select 1 from DEFVIP a where a.id=DEFVIPADDRESS.VIPID and a.cid=" + FormBase.CID + " and a.vipno='" + vip.replace("'", "''") + "')";
        OpenChild(Selector.class, 2330, new String[]{"TableId", "Cascade"}, 2330, cascade);
        return new JsonOut();
    }
    public JsonOut QDRETAIL_ADDR_ADD(String jin) throws Exception
    {
        String vip = GetPanelVal("VIPID");
        if (Func.IsNull(vip))
            Func.ThrowExp("请先选择VIP客户");
        _UI.SetBuilder(this);
        PBX = null;
        // The VIP number is passed as the new record's Key.
        OpenChild(DataEdit.class, 2330, new String[]{"TableId", "IsAdd", "Key"}, 2330, true, vip);
        return new JsonOut();
    }
    void QDRetail_addr(String id) throws Exception
    {
        // Ids that do not convert to a positive int are ignored.
        if (Func.ConvertInt(id) > 0)
        {
            DataRow dr = _DB.ExecuteDataRow("DEFVIPADDRESS_get2", T.ID, _ItemId, id);
            if (dr != null)
            {
                // Each returned column is copied into the panel with the same name. Columns
                // without a panel are skipped.
                for (String name : dr.keySet())
                {
                    PanelEx pl = GetPanel(name);
                    if (pl != null)
                        pl.SetEdit(dr.get(name));
                }
            }
        }
    }
    /**
     * Opens the traffic page for this record.
     */
    public JsonOut GETTRAFFIC(String jin)
    {
        String url = Func.Format("{0}/WebMobile/Vip/GetTraffic.aspx?tableid={1}&id={2}", _DB.POSTURL, T.ID, _ItemId);
        Func.OpenUrl(_UI, url, "物流信息", false);
        return new JsonOut();
    }
    /**
     * Runs the invoking column's procedure.
     */
    public JsonOut DOWHILE(String jin)
    {
        JsonOut jout = new JsonOut();
        try
        {
            // The invoking column's name is used as the procedure called with (v_id, v_emit).
            DoWhile(InvokeC.ColumnName + "(v_id, v_emit);", new Delegate() {
                @Override
                public void Do() throws Exception {
                    InvokeRefresh();
                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
        return jout;
    }
    /**
     * Runs WMSIN_DO2 and refreshes.
     */
    public JsonOut WMSIN_DO2(String jin)
    {
        JsonOut jout = new JsonOut();
        try
        {
            DoWhile("WMSIN_DO2(v_id, v_emit);", new Delegate() {
                @Override
                public void Do() throws Exception {
                    InvokeRefresh();
                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
        return jout;
    }

    /**
     * Runs WMSIN_DO4, uploads, refreshes.
     */
    public JsonOut WMSIN_DO4(String jin)
    {
        final JsonOut jout = new JsonOut();
        try
        {
            DoWhile("WMSIN_DO4(v_id, v_emit);", new Delegate() {
                @Override
                public void Do() throws Exception {
                    WMSAPI_SET(true);
                    InvokeRefresh();
                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
        return jout;
    }
    /**
     * Runs WMSOUT_DO4, uploads, refreshes.
     */
    public JsonOut WMSOUT_DO4(String jin)
    {
        JsonOut jout = new JsonOut();
        try
        {
            DoWhile("WMSOUT_DO4(v_id, v_emit);", new Delegate() {
                @Override
                public void Do() throws Exception {
                    WMSAPI_SET(false);
                    InvokeRefresh();
                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
        return jout;
    }
    /**
     * An edit form is reloaded and a list re-runs its search. Any other UI type is not refreshed.
     */
    void InvokeRefresh()
    {
        if(_UI instanceof DataEdit)
            DoRefresh();
        else if (_UI instanceof DataList)
            DoSearch();
    }
    /**
     * Only edit screens reload.
     */
    public void DoRefresh()
    {
        if (_UI instanceof DataEdit)
        {
            ((DataEdit)_UI).DoRefresh();
        }
    }
    /**
     * Uploads an inbound record.
     */
    public JsonOut WMSIN_BACK(String jin)
    {
        final JsonOut jout = new JsonOut();
        try
        {
            // execute runs the upload. Only success refreshes; failure does nothing.
            new UserWait(_UI, false, new UserWaitRunAync() {
                @Override
                public boolean execute() throws Exception
                {
                    WMSAPI_SET(true);
                    return true;
                }

                @Override
                public void success() {
                    InvokeRefresh();
                }

                @Override
                public void failure() {

                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
        return jout;
    }

    /**
     * Uploads an outbound record.
     */
    public JsonOut WMSOUT_BACK(String jin)
    {
        final JsonOut jout = new JsonOut();
        try
        {
            new UserWait(_UI, false, new UserWaitRunAync() {
                @Override
                public boolean execute() throws Exception {
                    WMSAPI_SET(false);
                    return true;
                }

                @Override
                public void success() {
                    InvokeRefresh();
                }

                @Override
                public void failure() {

                }
            });
        }
        catch (Exception ex)
        {
            ShowWarning(ex);

        }
        return jout;
    }
    public void WMSAPI_SET(boolean isIn) throws Exception
    {
        // With system flag 3525 off, nothing is uploaded and the method returns normally, so
        // callers still refresh.
        if (FormBase.FM.GetSysFlg(3525))
        {
            // The WMS connection is built from SysParm_GetWMS once per Builder and then reused.
            // Later parameter changes are not picked up by this instance.
            if (wmsapi == null)
            {
                wmsapi = new HttpProvider();
                DataRow dr = _DB.ExecuteDataRow("SysParm_GetWMS", FormBase.CID, 0);
                wmsapi.POSTURL = dr.get("P3520");
                wmsapi.TOKEN = dr.get("P3521");
            }
            String masterid = "";
            // Holds the table plus "set column", so one update template serves wmsin (wback) and
            // wmsout (wback2).
            String tab = isIn ? "wmsin set wback" : "wmsout set wback2";
            try
            {
                // Two statements run in one call. Every {0} is replaced by _ItemId, so table 0
                // holds the header row and table 1 holds only the lines whose quantity is
                // non-zero.
                String s = isIn ?
                        "select DOCTYPE,MASTERID, DIFFREMARKIN, 1 ISIN from wmsin where id={0};select b.SKU,a.QTYIN QTY from wmsindt a, defsku b where a.masterid={0} and a.skuid=b.id and a.QTYIN!=0" :
                        "select DOCTYPE,MASTERID, DIFFREMARK, 0 ISIN from wmsout where id={0};select b.SKU,a.QTYOUT QTY from wmsoutdt a, defsku b where a.masterid={0} and a.skuid=b.id and a.QTYOUT!=0";
                DataSet ds = _DB.ExecuteDataSetStrMT(Func.Format(s, _ItemId));
                // MASTERID is read before the upload so that, if the upload or a status update
                // throws, the catch can put it in the log row and the error text. If the query
                // itself throws, it stays "".
                masterid = ds.opt(0).opt(0).get("MASTERID");
                wmsapi.ExecuteNonQuery("WMSAPI_SET", Func.GetXml(ds));
                // 4 is written only after the remote call returns without throwing. Any exception
                // in the try, including from the queries, writes 8, adds a log row and rethrows.
                // Callers then show a warning and skip InvokeRefresh.
                _DB.ExecuteNonQueryStr("update " + tab + "=:p1 where id=:p2", 4, _ItemId);
            }
            catch (Exception ex2)
            {
                _DB.ExecuteNonQueryStr("update " + tab + "=:p1 where id=:p2", 8, _ItemId);
                _DB.ExecuteNonQueryStr(Func.Format(AddLog2(), 767, "上传分销", (masterid + " " + ex2.getMessage()).replace("'", "''")));
                Func.ThrowExp("上传分销异常：" + masterid + " " + ex2.getMessage());
            }
        }
    }
    /**
     * Checks a new style number.
     */
    public JsonOut DEFSTYLE_CHK(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        String style = GetPanelVal("STYLE");
        if (Func.IsNull(style))
        {
            ShowWarning("请先输入款号！");
            return jout;
        }
        _DB.ExecuteNonQuery("DEFSTYLE_CHK", _UserId, style);
        ShowMessage("新款号不存在，可以新增");
        jout.success = false;
        return jout;
    }
    /**
     * Redeems a self-fetch code.
     */
    public JsonOut YZRETAILDT_SELFFETCH(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        try
        {
            String code = GetPanelVal("SELFFETCHCODE");
            if (Func.IsNull(code))
                Func.ThrowExp("请输入自提码");
            // The remote check comes before the remote redeem. The local row is updated only after
            // both succeed.
            JsonOut jsout = _DB.PostHttp("YZHttp", "GetSelfFetch", FormBase.CID, code, GetPanelVal("MASTERID"));
            if (!jsout.success)
                Func.ThrowExp(jsout.error);
            jsout = _DB.PostHttp("YZHttp", "SetSelfFetch", FormBase.CID, code, FormBase.User.UserCode);
            if (!jsout.success)
                Func.ThrowExp(jsout.error);
            _DB.ExecuteNonQueryStr("update yzretaildt set selfok=1 where id=:1", _ItemId);
            _DB.ExecuteNonQuery("yzretaildt_Submit", _ItemId, "");
            jout.success = true;
        }
        catch (Exception ex)
        {
            if (ex.getMessage().startsWith("自提码已核销:"))
            {
                // substring(7) drops the 7-character prefix "自提码已核销:" and leaves the order id that
                // the code was redeemed against.
                String oid = ex.getMessage().substring(7);
                // If that order is this line's own order (tid match), the earlier redemption
                // counts as success: the line is still marked and submitted. A different order
                // only produces a warning.
                if (!"0".equals(_DB.ExecuteScalarStr("select count(1) from yzretaildt a, yzretail b where a.id=:1 and a.masterid=b.id and b.tid=:2", _ItemId, oid)))
                {
                    _DB.ExecuteNonQueryStr("update yzretaildt set selfok=1 where id=:1", _ItemId);
                    _DB.ExecuteNonQuery("yzretaildt_Submit", _ItemId, "");
                    jout.success = true;
                }
                else
                    ShowWarning("核销码已核销订单:" + oid + "，于当前订单不匹配");
            }
            else
                ShowWarning(ex);
        }
        return jout;
    }
    /**
     * Opens batch scan.
     */
    public JsonOut BATCH_SCAN(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        // Prefers a table named <TableName>DT. Otherwise falls back to the first subtable's id.
        Table t = FormBase.FM.Tables.get(T.TableName + "DT");
        int i = t != null ? t.ID : T.SubTables().opt(0).TableId;
        // The static PBX is set here and cleared by the address actions, so whichever action ran
        // last determines its value.
        PBX = this;
        OpenChild(BatchScan.class, 220, new String[]{"TableId"}, i);
        return jout;
    }
    /**
     * Opens the image screen.
     */
    public JsonOut DEFSTYLE_IMAGE(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        int id = GetItemId();
        if(id>0)
            OpenChild(PosImage.class, -1, new String[]{"ID"}, id);
        return jout;
    }
    /**
     * Refunds at status 1 or 2.
     */
    public JsonOut WSRETURN_OK(String jin) throws Exception
    {
        WsReturn_Pay("WSRETURN_OK", "1,2");
        return new JsonOut();
    }
    /**
     * Refunds at status 8 or 16.
     */
    public JsonOut WSRETURN_IN(String jin) throws Exception
    {
        WsReturn_Pay("WSRETURN_IN", "8,16");
        return new JsonOut();
    }
    public JsonOut WSRETURN_IN_2(String jin) throws Exception
    {
        // Same path as WSRETURN_IN, but only after the warehouse has set isin=1.
        String cnt = _DB.ExecuteScalarStr("select count(1) from WSRETURN where id=:1 and isin=1", _ItemId);
        if (Func.ConvertInt(cnt) == 0)
            Func.ThrowExp("请库房先收货");
        return WSRETURN_IN(jin);
    }
    /**
     * Refunds at status 32.
     */
    public JsonOut WSRETURN_CHECK(String jin) throws Exception
    {
        WsReturn_Pay("", "32");
        return new JsonOut();
    }
    /**
     * Checks status and opens or confirms the refund.
     */
    void WsReturn_Pay(String proc, String status) throws Exception
    {
        // status is pasted into IN(...), so callers must pass comma-separated integer literals. A
        // count of 0 means the record's status changed after the screen loaded.
        String cnt = _DB.ExecuteScalarStr("select count(1) from WSRETURN where id=:1 and statusret in(" + status + ")", _ItemId);
        if (Func.ConvertInt(cnt) == 0)
            Func.ThrowExp("单据状态可能发生改变，当前状态不能退款");
        DataRow dr = _DB.ExecuteDataRow("WSRETURN_GETORIG", _ItemId);
        String paytypename = dr.get("paytypename");
        String classEx = dr.get("CLASSEX");
        double famount = dr.getMoney("famount");
        String type = "";
        // Only these two class names set a type. Any other payment class leaves type empty and
        // goes to the confirmation dialog.
        if ("PosWxPay".equals(classEx))
            type = "微信";
        if ("PosVspPay".equals(classEx))
            type = "通联支付";
        // Tag is the procedure run once payment is done. WSRETURN_CHECK passes "", so the closing
        // step only closes the screen.
        Tag = proc;
        // The electronic-payment screen opens only for a known type with a non-zero amount.
        // Everything else asks for confirmation and then runs Tag.
        if (!Func.IsNull(type) && famount != 0.0)
        {
            String[] Orig = new String[]{ dr.get("orig"), "", "", dr.get("origamt") };
            String s1 = dr.contains("origs") ? dr.get("origs") : "";
            // The amount is passed negated, e.g. famount 58.00 is sent as -58.00. Slots 1 and 2 of
            // Orig are left blank.
            OpenChild(PosEPay.class, 18, new String[]{"TYPE", "MASTERID", "FAMOUNT", "ORIG", "ORIGS", "STOREID", "ISWSC", "BUSTYPE", "BUSPROC", "Query"}, type, dr.get("masterid"), -famount, Orig, s1, dr.getInt("storeid"), true, "WsReturn_Pay", proc, _ItemId);
        }
        else
        {
            ShowQuestion(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WsReturn_Pay_FormClosing();
                }
            }, InvokeC.DispName + " " + paytypename + " " + Func.ToRMB(famount));
        }
    }
    /**
     * Runs Tag then closes.
     */
    public void WsReturn_Pay_FormClosing()
    {
        try
        {
            // An empty Tag skips the procedure. If the procedure throws, the screen stays open and
            // the warning is shown.
            if (!Func.IsNull(Tag))
                _DB.ExecuteNonQuery(Tag.toString(), _ItemId, _UserId);
            _UI.Close();
        }
        catch (Exception ex)
        {
            ShowWarning(ex);
        }
    }
    /**
     * Rejects with a reason.
     */
    public JsonOut WSRETURN_NO(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                // The input dialog's text field is looked up by view id 1.
                String str = ((EditText) alert.findViewById(1)).getText().toString();
                if (Func.IsNull(str))
                    ShowWarning("请填写拒绝理由");
                else
                {
                    try {
                        _DB.ExecuteNonQuery("WSRETURN_NO", _ItemId, _UserId, str);
                        DoRefresh();
                    } catch (Exception e) {
                        ShowWarning(e);
                    }
                }
            }
        }, FormBase.ShowString, "", "请填写拒绝理由");
        return jout;
    }
    /**
     * Rejects receipt with a reason.
     */
    public JsonOut WSRETURN_REJ(String jin)
    {
        JsonOut jout = new JsonOut();
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                String str = ((EditText) alert.findViewById(1)).getText().toString();
                if (Func.IsNull(str))
                    ShowWarning("请填写拒绝收货理由");
                else
                {
                    try {
                        _DB.ExecuteNonQuery("WSRETURN_REJ", _ItemId, _UserId, str);
                        DoRefresh();
                    }
                    catch (Exception e){
                        ShowWarning(e);
                    }
                }
            }
        }, FormBase.ShowString, "未收到货", "请填写拒绝收货理由");
        return jout;
    }
    /**
     * Sends the default address or opens the selector.
     */
    public JsonOut WSRETURN_OK2(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        DataRow dr;
        if (Func.HasProc("WSSTORE_ADDRESS2"))
            dr = _DB.ExecuteDataRow("wsstore_address2", _ItemId);
        else
            dr = _DB.ExecuteDataRow("wsstore_address", FormBase.CID);
        // Columns are read by position (store id, default address id, prompt text) plus CNT. Both
        // procedures must return them in that order.
        final String storeid = dr.opt(0);
        final int defid = dr.optInt(1);
        final int cnt = dr.getInt("CNT");
        if (defid > 0)
        {
            ShowQuestion(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        _DB.ExecuteNonQuery("WSRETURN_ADDRESS", _ItemId, _UserId, defid);
                        _UI.Close();
                    } catch (Exception e) {
                        ShowWarning(e);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining the default opens the selector only when the store has addresses
                    // (cnt>0). Otherwise nothing happens.
                    if (cnt > 0)
                        WsStoreAddress(storeid);
                }
            }, "是否同意退货并发送默认地址 " + dr.opt(2));
        }
        else
            WsStoreAddress(storeid);
        return jout;
    }
    /**
     * Opens the address selector for the store.
     */
    void WsStoreAddress(String storeid)
    {
        // storeid is inserted unquoted into the cascade filter, so it must be numeric text.
        OpenChild(Selector.class, 2405, new String[]{"TableId", "Cascade", "Multi"}, 2405, "WSSTOREADDRESS.STOREID=" + storeid, false);
    }
    /**
     * Saves the address and closes.
     */
    void WsStoreAddress_FormClosing(String id) throws Exception
    {
        _DB.ExecuteNonQuery("WSRETURN_ADDRESS", _ItemId, _UserId, id);
        _UI.Close();
    }
    /**
     * Asks for the two box shortcut codes.
     */
    public JsonOut BUSBOX_SHORTCUT(String jin) throws Exception
    {
        // Both dialogs are requested immediately, one after the other. Each saves its own code
        // independently of the other.
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                String val = ((EditText) alert.findViewById(1)).getText().toString();
                Const.BOXSHORTCUT2(val);
            }
        }, FormBase.ShowString, Const.BOXSHORTCUT2(), "请设置装新箱特殊码，扫该码将执行->打印并装箱完成");
        _UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                String val = ((EditText) alert.findViewById(1)).getText().toString();
                Const.BOXSHORTCUT(val);
            }
        }, FormBase.ShowString, Const.BOXSHORTCUT(), "请设置装新箱特殊码，扫该码将执行->打印并装新箱");
        return new JsonOut();
    }

    /**
     * Scan with ws flag.
     */
    public JsonOut RFID_SCANWS(String jin) throws Exception
    {
        return RfidScan(jin, true);
    }
    /**
     * Scan without ws flag.
     */
    public JsonOut RFID_SCAN(String jin) throws Exception
    {
        return RfidScan(jin, false);
    }
    /**
     * Launches a fixed external activity with request code 501.
     */
    public JsonOut RfidScan(String jin, boolean isws) throws Exception
    {
        Intent intent = new Intent();
        intent.setClassName("mr.c0065.ddlapp","mr.c0065.ddlapp.ActivityMain");
        try {
            Bundle args = new Bundle();
            // The extras pass the record ids and the current connection URL and token.
            args.putInt("id", _ItemId);
            args.putInt("tid", T.ID);
            args.putString("tname", T.RealTable);
            args.putString("url", _DB.POSTURL);
            args.putString("token", _DB.TOKEN);
            args.putInt("userid", FormBase.UserId);
            intent.putExtras(args);
        }
        catch (Exception ex){}
        ((FormBase)_UI).startActivityForResult(intent, 501);
        // Returns an empty result.
        return new JsonOut();
    }

}
