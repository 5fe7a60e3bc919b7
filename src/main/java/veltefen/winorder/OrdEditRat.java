/*
 * Variant of OrdEdit that enters quantities per colour and ratio instead of per size. OnLoadData
 * keys RatQtys by "ClrID,RatId". ShowRatio fills the ratio combo box and the Rats map and adds add
 * and update buttons. MatrixGrid.LoadDataRat then builds the grid and returns its radio buttons.
 * Keypad, clear and back-digit actions go to the Rat versions in MatrixGrid, and DoSave builds its
 * XML from RatQtys rather than from the table rows.
 */
package veltefen.winorder;

import android.view.View;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.control.ImageViewEx;
import veltefen.winui.Builder;
import veltefen.winui.DataEdit;
import veltefen.winui.DataList_UI;
import veltefen.winui.MatrixGrid;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdEditRat extends OrdEdit {
	/**
	 * Quantities keyed by colour ID and ratio ID joined with a comma; DoSave splits these keys
	 * back apart.
	 */
	FixedList RatQtys;
	/**
	 * Maps a ratio ID to its ratios value from sub-table 3, and is passed to LoadDataRat and
	 * DoRatClrClick.
	 */
	Map<String,String> Rats;
	
	@Override
	protected void OnLoadData() {
		try {
			dsMain = DB.ExecuteTransMT("DefOrder_GetEdit", 4, ID,BespeakId);
			RatQtys = new FixedList();
			for(DataRow dr : dsMain.opt(1)) {
				RatQtys.add(dr.get("ClrID") + "," + dr.get("RatId"),dr.get("QTY"));
			}
			
			ShowInfo(dsMain.opt(0).opt(0));
			// ShowRatio must run before LoadDataRat, because it creates Rats.
			ShowRatio();
			
			ShowGrid();
			// arRb is replaced by the returned list, so OnCheckedChange walks the ratio grid's
			// buttons.
			arRb = MatrixGrid.LoadDataRat(this,clrs,sizes,skus,Rats,RatQtys); 
			
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}
	@Override
	protected void ShowRatio() {
		ddlRatio.Clear();
		this.plRatio.setVisibility(View.VISIBLE);
		ImageViewEx btAdd = new ImageViewEx(this);
		Builder.SetToolButton(btAdd, Const.Insert, R.drawable.bt_insert);
		btAdd.setId(R.id.btAdd);
		btAdd.setOnClickListener(this);
		plRatio.addView(btAdd);
		ImageViewEx btUpdate = new ImageViewEx(this);
		Builder.SetToolButton(btUpdate, Const.Update, R.drawable.bt_update);
		btUpdate.setId(R.id.btSearch);
		btUpdate.setOnClickListener(this);
		plRatio.addView(btUpdate);

		// A new map is created on each call, so a refresh does not keep ratios from an earlier
		// load.
		Rats = new HashMap<String, String>();
		for(DataRow row : dsMain.opt(3)) {
			ddlRatio.ItemsAdd(row.get("ID"), row.get("ratio"));
			Rats.put(row.get("ID"),row.get("ratios"));
		}
	}
	
	public View.OnClickListener onRatClrClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DoRatClrClick(v);
		}
	};
	public View.OnClickListener onRatAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DoRatAddClick(v);
		}
	};
	public View.OnClickListener onRatDelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DoRatDelClick(v);
		}
	};
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
	        case R.id.btDelete:
	        case R.id.btClear:
				MatrixGrid.DoClearRat(this,RatQtys);
	            break;
	        case R.id.btAdd:
        		// Builder.PBX is cleared before the add form for table 2465 opens, with request
        		// code 2.
        		Builder.PBX=null;
   			 	OpenChild(DataEdit.class, 2,new String[]{"TableId","IsAdd"},2465,true);
	        	break;
	        case R.id.btSearch:
	        	OpenChild(DataList_UI.class, -1,new String[]{"TableId","IconId"},2465,R.drawable.status);
	        	break;
	        case R.id.btBack:
				if(curVal.length()>0)
					curVal = curVal.substring(0,curVal.length()-1);
				MatrixGrid.DoSetTextRat(this,curRb,curVal,RatQtys);
	        	break;
	        case R.id.btRatio:
	        	// Hand mode has no effect in this grid, so the button only shows a notice.
	        	this.ShowToastShort("手数模式无用");
	        	break;
	        default:
	        	// Other ids fall through to OrdEdit.onClick, which handles save, refresh, image
	        	// and favourite. Its default branch calls DoNum, which resolves to this class's
	        	// override.
	        	super.onClick(v);
	        	break;
			}
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}
	
	@Override
	public void DoNum(View v) throws Exception {
    	int n = Func.ConvertInt(v.getTag(),-1);
    	if(n>=0) {
    		curVal += n;
    		MatrixGrid.DoSetTextRat(this,curRb,curVal, RatQtys);
    	}
	}

	@Override
	public void DoSave() {
		final List<String> sb = new ArrayList<String>();
		int qty;
		// Each key is split into colour and ratio, and zero quantities are skipped. For example,
		// key "01,3" with quantity 4 gives <R><C>01</C><R>3</R><Q>4</Q></R>.
		for(int i=0; i<RatQtys.Count(); i++) {
			String[] ss = Func.Split(RatQtys.GetKey(i));
			qty = Func.ConvertInt(RatQtys.opt(i));
			if(qty!=0) 
				sb.add(Func.Format("<R><C>{0}</C><R>{1}</R><Q>{2}</Q></R>", ss[0],ss[1],qty + ""));
		}
		final String xml = "<T>" + Func.Join(sb) + "</T>";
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
	
	void DoRatClrClick(View v) {
		MatrixGrid.DoRatClrClick(this,(TextView)v,sizes,Rats,RatQtys);
	}
	void DoRatAddClick(View v) {
		// The cell MatrixGrid creates for an added row is put into arRb, so single-selection also
		// covers it.
		arRb.add(MatrixGrid.DoRatAddClick(this,v,sizes,skus));
	}
	void DoRatDelClick(View v) {
		MatrixGrid.DoRatDelClick(this,v,RatQtys);
	}
}
