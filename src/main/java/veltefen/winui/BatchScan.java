/*
 * Runs a scan-and-submit screen for one document at a time. A document or logistics number entered
 * in txDoc or txNo is looked up to the newest matching row still in the submittable status, and
 * that row's pending lines are loaded into the scan list. Each SKU scanned into txSku is then
 * added with quantity 1. LoadBatch runs once from onCreate to create the Builder objects and to
 * show and reorder the panels that the parent table's columns call for. Query holds the found row
 * id and gates save, submit and auto-match, and Clear resets it to 0.
 */
package veltefen.winui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.hlistview.ScanListView;

import java.util.ArrayList;
import java.util.List;

public class BatchScan extends FormBase   {

    //控件
    EditText txDoc;
    EditText txNo;
    /**
     * Field that takes focus after Clear; LoadBatch sets it to the field of the first MASTERID or
     * TRAFFICNO column it meets, so it stays null when neither column exists.
     */
    EditText txFirst;
    EditText txSku;
    TextView txSum;
    ScanListView listView;
    /**
     * Shown only when the parent table has a MASTERID or TRAFFICNO column; plNo's visibility also
     * decides the extra txNo step in tx_KeyDown and whether the menu offers the toggle.
     */
    LinearLayout plDoc ;
    LinearLayout plNo ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batchscan);
        // The views, Enter listeners and LoadBatch are set up only when the activity was started
        // with extras; without them every field here stays null.
        if (this.getIntent().getExtras() != null) {
            TableId = GetArgInt("TableId");
            ((Button)findViewById(R.id.btOK)).setText("提交");
            SetTitle("批量提交-" + Const.TRAFFICID(),R.drawable.item);
            plDoc = (LinearLayout)findViewById(R.id.plDoc);
            plNo = (LinearLayout)findViewById(R.id.plNo);
            txDoc = (EditText)findViewById(R.id.txDoc);
            txNo = (EditText)findViewById(R.id.txNo);
            txSku = (EditText)findViewById(R.id.txSku);
            // The "required" hint shows only while the logistics-write switch in Const.TRAFFICNO
            // is on; the menu toggle updates it again.
            txNo.setHint(Const.TRAFFICNO()?"物流要写入(必填)":"");
            listView = (ScanListView)findViewById(R.id.listView);
            txSum = (TextView)findViewById(R.id.txSum);
            Func.ToUpper(txDoc);
            txDoc.setImeOptions(EditorInfo.IME_ACTION_DONE) ;
            txDoc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter runs the lookup and consumes the event; for any other key event, the
                    // result of Func.IsEnterDown decides whether it is consumed.
                    if (Func.IsEnter(actionId, event)) {
                        tx_KeyDown(txDoc);
                        return true;
                    }
                    return Func.IsEnterDown(actionId, event);
                }
            });
            Func.ToUpper(txNo);
            txNo.setImeOptions(EditorInfo.IME_ACTION_DONE) ;
            txNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (Func.IsEnter(actionId, event)) {
                        tx_KeyDown(txNo);
                        return true;
                    }
                    return Func.IsEnterDown(actionId, event);
                }
            });
            Func.ToUpper(txSku);
            txSku.setImeOptions(EditorInfo.IME_ACTION_DONE) ;
            txSku.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (Func.IsEnter(actionId, event)) {
                        DoSkuAdd();
                        return true;
                    }
                    return Func.IsEnterDown(actionId, event);
                }
            });
            LoadBatch();
        }
    }
    /**
     * The SkuId from the DoScanedBatch row is read back from defskuview as one row with qty fixed
     * at 1 and appended to the list, and then the total is refreshed. Any exception selects the
     * SKU text so the next scan overwrites it.
     */
    void DoSkuAdd(){
        try {
            DataRow dr =B.DoScanedBatch(Func.ToUpperVal(txSku));
            DataSet ds=DB.ExecuteDataSetStr("select id,sku,stylename name,styleid, clrfname clr, sizefname sz, imgmini,1 qty from defskuview where id=:1",dr.get("SkuId"));
            listView.AddData(ds.opt(0));
            ShowSum();
            txSku.setText("");
            txSku.requestFocus();
        }catch (Exception ex){ Func.SelectAll(txSku); ShowWarning(ex);}
    }

    /**
     * When logistics writing is on and plNo is visible, Enter in any field other than txNo only
     * moves focus to txNo, and Enter in txNo runs the lookup on txDoc. The number is therefore
     * typed before the document is loaded.
     */
    void tx_KeyDown(EditText tx){
        try {
            if(Const.TRAFFICNO() && Func.GetVis(plNo)){
                if(tx!=txNo){
                    SetFocus(txNo);
                    return;
                }
                tx=txDoc;
            }
            // The list is cleared before the lookup, so a failed lookup leaves it empty.
            listView.cleanAll();
            Table t=B._PB.T;
            // The field's tag, set in LoadBatch, names the column to match. For example, tag
            // MASTERID and input abc search the real table for cid=CID, MASTERID='ABC' and status
            // equal to SubmitLast(), and take max(id).
            String sql=Func.Format("select max(id) id from {0} where cid={1} and {2}=:p1 and {3}=:p2",
                    t.RealTable,CID,tx.getTag().toString(),t.StatusColumn().ColumnName);
            Query=Func.ConvertInt( DB.ExecuteScalarStr(sql,Func.ToUpperVal(tx),t.SubmitLast()));
            // ConvertInt of an empty result is treated like "not found": _table is dropped and the
            // "missing or already submitted" message is shown.
            if(Query>0) {
                B._PB._ItemId=Query;
                LoadData();
                Func.SelectAll(txSku);
            }else{
                _table =null;
                Func.SelectAll(tx);
                ShowMsg("单据不存在或已提交");
            }
        }catch (Exception ex){ ShowWarning(ex);}
    }


    /**
     * Pending lines of the current document returned by LoadData; set to null when a lookup finds
     * nothing.
     */
    DataTable _table;
    /**
     * Both Builders must exist before any lookup, because tx_KeyDown, DoSave and DoSubmit all read
     * B._PB.T. Each MASTERID or TRAFFICNO column found shows its panel and tags its field with the
     * column name.
     */
    void LoadBatch(){
        try
        {
            // Builder.PBX is used here only for its table id; PB is then replaced by a fresh
            // Builder for that table and passed as the parent of B.
            PB = Builder.PBX;
            PB = new Builder(this, PB.T.ID);
            B = new Builder(this, TableId, "", PB);
            Table t = B._PB.T;
            Column col;
            boolean first = true;
            for (Column c : t.Columns) {
                col = c;
                if (!col.ColumnName.equals("MASTERID") && !col.ColumnName.equals("TRAFFICNO")) continue;
                View v;
                if(col.ColumnName.equals("MASTERID")){
                    Func.SetVis(plDoc);
                    txDoc.setTag(col.ColumnName) ;
                }else{
                    Func.SetVis(plNo);
                    txNo.setTag(col.ColumnName) ;
                    txNo.setHint(Const.TRAFFICNO()?"物流要写入(必填)":"");
                }
                // Only the first matching column's panel is moved to index 1 of plMain, so its
                // field comes directly after the first child and becomes txFirst.
                if(first){
                    v = col.ColumnName.equals("MASTERID") ? plDoc : plNo ;
                    txFirst = col.ColumnName.equals("MASTERID") ? txDoc : txNo ;
                    ((LinearLayout) findViewById(R.id.plMain)).removeView(v);
                    ((LinearLayout) findViewById(R.id.plMain)).addView(v, 1);
                    first = false;
                }
            }

        }catch (Exception ex){ ShowWarning(ex);}
    }
    /**
     * isLimit is true when the quantity column is QTYOUT with flag 4006 set or QTYIN with flag
     * 4007 set.
     */
    boolean hasSkuOut, hasQtyPre, isLimit, limitOut, limitIn;
    /**
     * Builds the pending-lines query for document Query from B.T's quantity column. For table ids
     * 797 and 828, the expected quantity per SKU is the detail quantity of the box's outid minus
     * what the box details under that outid already hold, and only SKUs with a positive remainder
     * are kept.
     */
    void  LoadData() throws Exception {
        hasSkuOut = FM.GetSysFlg(4059);
        limitOut = FM.GetSysFlg(4006);
        limitIn = FM.GetSysFlg(4007);
        Table dt = B.T;
        hasQtyPre = dt.ColQty().equals("QTYOUT") || dt.ColQty().equals("QTYIN");
        String sql ="";
        if (hasQtyPre)
        {
            String fld = hasSkuOut ? ", b.SKUOUT" : "";
            if (dt.ID == 797) {
                sql= Func.Format("select b.SKU,  a.qty QTYPRE, 0 QTY, 0 QTYDIFF {0}, b.STYLENAME from (select skuid, sum(Qty) qty from (select a.skuid, a.Qty from BUSOUTDT a, BUSbox b where a.masterid=b.outid and b.id={1} union all select b.skuid, -b.qtyout from busbox a, busboxdt b, busbox c where a.id={1} and a.outid=c.outid and c.id=b.masterid) a group by skuid having sum(Qty)>0) a, defskuv b where a.skuid=b.id  order by b.sku", fld, Query);
            }else if (dt.ID == 828){
                sql=Func.Format("select b.SKU,  a.qty QTYPRE, 0 QTY, 0 QTYDIFF {0}, b.STYLENAME from (select skuid, sum(Qty) qty from (select a.skuid, a.Qty from BUSINDT a, BUSbox b where a.masterid=b.outid and b.id={1} union all select b.skuid, -b.qtyin from busbox a, busboxdt b, busbox c where a.id={1} and a.outid=c.outid and c.id=b.masterid) a group by skuid having sum(Qty)>0) a, defskuv b where a.skuid=b.id  order by b.sku", fld, Query) ;
            }else{
                //        QTYDIFF IS(A.QTYOUT - A.QTY)   IS(A.QTYIN - A.QTYOUT);
                String diff="a.QtyDiff";
                if (!dt.ContainsName("QtyDiff"))
                    diff = dt.ColQty().equals("QTYOUT")?"(a.QTYOUT-a.QTY)":"(a.QTYIN-a.QTYOUT)";
                // For other tables, only rows with a negative difference are listed, and QTYPRE is
                // that difference negated: QTYOUT 3 and QTY 5 give -2 and QTYPRE 2.
                sql = Func.Format("select b.id, b.SKU, b.stylename name,b.styleid, b.clrfname clr, b.sizefname sz, b.imgmini, -{2} QTYPRE, 0 QTY, b.STYLENAME from {0} a, defskuview b where a.masterid={1} and a.skuid=b.id and {2}<0" ,dt.RealTable,Query, diff);
                // When the table has STATUSRET2, rows not at 0 are left out.
                if (dt.ContainsName("STATUSRET2"))
                    sql += " and STATUSRET2=0";
            }
        }
        _table=  DB.ExecuteDataSetStr(sql).opt(0) ;
        // An empty result means nothing is left to scan; the method returns before isLimit is
        // updated and the list is filled.
        if (_table.Count() == 0){ ShowMsg( "扫描任务已完成！"); return ;}
        isLimit = (dt.ColQty().equals("QTYOUT") && limitOut) || (dt.ColQty().equals("QTYIN") && limitIn);
        listView.AddData(_table);
    }

    void ShowSum() {
        txSum.setText("已扫入：" + listView.GetSum());
    }

    void ShowMsg(String msg){
        ShowToast(msg);
    }

    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                // DoSave(false) neither clears the form nor resets Query, so the submit that
                // follows still sees the selected document.
                case R.id.btOK:
                        DoSave(false);
                        if (Query > 0) DoSubmit();
                        break;
                case R.id.btCancel:SetResultClose(RESULT_OK); break;
                case R.id.btSave:DoSave(true) ; break;
                case R.id.btAuto: DoAuto(); break;
                case R.id.btScanDoc:
                case R.id.btScanNo:
                // All three scan buttons start the scanner with their tag as request code;
                // onActivityResult handles codes 1, 2 and 3.
                case R.id.btScan: Func.DoScan(this, Func.ConvertInt( v.getTag())); break;
            }
        }catch (Exception ex){ ShowWarning(ex);}
    }
    /**
     * Uses the first parent column whose display name is 自动匹配 and that has a Process. That Process
     * runs with Query as its argument, and then the list's own Auto step is applied.
     */
    void DoAuto() throws Exception {
        if (Query > 0) {
            String name ="自动匹配";
            Table t = B._PB.T;
            Column col = null;
            for (Column c : t.Columns) {
                if (c.DispName.equals(name) && !Func.IsNull(c.Process)) {
                    col = c;
                    break;
                }
            }
            if (col == null){ ShowToast("找不到"+name+"字段");return;}
            this.DB.ExecuteNonQuery(col.Process, Query);
            listView.Auto();
            this.ShowToast(name+"成功");
        } else ShowWarning("请先选择一个单据");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner's "result" extra goes through the same path as typing the value and pressing
        // Enter.
        if(resultCode==RESULT_OK){
            try{
                String result=data.getExtras().getString("result");
                switch (requestCode)
                {
                    case 1:txDoc.setText(result); tx_KeyDown(txDoc); break;
                    case 2:txNo.setText(result); tx_KeyDown(txNo); break;
                    case 3: txSku.setText(result); DoSkuAdd(); break;
                }
            }catch (Exception ex){ ShowWarning(ex);}
        }
    }
    /**
     * Both updates add "is null", so a number or carrier already on the row is kept. With pop
     * true, a toast is shown and the form is cleared; with pop false, the state is left for
     * DoSubmit.
     */
    void DoSave(boolean pop) throws Exception {
        if (Query > 0) {
            Table t = B._PB.T;
            String no=Func.ToUpperVal(txNo);
           // quotes are doubled so the values cannot break out of the SQL string literal
           if(Const.TRAFFICNO() && t.ContainsName("trafficno") && !Func.IsNull(no))
                  this.DB.ExecuteNonQueryStr(Func.Format("update {0} set trafficno='{1}' where id={2} and trafficno is null", t.RealTable, no.replace("'", "''"), Query));
          // The carrier id is looked up by the name in Const.TRAFFICID within the row's own cid.
          if(t.ContainsName("trafficid"))
              this.DB.ExecuteNonQueryStr(Func.Format("update {0} a set trafficid=(select b.id from deftraffic b where b.cid=a.cid and b.trafficname='{1}') where id={2} and trafficid is null", t.RealTable, Const.TRAFFICID() == null ? null : Const.TRAFFICID().replace("'", "''"), Query));
            if (pop){
                ShowToast("保存成功");
                Clear();
            }
        } else  ShowWarning("请先选择一个单据");
    }

    /**
     * Submission goes through B._PB.DoSumbit; the delegate passed in shows the success toast and
     * clears the form for the next document.
     */
    void DoSubmit()  throws Exception {
        B._PB.DoSumbit("批量提交", new Delegate() {
            @Override
            public void Do() throws Exception {
                ShowToast("提交成功，请扫下一张单据");
                Clear();
            }
        });
    }
    Builder PB;
    /**
     * Resets the three inputs, the sum, Query and the list, then focuses the first field chosen in
     * LoadBatch.
     */
    void Clear(){
        txNo.setText("");
        txDoc.setText("");
        txSku.setText("");
        txSum.setText("");
        Query=0;
        listView.cleanAll();
        SetFocus(txFirst);
    }

    //region 菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.batchscan_menu, menu);
        // The logistics-write toggle is offered only when LoadBatch made plNo visible.
        menu.findItem(R.id.btNo).setVisible(Func.GetVis(plNo)) ;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.cbType: {
                    // Lists carrier names from deftraffic for this CID that are not deleted;
                    // picking one stores it in Const.TRAFFICID, where later saves read it, and
                    // updates the title.
                    DataSet ds = DB.ExecuteDataSetStr("select trafficname from deftraffic where cid=:p1 and isdel=0 order by traffic", CID);
                    final List<String> names = new ArrayList<String>();
                    for (DataRow dr : ds.opt(0))
                        names.add(dr.opt(0));
                    new AlertDialog.Builder(this).setTitle(Func.StrConv("选物流方式")).setItems(Func.ToStrings(names), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            Const.TRAFFICID(names.get(which));
                            SetTitle("批量提交-"+Const.TRAFFICID());
                        }
                    }).create().show();
                    break;
                }
                case R.id.btNo: {
                    // Flips the logistics-write switch; tx_KeyDown, DoSave and the hint all read
                    // it.
                    Const.TRAFFICNO(!Const.TRAFFICNO()) ;
                    ShowToast("物流写入已" + (Const.TRAFFICNO()?"启用":"禁用"));
                    txNo.setHint(Const.TRAFFICNO()?"物流要写入(必填)":"");
                    break;
                }
            }
        }catch (Throwable e){e.printStackTrace(); ShowWarning(e.toString());}
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
