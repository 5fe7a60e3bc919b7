/*
 * Previews one template's output for one record and sends the same data to a Bluetooth printer.
 * LoadTemp reads the printer name and MAC from the shared builder and calls PrintHelper.Create
 * when a MAC is stored. It then runs the template query through GetData and shows each row as a
 * text line. The print button runs GetData again and sends the result to the PrintHelper.PRINTS
 * entry for that MAC. If there is no MAC or no entry, it opens the Printer form instead, and
 * returning from that form reloads everything.
 */
package veltefen.winpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class PrintView   extends FormBase implements View.OnClickListener{

    Button btPrinter;
    TextView txOutput;
    int TempId;
    String macAddress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.printview);
        super.SetTitle("打印预览", R.drawable.back);

        txOutput  = (TextView) super.findViewById(R.id.txOutput);
        btPrinter  = (Button) super.findViewById(R.id.btPrinter);
        try {
            B = Builder.PBX;
            TempId = GetArgInt("TempId");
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
        // The MAC is kept in a field because onClick needs it later to find the printer
        // connection.
        macAddress = B.GetPrinterMac();
        if(!Func.IsNull(macAddress))
        {
            // Create is called only when a MAC is stored; with no MAC the preview still shows, and
            // the print button falls back to printer setup.
            PrintHelper.Create(macAddress);
        }
        DataSet ds =GetData();
        StringBuilder sb= new StringBuilder();
        sb.append("\r\n");
        for(DataRow dr: ds.opt(0)) {
            // Only the second column of each row is shown, one row per CRLF-terminated line; rows
            // "A" and "B" in that column produce "\r\nA\r\nB\r\n\r\n\r\n".
            sb.append(dr.opt(1) + "\r\n");
        }
        sb.append("\r\n\r\n");
        SetText(txOutput, sb.toString());
    }
    DataSet GetData() throws Exception
    {
        // The template's SQL is read from the psql column, and its $ID$ placeholder is replaced by
        // the record id; for example, Query 57 turns "where id=$ID$" into "where id=57".
        String sql = DB.ExecuteScalarStr("select psql from systempapp where id=:1",TempId);
        return DB.ExecuteDataSetStr(sql.replace("$ID$",Query + ""));
    }
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btPrinter:
                    OpenChild(Printer.class, 1475, null);
                    break;
                case R.id.btPrint:
                    // Both checks are needed: with no MAC the map lookup is skipped, and with a
                    // MAC but no registered connection the user is sent to printer setup instead
                    // of printing.
                    if (Func.IsNull(macAddress) || PrintHelper.PRINTS.get(macAddress) == null) {
                        OpenChild(Printer.class, 1475, null);
                        break;
                    }
                    // GetData runs the query again, so the printed data reflects the database now
                    // rather than the text shown in the preview.
                    PrintHelper.PRINTS.get(macAddress).Send(GetData());
                    break;

            }
        }catch (Exception ex){ShowWarning(ex);}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LoadTemp();
        }catch (Exception ex){ShowWarning(ex);}
    }
}
