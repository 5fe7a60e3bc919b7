/*
 * Barcode entry screen. On creation it picks the 出库 and 入库 edit panels from Builder.PBX and lays
 * out a key box and a paged list. The search button gives the list a paging delegate that fetches
 * SKUs matching the upper-cased key. OK reads per-SKU quantities from the list adapter, builds
 * XML, and saves it with the SKUADD or SKUADD2 template. After saving it either clears the
 * quantities for more entry or closes with result 1. A menu item switches to the matrix screen.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.TSQL;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.PanelEx;
import veltefen.hlistview.MatrixViewEx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MatrixSku extends FormBase implements View.OnClickListener {
    public Column C;
    public Builder B2;
    public String SQL, SQLX;
    public String _cascadeSql;
    public PanelEx Orig, Dest;
    public int OrigId, DestId;
    private boolean OrigUpper, DestUpper;
    private boolean OrigVisit, DestVisit;
    private int P4080, P4081;
    public DataTable _dtSel;
    MatrixViewEx listView;
    CheckBox btContinue;
    TextView txCount;
    EditText txKey;
    public String Cascade;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // B must point at the shared builder before the panel loop and every later save read
            // it.
            B = Builder.PBX;
            // The loop stops at the first 入库 panel, so 出库 panels after it are never checked; a
            // later 出库 match overwrites an earlier one.
            for (PanelEx pl : B._PB._editPanels) {
                if ("出库".equals(pl.C.Memo))
                    Orig = pl;
                else if ("入库".equals(pl.C.Memo)) {
                    Dest = pl;
                    break;
                }
            }
            OnLoadSku();
        } catch (Exception e) {

            ShowWarning(e);
        }
    }

    String fxQty;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AddMenu(menu, R.drawable.bt_update_en, "矩阵模式");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Close();
                break;
            case R.drawable.bt_close:
                Close();
                break;
            // Closes this screen, calls SKU_FIRST(false), and opens the matrix form through the
            // builder.
            case R.drawable.bt_update_en:
                Close();
                Const.SKU_FIRST(false);
                B.OpenMatrix();
                break;
        }
        // Super runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    public void OnLoadSku() throws Exception {
        this.setContentView(R.layout.matrixsku);
        SetTitle("条码模式", R.drawable.back);
        txKey = (EditText) findViewById(R.id.txKey);
        Func.ToUpperZH(txKey);
        listView = (MatrixViewEx) findViewById(R.id.listview);
        btContinue = (CheckBox) findViewById(R.id.btContinue);
        txCount = (TextView) findViewById(R.id.txCount);
        fxQty = "QTY";

        // On pads the top panel and the list are fixed at 500 dp wide.
        if (Func.IsPad) {
            findViewById(R.id.plTop).getLayoutParams().width = Func.dip2px(500);
            listView.getLayoutParams().width = Func.dip2px(500);
        }
    }

    void DoSearch() throws Exception {
        // Kept as a local because inside the anonymous Delegate, this refers to the delegate.
        MatrixSku sku = this;
        listView.Init(new Delegate() {
            @Override
            public void Do() throws Exception {
                new UserWait(sku, false, new UserWaitRunAync() {
                    DataSet ds = null;

                    @Override
                    public boolean execute() throws Exception {
                        // Two result sets come back: rows in the page range from GetBeg to GetEnd,
                        // and a total count.
                        ds = DB.ExecuteDataSetMT("GetSkubyKey", 2, CID, txKey.getText().toString().toUpperCase(), listView.GetEnd(),
                                listView.GetBeg());
                        return true;
                    }

                    @Override
                    public void success() throws Exception {
                        // Only the first page reads the total from column CT of table 1; later
                        // pages just append rows.
                        if (listView.pageIndex == 0) {
                            int cnt = ds.opt(1).get(0).getInt("CT");
                            txCount.setText("总计：" + cnt);
                            listView.LoadData(ds.opt(0), cnt);
                        } else
                            listView.LoadData(ds.opt(0));
                    }

                    @Override
                    public void failure() throws Exception {
                    }

                });

            }
        });

    }

    void OK() throws Exception {
        // No adapter means no search has run yet.
        if (listView.GetAdapter() == null) {
            ShowWarning("请输入数量！");
            return;
        }
        LinkedHashMap<Integer, Integer> dt = listView.GetAdapter().getQtys();
        List<String> sb = new ArrayList<String>();
        // Each SKU id and quantity becomes <R><S>id</S><Q>qty</Q></R>, e.g. id 1001 with 2 gives
        // <R><S>1001</S><Q>2</Q></R>.
        for (int sid : dt.keySet()) {
            sb.add(Func.Format("<R><S>{0}</S><Q>{1}</Q></R>", sid, dt.get(sid)));
        }
        if (sb.size() == 0) {
            ShowWarning("请输入数量！");
            return;
        }
        if (sb.size() == 1) {
            // With exactly one SKU, its id is read back from between "<R><S>" (6 characters) and
            // "</S>"; if OpenDisList accepts it, the screen closes with -1 and nothing is saved.
            String sid = sb.get(0).substring(6, sb.get(0).indexOf("</S>"));
            if (B.OpenDisList(Func.ConvertInt(sid))) {
                SetResultClose(-1);
                return;
            }
        }

        final String xml = "<T>" + sb + "</T>";
        new UserWait(this, new UserWaitRunAync() {

            @Override
            public boolean execute() throws Exception {
                final String dec = "v_xml xmltype;v_id number(10);";
                Table table = B.T;
                // Table 708 uses SKUADD2 unless system flag 3961 is set; every other table uses
                // SKUADD.
                String exec = Func.Format(
                        table.ID == 708 && !FM.GetSysFlg(3961) ? TSQL.SKUADD2 : TSQL.SKUADD,
                        table.RealTable, CID, B._PB._ItemId,
                        table.ExecSaved(1), table.ExecSaved(0),
                        B._PB.ExecSaved(), table.ColSkuId(), table.ColQty(), null,
                        UserId);
                FormBase.DB.ExecuteScalarSql(Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", dec, exec),
                        xml);
                return true;

            }

            @Override
            public void success() throws Exception {
                Func.Ding(true);
                // In continue mode the list stays and only the entered quantities are cleared.
                if (btContinue.isChecked())
                    listView.GetAdapter().clearQtys();
                else
                    SetResultClose(1);

            }

            @Override
            public void failure() throws Exception {
            }

        });
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btOK:
                    OK();
                    break;
                case R.id.btSearch:
                    DoSearch();
                    break;

            }
            // Runs after every handled click; an exception from OK or DoSearch skips it and shows
            // a warning instead.
            KeyboardHide();
        } catch (Exception e) {

            ShowWarning(e);
        }
    }
}
