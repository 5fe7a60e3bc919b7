package veltefen.winui;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate2;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.ShowType;
import veltefen.common.flow.FlowConsole;
import veltefen.common.flow.FlowEngine;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.ComboAdapter;
import veltefen.control.ImageViewEx;
import veltefen.control.LinkLabel;
import veltefen.control.PanelEx;

import java.util.ArrayList;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {

    public UIBase _UI;
    public Table T;
    public Context _Context;
    public HttpProvider _DB;
    public boolean canSave, _IsContinue, _IsAdd;
    public int _ItemId;
    public LinearLayout _Tool;
    public View _plMain;
    public ViewGroup _plTop, _plBtm, _Search;
    public DataRow _ItemData;
    public SubTables _SubTables;
    public Builder _PB;

    List<Column> _customs;
    ArrayList<Integer> _lsOth;
    public ViewPager _vpTab;
    ImageViewEx _others;
    PopupMenu _othersMenu;

    public void GetEditInit(int DataItemId, boolean isAdd, boolean isContinue) throws Exception {
        _ItemId = DataItemId;
        _IsAdd = isAdd;
        _IsContinue = isContinue;

        _Tool = (LinearLayout) _UI.findViewById(R.id.plAction);

        _vpTab = (ViewPager) _UI.findViewById(R.id.vpTab);
        _plMain = _UI.findViewById(R.id.plMain);
        if (_plMain == null) {
            _plMain = _UI.Inflater(Func.IsPad ? R.layout.dataedit_hd_main : R.layout.dataedit_mi_main, null);
        }
        _plTop = (ViewGroup) _plMain.findViewById(R.id.plTop);
        _plBtm = (ViewGroup) _plMain.findViewById(R.id.plBtm);

        if (!_IsAdd && T.Subs > 0)
            _SubTables = new SubTables(T.ID, _ItemId);

        GetEditInitMI();

        _UI.SetTitle(T.DispName + " - " + (isAdd ? (_ItemId > 0 ? Const.Copyto : Const.Insert) : Const.Update));

        canSave = isAdd ? T.CanInsert() : T.CanUpdate();
        if (_PB != null && T.IsMatrix()) {
            canSave = true;
        }

        boolean bDelete = !isAdd && T.HasAct(ActionType.Delete) && T.HasIsDel();
        boolean bRevert = !isAdd && T.HasAct(ActionType.Revert) && T.HasIsDel();
        boolean bHardDelete = !isAdd && T.HasAct(ActionType.Delete) && !T.HasIsDel();
        boolean bSubmit = !isAdd && T.HasAct(ActionType.Submit);
        boolean bUnsubmit = !isAdd && T.HasAct(ActionType.Unsubmit);
        boolean bImpAnti = !isAdd && T.HasAct(ActionType.ImpAnti);
        boolean bPrint = !isAdd && T.ShowTypes(ShowType.Print);
        boolean bCopyto = !isAdd && T.CanInsert();
        boolean bRefresh = !isAdd;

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
                bImpAnti &= nstatus == T.StatusColumn().Status().GetMax();
            }
        }

        boolean bSubPrint = bPrint && bSubmit;

        if (_PB != null && !_PB.canSave && !_PB.Always()) {
            canSave = bDelete = bHardDelete = bSubmit = bUnsubmit = bCopyto = false;
        }

        if (_Tool != null) {

            if (FormBase.FM.GetSysFlg(2014) && T.HasFlow() && !isAdd) {
                if (!bRevert) {
                    SetButton("Flow", true);
                    bSubPrint = bSubmit = bUnsubmit = false;
                    canSave &= FlowEngine.GetColPers(T, _ItemId);
                }
            }

            if (T.IsView()) bCopyto = false;

            SetButton("Save,Recycle,Revert,Delete,Submit,Unsubmit,SubmitPrint",
                    canSave, bDelete, bRevert, bHardDelete, bSubmit, bUnsubmit, bSubPrint);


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
        for (PanelEx pz : GetEditPanel(true)) {
            v = pz;
            _plTop.addView(v);
        }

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

        if (_plBtm != null && T.SubItem().SortId < Integer.MAX_VALUE) {
            for (PanelEx pz : GetEditPanel(false)) {
                v = pz;
                _plBtm.addView(v);
            }
            if (_plBtm.getChildCount() > 0)
                _plBtm.setVisibility(View.VISIBLE);
        }

        if (_plMain != null && IsDataEdit() && Const.HEAD_GRID() && !isAdd && T.ID != 734 && T.SubTables().Count() > 0) {
            DT = FormBase.FM.Tables.get(FormBase.FM.Tables.get(T.ID).TableName + "DT");
            GetEditInitHeadGrid(_plMain, false);
        }
    }

    Table DT;
    Builder DTB;
    LinearLayout dtMain;
    EditText dtSearch;
    CheckBox dtAllSize;
    TextView dtMsg;
    Button btSearch;

    void ScanDrop(View v, String sku) throws Exception {
        ScanDrop(v, sku, true);
    }

    void ScanDrop(final View v, final String sku, boolean click) throws Exception {
        if (Func.IsNull(sku)) {
            if (mPopup != null && mPopup.isShowing()) mPopup.dismiss();
            return;
        }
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
                ds = FormBase.DB.ExecuteDataSetStr(Func.Format(mPopView.getTag().toString(), sku));
                return true;
            }

            public void success() throws Exception {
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
                    mPopup.setWidth(Func.IsPad ? v.getWidth() : Const.SCWIDTH - 30);
                    mPopup.showAsDropDown(v, 0, 5);
                }
            }

            public void failure() {
            }
        });
    }

    ListView mPopView;
    PopupWindow mPopup;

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

    boolean GetEditInitHeadGrid(View plMain, boolean isdt) throws Exception {
        boolean result = false;
        if (DT != null && DT.IsMatrix()) {
            DT.ActionType_2 = DT.ActionType1;
            DTB = new Builder(_UI, DT.ID);
            DTB._PB = this;
            result = true;

            LinearLayout plNavi = (LinearLayout) plMain.findViewById(R.id.plNavi);
            LinearLayout toolNavi = (LinearLayout) LayoutInflater.from(_Context).inflate(R.layout.dataedit_dt_navi, plNavi, true);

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
            MatrixShowData();
        }
        return result;
    }

    static Builder _BuilderStyle;

    static Builder BuilderStyle(UIBase ui) throws Exception {
        if (_BuilderStyle == null) _BuilderStyle = new Builder(ui, 297);
        _BuilderStyle._UI = ui;
        return _BuilderStyle;
    }

    void MatrixShowData() {
        try {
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

    void AddHintText_Click() {
        ViewGroup.LayoutParams p = _Search.getLayoutParams();
        if (p.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            p.height = Const.HEIGTH;
        } else {
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        _Search.setLayoutParams(p);
    }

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
}
