/*
 * Collects scanned barcodes into a list and shows a running total. DoSkuAdd upper-cases the input
 * and passes it to Builder.ScanBatchB.DoScanedBatch. A returned row makes it load that SKU's
 * details with quantity 1 and add them to the list. With no row, and only when the builder's table
 * id is in Const.BOXSCAN, the code is looked up as a box instead. The input is cleared after each
 * scan that raises no exception; errors go to ShowWarning and leave the text in place.
 */
package veltefen.winpos;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.hlistview.ScanListView;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class ScanBatch extends FormBase {

    private ScanListView listView;
    private TextView txTitle;
    private EditText txSku;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.SetTitle("扫描条码", R.drawable.back);
        setContentView(R.layout.scanbatch);
        listView =  (ScanListView) this.findViewById(R.id.listView);
        txTitle  =  (TextView) this.findViewById(R.id.txTitle);
        txSku =(EditText) super.findViewById(R.id.txSku);
        txSku.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Enter from the keyboard action or a hardware key triggers the add; other events
                // return what IsEnterDown reports, and returning true consumes that event instead
                // of passing it on.
                if(Func.IsEnter(actionId,event))
                {
                    ret=true;
                    DoSkuAdd();
                }else
                    ret = Func.IsEnterDown(actionId, event);
                return ret;
            }
        });
    }

    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btOK:
                    DoSkuAdd();
                    break;
            }
        }catch (Exception ex) {ShowWarning(ex);}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret =true;
        switch (item.getItemId()) {
           // The action bar home button closes the form; every other item is passed to
           // DoScanMenuClick, and its result says whether it was handled.
           case android.R.id.home:  //回调按钮事件
               Close();
               break;
            default:
                ret=super.DoScanMenuClick(item) ;
            break;
        }
        return ret;
    }

    public void DoSkuAdd()
    {
        try {
            String sku=   Func.ToUpperVal(txSku);
            if (Func.IsNull(sku)) {
                // ThrowExp throws, so an empty input skips the lookup and the clearing below, and
                // the catch shows the warning.
                Func.ThrowExp("请输入条码");
            }
            DataRow dr = Builder.ScanBatchB.DoScanedBatch(sku);
            if(dr!=null) {
                // The SKU id comes from the row DoScanedBatch returned, and the query fixes qty at
                // 1 per scan; the title then shows the list's sum after the add.
                DataSet ds = FormBase.DB.ExecuteDataSetStr("select id,sku,stylename name,styleid, clrfname clr, sizefname sz, imgmini,1 qty from defskuview where id=:1", dr.get("SkuId"));
                listView.AddData(ds.opt(0));
                txTitle.setText("已扫描条码  "+listView.GetSum());
            }else {
                // A null row with a table id outside BOXSCAN adds nothing, yet the input is still
                // cleared.
                if (Const.BOXSCAN.contains(Builder.ScanBatchB.T.ID)) {
                    // The outer joins (+) keep the box row even when its style, colour or ratio is
                    // missing; the box is matched by company CID and by the scanned code as
                    // MASTERID.
                    DataSet ds =DB.ExecuteDataSetStr("select a.id,a.masterid sku,b.stylename name,a.styleid, c.clrfname clr, d.rationame sz, '' imgmini,1 qty from DEFBOX a, defstyle b, defclr c, DEFRATIO d where a.cid=:1 and a.MASTERID=:2 and a.styleid=b.id(+) and a.clrid=c.id(+) and a.ratid=d.id(+)", CID, sku);
                    listView.AddData(ds.opt(0));
                    txTitle.setText("已扫描箱码  "+listView.GetSum());
                }
            }
           txSku.setText("");
        }catch (Exception ex){ShowWarning(ex);}
    }
}
