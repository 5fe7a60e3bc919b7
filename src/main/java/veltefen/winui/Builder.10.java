package veltefen.winui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import veltefen.common.Column;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.SelectType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.JsonOut;
import veltefen.control.PanelEx;
import veltefen.winpos.pay.PosEPay;
import veltefen.winpos.pay.PosMisPay;
import veltefen.winpos.pay.PosUmsPay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener,PopupMenu.OnMenuItemClickListener {

    public UIBase _UI;
    public Context _Context;
    public int _UserId;
    public HttpProvider _DB;
    public String SQLF;
    public Table T;
    public int _ItemId;
    public boolean canSave;
    public String sortCol;
    public DataRow _ItemData;
    public static Builder PBX;

    boolean BusPay(boolean ret) throws Exception {
        DataRow dr = _DB.ExecuteDataRow("GetBusPay2", T.ID, _ItemId, ret ? 1 : 0);
        if (dr == null) {
            return ShowWarning("找不到退货信息！");
        }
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

    public JsonOut DEFBOX_SCAN2(String jin) {
        return DEFBOX_SCAN(2);
    }

    public JsonOut DEFBOX_SCAN(String jin) {
        return DEFBOX_SCAN(1);
    }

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

    public void item_Click(String text, Column c) {
        InvokeC = c;
        try {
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

    public void item_DataList(String text, final Column c) throws Exception {
        JsonOut jout;
        final String cmd = c.Process;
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

            itemClicked.Do(jout);
        }

    }

    public LinkedHashMap<Column, String> _sqlls;
    public Column InvokeC;
    List<String> _SqlSP;
    public void ButtonClicked(String rst, Column c) {
        ButtonClicked(rst, c.ProcClose(), c.SelectType_2, c.Precision);
    }

    public SubTables _SubTables;

    public boolean HasSub() {
        return _SubTables != null && _SubTables.Count() > 0;
    }



    public ViewPager _vpTab;
    public boolean IsDataEditOrPosMain() {
        return _UI instanceof DataEdit || _UI instanceof PosMain;
    }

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
                    if (index >= 0 && index < _vpTab.getChildCount()) {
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
            if (rst.startsWith("OpenEdit")) {
                String[] ss = Func.Split(rst.substring(9).replace(")", ""));
                OpenEdit(Func.ConvertInt(ss[0]), Func.ConvertInt(ss[1]));
            } else {
                DoSearch();
            }
        }
    }
    DataRow row = null;
    int GetItemId() {
        // In a list this is the active row's id, otherwise the edited item.
        return IsDataList() ? ActiveId() : _ItemId;


    }
}
