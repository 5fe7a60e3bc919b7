/*
 * Edits one style's order quantities in a colour-by-size matrix and saves them to the server.
 * OnLoad binds views, restores the ratio-mode flag, creates empty models and reads ID and
 * BespeakId, then calls OnLoadData. OnLoadData fetches the four-table set, fills qtys, shows the
 * header, builds clrs, sizes and skus, and hands them with arRb to MatrixGrid.LoadData. Tapping a
 * cell selects it through OnCheckedChange; keypad digits build curVal, which DoSetText writes into
 * the selected cell. DoSave reads the values back from plQty rows, sends them as XML, and
 * refreshes the header from a reload.
 */
package veltefen.winorder;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.ComboBoxFlat;
import veltefen.control.ImageViewNet;
import veltefen.winpos.PosImage;
import veltefen.winui.FormBase;
import veltefen.winui.MatrixGrid;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OrdEdit extends FormBase implements View.OnClickListener {
	TextView lbTag;		//标记
	TableLayout plClr;
	TableLayout plQty;
	TableLayout plNum;
	LinearLayout plRatio;
	ComboBoxFlat ddlRatio;
	Button btRatio;
	LinearLayout plStyleInfo;
	
	int ID;
	DataSet dsMain;
	Hashtable ht;
	//数据模型
	protected FixedList clrs;
	protected FixedList sizes;
	protected FixedList skus;
	TextView txStyleInfo;
	/**
	 * Maps a SKU ID from sub-table 1 to its ordered quantity, the starting values for the matrix.
	 */
	HashMap<Integer,Double> qtys;
	int selStyleId;
	boolean isFavor;
	String Total;
	int BespeakId;
	
	public OrdEdit() {
	}
	
	/**
	 * Holds the matrix cells; OnCheckedChange walks this list to keep at most one cell checked.
	 */
	List<RadioButton> arRb = new ArrayList<RadioButton>();
	RadioButton curRb;
	/**
	 * Holds the digits typed for the selected cell, and is cleared whenever a different cell is
	 * selected.
	 */
	String curVal = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.OnLoad();
	}
	
	/**
	 * Hand-mode flag, passed to every DoSetText call; btRatio toggles it and stores it through
	 * Const.MATRIX_LAST_ORD so the next form starts in the same mode.
	 */
	boolean ISRATIO=false;
	void OnLoad() {
        this.setContentView(Func.IsPad ? R.layout.ordedit_hd : R.layout.ordedit_mi);
		this.SetTitle("订货会",R.drawable.back);
		OrdMain.SetNoScreen(this);

        this.plStyleInfo = (LinearLayout) this.findViewById(R.id.plStyleInfo);
		this.lbTag = (TextView) this.findViewById(R.id.lbTag);
		this.plClr = (TableLayout) this.findViewById(R.id.plClr);
		this.plQty = (TableLayout) this.findViewById(R.id.plQty);
		this.plRatio = (LinearLayout) this.findViewById(R.id.plRatio);
		this.ddlRatio = (ComboBoxFlat) this.findViewById(R.id.ddlRatio);
		this.btRatio = (Button) this.findViewById(R.id.btRatio);
		this.txStyleInfo = (TextView) this.findViewById(R.id.txStyleInfo);
		this.plNum = (TableLayout)this.findViewById(R.id.plNum);

		if(Const.MATRIX_LAST_ORD()) {
			ISRATIO=true;
			// The button's colour shows the mode: required when on, select when off.
			this.btRatio.setBackgroundResource(ISRATIO?R.color.required:R.color.select);
			this.btRatio.setTag(ISRATIO);
		}

		HorizontalScrollView svQty = (HorizontalScrollView) this.findViewById(R.id.svQty);
		// The scroll view takes focus before its children, and each touch requests focus on it.
		// The listener returns false so the touch still reaches the cells.
		svQty.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		svQty.setFocusable(true);
		svQty.setFocusableInTouchMode(true);
		svQty.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});
		
		// The models are recreated on each OnLoad, so btRefresh, which calls OnLoad again, does
		// not append SKUs onto the previous lists.
		clrs = new FixedList();
		sizes = new FixedList();
		skus = new FixedList();
		qtys = new HashMap<Integer, Double>();
		
		ID = this.GetArgInt("ID");
		BespeakId = this.GetArgInt("BespeakId");
		
		OnLoadData();
	}
	
	protected void OnLoadData() {
		try {
//Sub: 0.StyleInfo 1.StyleQty 2.StyleStock 3.Ratios
			dsMain = DB.ExecuteTransMT("DefOrder_GetEdit", 4, ID,BespeakId);
			// In each row, column 0 is the SKU ID and column 1 is its quantity.
			for(DataRow dr : dsMain.opt(1)) {
				qtys.put(dr.optInt(0), dr.optMoney(1));
			}
			DataRow dr = dsMain.opt(0).opt(0);
			
			ShowInfo(dr);
			
			ShowGrid();
			
			HashMap<Integer,Double> stocks = null;
			// The stock map is built only when stocktype is set; otherwise LoadData receives null.
			if(!Func.IsNull(dr.get("stocktype"))) {
				stocks = new HashMap<Integer, Double>();
				DataTable dt = DB.ExecuteDataTable("DefOrder_GetStock", ID,BespeakId);
				for(DataRow dr1 : dt) {
					stocks.put(dr1.optInt(0), dr1.optMoney(1));
				}
			}
			
			MatrixGrid.LoadData(this,clrs,sizes,skus,qtys,arRb,stocks);
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}
	void ShowGrid() throws Exception {
		DataSet ds = DB.ExecuteDataSet("DefOrder_ClrSize", ID);

		// Each row is one SKU. Colours and sizes are added only on their first appearance, while
		// every SKU is keyed by colour and size joined with a comma; for example, ClrId 01 and
		// SizeId M give key "01,M", which maps to that row's ID.
		for(DataRow dr : ds.opt(0)) {
			String clr = dr.get("ClrId");
			String size = dr.get("SizeId");
			if(!clrs.ContainsKey(clr))
				clrs.add(clr, dr.get("ClrFName"));
			if(!sizes.ContainsKey(size))
				sizes.add(size, dr.get("SizeFName") );
			skus.add(clr + "," + size, dr.get("ID"));
		}
	}
	
	
	protected void ShowInfo(DataRow dr) {
		ImageViewNet imgStyle = (ImageViewNet) this.findViewById(R.id.imgStyle);
		Func.SetImageUrl(imgStyle,dr.get("Image1_Path"));
		this.setTitle(dr.get("StyleName2"));
		String tag = (dr.getInt("Ismust")==1?"【必订】":"") 
   			 + ((dr.getInt("ismain")==1?"【主推】":""))
   			 + ((dr.getInt("isstop")==1?"【停订】":""))
   			 + ((dr.getInt("isfavor")==1?"【收藏】":""));
		this.SetText(R.id.lbTag, tag);
		this.SetText(R.id.lbNo, dr.get("No"));
		this.SetText(R.id.lbStyle, dr.get("Style"));
		this.SetText(R.id.lbFPrice, dr.get("FPrice2"));
		this.SetText(R.id.lbDPrice, dr.get("DPrice"));
		this.SetText(R.id.lbAmt, dr.get("Amt2"));
		
		this.selStyleId = dr.getInt("StyleId");
		this.isFavor = Func.ConvertFlg(dr.getInt("IsFavor"));
		
		// Total is the formatted Qty2, with the box count appended when QtyBox is above 0; for
		// example, 120 and 10 give "120/10". onBackPressed returns this string.
		Total = dr.getIntFmt("Qty2");
		if(dr.getInt("QtyBox")>0) {
			Total += "/" + dr.getIntFmt("QtyBox");
		}
		this.SetText(R.id.lbQty, Total);
		try {
			txStyleInfo.setText(DB.ExecuteScalar("GetStyleInfo", Integer.valueOf(selStyleId), Integer.valueOf(0)));
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}
	protected void ShowRatio() {
		ddlRatio.Clear();
		// When system flag 2013 is set, the ratio panel is shown and filled from sub-table 3.
		// Otherwise the combo box gets only the single 1:1 item.
		if(FM.GetSysFlg(2013)) {
			this.plRatio.setVisibility(View.VISIBLE);
			for(DataRow row : dsMain.opt(3)) {
				ddlRatio.ItemsAdd(row.opt(1), row.opt(0));
			}
		} else {
			ddlRatio.ItemsAdd("", "按每个 1:1");
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
	        case R.id.btSave:
	        case R.id.btSave2:
	        	this.DoSave();
	            break;
	        case R.id.btRefresh:
				OnLoad();
	            break;
	        case R.id.btDelete:
	        case R.id.btClear:
				MatrixGrid.DoClear(this);
	            break;
	        case R.id.btBack:
				// Removes the last typed digit, if there is one, and rewrites the cell; for
				// example, "12" becomes "1".
				if(curVal.length()>0)
					curVal = curVal.substring(0,curVal.length()-1);
				MatrixGrid.DoSetText(this,clrs,sizes,skus, curRb,curVal,ISRATIO);
	        	break;
	        case R.id.imgStyle:
	            this.OpenChild(PosImage.class, -1,new String[]{"ID"}, selStyleId);
	            break;
	        case R.id.btFavs:
	            // The tag text is stripped of the favourite mark and then given it again only when
	            // isFavor is now true, so the mark appears at most once.
	            isFavor = !isFavor;
	            DB.ExecuteNonQuery("DefOrder_Favor",this.ID,this.User.StoreId,isFavor?1:0);
	            ShowToast((isFavor?"":"取消") + "收藏本款成功。");
	        	String tag = this.lbTag.getText().toString().replace("【收藏】", "");
	            if(isFavor)	tag += "【收藏】";
	            SetText(this.lbTag,tag);
	            break;
	        case R.id.btRatio:
	        	ISRATIO = !ISRATIO;
	        	this.btRatio.setBackgroundResource(ISRATIO?R.color.required:R.color.select);
	        	this.ShowToastShort("手数模式" + (ISRATIO?"开启":"关闭"));
	        	Const.MATRIX_LAST_ORD(ISRATIO);
	        	break;
	        default:
	        	this.DoNum(v);
	        	break;
			}
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}
	

	void DoNum(View v) throws Exception {
    	// Keypad buttons carry their digit as the tag. A missing or non-numeric tag gives -1 and
    	// is ignored; otherwise, for example, curVal "1" plus tag 2 gives "12".
    	int n = Func.ConvertInt(v.getTag(),-1);
    	if(n>=0) {
    		curVal += n;
    		MatrixGrid.DoSetText(this,clrs,sizes,skus, curRb, curVal,ISRATIO);
    	}
    }

	
    public View.OnClickListener OnCheckedChange = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RadioButton vv = (RadioButton) v;
			// Clicking the already selected cell, while it is checked, unchecks it and clears the
			// selection. Any other cell becomes current with empty input, and every other cell is
			// unchecked.
			if(curRb != null && curRb==vv) {
				if(curRb == vv && vv.isChecked()) {
					vv.setChecked(false);
					curRb=null;
				}
			} else {
				curRb = vv;
				curVal="";
				for(RadioButton rb : arRb) {
					if(rb.isChecked() != (rb==vv))
						rb.setChecked(rb==vv);
				}
			}
			// The keypad is shown only while a cell is checked, and the style info panel only
			// while none is. The null check is there because plStyleInfo may be absent from the
			// layout.
			plNum.setVisibility(vv.isChecked()?View.VISIBLE:View.GONE);
			if(plStyleInfo!=null) plStyleInfo.setVisibility(!vv.isChecked()?View.VISIBLE:View.GONE);
		}
	};
    
	public void DoSave() {
		final List<String> sb = new ArrayList<String>();
		int count;
		// For each row of plQty, the last child receives the row total and each other RadioButton
		// adds its parsed value, with non-numbers counting as 0. Non-zero values become R elements
		// carrying the cell tag in S; for example, cells 3, 0 and 2 give two elements and a total
		// of 5.
		for(int i=0; i<plQty.getChildCount(); i++) {
			count = 0;
			TableRow row = (TableRow) plQty.getChildAt(i);
			for(int j=0; j<row.getChildCount(); j++) {
				View v = row.getChildAt(j);
				if(j==row.getChildCount()-1) {
					this.SetNum(v, count);
				} else {
					if(v instanceof RadioButton) {
						int value = Func.ConvertInt(this.GetText(v),0);
						count += value;
						if(value!=0)
							sb.add(Func.Format("<R><S>{0}</S><Q>{1}</Q></R>",v.getTag(),value));
					}
				}
			}
		}
		final String xml = "<T>" + sb + "</T>";
		// The save and the reload of dsMain both run in execute. success refreshes only the header
		// from the new first row; the matrix is left as typed.
		new UserWait(this, new UserWaitRunAync() {
			@Override
			public boolean execute() throws Exception {
				DB.ExecuteNonQuery("DefOrder_SaveEdit", ID,BespeakId,xml);
				dsMain = DB.ExecuteTransMT("DefOrder_GetEdit", 4, ID,BespeakId);
				return true;
			}
			@Override
			public void success() throws Exception {
				ShowInfo(dsMain.opt(0).opt(0));
				ShowToast("订货成功");
			}
			@Override public void failure() throws Exception {}
		});
	}

	@Override
	public void onBackPressed() {
		// Closes with result code 1 and the current Total string.
		this.SetResultClose(1,String.valueOf(Total));
	}

}
