/*
 * Shows a list screen for one table. onCreate reads the table id, cascade and icon id from the
 * intent, then builds a Builder inside a UserWait. On success it sets the title and initialises
 * the list. Tables that report a mass list show the mass tool; every other table runs a search at
 * once.
 */
package veltefen.winui;

import android.os.Bundle;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.hlistview.ListViewEx;

public class DataList_UI extends FormBase {

    private ListViewEx listView;
    public int IconId;
    public String Cascade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Func.IsPad ? R.layout.datalist_hd : R.layout.datalist_mi);
        if (getIntent().getExtras() != null) {
            TableId = GetArgInt("TableId");
            Cascade = GetArg("Cascade");
            IconId = GetArgInt("IconId");

            new UserWait(this, new UserWaitRunAync() {

                public boolean execute() throws Exception {
                    // The Builder is given null as its fourth argument, where DataEdit passes its
                    // PB.
                    B = new Builder(UIBase, TableId, Cascade, null);
                    return true;
                }

                public void success() throws Exception {
                    // When B.T is null, nothing further happens: no title is set and the list is
                    // not initialised.
                    if (B.T != null) {
                        SetTitle(B.T.DispName, R.drawable.back);
                        B.GetListInit();
                        // Mass-list tables open with their tool showing instead of running a
                        // search straight away.
                        if (B.T.IsMassList()) {
                            B.ShowMassTool();
                        } else {
                            B.DoSearch();
                        }
                    }

                }

                public void failure() {
                }

            });
        }
    }

}
