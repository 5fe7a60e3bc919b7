package veltefen.winui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import veltefen.common.Column;
import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTable;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.AlignType;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.ShowType;
import veltefen.common.enums.SortType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.ImageViewEx;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.control.ViewPagerEx;
import veltefen.hlistview.IListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {
    public TextView _txSqlx;
    public DataRow[] _rows;
    ImageViewEx _others;
    PopupMenu _othersMenu;
    String _txKeySql;
    public Builder _PB;
    public ArrayList<ColumnInfo> ColumnInfos;
    public int PageCount;
    public int PageIndex;
    public IListView grid;
    public boolean CalSum;
    public LinearLayout _Tool;
    public String _cascadeSql = "";
    String SQLE;
    public String SQLS;
    public String SQLP;
    String _SqlS;
    String _SqlP;
    String _SqlE;
    List<String> _SqlSP;
    public int PageSize = 20;
    private boolean showSummary = true;
    private boolean wrapText = false;
    private boolean saveAll = false;
    public View _plMain;
    public TabPageIndicator _indicator;
    public ViewPager _vpTab;
    Table DT;
    public SubTables _SubTables;
    public LinkedHashMap<Column, String> _sqlls;
    private int prtPos;
    public String sortCol;
    public UIBase _UI;
    public Context _Context;
    public HttpProvider _DB;
    public Table T;
    public HashMap<Column, String> _sqlfk;


    void ToolInit() {
        ImageViewEx bt;
        for (ActionType act : ActionType.values()) {
            if (!T.HasAct(act)
                    || act == ActionType.ImpAnti
                    || act == ActionType.Export
                    ) {
                continue;
            }
            bt = new ImageViewEx(_Context);
            SetToolButton(bt, ActionType.GetText(act), _UI.GetImage("bt_" + act));
            bt.setOnClickListener(this);
            if (act == ActionType.Delete && T.HasIsDel()) {
                SetToolButton(bt, "作废", R.drawable.bt_recycle);
            } else if ((act == ActionType.Submit || act == ActionType.Unsubmit)
                    && !Func.IsNullOrEmpty(T.SubmitText) && !T.SubmitText.equals("提交")
                    ) {
                bt.setTag(bt.getTag().toString().replace("提交", T.SubmitText));
            }
            _Tool.addView(bt);
        }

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
        if (T.ID != 536 && T.ID != 2199) {
            _othersMenu.getMenu().add(0, -2, 0, Const.Favor).setIcon(R.drawable.favs);
        }
        for (Column c : T.Columns) {
            if (c.InputType_2 != InputType.Others || !c.IsListDisp()) {
                continue;
            }
            _othersMenu.getMenu().add(0, c.ID, 0, c.DispName);
        }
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
        bt.setTag(name);
        bt.setId(Img);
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

    void CreateGridCol() throws Exception {
        showSummary = T.ShowTypes(ShowType.Summary);
        wrapText = T.ShowTypes(ShowType.WrapText);
        prtPos = T.PrintColId;
        saveAll = _PB != null && _PB.canSave;
        ColumnInfos = new ArrayList<>();
        for (Column col : _sqlls.keySet()) {
            try {
                if (col.ColWidth == 0) {
                    continue;
                }
                ColumnInfo info = new ColumnInfo(col);
                ColumnInfos.add(info);
                info.Fx = _sqlls.get(col);
                if (col.IsFKSingle() && !col.ColumnName.contains(";")) {
                    if (col.ForeignTable().DispKeyCol() == null) {
                        Func.ThrowExp("表【" + col.ForeignTable().DispName + "】没有设置显示主键！");
                    }
                    DataType type = col.ForeignTable().DispKeyCol().DataType_2;
                    switch ($SWITCH_TABLE$veltefen$common$enums$DataType()[type.ordinal()]) {
                        case 2:
                            info.AlignType_2 = AlignType.Right;
                            break;
                        case 3:
                        case 4:
                        case 6:
                            info.AlignType_2 = AlignType.Center;
                            break;
                    }
                } else if (col.ControlType_2 == ControlType.Button || col.ControlType_2 == ControlType.ListView) {
                    info.AlignType_2 = AlignType.Center;
                } else switch ($SWITCH_TABLE$veltefen$common$enums$DataType()[col.DataType_2.ordinal()]) {
                    case 3:
                        if (!col.IsDate()) {
                            info.DataType_2 = DataType.String;
                        }
                        info.FormatString = col.FormatString();
                        info.AlignType_2 = AlignType.Center;
                        break;
                    case 2:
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
                        info.AlignType_2 = AlignType.Right;
                        break;
                    case 4:
                    case 6:
                        info.AlignType_2 = AlignType.Center;
                        break;
                }
                if (T.OrderBy().containsKey(col)) {
                    info.SortType = T.OrderBy().get(col).toUpperCase().equals("DESC") ?
                            SortType.Descending : SortType.Ascending;
                }
            } catch (Exception ex) {
                throw new Exception("生成字段失败：" + col.DispName + "\r\n" + Func.GetErrMsg(ex));
            }
        }
    }


    public void ShowMassTool() {
        ShowToolMsg(Func.StrConv("大数据默认隐藏，请点击查询"));
    }

    public void ShowToolMsg(String msg) {
        try {
            grid.ShowLoadtext(msg);
        } catch (Exception e) {
        }
    }

    private DataTable _dataTable;
    private DataRow _dataSum;

    public void ReSearch() {
        PageIndex = 0;
        this.DoSearch();
    }

    public void DoSearch() {
        CalSum = true;
        DoSearch(PageSize * PageIndex + PageSize, 1);
    }

    public void DoSearch(Delegate back) {
        CalSum = true;
        DoSearch(PageSize * PageIndex + PageSize, 1, back);
    }

    public void DoSearchAppend() {
        CalSum = false;
        DoSearch(PageSize * PageIndex + PageSize, PageSize * PageIndex + 1);
    }

    void DoSearch(int end, int beg) {
        DoSearch(end, beg, null);
    }

    void DoSearch(int end, int beg, final Delegate back) {
        try {
            if (grid == null) {
                if (DT != null) {
                    MatrixShowData();
                } else if (_PB != null && _PB.DT != null) {
                    _PB.MatrixShowData();
                }
            } else if (SQLS != null) {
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
                    _SqlS = Func.Format(SQLS.toString(), _SqlSP.get(0));
                    _SqlP = Func.Format(SQLP.toString(), _SqlSP.get(0), sortCol, end, beg);
                    _SqlE = Func.Format(SQLE, _SqlSP.get(0), sortCol);
                if (_txSqlx != null) {
                    _txSqlx.setText("查询条件：" + _SqlSP.get(1)
                            + (Func.IsNullOrEmpty(T.DataFilter) ? "" : " 含表过滤")
                            + (Func.IsNullOrEmpty(_cascadeSql) ? "" : " 含字段过滤"));
                }
                new UserWait(_UI, false, new UserWaitRunAync() {
                    @Override
                    public boolean execute() throws Exception {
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

    void SetCount() {
        int count = Func.ConvertInt(_dataSum.get("Row_Num"));
        if (PageSize > 0) {
            PageCount = (count / PageSize);
            if ((count % PageSize) > 0) PageCount += 1;
            if (PageIndex >= PageCount) PageIndex = PageCount - 1;
            if (PageIndex < 0) PageIndex = 0;
        }
    }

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
            if (_vpTab instanceof ViewPagerEx) {
                ((ViewPagerEx) _vpTab).setScrollble((!Func.IsPad));
            }
            if (_SubTables != null) {
                //add indicator
                _indicator = (TabPageIndicator) _UI.findViewById(R.id.indicator);
                _indicator.setViewPager(_vpTab);
                _indicator.setOnPageChangeListener(this);
                _indicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
