package veltefen.winui;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.PopupMenu;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTable;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.SelectType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.DateTime;
import veltefen.control.PanelEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {
    public List<PanelEx> _editPanels;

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

            pl.GetEdit(value);
            _editPanels.add(pl);
            pls.add(pl);
        }
        return pls.toArray(new PanelEx[pls.size()]);
    }

    List<PanelEx> _topSpan, _btmSpan;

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
                        i = Locate(i, pl, isTop);
                        break;
                    }
                }
            }
        } else
            i = Locate(i, pl, isTop);

        return i;
    }

    // A sub table whose filter carries the /*ALWAYS*/ marker stays editable even when the parent cannot be saved.
    public boolean Always(){
        return _SubTable!=null && _SubTable.Filter.endsWith("/*ALWAYS*/");
    }
    public HashMap<Column, String> _sqlfk;
    public LinkedHashMap<Column, String> _sqlls;
    public HashMap<String, String> _sqlMp;
    public String EditSql;

    public void GetEditSql(int id) throws Exception {
        this._ItemId = id;
        this._sqlls = new LinkedHashMap<Column, String>();
        this._sqlMp = new HashMap<String, String>();
        int i = 1;
        this._lsOth = new ArrayList<Integer>();

        List<String> f3 = new ArrayList<String>();

        this._ItemDef = new SparseArray<String>();
        for (Column col : T.Columns) {
            try {
                String name=col.ColumnName;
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
            this._ItemData = this._DB.ExecuteDataRowStr(EditSql, this._ItemId);
            // No row means the edit cannot continue.
            if (this._ItemData == null) Func.ThrowExp("数据不存在或无权限！");
            if(!_IsAdd){
                // Null fields of an existing row take the computed default.
                for(Column c:T.DefEdit()){
                    if(this._ItemDef.indexOfKey(c.ID)>-1){
                        String fx=this.GetFx(c.ColumnName);
                        if (!Func.IsNull(fx) && Func.IsNull(this._ItemData.get(fx)))
                            this._ItemData.set(fx, this._ItemDef.get(c.ID));
                    }
                }
            }

            DataSet dsOth = this._DB.ExecuteTrans("GetOthers", this._UserId, T.ID, this._ItemId);
            for (DataRow dr : dsOth.opt(0))
                this._lsOth.add(Func.ConvertInt(dr.opt(0)));
        } else {
            // Last-used values replace the defaults already stored under the same column ID.
            DataSet ds = this._DB.ExecuteDataSetStr(Func.Format("SELECT a.COLUMNID, a.DEFLAST FROM SYSDEFLAST a, SYSCOLUMN b WHERE a.USERID={0} AND a.TABLEID={1} and a.COLUMNID=b.ID and BITAND(b.PERMISTYPE,65536)>0",
                    FormBase.UserId, T.ID));
            for (DataRow dr : ds.opt(0)) {
                int colid = Func.ConvertInt(dr.opt(0));
                String val = Func.ConvertStr(dr.opt(1));
                this._ItemDef.put(colid, val);
            }

            // A new child row defaults its link column to the parent's display key.
            if(_PB!=null && _PB._SubTable!=null){
                SubTable sub=_PB._SubTable;
                int colid=sub.ColumnId;
                String val= _PB.GetDispKeyVal();
                this._ItemDef.put(colid, val);
            }
        }
    }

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

    void DoSave(final Delegate Saved) throws Exception {
        // A failed check shows the warning, runs DoSave_Deal, refreshes the sub items and abandons
        // the save.
        try{
            if(Func.HasProc("DOSAVE_CHECK"))
                this._DB.ExecuteNonQuery("DoSave_Check", T.ID, _ItemId, _UserId);
        }catch(Exception e){
            ShowWarning(e);
            this._DB.ExecuteNonQuery("DoSave_Deal", T.ID, _ItemId, _UserId);
            this.ButtonClicked("", false, SelectType.SubItem, 0);
            return;
        }

        List<String> dec = new ArrayList<String>(), exe = new ArrayList<String>(), def = new ArrayList<String>();
        List<String> key = new ArrayList<String>(), ins = new ArrayList<String>(), upd = new ArrayList<String>(), val = new ArrayList<String>();
        dec.add("v_cnt number(10);");
        dec.add("v_id number(10);");
        int paramNo = 1;

        for (PanelEx pl : this._editPanels) {
            try {
                Column c = pl.C;
                if (((c.IsDocNo() || c.DataType_2 == DataType.DateTime) && this._IsAdd)
                    || (c.IsReal() && !c.IsMapping() && !c.IsDefault() && pl.CanSave)) {
                    // The column linking to the parent is skipped here; on insert it is filled
                    // from the parent's item id.
                    if (!(c.IsForeign() && _PB!=null && c.ID==_PB._SubTable.ColumnId)) {
                        if (!c.TmpSql()) {
                            // Each variable takes its column's type; the _SQL/_PATH companion
                            // reuses the same column type.
                            dec.add(Func.Format("v_{0} {1}.{2}%TYPE;", c.ColumnName, T.RealTable, c.ColumnName));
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

        if (this._IsAdd) {
            // A comma is appended only when edited columns follow.
            String cid = T.CreateSQL()[0], civ = T.CreateSQL()[1], end = key.size() > 0 ? "," : "";
            if (this._PB != null) {
                cid += new StringBuilder(String.valueOf(T.get(_PB._SubTable.ColumnId).ColumnName)).append(end).toString();
                civ += new StringBuilder(String.valueOf(_PB._ItemId)).append(end).toString();
            }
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
            exe.add(Func.Format("\r\nINSERT INTO {0}(ID,{1}) VALUES(v_id,{2});", T.RealTable, cid + Func.Join(key), civ + Func.Join(ins)));
        } else {
            exe.add(Func.Format("v_id :={0};", this._ItemId));
            if (upd.size() > 0) {
                String real = T.RealTable;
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
        exe.add(T.ExecSaved(this._IsAdd));
        exe.add(_PB!=null ? _PB.ExecSaved(0):"");
        if (def.size() > 0)
            exe.addAll(def);
        // The block returns the saved row id through r_out.
        exe.add(":r_out := v_id;");

        // All statements run in one anonymous block, so they are sent together in a single call.
        final String sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", Func.JoinX(dec), Func.JoinX(exe));
        new UserWait(_UI, new UserWaitRunAync() {
            @Override
            public boolean execute() throws Exception {
                // After an insert, _ItemId holds the new row id; _IsAdd is unchanged.
                Builder.this._ItemId = Func.ConvertInt(Builder.this._DB.ExecuteScalarSql(sql, val.toArray()));
                return true;
            }

            @Override
            public void success() throws Exception {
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

    public boolean canSave;
    public boolean _IsAdd;
    public int _ItemId, _UserId;
    public Table T;
    public String SQLF;
    public UIBase _UI;
    public DataRow _ItemData;
    public Builder _PB;
    public SubTable _SubTable;
    List<Column> _customs;
    SparseArray<String> _ItemDef;
    public HttpProvider _DB;
    private DataTable dt;

    ArrayList<Integer> _lsOth;
}
