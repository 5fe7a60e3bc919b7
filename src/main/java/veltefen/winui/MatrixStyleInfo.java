/*
 * Analyses one style across stores. Style, store and SKU inputs plus a stock/retail combo build
 * args {UserId, style, sku, store, 0, type}; DoSearch sends them to "GetMatrixStyleInfo", shows
 * the image and name, makes one empty pager tab per store row and collects colour, size and SKU
 * keys. Each tab is filled only when first selected: onPageSelected puts that tab's store id into
 * args[4], queries again and LoadData draws a colour-by-size quantity grid with row totals.
 * DoSearch must run before any page is selected, because it sets args, StoreIds, clrs, sizes and
 * skus. A long press on the grid's corner cell switches Const.MATRIX_BYSTORE and searches again.
 */
package veltefen.winui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.ComboBoxFlat;
import veltefen.control.PanelEx;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.hlistview.SyncHScrollView;
import veltefen.winpos.PosImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatrixStyleInfo extends FormBase implements View.OnClickListener,ViewPager.OnPageChangeListener,AdapterView.OnItemSelectedListener{
	PanelEx plStyle,plStore;
	LinearLayout plTop,plAct;
	NetworkImageView imgStyle;
	TextView txStyleName;
	EditText txStore,txSku;
	
	RadioGroup chkGroup;
	RadioButton chkStyle,chkStyleClr,chkStyleSize;
	ComboBoxFlat cmbTop;
	TabPageIndicator _indicator;
	ViewPager  _vpTab;
	TableLayout plClr,plQty,plCorner,plSize; 
	Object[] args;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Func.IsPad){
        }
        setContentView(R.layout.matrixstyleinfo_mi);
        try{
            SetTitle("商品单款分析",R.drawable.back);
            plTop=(LinearLayout) findViewById(R.id.plTop);
            plAct=(LinearLayout) findViewById(R.id.plAct);
            cmbTop=(ComboBoxFlat) findViewById(R.id.cmbTop);
            cmbTop.ItemsAdd("库存");
            cmbTop.ItemsAdd("零售");
            // Index 0 is stock and index 1 is retail; the selected index is sent as the last query
            // argument, and the ISRETAIL flag preselects retail.
            if(GetArgFlg("ISRETAIL")) 
            	cmbTop.SelectedIndex(1);
            cmbTop.setOnItemSelectedListener(this);
            Builder styleBuilder=Builder.BuilderStyle(this);
            Column styleColumn=styleBuilder.T.get("STYLEID");
            plStyle=new PanelEx(styleBuilder,styleColumn);
            plStyle.GetEdit(GetArg("STYLE"));
            plStyle.SetOnChanged(new Delegate(){
            	public void Do() throws Exception{
            		DoSearch();
            	}
            }); 
            plTop.addView(plStyle);

            Builder storeBuilder=new Builder(this,129);
            Column storeColumn=storeBuilder.T.get("STOREID");
            plStore=new PanelEx(storeBuilder,storeColumn);
    		// The store defaults to the logged-in user's store unless a STORENAME argument was
    		// passed.
    		String s=Func.IsNull(GetArg("STORENAME"))?User.StoreName:GetArg("STORENAME");
            plStore.GetEdit(s);
            plStore.SetOnChanged(new Delegate(){
            	public void Do() throws Exception{
            		DoSearch();
            	}
            }); 
            plAct.addView(plStore);
            txSku=(EditText) findViewById(R.id.txSku);
            imgStyle=(NetworkImageView) findViewById(R.id.imgStyle);
            txStyleName=(TextView) findViewById(R.id.txStyleName);
            _vpTab=(ViewPager) findViewById(R.id.vpTab);
            // An empty adapter lets the pager and indicator be wired up before any search has
            // produced tabs.
            ViewPagerAdapter vpa=new ViewPagerAdapter(new ArrayList<View>());
    		_vpTab.setAdapter(vpa);
    		_indicator=(TabPageIndicator) findViewById(R.id.indicator);
    		_indicator.setViewPager(_vpTab);
            _indicator.setOnPageChangeListener(this);
            MatrixGrid.plStyle_hidden(plStyle);
        }catch(Exception ex){
            ShowWarning(ex);
        }
    }
    /**
     * clrs maps ClrId to ClrFName and sizes maps SizeId to SizeFName, both in order of first
     * appearance; skus maps "clr,size" to the SKU ID. DoSearch fills them and LoadData reads them.
     */
    FixedList clrs,sizes,skus;
    /**
     * The index matches the tab position, so onPageSelected(position) can pick the store for that
     * tab.
     */
    List<Integer> StoreIds;
    void DoSearch(){	
    	String style,store,sku;
    	try{
    		style=plStyle.GetEditVal();
    		store=plStore.GetEditVal();
    		sku=Func.ToUpperVal(txSku);
    		// A store is required, plus at least one of style or SKU; otherwise the search is
    		// skipped and the old results remain.
    		if ((Func.IsNull(style) && Func.IsNull(sku)) || Func.IsNull(store)) return;
    		int type=cmbTop.SelectedIndex();
    		// Slot 4 starts at 0; onPageSelected overwrites it with the store of the selected tab
    		// before each page query.
    		args= new Object[]{UserId,style,sku,store,0,type};
    		DataSet ds=DB.ExecuteTransMT(Const.MATRIX_BYSTORE()?"GetMatrixStyleInfo":"GetMatrixStyleInfo",3,args);
    		// This query returns three tables: the first row of table 0 holds the image, ID and
    		// name, table 1 has one row per store tab, and table 2 has one row per SKU.
    		DataRow row=ds.opt(0).opt(0);
    		Func.SetImageUrl(imgStyle,row.get("image1_path"));
    		imgStyle.setTag(row.getInt("ID"));
    		txStyleName.setText(row.get("StyleName"));
    		List<View> vs=new ArrayList<View>();
    		List<String> ts=new ArrayList<String>();
    		StoreIds=new ArrayList<Integer>();
    		int i=0;
    		for(DataRow dr:ds.opt(1)){
    				LinearLayout pl=new LinearLayout(this);
    				pl.setOrientation(LinearLayout.VERTICAL);
    				LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-1);
    				pl.setLayoutParams(p);
    				// The "TAB_n" tag is how onPageSelected later finds this empty container,
    				// because the pages are filled lazily.
    				pl.setTag("TAB_"+(i++));
    				vs.add(pl);
    				StoreIds.add(dr.getInt("ID"));
    				ts.add(dr.get("storename"));
    		}
    		ViewPagerAdapter vpa=new ViewPagerAdapter(vs);
    		vpa.AddTitle(ts);
    		// A fresh adapter replaces the tabs from any earlier search, so every page starts
    		// empty again and is reloaded when shown.
    		_vpTab.setAdapter(vpa);
    		_indicator.setViewPager(_vpTab,0);
    		clrs=new FixedList();
    		sizes=new FixedList();
    		skus=new FixedList();
    		for(DataRow dr:ds.opt(2)){
    			String clr=(String) dr.get("ClrId");
    			String size=(String) dr.get("SizeId");
    			// Duplicates are dropped. For example, rows (R,S), (R,M), (B,S) give clrs R,B and
    			// sizes S,M, while skus gets all three keys "R,S", "R,M" and "B,S".
    			if(!clrs.ContainsKey(clr)){
    				clrs.add(clr, dr.get("ClrFName"));
    			}
    			if(!sizes.ContainsKey(size)){
    				sizes.add(size,dr.get("SizeFName"));
    			}
    			skus.add(clr+","+size,dr.get("ID"));
    		}
    		// The first page is filled directly; with no store rows there are no tabs and no grid.
    		if(vs.size()>0) onPageSelected(0);
    		ShowToast("商品单款分析完成");KeyboardHide();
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
                DoFavor(742);break;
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
    		case R.id.imgStyle:
    			int id=Func.ConvertInt(v.getTag());
    			if(id>0)
    	    		OpenChild(PosImage.class,-1,new String[]{"ID"},id);
    			break;
    		}   
    	}catch(Exception ex){ShowWarning(ex);}
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        try{
            if (requestCode==22 && resultCode==RESULT_OK){//Scan
                String result=data.getExtras().getString("result");
                txSku.requestFocus();
                txSku.setText(result);DoSearch();
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            	if (requestCode==23 && resultCode==RESULT_OK){
            		DoSearch();
                }
            }
        }catch(Exception ex){ShowWarning(ex);}
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
    	try{
    		if(_vpTab==null) return;
	    	LinearLayout sv=(LinearLayout)_vpTab.findViewWithTag("TAB_"+position);   
	    	// A container that already has children was loaded before, so returning here avoids a
	    	// second query when the user swipes back.
	    	if(sv==null || sv.getChildCount()>0) return;
	    	View page=Inflater(R.layout.matrixstock_item,sv);
	    	SyncHScrollView svSize=(SyncHScrollView)page.findViewById(R.id.svSize);   
	    	SyncHScrollView svQty=(SyncHScrollView)page.findViewById(R.id.svQty);   
	    	// The size header and quantity body are linked in both directions so horizontal
	    	// scrolling keeps the columns aligned.
	    	svSize.setScrollView(svQty);
	    	svQty.setScrollView(svSize);
	    	plClr=(TableLayout) page.findViewById(R.id.plClr);
	    	plQty=(TableLayout) page.findViewById(R.id.plQty);
	    	plCorner=(TableLayout) page.findViewById(R.id.plCorner);
	    	plSize=(TableLayout) page.findViewById(R.id.plSize);
	    	// store of the selected tab
	    	args[4]=StoreIds.get(position);
    		// args is shared with DoSearch and changed in place here; DoSearch rebuilds it on each
    		// search, so the store id does not carry over to a new search.
    		DataSet ds=DB.ExecuteTransMT(Const.MATRIX_BYSTORE()?"GetMatrixStyleInfo":"GetMatrixStyleInfo",3,args);
    		HashMap<String,Integer> qtys=new HashMap<String,Integer>();
    		// In table 0, column 0 is the SKU id as a string and column 1 is the quantity;
    		// LoadData matches these keys against the SKU IDs converted to strings.
    		for(DataRow dr:ds.opt(0)){
    			qtys.put(dr.opt(0), dr.optInt(1));
    		}
    		// If table 1 has exactly two columns, its (key, label) rows replace the grid's row
    		// headers. Because clrs is shared, the replacement stays in place for tabs loaded
    		// later until the next DoSearch.
    		if(ds.opt(1).Cols()==2){
	    		clrs.Clear();
	    		for(DataRow dr:ds.opt(1))
	    			clrs.add(dr.opt(0), dr.opt(1));
    		}
    		LoadData(qtys);
	    }catch(Exception ex){ShowWarning(ex);}
    }
    

    TextView txhead;
    /**
     * The chooser's second item (index 1) sets the store-matrix mode and the first clears it;
     * either choice then reruns the full search. The listener returns false only if the dialog
     * cannot be shown, leaving the press unconsumed.
     */
    View.OnLongClickListener LongClickListener=new View.OnLongClickListener(){
		public boolean onLongClick(View v) {
			boolean bl=true;
			try{
				new AlertDialog.Builder(v.getContext()).setTitle(Func.StrConv("选择矩阵类型"))
				.setItems(new String[]{"颜色","店仓"}, new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface arg0, int arg1) {
					 Const.MATRIX_BYSTORE(arg1==1);
					 DoSearch();
				 }
				}).create().show();
			}catch(Exception ex){bl=false;}
			return bl;
		}
    	
    };
    /**
     * Builds four tables: plCorner holds the top-left header cell, plSize the size header row plus
     * a total column, plClr one label row per clrs entry, and plQty the quantity cells. Every cell
     * uses the same height h (50dp, or 60dp on tablets) so rows line up across the tables.
     * Quantity columns are at least w wide (55dp, or 65dp on tablets).
     */
    void LoadData(HashMap<String,Integer> qtys){
    	int w,h;
    	w=Func.dip2px(Func.IsPad?65:55);
    	h=Func.dip2px(Func.IsPad?60:50);
    	plClr.removeAllViews();
    	plQty.removeAllViews();
    	plCorner.removeAllViews();
    	plSize.removeAllViews();
    	
    	TableRow trClrSize=new TableRow(this);
    	txhead=new TextView(this);
    	txhead.setWidth(-1);
    	txhead.setHeight(h);
		txhead.setGravity(Gravity.CENTER);
		txhead.setBackgroundResource(R.drawable.border);
		txhead.setText(Const.MATRIX_BYSTORE()?"店仓":"颜色");
		// Only this corner cell carries the long-press switch between colour and store matrices.
		txhead.setOnLongClickListener(LongClickListener);
		trClrSize.addView(txhead);
    	plCorner.addView(trClrSize,0);
    	for(int i=0;i<clrs.Count();i++){
    		TableRow trStyle=new TableRow(this);
    		TextView tx=new TextView(this);
    		tx.setSingleLine(false);
    		tx.setWidth(-1);
    		tx.setHeight(h);
    		tx.setGravity(Gravity.CENTER);
    		tx.setBackgroundResource(R.drawable.border);
    		// Each "]" is followed by a line break, so a bracketed prefix sits on its own line in
    		// the narrow cell.
    		tx.setText(clrs.opt(i).toString().replace("]", "]\r\n"));
    		trStyle.addView(tx);
    		plClr.addView(trStyle);
    	}
    	trClrSize=new TableRow(this);
    	for(int i=0;i<sizes.Count();i++){
    		TextView tx=new TextView(this);
    		tx.setText(sizes.opt(i).toString().replace("]", "]\r\n"));
    		tx.setMinWidth(w);
    		tx.setHeight(h);
    		tx.setGravity(Gravity.CENTER);
    		tx.setBackgroundResource(R.drawable.border);
    		trClrSize.addView(tx);
    	}
		TextView sum=new TextView(this);    		
		sum.setWidth(w);
		sum.setHeight(h);
		sum.setGravity(Gravity.CENTER);
		sum.setBackgroundResource(R.drawable.border2);
		sum.setText("\r\n合计");
		trClrSize.addView(sum);
		plSize.addView(trClrSize);
		
		for(int i=0;i<clrs.Count();i++){
    		TableRow trQty=new TableRow(this);
    		int count=0;
    		for(int j=0;j<sizes.Count();j++){
    			// A colour/size pair with no SKU gets a shaded, empty cell. A SKU with no returned
    			// quantity gets a bordered blank cell and adds nothing to the total. For example,
    			// quantities 3 and 5 in one row make a total of 8.
    			String clrsize=clrs.GetKey(i)+","+sizes.GetKey(j);
    			Object spidx=skus.get(clrsize);
    			TextView tx=new TextView(this);	
    			tx.setSingleLine();
    			tx.setMinWidth(w);
    			tx.setHeight(h);
    			tx.setGravity(Gravity.CENTER);
    			if(spidx!=null){
        			String skuid=Func.ConvertStr(spidx);
            		if (qtys.containsKey(skuid))	{	
            			tx.setText(qtys.get(skuid)+"");
            			count+=qtys.get(skuid);
            		}
            		tx.setBackgroundResource(R.drawable.border);
            		
    			}else{
    				tx.setBackgroundColor(Const.BGLABEL);
    			}
    			trQty.addView(tx);
    		}
    		sum=new TextView(this);    		
    		sum.setWidth(w);
    		sum.setHeight(h);
    		sum.setGravity(Gravity.CENTER);
    		sum.setBackgroundResource(R.drawable.border2);
    		// The row total goes in the last column, under the "合计" header built above.
    		SetNum(sum,count);
    		trQty.addView(sum);
    		plQty.addView(trQty);
    	}
    	
	}


	/**
	 * Any change of the stock/retail choice reruns the search with the new type index.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		DoSearch();
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
		
	}
    
}
