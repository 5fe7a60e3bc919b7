package veltefen.winui;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Delegate2;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.TSQL;
import veltefen.common.Table;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.PropType;
import veltefen.common.enums.ShowType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.common.util.JsonOut;
import veltefen.common.util.StatusDt;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;
import veltefen.winpos.DisList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener{
    public HttpProvider _DB;
    public UIBase _UI;
    public Builder _PB;
    public class StatusColorArg
    {
        boolean init, hasIsDel, hasReview, hasPick, isBuyer;
        String fx, fxReview, fxPick, isdel;
    }
    StatusColorArg ColorArg;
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
    private int clrPos;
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
    public HashMap<String, String> _sqlMp;
    public LinkedHashMap<Column, String> _sqlls;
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
    public void OpenMatrix() {
        OpenMatrix("", null);
    }
    void OpenMatrix(String style, Delegate closed) {
        Intent intent = new Intent(_UI.getContext(), MatrixGrid.class);
        Bundle args = new Bundle();
        args.putString("Style", style);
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
    public void OpenMatrixSku() {
        Intent intent = new Intent(_UI.getContext(), MatrixSku.class);
        PBX = this;
        OpenChild(intent, 3);
    }
    public List<PanelEx> _editPanels;
    public List<PanelEx> _SearchPanels;
    public ViewGroup _plTop;
    public String EditSql;
    public Column InvokeC;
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
    public Table T;
    public int _UserId, _ItemId;
    public static Builder PBX;
    public Delegate2 DoSkuAdded;
    private DataTable dt;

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
    EditText txSku;
    void DoMatAdd() throws Exception
    {
        String sku = GetSku();
        if (sku.length() == 0)
            txSku.requestFocus();
        else
        {
            String sql = Func.Format(TSQL.SCANMAT, T.RealTable, T.ExecSaved(1),
     T.ExecSaved(0), T.InsertMS(), _PB.ExecSaved(), T.ColSkuId(),
     T.ColQty(), _PB.MatType());
            try {
                // Each material scan adds a quantity of 1.
                DataRow dr = _DB.ExecuteDataRowSql(sql, sku, 1, _UserId, _PB._ItemId);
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
    public String GetSku() {
        return txSku.getText().toString().toUpperCase().trim();
    }
    public void DoSkuAdd() throws Exception {
        // Tables keyed by MATID take the material path.
        if (T.ColSkuId().equals("MATID"))
            DoMatAdd();
        else {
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
            jout.success =true;
        } catch (Exception ex) {
            ShowWarning("触发异常：" + ex.getMessage());
        }
        return jout;
    }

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

    public JsonOut SAVE(String jin) throws Exception {
        JsonOut jout =new JsonOut();
        DoSave();
        jout.success =true;
        return jout;
    }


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

}
