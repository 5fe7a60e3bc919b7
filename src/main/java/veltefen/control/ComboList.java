/*
 * An edit field with a drop button that fills a popup list from a query on the foreign table of
 * column C. Enter in the field or a tap on the button toggles the popup, and opening it runs
 * LoadData. LoadData gives a UserWait an execute step, which runs the foreign SQL with the typed
 * text, and a success step, which binds the first result table to a ComboAdapter and shows the
 * popup below this view. Choosing a row copies its text into the field, closes the popup and calls
 * the changed delegate. A long press on the button asks for the maximum drop-down count kept in
 * Const. C and B must be set first, and nothing loads while C is null or NoDrop.
 */
package veltefen.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ShowType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.MatrixGrid;
import veltefen.winui.R;

public class ComboList extends FrameLayout implements View.OnClickListener, View.OnLongClickListener,AdapterView.OnItemClickListener  {

    private int mDrawableLeft;
    private int mDropMode = 1;
    private Context _context;

    public ComboList(Context context,int height) {
        super(context);
        _context = context;
        mDrawableLeft = R.drawable.drop;
        // A height of -1 selects the pop_edit2 layout, and any other value selects pop_edit.
        LayoutInflater.from(context).inflate(height==-1?R.layout.pop_edit2:R.layout.pop_edit, this);
        mPopView = (ListView) LayoutInflater.from(context).inflate(R.layout.pop_view, null);
        mEditText = (EditText) findViewById(R.id.dropview_edit3);
        mDropImage = (ImageViewEx) findViewById(R.id.dropview_image3);
        mEditText.setSelectAllOnFocus(true);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only on key down, so one Enter press acts once; returning false leaves
                // the key to its default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    //回车键
                    if ((KeyEvent.KEYCODE_ENTER == keyCode)) {
                       try{
                        // Enter behaves like tapping the drop button, so it also closes an open
                        // popup.
                        mDropImage.performClick();
                       }catch (Exception ex){Func.UI.ShowWarning(ex);}
                    }
                }
                return false;
            }
        });

        mDropImage.setImageResource(mDrawableLeft);
        mDropImage.setOnClickListener(this);
        mDropImage.setOnLongClickListener(this);
        mPopView.setOnItemClickListener(this);


        //宽度先置为0，显示PopupWindow时再按锚View设置
        mPopup = new PopupWindow(mPopView, 0 , LayoutParams.WRAP_CONTENT);

        //这段代码只是为了让PopWinodw消息时，点击到外面让它消失掉
        mPopup.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        mPopup.setFocusable(true);
    }

    PopupWindow mPopup;

    public Column C;
    public String DispName;
    public Builder B;

    @Override
    public boolean onLongClick(View view) {
        B._UI.ShowInput(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's input is looked up by id 1, so ShowInput must give its EditText
                // that id.
                EditText et = (EditText) ((AlertDialog) dialog).findViewById(1);
                int i = Func.ConvertInt(et.getText().toString(),10);
                    // Only counts from 2 to 100 are saved; entering 150 shows the warning and
                    // leaves the setting as it was.
                    if (i>=2&&i<=100){
                        Const.DROP_NUM(i);
                    }else
                        B.ShowWarning("数量在2-100之间");
            }
        },FormBase.ShowNumber, Const.DROP_NUM() + "","请输入最大拉下数");

        // Returning true consumes the long press, so the click handler does not run as well.
        return true;
    }


    Delegate _changed;
    public void SetOnChanged(Delegate changed){
        _changed=changed;
    }

    private ImageViewEx mDropImage;
    private EditText mEditText;

    public EditText getEdit(){
        return  mEditText;
    }

    public String getText(){
        return getEdit().getText().toString();
    }
    public void setText(String val){
        getEdit().setText(val);
    }

    @Override
    public void onClick(View view ) {
        int id = view.getId();
        // Tapping the drop button closes an open popup, or otherwise loads fresh data and shows
        // it.
        if (id == R.id.dropview_image3){
            if (mPopup.isShowing())
                mPopup.dismiss();
            else
                LoadData();
        }
    }

    private String mHit;
    private ListView mPopView;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The field gets the item's toString, and ComboAdapter.getItem returns the row's value
        // under DispName.
        mEditText.setText(mPopView.getItemAtPosition(position).toString());
        mPopup.dismiss();
        mEditText.clearFocus();
        if(_changed!=null){
            try {
                _changed.Do();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void LoadData() {
        try {
            // Returns without a message when there is no column or the column has no drop-down.
            if(C==null||C.NoDrop())
                return;
            this.B._UI.KeyboardHide();

            // When the UI is a MatrixGrid, the typed text is also saved in Const before loading.
            if(B._UI instanceof MatrixGrid)
                Const.MATRIX_LAST(getText().trim());

            final ComboList list=this;
            // With ShowType.ComboAll the text is not substituted and an empty string is used
            // instead; otherwise single quotes are doubled, so it's becomes it''s inside the SQL
            // string literal.
            final String key= C.ForeignTable().ShowTypes(ShowType.ComboAll) ? "" : getText().trim().replace("'", "''");
            new UserWait(this.B._UI,false,new UserWaitRunAync(){DataSet ds=null;
            @Override
            public boolean execute() throws Exception {
                // Placeholders in the column's foreign SQL are filled from B first, then
                // Func.Format inserts the key.
                String sql=C.GetReplaceVal(C.GetForeignSql(), B);
                ds = FormBase.DB.ExecuteDataSetStr(Func.Format(sql, key));
                return true;
            }
            @Override
            public void success() throws Exception {
                // An empty result gets one placeholder row, with ID "=无=" and an empty display
                // value, so the popup still opens with one entry.
                if (ds.opt(0).getCount() == 0) {
                    DataRow dr = new DataRow();
                    dr.put("ID", "=无=");
                    dr.put(DispName, "");
                    ds.opt(0).add(dr);
                }
                ComboAdapter adapter=new ComboAdapter(_context,ds.opt(0),DispName);
                mPopView.setAdapter(adapter);
                // 我们要在显示当面自己设置，这里一般给与锚View 的宽度就够了
                if(mPopup.getWidth() == 0){
                    mPopup.setWidth(list.getWidth());
                }
                // Shows the popup anchored below this view, offset 5 pixels down.
                mPopup.showAsDropDown(list, 0, 5);
            }

            @Override
            public void failure() {}});

        }catch (Exception ex){Func.UI.ShowWarning(ex);}
    }


}
