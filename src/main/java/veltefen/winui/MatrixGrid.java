package veltefen.winui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.TSQL;
import veltefen.common.Table;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.ComboBoxFlat;
import veltefen.control.ImageViewNet;
import veltefen.control.PanelEx;
import veltefen.winorder.OrdEdit;
import veltefen.winorder.OrdEditRat;
import veltefen.winpos.PosImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 矩阵模式: one style's colour x size quantities for a document detail (Builder.PBX), saved with
 * TSQL.STYLEADD. The static helpers build and edit the same grids for OrdEdit, OrdEditRat,
 * MatrixStores and MatrixRat: cells are RadioButtons tagged with the SKU id (or "clr,ratio" key in
 * ratio packs) in the form's plQty, colour names in its plClr.
 */
public class MatrixGrid extends FormBase implements View.OnClickListener {
	/** 手数模式: a typed quantity fills the whole colour row (or size column, MATRIX_RATIO_TYPE 1). */
	public static boolean ISRATIO;

	/** Set by MatrixRat: the grid is keyed by style, not by SKU. */
	boolean IsStyleMode;
	PanelEx plStyle, Orig, Dest;
	View btOK, btOthers, plNum, plStyleInfo;
	CompoundButton btContinue;
	Button btRatio;
	ImageViewNet imgStyle;
	TextView txStyleInfo;
	FixedList clrs = new FixedList(), sizes = new FixedList(), skus = new FixedList();
	List<RadioButton> arRb = new ArrayList<RadioButton>();
	RadioButton curRb;
	String curVal = "";
	String selStyle, selStyleName, selStyleImg;
	int selStyleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(Func.IsPad ? R.layout.matrixgrid_hd : R.layout.matrixgrid_mi);
			SetTitle("矩阵模式", R.drawable.back);
			B = Builder.PBX;
			TableId = GetArgInt("TableId");
			Query = GetArgInt("ItemId");
			for (PanelEx pl : B._PB._editPanels) {
				if ("出库".equals(pl.C.Memo))
					Orig = pl;
				else if ("入库".equals(pl.C.Memo)) {
					Dest = pl;
					break;
				}
			}
			btOK = findViewById(R.id.btOK);
			btOthers = findViewById(R.id.btOthers);
			btContinue = findViewById(R.id.btContinue);
			btContinue.setChecked(Const.CONTINUE());
			btRatio = findViewById(R.id.btRatio);
			btRatio.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					btRatio_LongClick(btRatio);
					return true;
				}
			});
			btRatio_Init(btRatio);
			plNum = findViewById(R.id.plNum);
			plStyleInfo = findViewById(R.id.plStyleInfo);
			imgStyle = findViewById(R.id.imgStyle);
			txStyleInfo = findViewById(R.id.txStyleInfo);

			String style = GetArg("Style");
			Builder b = Builder.BuilderStyle(this);
			Column c = b.T.get("STYLEID");
			plStyle = new PanelEx(b, c);
			// the last style typed here (ComboList keeps it) is offered again when none is passed
			plStyle.GetEdit(Func.IsNullOrEmpty(style) ? Const.MATRIX_LAST() : style);
			plStyle.SetOnChanged(new Delegate() {
				public void Do() throws Exception {
					DoSearch();
				}
			});
			((ViewGroup) findViewById(R.id.plTop)).addView(plStyle, 0);
			plStyle_hidden(plStyle);
			if (!Func.IsNullOrEmpty(style))
				DoSearch();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * GetMatrixApp(UserId, style, detail table, document id): t0 SKUs (ClrId SizeId ClrFName
	 * SizeFName ID), t1 style (ID StyleName StyleImg), t2 the document's quantities (skuId, qty).
	 */
	void DoSearch() throws Exception {
		selStyle = plStyle.GetEditVal();
		if (Func.IsNullOrEmpty(selStyle))
			return;
		DataSet ds = DB.ExecuteTransMT("GetMatrixApp", 3, UserId, selStyle, B.T.ID, B._PB._ItemId);
		clrs.Clear();
		sizes.Clear();
		skus.Clear();
		for (DataRow dr : ds.opt(0)) {
			String cid = dr.get("ClrId");
			String sid = dr.get("SizeId");
			if (!clrs.ContainsKey(cid))
				clrs.add(cid, dr.get("ClrFName"));
			if (!sizes.ContainsKey(sid))
				sizes.add(sid, dr.get("SizeFName"));
			skus.add(cid + "," + sid, dr.get("ID"));
		}
		if (clrs.Count() == 0) {
			Clear();
			return;
		}
		DataRow dr0 = ds.opt(1).opt(0);
		selStyleId = dr0.getInt("ID");
		selStyleName = dr0.get("StyleName");
		selStyleImg = dr0.get("StyleImg");
		HashMap<Integer, Double> qtys = new HashMap<Integer, Double>();
		for (DataRow dr : ds.opt(2))
			qtys.put(dr.optInt(0), dr.optMoney(1));
		curRb = null;
		curVal = "";
		LoadData(this, clrs, sizes, skus, qtys, arRb, null);
		Func.SetVis(btOK, B._PB.canSave && (B.T.CanInsert() || B.T.CanUpdate()));
		Func.SetImageUrl(imgStyle, selStyleImg);
		Func.SetVis(imgStyle, !Func.IsNull(selStyleImg));
		SetTitle(selStyleName);
		txStyleInfo.setText(DB.ExecuteScalar("GetStyleInfo3", selStyleId, TableId, Query, UserId));
		KeyboardHide();
	}

	/** Empties the grid and the style, ready for the next style. */
	void Clear() {
		clrs.Clear();
		sizes.Clear();
		skus.Clear();
		arRb.clear();
		curRb = null;
		curVal = "";
		selStyleId = 0;
		((TableLayout) findViewById(R.id.plClr)).removeAllViews();
		((TableLayout) findViewById(R.id.plQty)).removeAllViews();
		txStyleInfo.setText("");
		Func.SetVis(imgStyle, false);
		plStyle.SetText("");
		plStyle.GetEditText().requestFocus();
	}

	/** Saves the style: STYLEADD sets each SKU's quantity and deletes the style's other SKUs. */
	void DoSkuAdd() throws Exception {
		if (clrs.Count() == 0 || sizes.Count() == 0) {
			ShowWarning("请输入数量！");
			return;
		}
		String xml = "<T>";
		for (RadioButton rb : arRb) {
			double q = Func.ConvertMoney(rb.getText(), 0);
			if (q != 0)
				xml += Func.Format("<R><S>{0}</S><Q>{1}</Q></R>", rb.getTag(), Func.ConvertStr(q));
		}
		xml += "</T>";
		Table table = B.T;
		String exec = Func.Format(TSQL.STYLEADD, table.RealTable, CID, B._PB._ItemId, table.ExecSaved(1),
				table.ExecSaved(0), B._PB.ExecSaved(), table.ColSkuId(), table.ColQty(), selStyleId, UserId);
		B.selId = DB.ExecuteScalarSql(Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
				"v_xml xmltype;v_id number(10);", exec), xml);
		Func.Ding(true);
		if (btContinue.isChecked()) {
			Func.SetVis(plStyleInfo, true);
			Func.SetVis(plNum, false);
			Clear();
		} else
			SetResultClose(1);
	}

	public void DoNum(View v) throws Exception {
		int n = Func.ConvertInt(v.getTag(), -1);
		if (n >= 0) {
			curVal += n;
			DoSetText(this, clrs, sizes, skus, curRb, curVal, ISRATIO);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:
				DoSkuAdd();
				break;
			case R.id.btBack:
				if (curVal.length() > 0)
					curVal = curVal.substring(0, curVal.length() - 1);
				DoSetText(this, clrs, sizes, skus, curRb, curVal, ISRATIO);
				break;
			case R.id.btClear:
				curVal = "";
				DoClear(this);
				break;
			case R.id.btRatio:
				curVal = btRatio_Click(btRatio, curVal, curRb);
				break;
			case R.id.btContinue:
				Const.CONTINUE(btContinue.isChecked());
				break;
			case R.id.btOthers: // 条码模式
				Close();
				Const.SKU_FIRST(true);
				B.OpenMatrixSku();
				break;
			case R.id.imgStyle:
				OpenChild(PosImage.class, -1, new String[] { "ID" }, selStyleId);
				break;
			default:
				DoNum(v);
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/** Selects a cell for the keypad; a second tap on the selected cell releases it. */
	public View.OnClickListener OnCheckedChange = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioButton vv = (RadioButton) v;
			if (curRb == vv) {
				vv.setChecked(false);
				curRb = null;
			} else {
				curRb = vv;
				curVal = "";
				for (RadioButton rb : arRb)
					if (rb.isChecked() != (rb == vv))
						rb.setChecked(rb == vv);
			}
			Func.SetVis(plNum, vv.isChecked());
			Func.SetVis(plStyleInfo, !vv.isChecked());
		}
	};

	/** Hides the style panel's label (its name becomes the hint) so it fits a top bar. */
	public static void plStyle_hidden(PanelEx pl) {
		if (pl.Label() != null)
			pl.Label().setVisibility(View.GONE);
		if (pl.GetEditText() != null)
			pl.GetEditText().setHint(pl.C.DispName);
	}

	// 手数模式 button: on/off kept in MATRIX_LAST_ORD (shared with OrdEdit), fill direction in
	// MATRIX_RATIO_TYPE (0 colour row, 1 size column).
	public static void btRatio_Init(Button bt) {
		ISRATIO = Const.MATRIX_LAST_ORD();
		bt.setBackgroundResource(ISRATIO ? R.color.required : R.color.select);
		bt.setTag(ISRATIO);
	}

	/** Switches 手数模式; the number being typed starts again (and fills at once when switched on). */
	public static String btRatio_Click(Button bt, String curVal, RadioButton curRb) {
		Const.MATRIX_LAST_ORD(!ISRATIO);
		btRatio_Init(bt);
		FormBase ui = (FormBase) bt.getContext();
		ui.ShowToastShort("手数模式" + (ISRATIO ? "开启" : "关闭"));
		if (ISRATIO && curRb != null && curVal.length() > 0)
			DoSetText(ui, null, null, null, curRb, curVal, true);
		return "";
	}

	public static void btRatio_LongClick(Button bt) {
		int type = Const.MATRIX_RATIO_TYPE() == 0 ? 1 : 0;
		Const.MATRIX_RATIO_TYPE(type);
		((FormBase) bt.getContext()).ShowToastShort("手数" + (type == 0 ? "按颜色" : "按尺码"));
	}

	/**
	 * Builds the colour x size grid: plClr gets a corner and the colour names, plQty a size header
	 * row and one row per colour (a RadioButton per SKU, grey filler where the colour has no such
	 * size, the row total last). stocks, when given, show as hints.
	 */
	public static void LoadData(FormBase ui, FixedList clrs, FixedList sizes, FixedList skus,
			HashMap<Integer, Double> qtys, List<RadioButton> arRb, HashMap<Integer, Double> stocks) {
		TableLayout plClr = ui.findViewById(R.id.plClr);
		TableLayout plQty = ui.findViewById(R.id.plQty);
		plClr.removeAllViews();
		plQty.removeAllViews();
		arRb.clear();
		plClr.addView(Row(ui, Cell(ui, "颜色")));
		TableRow head = new TableRow(ui);
		for (int j = 0; j < sizes.Count(); j++)
			head.addView(Cell(ui, Func.ConvertStr(sizes.opt(j))));
		head.addView(Cell(ui, "")); // total column; OrdEdit.DoSave rewrites the last cell of each row
		plQty.addView(head);
		for (int i = 0; i < clrs.Count(); i++) {
			plClr.addView(Row(ui, Cell(ui, Func.ConvertStr(clrs.opt(i)))));
			TableRow row = new TableRow(ui);
			double count = 0;
			for (int j = 0; j < sizes.Count(); j++) {
				Object skuId = skus.get(clrs.GetKey(i) + "," + sizes.GetKey(j));
				TextView tx;
				if (skuId != null) {
					RadioButton rb = Radio(ui, skuId);
					int id = Func.ConvertInt(skuId);
					if (qtys.containsKey(id)) {
						rb.setText(Func.ConvertStr(qtys.get(id)));
						count += qtys.get(id);
					}
					if (stocks != null && stocks.containsKey(id))
						rb.setHint(Func.ConvertStr(stocks.get(id)));
					arRb.add(rb);
					tx = rb;
				} else {
					tx = new TextView(ui);
					tx.setBackgroundColor(Const.BGLABEL);
					Size(tx);
				}
				row.addView(tx);
			}
			TextView sum = Cell(ui, "");
			ui.SetNum(sum, count);
			row.addView(sum);
			plQty.addView(row);
		}
	}

	/** Writes the typed value into the current cell (or, 手数模式, its whole row or column). */
	public static void DoSetText(FormBase ui, FixedList clrs, FixedList sizes, FixedList skus,
			RadioButton curRb, String curVal, boolean isRatio) {
		if (curRb == null)
			return;
		TableRow row = (TableRow) curRb.getParent();
		TableLayout table = (TableLayout) row.getParent();
		if (!isRatio)
			curRb.setText(curVal);
		else if (Const.MATRIX_RATIO_TYPE() == 0) {
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof RadioButton)
					((RadioButton) row.getChildAt(j)).setText(curVal);
		} else {
			int j = row.indexOfChild(curRb);
			for (int i = 0; i < table.getChildCount(); i++) {
				View v = ((TableRow) table.getChildAt(i)).getChildAt(j);
				if (v instanceof RadioButton)
					((RadioButton) v).setText(curVal);
			}
		}
		DoMatrixFoot(ui, table);
	}

	/** 清空: empties every cell of the grid being edited. */
	public static void DoClear(FormBase ui) {
		RadioButton rb = Checked(ui.getWindow().getDecorView());
		TableLayout table = rb != null ? (TableLayout) rb.getParent().getParent()
				: (TableLayout) ui.findViewById(R.id.plQty);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof RadioButton)
					((RadioButton) row.getChildAt(j)).setText("");
		}
		DoMatrixFoot(ui, table);
	}

	/**
	 * Recounts the grid: the last cell of each row holding SKU cells gets the row total; a last
	 * row without SKU cells (MatrixStores' footer) gets the column totals.
	 */
	public static void DoMatrixFoot(FormBase ui, TableLayout plQty) {
		int n = plQty.getChildCount();
		TableRow foot = n > 0 ? (TableRow) plQty.getChildAt(n - 1) : null;
		double[] sums = foot == null ? new double[0] : new double[foot.getChildCount()];
		for (int i = 0; i < n; i++) {
			TableRow row = (TableRow) plQty.getChildAt(i);
			double count = 0;
			boolean hasSku = false;
			for (int j = 0; j < row.getChildCount() - 1; j++) {
				if (row.getChildAt(j) instanceof RadioButton) {
					double q = Func.ConvertMoney(((RadioButton) row.getChildAt(j)).getText(), 0);
					count += q;
					if (j < sums.length)
						sums[j] += q;
					hasSku = true;
				}
			}
			if (hasSku) {
				ui.SetNum(row.getChildAt(row.getChildCount() - 1), count);
				if (row.getChildCount() - 1 < sums.length)
					sums[row.getChildCount() - 1] += count;
			}
			else if (row == foot && n > 1)
				for (int j = 0; j < row.getChildCount(); j++)
					ui.SetNum(row.getChildAt(j), sums[j]);
		}
	}

	/**
	 * 配码模式 grid: per colour (plClr, tap for the quantity per size) one cell per ratio pack in
	 * RatQtys ("clrId,ratId" -> packs) and a "+" that adds the ratio chosen in ddlRatio. Each cell
	 * is a RadioButton tagged with its key above its ratio text (tap the text to remove it); plQty
	 * keeps Rats in its tag for DoRatAddClick.
	 */
	public static List<RadioButton> LoadDataRat(FormBase ui, FixedList clrs, FixedList sizes, FixedList skus,
			Map<String, String> Rats, FixedList RatQtys) {
		List<RadioButton> list = new ArrayList<RadioButton>();
		TableLayout plClr = ui.findViewById(R.id.plClr);
		TableLayout plQty = ui.findViewById(R.id.plQty);
		plClr.removeAllViews();
		plQty.removeAllViews();
		plQty.setTag(Rats);
		int h = Func.dip2px((Func.IsPad ? 60 : 50) + 20); // a pack's cell above its 20dp caption
		for (int i = 0; i < clrs.Count(); i++) {
			String clr = Func.ConvertStr(clrs.GetKey(i));
			TextView lb = Cell(ui, Func.ConvertStr(clrs.opt(i)));
			lb.setHeight(h);
			lb.setTag(clr);
			lb.setOnClickListener(
					ui instanceof OrdEditRat ? ((OrdEditRat) ui).onRatClrClick : ((MatrixRat) ui).onRatClrClick);
			plClr.addView(Row(ui, lb));
			TableRow row = new TableRow(ui);
			row.setMinimumHeight(h);
			for (int k = 0; k < RatQtys.Count(); k++) {
				String key = Func.ConvertStr(RatQtys.GetKey(k));
				if (key.startsWith(clr + ","))
					list.add(RatCell(ui, row, key, Rats.get(Func.Split(key)[1]),
							Func.ConvertStr(RatQtys.opt(k))));
			}
			TextView add = Cell(ui, "+");
			add.setTag(clr);
			add.setOnClickListener(
					ui instanceof OrdEditRat ? ((OrdEditRat) ui).onRatAddClick : ((MatrixRat) ui).onRatAddClick);
			Func.SetVis(add, Rats.size() > 0);
			row.addView(add);
			plQty.addView(row);
		}
		return list;
	}

	/** Types into the current ratio cell and keeps RatQtys in step. */
	public static void DoSetTextRat(FormBase ui, RadioButton curRb, String curVal, FixedList RatQtys) {
		if (curRb == null)
			return;
		curRb.setText(curVal);
		RatQtys.Update(curRb.getTag(), curVal);
	}

	public static void DoClearRat(FormBase ui, FixedList RatQtys) {
		for (int i = 0; i < RatQtys.Count(); i++)
			RatQtys.setOpt(i, "0");
		TableLayout plQty = ui.findViewById(R.id.plQty);
		for (int i = 0; i < plQty.getChildCount(); i++) {
			TableRow row = (TableRow) plQty.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof LinearLayout)
					((RadioButton) ((LinearLayout) row.getChildAt(j)).getChildAt(0)).setText("");
		}
	}

	/** "+" of a colour row: a cell for the ratio chosen in ddlRatio, selected for typing. */
	public static RadioButton DoRatAddClick(FormBase ui, View v, FixedList sizes, FixedList skus) {
		ComboBoxFlat ddlRatio = ui.findViewById(R.id.ddlRatio);
		String rat = ddlRatio.SelectedValue();
		String key = v.getTag() + "," + rat;
		TableRow row = (TableRow) v.getParent();
		RadioButton rb = row.findViewWithTag(key);
		if (rb == null) {
			@SuppressWarnings("unchecked")
			Map<String, String> rats = (Map<String, String>) ((View) row.getParent()).getTag();
			rb = RatCell(ui, row, key, rats.get(rat), "");
			row.removeView(v);
			row.addView(v);
		}
		if (!rb.isChecked())
			rb.performClick();
		return rb;
	}

	/** Tap on a ratio cell's text: the pack leaves the colour (RatQtys) and the grid. */
	public static void DoRatDelClick(FormBase ui, View v, FixedList RatQtys) {
		LinearLayout cell = (LinearLayout) v.getParent();
		RadioButton rb = (RadioButton) cell.getChildAt(0);
		if (rb.isChecked())
			rb.performClick();
		RatQtys.RemoveKey(rb.getTag());
		((ViewGroup) cell.getParent()).removeView(cell);
	}

	/** Tap on a colour: its quantity per size, packs x the ratio ("ratios" lists one number per size). */
	public static void DoRatClrClick(FormBase ui, TextView v, FixedList sizes, Map<String, String> Rats,
			FixedList RatQtys) {
		double[] qty = new double[sizes.Count()];
		for (int k = 0; k < RatQtys.Count(); k++) {
			String[] ids = Func.Split(RatQtys.GetKey(k));
			if (!ids[0].equals(v.getTag()) || !Rats.containsKey(ids[1]))
				continue;
			String[] ratio = Func.Split(Rats.get(ids[1]));
			for (int j = 0; j < ratio.length && j < qty.length; j++)
				qty[j] += Func.ConvertMoney(ratio[j]) * Func.ConvertMoney(RatQtys.opt(k));
		}
		String msg = "";
		for (int j = 0; j < qty.length; j++)
			msg += sizes.opt(j) + "：" + Func.ConvertStr(qty[j]) + "\r\n";
		new AlertDialog.Builder(ui).setTitle(v.getText()).setMessage(msg)
				.setPositiveButton("确定", (DialogInterface.OnClickListener) null).show();
	}

	static RadioButton RatCell(FormBase ui, TableRow row, String key, String ratio, String qty) {
		LinearLayout cell = new LinearLayout(ui);
		cell.setOrientation(LinearLayout.VERTICAL);
		RadioButton rb = Radio(ui, key);
		rb.setText(Func.ConvertMoney(qty) == 0 ? "" : qty);
		cell.addView(rb);
		TextView lb = new TextView(ui);
		lb.setText(ratio + " ×");
		lb.setHeight(Func.dip2px(20));
		lb.setGravity(Gravity.CENTER);
		lb.setOnClickListener(
				ui instanceof OrdEditRat ? ((OrdEditRat) ui).onRatDelClick : ((MatrixRat) ui).onRatDelClick);
		cell.addView(lb);
		row.addView(cell);
		return rb;
	}

	/** A cell to type into, tagged with its key; a tap goes to the form's OnCheckedChange. */
	static RadioButton Radio(FormBase ui, Object tag) {
		RadioButton rb = (RadioButton) LayoutInflater.from(ui).inflate(R.layout.radio, null);
		rb.setTag(tag);
		rb.setBackgroundResource(R.drawable.radio_bg);
		rb.setOnClickListener(
				ui instanceof OrdEdit ? ((OrdEdit) ui).OnCheckedChange : ((MatrixGrid) ui).OnCheckedChange);
		Size(rb);
		return rb;
	}

	static RadioButton Checked(View v) {
		if (v instanceof RadioButton && ((RadioButton) v).isChecked())
			return (RadioButton) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				RadioButton rb = Checked(((ViewGroup) v).getChildAt(i));
				if (rb != null)
					return rb;
			}
		return null;
	}

	static TextView Cell(FormBase ui, String text) {
		TextView tx = new TextView(ui);
		tx.setText(text.replace("]", "]\r\n"));
		tx.setGravity(Gravity.CENTER);
		tx.setBackgroundResource(R.drawable.border);
		Size(tx);
		return tx;
	}

	static void Size(TextView tx) {
		tx.setMinWidth(Func.dip2px(Func.IsPad ? 65 : 55));
		tx.setHeight(Func.dip2px(Func.IsPad ? 60 : 50));
	}

	static TableRow Row(FormBase ui, View v) {
		TableRow row = new TableRow(ui);
		row.addView(v);
		return row;
	}
}
