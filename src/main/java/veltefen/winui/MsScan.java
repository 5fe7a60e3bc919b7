/*
 * Scans unique codes for one SKU into a local list and then imports them into the current
 * document. When system flag 4135 is set, each code also needs a second related code. It is looked
 * up with GetMasterCode2 or typed or scanned into txCode2. DoSkuAdd validates both fields, rejects
 * duplicates and appends a row to dataTable, which the list view redisplays. Confirming turns the
 * rows into an XML string, and ImportQty runs the MSSCAN SQL template in the background. On
 * success it closes with result 1; cancelling closes with -1.
 */
package veltefen.winui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.TSQL;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.ImageViewEx;
import veltefen.hlistview.StrListView;

public class MsScan extends FormBase implements View.OnClickListener {

    Table table;
    int SkuId;
    public TextView lbSku;
    public EditText txCode;
    public EditText txCode2;
    public ImageViewEx btAdd;
    public ImageViewEx btScan;
    public StrListView lsInput;
    public DataTable dataTable;
    public DataRow dataRow;
    boolean hasCode2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msscan);
        try {
            OnLoad();
        } catch (Exception ex) {
            ShowWarning(ex);
        }

    }


    public void OnLoad() throws Exception {

        lbSku = (TextView) findViewById(R.id.lbSku);
        txCode = (EditText) findViewById(R.id.txCode);
        txCode2 = (EditText) findViewById(R.id.txCode2);

        txCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Enter in the code field runs txCode_KeyDown; the key-down event that IsEnterDown detects
        // is consumed without action so the handler fires only once.
        txCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (Func.IsEnter(actionId, event)) {
                    txCode_KeyDown();
                    handled = true;
                } else if (Func.IsEnterDown(actionId, event)) {
                    handled = true;
                }
                return handled;
            }
        });

        txCode2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txCode2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (Func.IsEnter(actionId, event)) {
                    txCode2_KeyDown();
                    handled = true;
                } else if (Func.IsEnterDown(actionId, event)) {
                    handled = true;
                }
                return handled;
            }
        });


        lsInput = (StrListView) findViewById(R.id.lsInput);
        lsInput.SelectionMode(false);
        lsInput.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press asks for confirmation, then removes that row from dataTable and
                // reloads the list from it.
                int index=position;

                ShowQuestion(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataTable.remove(index);
                        lsInput.LoadData(dataTable);
                    }
                }, "是否删除这条明细？");
                return false;
            }
        });

        Func.ToUpper(txCode);
        txCode.setSelectAllOnFocus(true);
        txCode.requestFocus();

        Func.ToUpper(txCode2);
        txCode2.setSelectAllOnFocus(true);


        // The document builder is taken from Builder.PBX; its table metadata (table) and item id
        // are used later to build and run the import SQL.
        B = Builder.PBX;
        // The second code field is shown only when system flag 4135 is on, and every later step
        // branches on this same flag.
        hasCode2 = FM.GetSysFlg(4135);
        if (hasCode2)
            txCode2.setVisibility(View.VISIBLE);

        table = B.T;
        SkuId = GetArgInt("SkuId");
        this.Query = GetArgInt("Query");

        // The header shows the SKU code and name joined by two spaces, read from defskuview for
        // the SkuId argument.
        lbSku.setText(DB.ExecuteScalarStr("select sku||'  '||skuname from defskuview where id=:1", SkuId));
        // Starts with an empty list; DoSkuAdd, btOK_Click and the cancel check all read this
        // table.
        dataTable = new DataTable();

    }

    // sku.code扫描时回车自动跳转到sku.code2
    void txCode_KeyDown() {
        try {
            String code = Func.ToUpperVal(txCode);

            // Pressing Enter on an empty field offers to submit everything scanned so far instead
            // of adding a row.
            if (Func.IsNull(code)) {
                ShowQuestion(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btOK_Click();
                    }
                }, "扫描的唯一码加入单据明细中？");
                return;
            }

            // A purely numeric entry under three characters is taken as a quantity rather than a
            // code. For example, "5" imports an empty <T></T> list with quantity 5 and closes the
            // screen.
            if (Func.IsDigital(code)) {
                if (code.length() < 3) {
                    ImportQty("<T></T>",
                            Func.ConvertInt(txCode.getText().toString().trim()));
                    return;
                }
            }

            if (hasCode2) {

                // With second codes enabled, the related code is looked up for this code and SKU.
                // If one is found, the row is added at once; otherwise focus moves to txCode2 for
                // manual entry.
                String code2 = DB.ExecuteScalar("GetMasterCode2", code, SkuId);

                if (!Func.IsNull(code2)) {
                    txCode2.setText(code2);
                    DoSkuAdd();

                } else {
                    txCode2.selectAll();
                    txCode2.requestFocus();
                }

            } else {
                DoSkuAdd();
            }

        } catch (Exception ex) {
            ShowWarning(ex);
        }

    }

    void txCode2_KeyDown() {
        DoSkuAdd();
    }

    void DoSkuAdd() {
        try {
            String code = Func.ToUpperVal(txCode);
            String code2 = Func.ToUpperVal(txCode2);

            if (Func.IsNull(code))
                Func.ThrowExp("请输入唯一码");

            // A code already in the list is rejected, so each unique code appears at most once.
            if (dataTable.Select("Code", code).Count() > 0)
                Func.ThrowExp("唯一码已扫入");

            if (hasCode2) {
                if (Func.IsNull(code2))
                    Func.ThrowExp("请输入关联码");

                if (dataTable.Select("Code2", code2).Count() > 0)
                    Func.ThrowExp("关联码已扫入");
            }

            AddRowOne(code, code2);
            Func.Ding(true);

            txCode.setText("");
            txCode2.setText("");
            txCode.requestFocus();

        } catch (Exception ex) {
            Func.Ding(false);
            ShowWarning(ex);

            // Both second-code validation messages contain the substring checked here. Those
            // failures put focus back on txCode2, and every other failure returns it to txCode.
            if (ex.getMessage().contains("关联码")) {

                txCode2.selectAll();
                txCode2.requestFocus();

            } else {

                txCode.selectAll();
                txCode.requestFocus();

            }
        }
    }

    void AddRowOne(String code, String code2) {
        DataRow dr = new DataRow();
        // The row number is one more than the current count. For example, with two rows the new
        // row gets "3".
        dr.put("ID", Func.ConvertStr(dataTable.Count() + 1));

        dr.put("CODE", code);
        dr.put("CODE2", code2);
        // Code and second code are joined with four spaces for a single combined text per row.
        dr.put("FULLNAME", (code + "    " + code2));

        dataTable.add(dr);
        lsInput.LoadData(dataTable);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful result for request code 22 carries a scanned value in the "result"
            // extra. It goes into whichever field has focus and runs that field's Enter handling,
            // just as if it had been typed.
            case 22: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bundle bundle = data.getExtras();
                        String sku = bundle.getString("result");

                        if (txCode2.isFocused()) {
                            txCode2.setText(sku);
                            txCode2_KeyDown();
                        } else {
                            txCode.setText(sku);
                            txCode_KeyDown();
                        }
                    } catch (Exception ex) {
                        ShowWarning(ex);
                    }
                }
                break;
            }
        }
    }

    private void btOK_Click() {
        try {
            StringBuilder codes = new StringBuilder();
            // Each row becomes one <R> element, with <D> added only when second codes are on. For
            // example, rows A1/B1 and A2/B2 give
            // "<T><R><C>A1</C><D>B1</D></R><R><C>A2</C><D>B2</D></R></T>" with quantity 2.
            for (DataRow dr : this.dataTable) {
                if (hasCode2)
                    codes.append(Func.Format("<R><C>{0}</C><D>{1}</D></R>",
                            dr.get("Code"), dr.get("Code2")));
                else
                    codes.append(Func.Format("<R><C>{0}</C></R>",
                            dr.get("Code")));
            }
            // With no rows, a warning is shown and nothing is sent.
            if (codes.length() == 0) {
                ShowWarning("扫描数量为空！");
                return;
            }

            String xml = "<T>" + codes + "</T>";
            int qty = dataTable.Count();
            ImportQty(xml, qty);


        } catch (Exception ex) {
            ShowWarning(ex);
        }


    }

    void ImportQty(final String xml, final int qty) {
        try {
            // The import runs inside UserWait. execute builds and runs the SQL, success beeps and
            // closes with result 1, and failure does nothing, so the screen stays open with its
            // rows.
            new UserWait(this, false, new UserWaitRunAync() {
                @Override
                public boolean execute() throws Exception {
                    // BUSBATCH passes its logical table name into the template; every other table
                    // passes its real table name.
                    String s = table.TableName.equals("BUSBATCH") ? table.TableName : table.RealTable;

                    // The MSSCAN template is filled with the document table's names, saved-state
                    // expressions, SKU and quantity columns, the builder's add flag and the Query
                    // argument.
                    String sql = Func.Format(TSQL.MSSCAN, table.RealTable, table.ExecSaved(1),
                            table.ExecSaved(0), s, B._PB.ExecSaved(), table.ColSkuId(),
                            table.ColQty(), B.IsSkuAdd2(), Query);

                    // Parameters bind in order: SKU id, code XML, quantity, then the document item
                    // id.
                    DB.ExecuteScalarSql(sql, SkuId, xml, qty, B._PB._ItemId);
                    return true;
                }

                @Override
                public void success() throws Exception {
                    Func.Ding(true);
                    SetResultClose(1);
                }

                @Override
                public void failure() throws Exception {

                }
            });
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btOK:
                    btOK_Click();
                    break;

                case R.id.btCancel:
                    // Closing with scanned rows asks first, because those rows are discarded; with
                    // none it closes with -1 at once.
                    if (dataTable.Count() > 0)
                        ShowQuestion(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SetResultClose(-1);
                            }
                        }, "扫描数不会加入单据中，确定要关闭吗？");
                    else
                        SetResultClose(-1);

                    break;


                case R.id.btScan:
                    Func.DoScan(this);
                    break;
                case R.id.btAdd:
                    DoSkuAdd();
                    break;

            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }

    }


}
