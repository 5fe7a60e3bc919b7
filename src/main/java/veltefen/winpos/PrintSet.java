/*
 * Shows the print templates stored for the current table as a row of buttons, and routes the user
 * to printer setup, template editing or a preview. LoadTemp rebuilds the buttons from
 * SYSTEMPAPP_Get for the user and TableId and shows the printer name from the shared builder. A
 * tapped template button carries its TEMPID in its tag and opens PrintView together with the
 * selected record id. onActivityResult calls LoadTemp again, so the list and printer label refresh
 * whenever any child form returns.
 */
package veltefen.winpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.Builder;
import veltefen.winui.DataList_UI;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class PrintSet extends FormBase implements View.OnClickListener{

    LinearLayout plTemp;
    Button btPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.printset);
        super.SetTitle("打印设置", R.drawable.back);
        plTemp =  (LinearLayout)super.findViewById(R.id.plTemp);
        btPrinter  = (Button) super.findViewById(R.id.btPrinter);
        try {
            // B comes from the static Builder.PBX, so it is the builder whatever caller last
            // stored there; LoadTemp reads the printer from it, so this assignment must come
            // before LoadTemp.
            B = Builder.PBX;
            TableId=GetTableId();
            Query=GetItemId();
            LoadTemp();
        }catch (Exception ex)
        {
            ShowWarning(ex);
        }
    }

    void LoadTemp() throws Exception
    {
        SetText(btPrinter, "打印机：" +B.GetPrinter());
        // Clearing first keeps a reload after a child form returns from adding a second copy of
        // every template button.
        plTemp.removeAllViews();
        DataSet ds =DB.ExecuteTrans("SYSTEMPAPP_Get",UserId,TableId);
        for(DataRow dr: ds.opt(0)) {
            Button bt = new Button(this);
            // Every generated button shares NO_ID, which is how onClick tells template buttons
            // from layout buttons; the tag is what tells the templates apart.
            bt.setId(View.NO_ID);
            SetText(bt,dr.get("PNAME"));
            // The TEMPID stored here is passed on unchanged as the TempId argument of PrintView.
            bt.setTag(dr.getInt("TEMPID"));
            bt.setOnClickListener(this);
            Func.SetBackImage(bt, Func.GetDrawable(R.drawable.button_bg));
            plTemp.addView(bt);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btPrinter:
                    OpenChild(Printer.class, 1475, null);
                    break;
                case R.id.btPrintTemp:
                    PrintHelper.Clear();
                    DoPrintSet();
                    break;
                case View.NO_ID:
                {
                    // Query holds the record id from GetItemId; zero or a negative value is
                    // treated as no record selected.
                    if (Query <= 0) {
                        ShowWarning("请选中要打印的记录");
                    }else {
                        OpenChild(PrintView.class, 1475,
                                new String[]{"TempId", "ItemId"}, v.getTag(), Query);
                    }
                }
                break;
            }
        }catch (Exception ex){ShowWarning(ex);}
    }
    public void DoPrintSet() throws Exception {
        // The new builder replaces the shared Builder.PBX, so any form created after this point
        // that reads PBX gets this template builder instead of the one this form loaded.
        Builder pb = new Builder(this, 550);
        pb._ItemId =this.TableId;
        pb._SubTable = pb.T.SubTables().get(1475);
        pb.canSave = true;
        Builder.PBX = pb;
        // The cascade filter limits the list to templates of this table; for example, TableId 12
        // gives "SYSTEMPAPPVIEW.TABLEID=12".
        OpenChild(DataList_UI.class, 1475,
                new String[]{"TableId","Cascade","IconId"},
                1475,"SYSTEMPAPPVIEW.TABLEID="+this.TableId,R.drawable.pagesetup);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LoadTemp();
        }catch (Exception ex){ShowWarning(ex);}
    }
}
