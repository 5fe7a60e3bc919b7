/*
 * Looks up a product by style (through the picker panel) or by an upper-cased SKU, and shows its
 * name plus a row of tappable image thumbnails. DoSearch calls the "GetMatrixStyle" transaction
 * with {UserId, style, sku}. Searches run when the picker value changes, when Enter is pressed in
 * the SKU field, at startup if a STYLE argument was passed, after a scan result (request 22) and
 * after a child screen returns OK (request 23). Tapping a thumbnail opens its image_path; the
 * stock and retail buttons open child screens for the style currently in the picker.
 */
package veltefen.winui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.ComboBoxFlat;
import veltefen.control.PanelEx;
import veltefen.control.TabPageIndicator;

public class MatrixStyle extends FormBase implements View.OnClickListener{
	PanelEx plStyle;
	LinearLayout imgStyles;
	TextView txStyleName;
	EditText txStore,txSku;
	LinearLayout plTop;
	RadioGroup chkGroup;
	RadioButton chkStyle,chkStyleClr,chkStyleSize;
	ComboBoxFlat cmbTop;
	TabPageIndicator _indicator;
	ViewPager  _vpTab;
	Object[] args;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matrixstyle);
        try{
            SetTitle("商品查询",R.drawable.back);
            plTop=(LinearLayout) findViewById(R.id.plTop);
            Builder styleBuilder=Builder.BuilderStyle(this);
            Column styleColumn=styleBuilder.T.get("STYLEID");
            plStyle=new PanelEx(styleBuilder,styleColumn);
            // Prefills the picker from the STYLE argument passed by the opening screen, so the
            // startup search further down has a value to use.
            plStyle.GetEdit(GetArg("STYLE"));
            plStyle.SetOnChanged(new Delegate(){
            	public void Do() throws Exception{
            		DoSearch();
            	}
            }); 
            plTop.addView(plStyle);
            txSku=(EditText) findViewById(R.id.txSku);
            imgStyles=(LinearLayout) findViewById(R.id.imgStyles);
            txStyleName=(TextView) findViewById(R.id.txStyleName);
            // Only an Enter key-down runs the search and returns true to consume the key; every
            // other key and the key-up event return false, so normal typing is untouched.
            txSku.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean bl=false;
					// Checking ACTION_DOWN keeps one Enter press from searching twice, because the
					// listener also receives the key-up.
					if (event.getAction()== KeyEvent.ACTION_DOWN){
						 if (keyCode == KeyEvent.KEYCODE_ENTER){
							 try{
								 DoSearch();
							 }catch(Exception ex){ShowWarning(ex);}						
							 bl=true;
						 }
					 }
					return bl;
				}
            	
            });
            if (!Func.IsNull(GetArg("STYLE")) ){ DoSearch();}
        }catch(Exception ex){
            ShowWarning(ex);
        }
    }
    void DoSearch(){	
    	String style,sku;
    	try{
    		style=plStyle.GetEditVal();
    		sku=Func.ToUpperVal(txSku);
    		// With neither a style nor a SKU there is nothing to query, so the previous name and
    		// thumbnails stay on screen.
    		if (Func.IsNull(style) && Func.IsNull(sku)){return;}
    		args=new Object[]{UserId,style,sku};
    		// Two result tables are read: the first row of table 0 gives the style name, and table
    		// 1 has one row per image.
    		DataSet ds=DB.ExecuteTransMT("GetMatrixStyle",2,args);
    		DataRow row=ds.opt(0).opt(0);
    		txStyleName.setText(row.get("StyleName"));
    		// Old thumbnails are removed first so repeated searches don't pile images up.
    		imgStyles.removeAllViews();
    		
    		for(DataRow dr:ds.opt(1)){
    			NetworkImageView imgStyle=new NetworkImageView(this);
    			imgStyle.setBackgroundColor(Const.WHITE);
    			// Square thumbnails of 120dp, or 200dp on tablets, with 10px padding inside that
    			// box.
    			int size=Func.dip2px(120);
    			if(Func.IsPad){ size=Func.dip2px(200); }
    			LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(size,size);
    			imgStyle.setLayoutParams(ps);
    			imgStyle.setPadding(10,10,10,10);
				Func.SetImageUrl(imgStyle,dr.get("image_path"));
				// The whole row is kept as the tag so onClick can read image_path and name without
				// querying again.
				imgStyle.setTag(dr);
    			imgStyle.setOnClickListener(this);
    			imgStyles.addView(imgStyle);
    			
    		}
    		ShowToast("商品查询完成");KeyboardHide();
    	}catch(Exception ex){ShowWarning(ex);}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AddMenu(menu,R.drawable.bt_favs,"收藏");
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                Close();break;
            case R.drawable.bt_favs:
                DoFavor(1866);break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
    	try{
    		switch(v.getId()){
    		case R.id.btScan:
    			Func.DoScan(this);
    			break;
    		case R.id.btStock:
    			OpenChild(MatrixStock.class,-1,new String[]{"STYLE","BYSTORE"},plStyle.GetEditVal(),true);
                break;
    		case R.id.btRetail:
    			OpenChild(MatrixStyleRetail.class,-1,new String[]{"STYLE"},plStyle.GetEditVal());
                break;
    		}   
    		// Thumbnails have no id that the switch matches, so they are recognised by type after
    		// it; the DataRow tag set in DoSearch supplies the URL and caption.
    		if (v instanceof NetworkImageView){
    			DataRow dr=(DataRow) v.getTag();
    			Func.OpenUrl(this, dr.get("image_path"), dr.get("name"), txStyleName.getText().toString());
    		}
    	}catch(Exception ex){ShowWarning(ex);}
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        try{
            // A scan result goes into the SKU field and is searched at once; the field takes focus
            // first so the text goes where the user expects.
            if (requestCode==22 && resultCode==RESULT_OK){//Scan
                String result=data.getExtras().getString("result");
                txSku.requestFocus();
                txSku.setText(result);DoSearch();
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            	// All other results go to the base class first; a child returning OK under request
            	// 23 then refreshes the search.
            	if (requestCode==23 && resultCode==RESULT_OK){
            		DoSearch();
                }
            }
        }catch(Exception ex){ShowWarning(ex);}
    }
}
