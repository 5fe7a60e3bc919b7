package veltefen.winui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.JsonOut;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;
import veltefen.winpos.PosImage;
import veltefen.winpos.pay.PosEPay;

public class Builder implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener
{
    public static Builder PBX;
    public UIBase _UI;
	public int _UserId;
	public int _ItemId;
    public HttpProvider _DB;
    public Table T;
    public Column InvokeC;
    public Object Tag;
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
    public JsonOut GETTRAFFIC(String jin)
    {
        String url = Func.Format("{0}/WebMobile/Vip/GetTraffic.aspx?tableid={1}&id={2}", _DB.POSTURL, T.ID, _ItemId);
        Func.OpenUrl(_UI, url, "物流信息", false);
        return new JsonOut();
    }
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
    public void DoRefresh()
    {
        if (_UI instanceof DataEdit)
        {
            ((DataEdit)_UI).DoRefresh();
        }
    }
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
            jout.success = true;
        }
        catch (Exception ex)
        {
            ShowWarning(ex);

        }
        return jout;
    }
    HttpProvider wmsapi = null;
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
                _DB.ExecuteNonQueryStr(Func.Format(AddLog2(), 767, "上传分销", masterid + " " + ex2.getMessage()));
                Func.ThrowExp("上传分销异常：" + masterid + " " + ex2.getMessage());
            }
        }
    }
    public JsonOut DEFSTYLE_CHK(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        String style = GetPanelVal("STYLE");
        if (Func.IsNull(style))
            ShowWarning("请先输入款号！");
        _DB.ExecuteNonQuery("DEFSTYLE_CHK", _UserId, style);
        ShowMessage("新款号不存在，可以新增");
        jout.success = false;
        return jout;
    }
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
    public JsonOut DEFSTYLE_IMAGE(String jin) throws Exception
    {
        JsonOut jout = new JsonOut();
        int id = GetItemId();
        if(id>0)
            OpenChild(PosImage.class, -1, new String[]{"ID"}, id);
        return jout;
    }
    public JsonOut WSRETURN_OK(String jin) throws Exception
    {
        WsReturn_Pay("WSRETURN_OK", "1,2");
        return new JsonOut();
    }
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
    public JsonOut WSRETURN_CHECK(String jin) throws Exception
    {
        WsReturn_Pay("", "32");
        return new JsonOut();
    }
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
                        e.printStackTrace();
                    }
                }
            }
        }, FormBase.ShowString, "", "请填写拒绝理由");
        return jout;
    }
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
                        e.printStackTrace();
                    }
                }
            }
        }, FormBase.ShowString, "未收到货", "请填写拒绝收货理由");
        return jout;
    }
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
                        e.printStackTrace();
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
    void WsStoreAddress(String storeid)
    {
        // storeid is inserted unquoted into the cascade filter, so it must be numeric text.
        OpenChild(Selector.class, 2405, new String[]{"TableId", "Cascade", "Multi"}, 2405, "WSSTOREADDRESS.STOREID=" + storeid, false);
    }
    void WsStoreAddress_FormClosing(String id) throws Exception
    {
        _DB.ExecuteNonQuery("WSRETURN_ADDRESS", _ItemId, _UserId, id);
        _UI.Close();
    }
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

    public JsonOut RFID_SCANWS(String jin) throws Exception
    {
        return RfidScan(jin, true);
    }
    public JsonOut RFID_SCAN(String jin) throws Exception
    {
        return RfidScan(jin, false);
    }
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
        return new JsonOut();
    }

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
}
