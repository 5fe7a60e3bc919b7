/*
 * Edits the rows of a linked detail table for one document. onCreate resolves the linked table id
 * for TableId, and OnLoad creates a Builder over that table, filtered to MASTERID equal to the
 * document id, then binds it to the screen and runs a search. A SKU with a quantity, typed or
 * scanned, is passed to BusSale_RatioAdd, and the selected rows can be removed with
 * BusSale_RatioDel after confirmation. Each change re-runs the search.
 */
package veltefen.winui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.control.ImageViewEx;

import java.util.HashMap;

public class BusSale_Ratio extends FormBase implements View.OnClickListener{
    //模型
    public EditText txSku;
    public EditText txQty;
    public ImageViewEx btOK;
    public ImageViewEx btScan;

    /**
     * Static map from a document table id to its linked table id, shared by all instances. Fixed
     * pairs are filled on first use; any other id is resolved from the table named RealTable +
     * "DTCLR" and then cached.
     */
    static HashMap<Integer, Integer> DTCLR = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bussale_ratio);
        try
        {
            TableId = GetTableId();
            if (DTCLR == null)
            {
                DTCLR = new HashMap<Integer, Integer>();
                DTCLR.put(149, 1962);
                DTCLR.put(161, 1963);
                DTCLR.put(109, 2135);
                DTCLR.put(115, 2136);
                DTCLR.put(181, 2137);
                DTCLR.put(92, 2138);
                DTCLR.put(89, 2139);
                DTCLR.put(67, 1962);
                DTCLR.put(71, 1963);
                DTCLR.put(1643, 2315);
                DTCLR.put(1698, 2316);
                DTCLR.put(159, 2317);
                DTCLR.put(73, 2317);
            }
            // If no table has that name, an exception leads to the warning below, and OnLoad is
            // not run.
            if (!DTCLR.containsKey(TableId))
            {
                String name = FM.Tables.get(TableId).RealTable + "DTCLR";
                Table t = FM.Tables.get(name);
                if (t == null) Func.ThrowExp("找不到表 " + name);
                DTCLR.put(TableId, t.ID);
            }
            OnLoad();
        } catch (Exception ex) {ShowWarning(ex);}
    }
    public void OnLoad() throws Exception {

        // TableId is read again from the "TableId" extra, and the background step uses this value
        // for the map lookup.
        TableId = GetArgInt("TableId");
        Query=GetItemId();
        txSku = (EditText)findViewById(R.id.txSku);
        txSku.setImeOptions(EditorInfo.IME_ACTION_DONE) ;
        txSku.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Func.IsEnter(actionId, event)) {
                    onClick(btOK);
                    return true;
                }
                return Func.IsEnterDown(actionId, event);
            }
        });
        txQty = (EditText) findViewById(R.id.txQty);
        btScan = (ImageViewEx) findViewById(R.id.btScan);
        btOK=(ImageViewEx)findViewById(R.id.btOK);
        final View v = findViewById(R.id.plMain);
        Func.ToUpper(txSku);
        Func.OnlyNumber(txQty);
        SetTitle("按手数扫码",R.drawable.back);
        // The Builder is created inside execute; success binds it to plMain and searches only when
        // its table resolved. For example, Query 5 gives the filter "<RealTable>DTCLR.MASTERID=5".
        new UserWait(this, new UserWaitRunAync() {
            @Override
            public boolean execute() throws Exception {
                final String cascade=Func.Format(FM.Tables.get(TableId).RealTable+"DTCLR.MASTERID={0}",Query);
                final int tid=DTCLR.get(TableId);
                B = new Builder(UIBase, tid, cascade, null);
                return true;
            }
            @Override public void success() throws Exception {
                if(B.T!=null) {
                    B.GetEditSubInit(v);
                    B.DoSearch();
                }
            }
            @Override public void failure() {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SetResultClose(RESULT_OK);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 22 carries a scanned SKU, which is then added exactly as if OK were
            // pressed.
            case 22:
                if (resultCode == RESULT_OK) {
                    try {
                        String sku = data.getExtras().getString("result");
                        SetText(txSku, sku);
                        btOK_Click();
                    } catch (Exception ex) {ShowWarning(ex);}
                }
                break;
        }
    }
    /**
     * The quantity comes from txQty through Func.ConvertInt. The SKU text is selected afterwards
     * even when the add failed, so the next scan replaces it.
     */
    private void btOK_Click() throws Exception {
        try {
            String sku = Func.ToUpperVal(txSku);
            int qty =Func.ConvertInt(txQty.getText().toString());
            DB.ExecuteNonQuery("BusSale_RatioAdd", TableId, Query, sku, UserId, qty);
            B.DoSearch();
        } catch (Exception ex) {ShowWarning(ex);}
        Func.SelectAll(txSku);
    }
    void OkClose()
    {
        Close();
    }
    @Override public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.btOK: btOK_Click(); break;
                case R.id.btCancel:SetResultClose(RESULT_OK); break;
                case R.id.btScan:Func. DoScan(this); break;
                case R.id.btRefresh: B.DoSearch(); break;
                // After confirmation, the selected ids from the Builder are passed as an array,
                // and the list is searched again.
                case R.id.btDelete: this.ShowQuestion(new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which){
                        try {
                            DB.ExecuteNonQuery("BusSale_RatioDel", TableId, Query, Func.ToArray( B.SelIds()));
                            B.DoSearch();
                        }catch (Exception ex){ShowWarning(ex);}
                    }
                },"是否删除？"); break;
            }
        }catch (Exception ex){ShowWarning(ex);}
    }

}
