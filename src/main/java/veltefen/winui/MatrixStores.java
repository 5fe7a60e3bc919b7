/*
 * Drives a multi-store quantity matrix for one style. A search by style or SKU loads the style's
 * image and name, one pager tab per store, and the colour, size and SKU lists. Each tab fetches
 * that store's figures the first time it is shown and builds a colour-by-size grid of radio cells.
 * Picking a cell and tapping keypad digits writes into it through MatrixGrid helpers, and the
 * drop-down shows one of three per-store figures as hints. The args array, the three lists and the
 * radio list are built by DoSearch and reused by the page, entry and save handlers, so a search
 * must run first.
 */
package veltefen.winui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.Status;
import veltefen.control.ComboBoxFlat;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.hlistview.SyncHScrollView;
import veltefen.winpos.PosImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as its own listener for clicks, drop-down selection and tab changes, so the buttons, cmbTop
 * and the tab indicator all route back into this activity.
 */
public class MatrixStores extends FormBase implements View.OnClickListener,AdapterView.OnItemSelectedListener,ViewPager.OnPageChangeListener {

	public Builder B;
	public PanelEx Dest;
	public PanelEx Orig;
	/**
	 * Style and Sku start from the launch arguments and are overwritten from the inputs on every
	 * search.
	 */
	public String Style;
	public String Sku;
	TextView txhead;
	MenuItem btSku;
	TableLayout plQty;
	TableLayout plClr;
	TableLayout plCorner;
	TableLayout plSize;
	TableLayout plNum;
	EditText txSku;
	ImageViewEx btOK;
	Button btRatio;
	/**
	 * Radio cells built by LoadData since the last search, across every loaded tab; the selection
	 * handler walks this list so that only one cell stays checked.
	 */
	List<RadioButton> arRb=new ArrayList<RadioButton>();
	/**
	 * Cell that receives keypad input, with curVal holding the digits typed for it; both reset
	 * when another cell is picked.
	 */
	RadioButton curRb;
	String curVal="";
	NetworkImageView imgStyle;
	LinearLayout plStyleInfo;
	PanelEx plStyle;
	TextView txStyleName;
	LinearLayout plTop;
	ComboBoxFlat cmbTop;
	TabPageIndicator _indicator;
	ViewPager _vpTab;
	/**
	 * Store IDs in tab order, so a pager position maps straight to a store.
	 */
	List<Integer> StoreIds;
	int StoreId=0;
	/**
	 * Per-store lookup from a SKU key to that store's full result row, filled once per tab and
	 * read by cmbTop_Change to pick the hint column.
	 */
	HashMap<Integer,Hashtable> Qtys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Arguments are read before OnLoadGrid because it searches at once when a style or SKU was
		// passed; ItemId is kept in Query and sent to both stored procedures.
		super.onCreate(savedInstanceState);
		try {
			Style=GetArg("Style");
			Sku=GetArg("Sku");
			TableId =GetArgInt("TableId");
			Query=GetArgInt("ItemId");
			OnLoadGrid();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the close item and the home button close the form, and the base handler still runs
		// afterwards.
		switch (item.getItemId()) {
			case R.drawable.bt_close:
				Close();
				break;
			case android.R.id.home:
				Close();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void OnLoadGrid() throws Exception{
        // Tablet and phone layouts differ, but each must provide every id looked up below.
        setContentView(Func.IsPad?R.layout.matrixstores_hd:R.layout.matrixstores_mi);
		SetTitle("多店矩阵录入", R.drawable.back);

		plStyleInfo=findViewById(R.id.plStyleInfo);
		plTop=findViewById(R.id.plTop);

		// Entry order matters, because cmbTop_Change maps position p to column p+1 of each
		// per-store row.
		cmbTop=findViewById(R.id.cmbTop);
		cmbTop.ItemsAdd("可配");
		cmbTop.ItemsAdd("库存");
		cmbTop.ItemsAdd("在途");
		cmbTop.setOnItemSelectedListener(this);
		btOK=findViewById(R.id.btOK);
		btRatio=findViewById(R.id.btRatio);
		plNum=findViewById(R.id.plNum);

		btRatio.setOnLongClickListener(LabLongClickListener);
		MatrixGrid.btRatio_Init(btRatio);

		txSku=findViewById(R.id.txSku);
		txSku.setText(Sku);
		Func.ToUpper(txSku);

		// The style picker is a PanelEx built on the STYLEID column of the style builder, and any
		// change to it runs a new search.
		Builder b = Builder.BuilderStyle(this);
		Column c = b.T.get("STYLEID");
		plStyle = new PanelEx(b, c);
		plStyle.GetEdit(Style);
		plStyle.SetOnChanged(new Delegate(){
			public void Do()throws Exception {
				MatrixStores.this.DoSearch();
			}
		});
        plTop.addView(plStyle, 0);

		_vpTab =findViewById(R.id.vpTab);
        // An empty adapter lets the indicator bind before any store tabs exist; DoSearch replaces
        // it.
        ViewPagerAdapter vpa=new ViewPagerAdapter(new ArrayList<View>());
        _vpTab.setAdapter(vpa);
        _indicator=(TabPageIndicator)findViewById(R.id.indicator);
        _indicator.setViewPager(_vpTab);
		_indicator.setOnPageChangeListener(this);

		imgStyle=findViewById(R.id.imgStyle);
		txStyleName=findViewById(R.id.txStyleName);
		if(!Func.IsNull(Style) || !Func.IsNull(Sku)){
			DoSearch();
			KeyboardHide();
		}

		MatrixGrid.plStyle_hidden(plStyle);
	}

	void DoSearch(){
		try {
			// Inputs are re-read on every search, so the launch arguments only seed the first one;
			// if both are blank, nothing changes.
			Style=plStyle.GetEditVal();
			Sku=Func.ToUpperVal(txSku);
			if(Func.IsNull(Style) && Func.IsNull(Sku)) return;
			
			// args is kept as a field because onPageSelected reuses it and replaces only the last
			// slot; with 0 there, this call returns the header, the store list and the SKU list.
			args = new Object[]{ UserId , TableId, Query, Style,Sku,Const.MATRIX_BYSTORE()?1:0,0};// 末项为门店ID
			DataSet ds = DB.ExecuteTransMT("MatrixStores_Get",3, args);
			// The first row of the first table holds the image path, the ID and the name; the ID
			// stored in the image tag is the one DoSkuAdd saves against.
			DataRow row= ds.opt(0).opt(0);
			Func.SetImageUrl(imgStyle, row.get("image1_path"));
			imgStyle.setTag(row.getInt("ID")); // 设置款式ID
			txStyleName.setText(row.get("StyleName"));

			// All selection state is reset because the previous tabs and their cells are
			// discarded.
			arRb=new ArrayList<RadioButton>();
			curRb=null; curVal="";
			List<View> vs=new ArrayList<View>();//标签

			List<String> ts=new ArrayList<String>();//标题
			StoreIds=new ArrayList<Integer>();
			Qtys=new HashMap<Integer,Hashtable>();
			StoreId=0;

			// Each store row yields an empty vertical page tagged TAB_ plus its index;
			// onPageSelected finds the page by this tag and fills it on first view.
			for(DataRow dr:ds.opt(1)){
				LinearLayout pl=new LinearLayout(this); pl.setOrientation(LinearLayout.VERTICAL);
				LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); pl.setLayoutParams(p);
				pl.setTag("TAB_"+vs.size());
				vs.add(pl);
				StoreIds.add(dr.getInt("ID"));
				ts.add(dr.get("storename"));
			}
			ViewPagerAdapter vpa=new ViewPagerAdapter(vs);
            vpa.AddTitle(ts);
            _vpTab.setAdapter(vpa);
            _indicator.setViewPager(_vpTab,0);

			// clrs and sizes keep the first name seen for each ID in row order, and skus maps the
			// key "colour,size" to the SKU ID, e.g. colour C1 with size S2 gives "C1,S2".
			clrs=new FixedList(); sizes=new FixedList(); skus=new FixedList();
			for(DataRow dr:ds.opt(2)){
				String clr=dr.get("ClrId");
				String size=dr.get("SizeId");
				if(!clrs.ContainsKey(clr)) clrs.add(clr, dr.get("ClrFName"));
				if(!sizes.ContainsKey(size)) sizes.add(size, dr.get("SizeFName"));
				skus.add(clr+","+size, dr.get("ID"));
			}

			//第一个页面
			if(vs.size()>0){
				// The first page loads after a 100 ms delay so the pager can add its page views,
				// because onPageSelected silently skips a page it cannot find by tag.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onPageSelected(0);
					}
				}, 100);
			}
			KeyboardHide();
		}catch(Exception ex){ShowWarning(ex);}
	}

	private FixedList clrs,sizes,skus;
	Object[] args;
	Status StatusStock;
	@Override
	public void onPageSelected(int position) {
		try {
			if(_vpTab==null) return;
			StoreId=StoreIds.get(position);
			LinearLayout sv =(LinearLayout)_vpTab.findViewWithTag("TAB_"+position);
			if(sv==null) return;

			if(sv.getChildCount()==0){
				// The size header and the quantity body are linked both ways so they scroll
				// horizontally together.
				View page = Inflater(R.layout.matrixstock_item, sv);
				//获取同步滚动横向滚动条
				SyncHScrollView svSize = (SyncHScrollView) page.findViewById(R.id.svSize);
				SyncHScrollView svQty = (SyncHScrollView) page.findViewById(R.id.svQty);
				svSize.setScrollView(svQty);
				svQty.setScrollView(svSize);

				// These table fields now point at the newest tab, and LoadData writes into them.
				plClr = (TableLayout) page.findViewById(R.id.plClr);
				plQty = (TableLayout) page.findViewById(R.id.plQty);
				plCorner = (TableLayout) page.findViewById(R.id.plCorner);
				plSize = (TableLayout) page.findViewById(R.id.plSize);

				// This is the same query as in DoSearch with the store in the last slot; here
				// table 0 maps SKU IDs to quantities, and table 1 holds per-SKU rows whose first
				// column is the key.
				args[6]=StoreId;
				DataSet ds = DB.ExecuteTransMT("MatrixStores_Get",3, args);
				HashMap<String, Double> qtys = new HashMap<String, Double>();
				for (DataRow dr : ds.opt(0)) {
					qtys.put(dr.opt(0),dr.optMoney(1));
				}

				Hashtable ht=new Hashtable();
				for (DataRow dr : ds.opt(1)) {
					// The whole row array is kept so that cmbTop_Change can pick a column by
					// drop-down position.
					ht.put(dr.opt(0),dr.ItemArray());
				}
				Qtys.put(StoreId,ht);

				LoadData(qtys);// 初始化数量
			}

			// plQty is taken again from this page because the field may still point at a tab that
			// was built later.
			plQty=(TableLayout) sv.findViewById(R.id.plQty);
			cmbTop_Change();
		}catch(Exception ex){ShowWarning(ex);}
	}

	/**
	 * Cell sizes are converted from dp, e.g. 55 by 50 dp on a phone and 65 by 60 dp on a tablet.
	 */
	void LoadData(HashMap<String, Double> qtys){
		int w = Func.dip2px(Func.IsPad ? 65 : 55);
		int h = Func.dip2px(Func.IsPad ? 60 : 50);
		plClr.removeAllViews();
		plQty.removeAllViews();
		plCorner.removeAllViews();
		plSize.removeAllViews();

		TableRow head = new TableRow(this);
		// The corner header names the row axis by matrix mode, and a long press on it switches the
		// mode.
		txhead=new TextView(this);
		txhead.setWidth(LayoutParams.MATCH_PARENT);
		txhead.setHeight(h);
		txhead.setGravity(Gravity.CENTER);
		txhead.setBackgroundResource(R.drawable.border);
		txhead.setText(Const.MATRIX_BYSTORE()?"店仓":"颜色");
		txhead.setOnLongClickListener(LongClickListener);
		head.addView(txhead);
		plCorner.addView(head,0);

		for (int i = 0; i < clrs.Count(); i++) {
			TableRow row = new TableRow(this);
			TextView tx = new TextView(this);
			tx.setSingleLine(false);
			tx.setWidth(LayoutParams.MATCH_PARENT);
			tx.setHeight(h);
			tx.setGravity(Gravity.CENTER);
			tx.setBackgroundResource(R.drawable.border);
			// Each ] in a name is followed by a line break, so the bracketed part sits above the
			// rest of the label.
			tx.setText(clrs.opt(i).toString().replace("]", "]\r\n"));
			row.addView(tx);
			plClr.addView(row);
		}
		// The extra label row keeps the colour column aligned with the totals row added to plQty
		// at the end.
		if (clrs.Count() > 0) {
			TableRow row = new TableRow(this);
			TextView tx = new TextView(this);
			tx.setSingleLine(false);
			tx.setWidth(LayoutParams.MATCH_PARENT);
			tx.setHeight(h);
			tx.setGravity(Gravity.CENTER);
			tx.setBackgroundResource(R.drawable.border);
			tx.setText(Func.StrConv("合计"));
			row.addView(tx);
			plClr.addView(row);
		}

		TableRow head1 = new TableRow(this);
		for (int i = 0; i < sizes.Count(); i++) {
			TextView tx = new TextView(this);
			tx.setText(sizes.opt(i).toString().replace("]", "]\r\n"));
			tx.setMinWidth(w);
			tx.setHeight(h);
			tx.setGravity(Gravity.CENTER);
			tx.setBackgroundResource(R.drawable.border);
			head1.addView(tx);
		}
		// A trailing header matches the sum cell appended to every quantity row.
		TextView sum = new TextView(this);
		sum.setWidth(w);
		sum.setHeight(h);
		sum.setGravity(Gravity.CENTER);
		sum.setBackgroundResource(R.drawable.border2);
		sum.setText("\r\n合计");
		head1.addView(sum);
		plSize.addView(head1);

		for (int i = 0; i < clrs.Count(); i++) {
			TableRow row = new TableRow(this);
			double count = 0;
			for (int j = 0; j < sizes.Count(); j++) {
				String key=clrs.GetKey(i)+","+sizes.GetKey(j);
				Object skuId=skus.get(key);
				TextView tx = null;
				// Only colour-size pairs that exist as SKUs get an editable radio cell tagged with
				// the SKU ID; the others are shaded labels.
				if(skuId!=null){
					tx = (RadioButton) LayoutInflater.from(this).inflate(R.layout.radio, null);
					//按钮changed当做有效点击
					tx.setTag(skuId);
					String id =Func.ConvertStr(skuId);
					// Quantities are looked up by the SKU ID as text, and each one found is shown
					// and added to the row sum, e.g. 3 and 2 in one row put 5 in its last cell.
					if (qtys.containsKey(id)) {
						tx.setText(Func.ConvertStr(qtys.get(id)));
						count += qtys.get(id);
					}
					arRb.add((RadioButton) tx);
					tx.setBackgroundResource(R.drawable.radio_bg);
					tx.setOnClickListener(OnCheckedChange);
				}else{
					tx = new TextView(this);
					tx.setGravity(Gravity.CENTER);
					tx.setBackgroundColor(Const.BGLABEL);
				}
				tx.setMinWidth(w);
				tx.setHeight(h);
				row.addView(tx);
			}
			TextView sum1 = new TextView(this);
			sum1.setWidth(w);
			sum1.setHeight(h);
			sum1.setGravity(Gravity.CENTER);
			sum1.setBackgroundResource(R.drawable.border2);
			SetNum(sum1, count);
			row.addView(sum1);
			plQty.addView(row);
		}

		if (sizes.Count() > 0) {
			TableRow row = new TableRow(this);
			// The loop runs sizes.Count()+1 times, one blank cell per size plus one for the total
			// column, before the table goes to MatrixGrid.DoMatrixFoot.
			for (int j = 0; j <= sizes.Count(); j++) {
				TextView tx = new TextView(this);
				tx.setWidth(w);
				tx.setHeight(h);
				tx.setGravity(Gravity.CENTER);
				tx.setBackgroundResource(R.drawable.border2);
				row.addView(tx);
			}
			plQty.addView(row);
		}
		MatrixGrid.DoMatrixFoot(this,plQty);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	View.OnLongClickListener LongClickListener=new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				// The second item turns store mode on and the first turns it off; the new search
				// rebuilds the header, the query flag and the save format under the chosen mode.
				builder.setTitle(Func.StrConv("选择矩阵类型")).setItems(new String[]{"颜色","店仓"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Const.MATRIX_BYSTORE(which==1);
						DoSearch();
					}
				});
				Dialog d = builder.create();
				d.show();
				return true;
			} catch (Exception e) {
				// The long press is reported as not handled if building the dialog throws.
				return false;
			}
		}
	};

	View.OnLongClickListener LabLongClickListener=new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			MatrixGrid.btRatio_LongClick(btRatio);
			return true;
		}
	};

	void DoSkuAdd()throws Exception {
		// Nothing is saved until a search has produced both colours and sizes.
		if(clrs.Count()==0 || sizes.Count()==0) {
			ShowWarning("请输入数量！");
			return;
		}

		List<String> sb=new ArrayList<String>();
		// Only the visible tab's plQty is scanned, so each save covers the current store alone,
		// and cells that convert to 0 are left out.
		for (int i = 0; i < plQty.getChildCount(); i++) {
			TableRow row=(TableRow) plQty.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				View v= row.getChildAt(j);
				if(v instanceof RadioButton){
					double value= Func.ConvertMoney(((RadioButton)v).getText(),0);
					if(value!=0){
						if(Const.MATRIX_BYSTORE()){
							// In store mode the tag is split into two parts sent as T and S;
							// otherwise the whole tag goes in S, and Q carries the quantity in
							// both cases.
							String[] ss=Func.Split(v.getTag());
							sb.add(Func.Format("<R><T>{0}</T><S>{1}</S><Q>{2}</Q></R>",ss[0],ss[1],value));
						}else{
							sb.add(Func.Format("<R><S>{0}</S><Q>{1}</Q></R>",v.getTag(),value));
						}
					}
				}
			}
		}

		String xml="<T>"+sb+"</T>";
		//保存
		plStyle.GetEditText().setFocusable(true);
		// The style ID comes from the image tag set by the last search.
		final int styleid=Func.ConvertInt(imgStyle.getTag());
		// UserWait runs the save procedure; on success it beeps and shows a toast, and on failure
		// this code does nothing further.
		UserWait uw= new UserWait(this, new UserWaitRunAync(){
			@Override
			public boolean execute() throws Exception {
				DB.ExecuteNonQuery("MatrixStores_Set" , TableId, Query, styleid,StoreId,(Const.MATRIX_BYSTORE())?1:0, xml);
				return true;
			}
			@Override
			public void success() throws Exception {
				Func.Ding(true);
				MatrixStores.this.ShowToast("保存成功");
			}
			@Override
			public void failure()throws Exception {}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			// Buttons are told apart by view id, and any id not listed is treated as a keypad key.
			switch (v.getId()) {
				case R.id.btScan:
					Func.DoScan(this);
					break;
				case R.id.btSearch:
					DoSearch();
					break;
				case R.id.btRatio:
					// The ratio button acts on the picked cell and its typed digits, and its
					// result replaces curVal.
					curVal=MatrixGrid.btRatio_Click(btRatio, curVal, curRb);
					break;
				case R.id.btOK:
				case R.id.btSave2:
					DoSkuAdd();
					break;
				case R.id.imgStyle:
					OpenChild(PosImage.class,-1,new String[]{"Style"}, Style);
					break;
				case R.id.btBack:{
					// Backspace drops the last typed character and then rewrites the cell; when
					// curVal is empty, only the rewrite happens.
					if(curVal.length()>0) curVal=curVal.substring(0,curVal.length()-1);
					MatrixGrid.DoSetText(this,clrs,sizes,skus,curRb,curVal,MatrixGrid.ISRATIO);
					break;
				}
				case R.id.btClear:
					MatrixGrid.DoClear(this);
					break;
				case R.id.btClose:
					Close();
					break;
				default:{
					DoNum(v);
					break;
				}
			}
		}catch(Exception ex){ShowWarning(ex);}
	}

	/**
	 * Clicking a new cell makes it current, clears the typed digits and unchecks every other cell
	 * in arRb, while clicking the checked current cell unchecks it. The keypad shows only while a
	 * cell is checked, and the style info hides then.
	 */
	View.OnClickListener OnCheckedChange=new View.OnClickListener(){
		public void onClick(View v) {
			//选中目标输入区域！
			RadioButton vv=(RadioButton)v;
			if(curRb==null || curRb!=vv){
				curRb= vv;
				curVal="";
				for (RadioButton rb : arRb) if (rb.isChecked()!=(rb == vv)) rb.setChecked(rb == vv);
			}else{
				if(curRb==vv && vv.isChecked()){
					vv.setChecked(false);
					curRb=null;
				}
			}
			plNum.setVisibility(vv.isChecked()?View.VISIBLE:View.GONE);
			if(plStyleInfo!=null) plStyleInfo.setVisibility(vv.isChecked()?View.GONE:View.VISIBLE);
		}
	};

	public void DoNum(View v) throws Exception{
		// Keypad keys carry their digit in the tag, and a tag that does not convert to 0 or more
		// is ignored; e.g. curVal "1" plus key 2 gives "12", which is written into the current
		// cell.
		int n=Func.ConvertInt(v.getTag(),-1);
		if(n>=0){
			curVal+=n;
			MatrixGrid.DoSetText(this,clrs,sizes,skus,curRb,curVal,MatrixGrid.ISRATIO);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request 22 delivers a scanned code in the result extra, which becomes the SKU to
            // search; request 23 triggers a new search after the base handling.
            if (requestCode==22 && resultCode==RESULT_OK){
                String scanResult = data.getExtras().getString("result");
                txSku.requestFocus();txSku.setText(scanResult);
                DoSearch();
            }else{
                super.onActivityResult(requestCode, resultCode, data);
                if(requestCode==23 && resultCode==RESULT_OK){
                    //更新返回的款号
                    DoSearch();
                }
            }
        }catch(Exception ex){ShowWarning(ex);}
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		cmbTop_Change();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	void cmbTop_Change(){
		try {
			// Position p reads column p+1 because column 0 of each stored row is the key, so the
			// second entry reads column 2.
			int index=cmbTop.getSelectedItemPosition()+1;
			// Nothing happens before the first search or while the visible store is not loaded.
			if (Qtys==null) return;
			Hashtable ht=Qtys.get(StoreId);
			if(ht==null) return;
			for (int i = 0; i < plQty.getChildCount(); i++) {
				TableRow row=(TableRow) plQty.getChildAt(i);
				for(int j=0;j<row.getChildCount();j++){
					View v= row.getChildAt(j);
					if(v instanceof RadioButton){
						RadioButton e=(RadioButton) v;
						// Hints are cleared first, so cells with no row or a zero figure show
						// nothing.
						e.setHint("");
						if(v.getTag()!=null && ht.containsKey(v.getTag())){
							Object[] vals=(Object[])ht.get(v.getTag());
							double qty=Func.ConvertMoney(vals[index]);
							if(qty!=0) e.setHint(ShowQty(index-1,qty));
						}
					}
				}
			}
		}catch(Exception ex){ShowWarning(ex);}
	}

	String ShowQty(int index,double qty){
		String str = "";
		// Zero gives an empty string, and any other value gives its converted text.
		if(qty!=0) str= Func.ConvertStr(qty);
		return str;
	}
}
