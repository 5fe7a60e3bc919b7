/*
 * Shows an order matrix for one document: one block per size group, with style images down the
 * left, one row per colour, and a quantity cell per size followed by total, unit price, amount and
 * memo columns. A search, Enter in the search box, a successful scan result or a return from the
 * detail screen all reload through MatrixShowData. MatrixShowData queries GetRdlcGrid and rebuilds
 * plMain from the three result tables. Tapping a style image creates a child Builder linked to the
 * current one and opens MatrixGrid for that style. Grand totals of styles, quantity and amount are
 * written to lbMsg.
 */
package veltefen.winui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.ImageViewEx;
import veltefen.control.ImageViewNet;
import veltefen.control.SquareLayout;

public class RdlcGrid extends FormBase implements View.OnClickListener, View.OnKeyListener {
    
    /**
     * Row height in pixels shared by every header and cell; because it is static, the pad value of
     * 40 set inside MatrixShowData stays in effect for all later grids.
     */
    static int rowHeight = Func.dip2px(20);
    int cellWidth = Func.dip2px(20);
    /**
     * Detail table metadata; it decides whether prices are requested and which table id the child
     * Builder for a style tap gets.
     */
    Table table;
    /**
     * Builder current when this screen opened, taken from Builder.PBX; it becomes the parent (_PB)
     * of each Builder created for a style tap.
     */
    Builder PB;

    EditText txSearch;
    ImageViewEx btSearch;
    LinearLayout plMain;

    CheckBox ckAllSize, ckHeadGrid;
    TextView lbMsg;

    /**
     * Each checkbox passes its new state to the matching Const setting. Only ckAllSize also
     * reloads, because its checked state is one of the GetRdlcGrid parameters.
     */
    CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckBox chk = (CheckBox) buttonView;
            if (chk.getId() == R.id.ckAllSize) {
                Const.ALL_SIZE(chk.isChecked());
                MatrixShowData();
            } else if (chk.getId() == R.id.ckHeadGrid) {
                Const.HEAD_GRID(chk.isChecked());
            } else if (chk.getId() == R.id.ckSmartInput) {
                Const.SmartInput(chk.isChecked());
            } else if (chk.getId() == R.id.ckSmartInputSku) {
                Const.SmartInputSku(chk.isChecked());
            }
        }
    };

    int[] Widths = { 100, 100, 80, 60, 40, 50, 80, 90 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordmatrix_mi);
        try {
            NaviBack();
            PB = Builder.PBX;
            TableId = GetTableId();
            ItemId = GetItemId();
            // The detail table's key is the master table name with a "DT" suffix; a null result is
            // treated as "no price flag" in MatrixShowData and "no drill-down" in onClick.
            table = FM.Tables.get(FM.Tables.get(TableId).TableName + "DT");

            txSearch = (EditText) findViewById(R.id.txSearch);
            ckAllSize = (CheckBox) findViewById(R.id.ckAllSize);
            ckAllSize.setChecked(Const.ALL_SIZE());
            ckAllSize.setOnCheckedChangeListener(OnCheckedChange);

            ckHeadGrid = (CheckBox) findViewById(R.id.ckHeadGrid);
            ckHeadGrid.setChecked(Const.HEAD_GRID());
            ckHeadGrid.setOnCheckedChangeListener(OnCheckedChange);
            Func.SetVis(ckHeadGrid);

            CheckBox ck = (CheckBox) findViewById(R.id.ckSmartInput);
            ck.setChecked(Const.SmartInput());
            ck.setOnCheckedChangeListener(OnCheckedChange);
            Func.SetVis(ck);

            ck = (CheckBox) findViewById(R.id.ckSmartInputSku);
            ck.setChecked(Const.SmartInputSku());
            ck.setOnCheckedChangeListener(OnCheckedChange);
            Func.SetVis(ck);

            btSearch = (ImageViewEx) findViewById(R.id.btSearch);
            plMain = (LinearLayout) findViewById(R.id.plMain);
            lbMsg = (TextView) findViewById(R.id.lbMsg);
            // No paging is used here; MatrixShowData renders every returned row at once.
            Func.SetVis(findViewById(R.id.dllPage), false);
            txSearch.setHint("款号或品名");
            txSearch.setOnKeyListener(this);

            // Clicking the search button makes the first load take the same path as a user search.
            btSearch.performClick();
            setTitle(Const.RdlcGrid);
            KeyboardHide();
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Enter on key-down clicks the btSearch found under the edited view's parent. Returning false
     * lets every key, Enter included, continue to normal handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean enter = (keyCode == KeyEvent.KEYCODE_ENTER);
            try {
                if (enter) {
                    ((ViewGroup) v.getParent()).findViewById(R.id.btSearch).performClick();
                }
            } catch (Exception ex) {
                ShowWarning(ex);
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case R.id.btScan:
                Func.DoScan(this);
                break;
            case R.id.btSearch:
                MatrixShowData();
                break;
            default:
                // Style image tiles built in MatrixShowData carry their style code in the tag and
                // use this form as their click listener.
                if (v instanceof SquareLayout) {
                    if (table == null || table.ID <= 0) {
                        return;
                    }
                    int id = table.ID;
                    // A fresh Builder for the detail table is chained to PB through _PB and
                    // published in Builder.PBX, the same static slot onCreate reads PB from. PB
                    // also takes this screen's ItemId if it has none yet.
                    Builder b = new Builder(this, id);
                    b._PB = PB;
                    Builder.PBX = b;
                    if (PB._ItemId == 0) {
                        PB._ItemId = ItemId;
                    }
                    // Request code 3 makes onActivityResult reload the grid when MatrixGrid
                    // returns. The three names pair by position with the style tag, TableId and
                    // ItemId.
                    OpenChild(MatrixGrid.class, 3, new String[] { "Style", "TableId", "ItemId" }, Func.ConvertStr(v.getTag()), TableId, ItemId);
                }
                break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
            // On a successful request 22, the "result" extra is taken as a scanned code and
            // resolved to a style before searching.
            case 22:
                if (resultCode == RESULT_OK) {
                    String style = data.getExtras().getString("result");
                    // Oracle block: p1 is the scanned code and p2 the user id. It resolves a SKU
                    // id with getskuid and reads its style from defskuv. On any error it falls
                    // back to GetStyle, and it calls geterr with the error text from character 12
                    // only when that also yields null. r_out returns the style.
                    String sql = "\r\n    declare\r\n"
                            + "    v_sku varchar2(50);v_style varchar2(50);v_userid number(10);v_skuid number(10);v_isms number(1);\r\n"
                            + "    begin\r\n" + "    v_sku:= :p1;  v_userid := :p2;\r\n" + "    begin    \r\n"
                            + "        v_skuid := getskuid(v_sku,v_userid,v_isms);    \r\n"
                            + "        select style into v_style from defskuv where id=v_skuid;\r\n"
                            + "    exception\r\n" + "        WHEN OTHERS THEN\r\n"
                            + "        v_style := GetStyle(v_sku,v_userid);\r\n" + "        if v_style is null then\r\n"
                            + "            geterr(substr(sqlerrm,12,500));          \r\n" + "        end if;\r\n"
                            + "    end;\r\n" + "    :r_out := v_style;\r\n" + "    end;";
                    style = DB.ExecuteScalarSql(sql, style, UserId);
                    // The resolved style goes into the search box so the reload filters on it.
                    this.SetText(txSearch, style);
                    btSearch.performClick();
                }
                break;
            // Request 3 is the MatrixGrid screen opened by a style tap; the matrix is reloaded
            // after it closes.
            case 3:
                btSearch.performClick();
                break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    void MatrixShowData() {
        try {
            // fprice is 1 only when the detail table exists and HasFPrice is true.
            int fprice = 0;
            if (table != null && table.HasFPrice()) {
                fprice = 1;
            }
            // After 3, the GetRdlcGrid parameters are, in order: TableId, ItemId, UserId, the
            // search text, 1 for all sizes or else 0, and fprice.
            DataSet ds = DB.ExecuteTransMT("GetRdlcGrid", 3, TableId, ItemId, UserId, GetText(txSearch), ckAllSize.isChecked() ? 1 : 0, fprice);
            MatrixShowData(this, ds, plMain, lbMsg, this);
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Expects ds.opt(1) to hold size groups (ID, with the caption in column 1) and ds.opt(2) their
     * sizes (SizeGid, sizename, sizecol). ds.opt(0) holds one row per style colour, with per-size
     * quantity columns named by sizecol. Returns without doing anything when plMain is null.
     */
    static void MatrixShowData(FormBase ui, DataSet ds, LinearLayout plMain, TextView lbMsg, android.view.View.OnClickListener click) {
        if (plMain == null) {
            return;
        }
        try {
            plMain.removeAllViews();
            int color = Const.HINT;
            int w1 = Func.dip2px(230);
            int w2 = Func.dip2px(160);
            LinearLayout item;
            int hImg;
            TableLayout plQty;
            double sAmt = 0;
            int sQty = 0;
            int sCnt = 0;
            // Each size group gets a caption, an inflated ordmatrix_item block and a header row of
            // its size names, followed by four fixed headers.
            for (DataRow dr1 : ds.opt(1)) {
                DataTable drs = ds.opt(2).Select("SizeGid", dr1.getInt("ID"));

                TextView lbGrp = new TextView(ui);
                ui.SetText(lbGrp, dr1.opt(1));
                lbGrp.setPadding(8, 8, 8, 8);
                plMain.addView(lbGrp);
                item = (LinearLayout) ui.Inflater(R.layout.ordmatrix_item, null);
                plMain.addView(item);

                LinearLayout plRow = (LinearLayout) item.findViewById(R.id.plRow);
                LinearLayout plImg = (LinearLayout) item.findViewById(R.id.plImg);
                LinearLayout plClr = (LinearLayout) item.findViewById(R.id.plClr);
                plQty = (TableLayout) item.findViewById(R.id.plQty);

                // On pads the style and colour panels get fixed widths, and the row height is set
                // to 40 px.
                if (Func.IsPad) {
                    rowHeight = 40;
                    plRow.getLayoutParams().width = w1;
                    plImg.getLayoutParams().width = w2;
                }
                plImg.addView(AddText("款号", rowHeight, color));
                plClr.addView(AddText("颜色", rowHeight, color));

                TableRow rs = new TableRow(ui);
                plQty.addView(rs);

                for (DataRow dr2 : drs) {
                    TextView tx = new TextView(ui);
                    tx.setHeight(rowHeight);
                    tx.setPadding(16, 0, 16, 0);
                    tx.setGravity(Gravity.CENTER);
                    tx.setText(dr2.get("sizename"));
                    tx.setBackgroundColor(color);
                    rs.addView(tx);
                }
                rs.addView(AddText(" 数量 ", rowHeight, color));
                rs.addView(AddText(" 单价 ", rowHeight, color));
                rs.addView(AddText(" 金额 ", rowHeight, color));
                rs.addView(AddText(" 备注 ", rowHeight, color));

                // lastId holds the previous row's style ID, so rows of one style must arrive
                // consecutively. An image tile is added only when the ID differs from the row
                // before.
                int lastId = 0;
                int hClr = rowHeight;
                for (DataRow dr0 : ds.opt(0).Select("SizeGid", dr1.get("ID"))) {
                    int id = dr0.getInt("ID");
                    if (id != lastId) {
                        int clrs = dr0.getInt("Clrs");
                        // A style's image spans all of its colour rows and is at least four rows
                        // tall. With rowHeight 20, Clrs 2 gives hClr 40 and hImg 80+1 = 81, Clrs 4
                        // gives hClr 20 and hImg 83, and Clrs 6 gives hClr 20 and hImg 120+5 =
                        // 125.
                        if (clrs > 4) {
                            hClr = rowHeight;
                            hImg = rowHeight * clrs;
                        } else {
                            hClr = rowHeight * 4 / clrs;
                            hImg = rowHeight * 4;
                        }
                        hImg += (clrs - 1);
                        // -----图片
                        SquareLayout image = (SquareLayout)ui.Inflater(R.layout.grid_image, null);
                        image.setTag(dr0.get("Style"));
                        // The tile's tag is the style code that onClick passes to MatrixGrid as
                        // "Style".
                        image.setOnClickListener(click);
                        ImageViewNet img = (ImageViewNet)image.
                                findViewById(R.id.image);
                        TextView txt = (TextView)image.findViewById(R.id.text);
                        Func.SetImageMini(img, dr0, "Image1_path");
                        ui.SetText(txt, dr0.get("StyleMemo"));
                        LinearLayout pl = new LinearLayout(ui);
                        pl.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, hImg));
                        pl.setGravity(Gravity.CENTER);
                        pl.setPadding(3, 3, 3, 3);
                        pl.addView(image);
                        plImg.addView(pl);

                        lastId = id;
                        // sCnt counts distinct styles, not colour rows.
                        sCnt++;
                    }
                    plClr.addView(AddText(dr0.get("ClrName"), hClr));

                    int sum = 0, qty, i = 0;
                    TableRow r = new TableRow(ui);
                    plQty.addView(r);
                    TextView lb;
                    for (DataRow dr2 : drs) {
                        // Each size's quantity is read from the colour-row column named by that
                        // size's sizecol. Zeros show blank, and every other cell, starting with
                        // the first, gets the SELECT background.
                        qty = dr0.getInt(dr2.get("sizecol"));
                        sum += qty;
                        lb = AddText(qty == 0 ? "" : Integer.toString(qty), hClr);
                        if (i++ % 2 == 0) {
                            lb.setBackgroundColor(Const.SELECT);
                        }
                        r.addView(lb);
                    }
                    // Row total, FPrice, amount and memo follow the size cells; for example, 3
                    // pieces at FPrice 25.5 give an amount of 76.5, formatted with pattern 0.##.
                    r.addView(AddText(Integer.toString(sum), hClr, color));
                    r.addView(AddText(dr0.getMoneyFmt("FPrice"), hClr, color));
                    r.addView(AddText(Func.DFormat(sum * dr0.getMoney("FPrice"), "0.##"), hClr, color));
                    r.addView(AddText(dr0.get("memo"), hClr, color));

                    // The totals accumulate across every size group and feed lbMsg after the loop.
                    sQty += sum;
                    sAmt += sum * dr0.getMoney("FPrice");
                }
            }
            // A blank label closes the list.
            plMain.addView(AddText(""));
            lbMsg.setText("合计：" + sCnt + " 款  数量：" + sQty + "  金额：" + Func.DFormat(sAmt, "0.##"));
        } catch (Exception ex) {
            ui.ShowWarning(ex);
        }
    }

    /**
     * Builds a centred fixed-height label on Func.UI. A color of 0 keeps the default background,
     * which is what both shorter overloads pass.
     */
    static TextView AddText(String txt, int height, int color) {
        TextView lb = new TextView(Func.UI);
        lb.setHeight(height);
        if (color != 0) {
            lb.setBackgroundColor(color);
        }
        lb.setGravity(Gravity.CENTER);
        Func.UI.SetText(lb, txt);
        return lb;
    }

    static TextView AddText(String txt, int height) {
        return AddText(txt, height, 0);
    }

    static TextView AddText(String txt) {
        return AddText(txt, rowHeight, 0);
    }
}
