/*
 * Opens one record of a table for adding or editing. onCreate reads the table id, item id, add
 * flag and cascade from the intent, then calls Load. Load rebuilds the layout and, inside a
 * UserWait, refuses access when the table's action flags say so. Otherwise it builds a Builder,
 * loads the record, and fills the edit, sub and after-edit views on success. DoRefresh repeats
 * Load. Lifecycle callbacks and scanned barcodes are forwarded to the IData hooks and to the
 * Builder, and a menu item shares a screenshot.
 */
package veltefen.winui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import veltefen.api.ShotShareUtil;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;

public class DataEdit extends FormBase {

    public boolean IsAdd;
    public Builder PB;
    public boolean IsContinue;
    public String Cascade = "";
    /**
     * Set only by DoRefresh, so failure can tell a reload apart from the first open.
     */
    boolean isRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static Builder.PBX is read once here, and every Builder made by Load receives this
        // same value.
        PB = Builder.PBX;
        TableId = GetTableId();
        ItemId = GetItemId();
        IsAdd = GetArgFlg("IsAdd");
        Cascade = GetArg("Cascade");

        // Load runs before IDataInit, so the layout is already in place when the IData hooks
        // start.
        Load();
        IDataInit();
    }

    void Load() {
        // The content view is set on each call, so a refresh starts again from a fresh layout.
        setContentView(Func.IsPad ? R.layout.dataedit_hd : R.layout.dataedit_mi);
        try {
            NaviBack();
            new UserWait(this, false, new UserWaitRunAync() {

                public boolean execute() throws Exception {
                    Table t = FM.Tables.get(TableId);
                    // Access is refused when ActionType1 has the Search bit set while ActionType_2
                    // is zero. The exception carries the exact message that failure compares
                    // against.
                    if ((t.ActionType1 & ActionType.Search.Int) > 0 && t.ActionType_2 == 0) {
                        Func.ThrowExp("数据不存在或无权限！");
                    }
                    B = new Builder(UIBase, TableId, Cascade, PB);
                    // The add flag is set before GetEditSql, so the Builder knows the mode before
                    // it loads the record.
                    B._IsAdd = IsAdd;
                    B.GetEditSql(ItemId);
                    return true;
                }

                public void success() throws Exception {
                    // The steps run in a fixed order: initialise the edit fields, then the
                    // sub-views, then the after-edit step with the intent's Key argument.
                    B.GetEditInit(ItemId, IsAdd, IsContinue);
                    B.GetEditSub();
                    B.GetEditAfter(GetArg("Key"));
                }

                public void failure() {
                    String ex = getErrorInfo();
                    // Only the refused-access message is handled in this callback. Any other error
                    // gets no handling here.
                    if (ex.equals("数据不存在或无权限！")) {
                        // A refresh that loses access closes straight away. A first open shows a
                        // warning first and closes when it is clicked.
                        if (isRefresh) Close();
                        else {
                            ShowWarning(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Close();
                                }
                            }, ex);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    public void DoRefresh() {
        isRefresh = true;
        Load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IDataResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IDataPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IDataDestroy();
    }

    @Override
    protected void IDataReceive(String barcode) throws Exception {
        // A scanned barcode goes to the Builder set up by the latest Load.
        B.DoScanedEdit(barcode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawable id doubles as the menu item id, which is why onOptionsItemSelected matches
        // on R.drawable.bt_export_en.
        AddMenu(menu, R.drawable.bt_export_en, "分享");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.drawable.bt_export_en:
                ShotShareUtil.shotShare(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
