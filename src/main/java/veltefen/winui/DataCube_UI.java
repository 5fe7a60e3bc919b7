/*
 * Shows a data-cube screen for one table. onCreate reads the table id, icon id and cascade text
 * from the launching intent. It then builds two Builders inside a UserWait: B for the table
 * itself, and B2 for table 526, filtered to cube rows for this table that the current user
 * created. Once both exist, success sets the title, initialises the cube and runs B2's search into
 * the main view.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.hlistview.ListViewEx;

public class DataCube_UI extends FormBase {
    private ListViewEx listView;
    public int IconId;
    public Builder B2;
    public String Cascade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Func.IsPad ? R.layout.datacube_hd : R.layout.datacube_mi);
        // When the intent carries no extras, no Builder is created and the screen keeps only its
        // layout.
        if (getIntent().getExtras() != null) {
            TableId = GetArgInt("TableId");
            IconId = GetArgInt("IconId");
            Cascade = getIntent().getStringExtra("Cascade");
            // The view is looked up here, before the wait starts, so that success can hand it to
            // B2 later.
            final View mainView = findViewById(R.id.main);

            new UserWait(this, new UserWaitRunAync() {

                public boolean execute() throws Exception {
                    B = new Builder(UIBase, TableId, Cascade);

                    // The filter keeps only SYSCUBE rows whose TABLEID is this screen's table and
                    // whose CREATEID is the logged-in user.
                    String txt = Func.Format("SYSCUBE.TABLEID={0} AND SYSCUBE.CREATEID={1}", TableId, FormBase.UserId);
                    B2 = new Builder(UIBase, 526, txt, null);
                    return true;
                }

                public void success() throws Exception {
                    if (B.T != null) {
                        SetTitle(B.T.DispName, R.drawable.back);
                        B.GetCubeInit();
                    }
                    // This runs even when B.T is null, so the filtered list appears without a
                    // title or cube.
                    B2.GetEditSubInit(mainView);
                    B2.DoSearch();
                }

                public void failure() {
                }

            });
        }
    }

}
