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

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {

	public class StatusColorArg
	{
		String fx;
		String fxPick;
		String fxReview;
		boolean hasIsDel;
		boolean hasPick;
		boolean hasReview;
		boolean init;
		boolean isBuyer;
		String isdel;
	}
	
	public ViewGroup _Search;
	
	public RelativeLayout _SearchMain;
	public ViewGroup _plTop,_plBtm,_Main;
	public View _plMain;


	public TextView _txSqlx;


	public TabPageIndicator _indicator;

	
	LinearLayout _Navi;
	
	public LinearLayout _Tool;
	public ViewPager _vpTab;
	public LinearLayout _tabSubItem;
	
	ImageViewEx _others;
	PopupMenu _othersMenu;
	ArrayList<Integer> _lsOth;
	
	public Object Tag;
	public String _CubeInfo;
	public String _FieldInfo;
	public SubTable _SubTable;
	public SubTables _SubTables;
	
	
	static Builder _BuilderStyle;
	static String _addLog,_addLog2;
	public static Builder PBX;
	public static Builder ScanBatchB;
	
	StatusColorArg ColorArg;
	public ArrayList<ColumnInfo> ColumnInfos;
	Table DT;
	Builder DTB;
	public Delegate2 DoSkuAdded;
	public String EditSql;
	public Column InvokeC;
	public Delegate OpenChildClosed;
	SparseArray<String> _ItemDef;
	public List<PanelEx> _SearchPanels;
	List<PanelEx> _btmSpan;
	List<Column> _customs;
	private DataRow _dataSum;
	private DataTable _dataTable;
	private DataTable _dest;
	private boolean _dynamic;
	public List<PanelEx> _editPanels;
	protected boolean _isPostBack;
	private ArrayList _listOrig;
	private DataTable _orig;
	public HashMap<String, String> _sqlMp;
	public LinkedHashMap<Column, String> _sqlls;
	List<PanelEx> _topSpan;
	EditText _txKey;
	String _txKeySql;
	ProgressBar barCube;
	CheckBox btAsync;
	Button btSearch;
	public boolean canSave;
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
	public IListView grid;
	private int lckPos;
	ListView mPopView;
	PopupWindow mPopup;
	private String matrixCol;
	private int prtPos;
	public String selId;
	public String sortCol;
	private boolean sorting;
	ComboBoxFlat toolCondKey;
	EditText toolCondVal;
	DataRow row = null;
	private boolean showEditor = true;
	private boolean showSummary = true;
	public boolean Multi = true;
	private boolean wrapText = false;
	private boolean selAll = false;
	private boolean isDataSet = false;
	private boolean saveAll = false;
	protected boolean _isRedraw = true;
	HttpProvider wmsapi = null;
	
	public Builder()
	{
	}
	public Builder(UIBase ui,int id,String cascade ,Builder pb) throws Exception
	{
		_UI=ui;
		_Context=ui.getContext();
		_PB=pb;
		_DB=FormBase.DB;
		_UserId=FormBase.User.ID;
		TS=FormBase.FM.Tables;
		STS=FormBase.FM.Statuses;
		T=TS.get(id);
		if(T!=null)
		{
			_sqlfk=new HashMap<Column,String>();
			List<Integer>ls=new ArrayList<Integer>();
			List<Integer> lst=new ArrayList<Integer>();
			List<String>actlist=new ArrayList<String>();
			int index=1;
			for(Column c : T.Columns)
			{
				if(c.IsForeign()&& !c.HasProp(PropType.NoForeign))
				{
					if(c.ColumnName.equals( "COPYID") && c.FkId==T.ID) continue;
					if(!c.Multi()&& !actlist.contains(c.FullName))
					{
						_sqlfk.put(c, "t"+index++);
						actlist.add(c.FullName);
					}
					if(!TS.Contains(c.FkId)  && !ls.contains(c.FkId))
						ls.add(c.FkId);
				}
				else if(c.IsStatus() && !STS.Contains(c.StatusId)&& !lst.contains(c.StatusId))
					lst.add(c.StatusId);
			}
			TS.GetTables(Func.JoinInt(ls));
			STS.GetStatuss(Func.JoinInt(lst));
			
			_cascadeSql=Func.ConvertStr(cascade);
			if(!Func.IsNull(_cascadeSql)& _cascadeSql.contains(";"))
			{
				String fl=Func.Split(_cascadeSql,";")[0];
				 Column vc=T.GetByFullName(fl);
				 if(_sqlfk.containsKey(vc))
					 _cascadeSql= _sqlfk.get(vc) +"."+Func.Split(_cascadeSql,";")[1];
			}
			String aliasSql1x="",aliasSql2x="";
			String aliasSql1="",aliasSql2="";
			String aliasSql1s="",aliasSql2s="";
			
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
				if(tbl==null)
					Func.ThrowExp(c.DispName +" 字段外联表不存在！");
				String aliname=_sqlfk.get(c);
				String SQL1=Func.Format(",{0} {1}",tbl.RealTable,aliname);
				String join="(+)";
				if(c.JoinType_2==JoinType.INNER_JOIN && !T.IsRpt())
				{
					join="";
				}
				String SQL2=Func.Format(
						" AND {0}.ID{2}={1}",aliname,c.GetFullId(_sqlfk),join);
				aliasSql1+=SQL1;
				aliasSql2+=SQL2;
				
				boolean sub= 
						T.IsRpt() 
						&&(c.OrientType_2==OrientType.DCRow ||
						c.IsSearchDisp() || actCols.contains(c.ColumnName));
				if(sub)
				{
					aliasSql1x+=SQL1;
					aliasSql2x+=SQL2;
				}
	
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
				if(c.JoinType_2==JoinType.INNER_JOIN
					&& !Func.IsNull(Filter)  
					&&( !T.IsRpt() || Func.IsNull(T.Loading))
					)
				{
					if(Filter.startsWith("exists(")&& Filter.contains("table("))
					{
						int ix=Filter.indexOf("table(");
						int idx=Filter.indexOf(")");
						String gettab= Filter.substring(ix,idx+2);
						String tsql="select id from "+gettab;
						DataSet dss=_DB.ExecuteDataSetStr(tsql);
						DataTable dtt = dss.opt(0);
						SQL1="";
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
						SQL2=" AND " +Filter.toUpperCase().replace(tbl.TableName, aliname);
						aliasSql2+=SQL2;
						aliasSql2s+=SQL2;
						if(sub)
							aliasSql2x+=SQL2;
					}
				}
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
			
			SQLF=Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1,T.CIDFilter,aliasSql2,AllFilter());
			SQLFS=Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1s,T.CIDFilter,aliasSql2s,AllFilter());
			
			
			SQLFX=T.IsRpt()? Func.Format(
					"\r\nFROM {0} {1} \r\nWHERE {2} {3} {4}"
					,T.AliasName(),aliasSql1x,T.CIDFilter,aliasSql2x,AllFilter()):SQLF;
					
		}
	}
	public Builder(UIBase ui,int id) throws Exception
	{
	  this(ui,id,null,null);
	}
	public Builder(UIBase ui,int id, String cascade) throws Exception
	{
	  this(ui,id,cascade,null);
	}
	public  UIBase _UI;
	public  Context _Context;
	public  Builder _PB;
	public  HttpProvider _DB;
	public  int _UserId;
	
	public   Tables TS;
	public  Status.Statuses  STS;
	public  Table T;
	public HashMap<Column,String> _sqlfk;
	public String AllFilter()
	{
		return Func.JoinCond(T.DataFilter ,_cascadeSql) ;
	}
	public String SQLF,SQLFS,SQLFX;
	private String dataFilter;
	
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
	public boolean CalSum;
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
	
	public DataRow[ ] _rows;
	public  String SQLP;
	String _SqlP;
	public  String SQLS;
	String _SqlS;
	String SQLE;
	String _SqlE;
	
	List<String> _SqlSP;
	private Object sqlType;
	
	CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			Const.SELECT_MULTI(isChecked);
		}
	};
	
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
						Builder.this.ScanDrop((View) Builder.this.DTB.txSku.getParent(), Builder.this.DTB.GetSku());
						break;
					case R.id.scanSkuAdd:
						Builder.this.DTB.DoScanedBatch(Builder.this.DTB.GetSku());
						break;
					case R.id.scanScanBatch:
						Builder.this.DTB.DoScan(true);
						break;
					case R.id.scanInsert:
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
				Builder.this.onPageSelected();
			}
		}
	};
	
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
	
	DelegateJson itemClicked = new DelegateJson()
	{
		@Override
		public void Do(JsonOut jsout) throws Exception
		{
			if(jsout!=null && jsout.success)
			{
				Builder.this.ButtonClicked(Func.ConvertStr(jsout.scale), Builder.this.InvokeC);
				if(Builder.this.InvokeC.Required())
					Builder.this.ShowToast(Builder.this.InvokeC.DispName+"成功");
			}
		}
	};
	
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
}
