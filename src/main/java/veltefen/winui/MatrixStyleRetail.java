/*
 * Shows retail data for one style. A style editor built from the STYLEID column triggers DoSearch
 * whenever its value changes, and DoSearch also runs at startup if a STYLE argument was passed.
 * DoSearch calls GetStyleRetail with the user id and style code. It fills the image and name from
 * the first result table and the list from the second. The options menu shares a screenshot, and
 * tapping the image opens PosImage for the style ID stored in the image's tag.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.api.ShotShareUtil;
import veltefen.common.Column;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.PanelEx;
import veltefen.hlistview.StyleRetailAdapter;
import veltefen.winpos.PosImage;

public class MatrixStyleRetail extends FormBase implements  View.OnClickListener {

    PanelEx plStyle;
    NetworkImageView imgStyle;
    StyleRetailAdapter listAdapter;
    ListView listView;
    TextView txStyleName;
    LinearLayout plTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matrixstyleretail_mi);


        try {
            SetTitle("单款零售查询", R.drawable.back);

            plTop=(LinearLayout)findViewById(R.id.plTop);

            Builder b = Builder.BuilderStyle(this);
            Column c = b.T.get("STYLEID");
            plStyle = new PanelEx(b, c);
            // Prefills the editor with the STYLE argument so a caller can open the screen already
            // pointed at a style.
            plStyle.GetEdit(GetArg("STYLE"));
            // Each change of the style value reruns the query, so the screen follows the editor
            // without a search button.
            plStyle.SetOnChanged(new Delegate() {
                @Override
                public void Do() throws Exception {
                    DoSearch();
                }
            });
            plTop.addView(plStyle);

            imgStyle = (NetworkImageView) findViewById(R.id.imgStyle);
            txStyleName = (TextView) findViewById(R.id.txStyleName);
            listView = (ListView) findViewById(R.id.listView);
            MatrixGrid.plStyle_hidden(plStyle);

            // Searches at once only when a style was passed in; otherwise the screen waits for the
            // user to enter one.
            if (!Func.IsNull(GetArg("STYLE")))
                DoSearch();

        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    Object[] args;

    void DoSearch() {

        try {
            String style = plStyle.GetEditVal();
            // Kept in a field so the last query's arguments stay available after the search.
            args = new Object[]{UserId, style};
            DataSet ds = DB.ExecuteTransMT("GetStyleRetail", 2, args);
            // The header comes from the first row of the first result table; opt is used so a
            // missing table or row does not index out of range.
            DataRow row = ds.opt(0).opt(0);
            Func.SetImageUrl(imgStyle, row.get("image1_path"));
            // The style ID is stored on the image view so onClick can read it back without another
            // query.
            imgStyle.setTag(row.getInt("ID"));
            txStyleName.setText(row.get("StyleName"));


            DataTable dt = ds.opt(1);
            // The first search creates and binds the adapter; later searches hand the new table to
            // addItem on the same adapter and then refresh the list.
            if (listAdapter == null) {
                listAdapter = new StyleRetailAdapter(this.getContext(), dt);
                listView.setAdapter(listAdapter);
            } else {
                listAdapter.addItem(dt);
                listAdapter.notifyDataSetChanged();
            }

            ShowToast("查询完成");
            KeyboardHide();

        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AddMenu(menu, R.drawable.bt_export_en, "分享");
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Close();
                break;

            // The share item is matched by the same drawable id that was passed to AddMenu.
            case R.drawable.bt_export_en:
                ShotShareUtil.shotShare(this);
                break;

        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.imgStyle:
                    int id = Func.ConvertInt(v.getTag());
                    // Only a positive ID, set by a completed search, opens the image viewer;
                    // before any search the tag is not a valid ID.
                    if (id > 0) {
                        OpenChild(PosImage.class, -1, new String[]{"ID"}, id);
                    }
                    break;
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }

    }
}
