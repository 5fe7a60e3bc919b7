/*
 * Ratio-entry variant of the matrix grid. A scanned style code, plus the source and destination
 * panel values, go to a database block that returns the style's colours, sizes and SKUs, its
 * ratios and its header info. A second query loads quantities already saved per colour and ratio.
 * The shared MatrixGrid helpers build the ratio grid from these, and the digit, back and clear
 * buttons edit the current cell through RatQtys. DoSkuAdd turns the non-zero RatQtys entries into
 * XML and saves them. RatQtys is created only inside DoSearch.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.FixedList;
import veltefen.common.Func;
import veltefen.common.TSQL;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.ComboBoxFlat;
import veltefen.control.PanelEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配码模式
 *
 */
public class MatrixRat extends MatrixGrid {
	/**
	 * Maps each ratio ID to its "ratios" column from result table 1; it is rebuilt on every
	 * successful search.
	 */
	Map<String, String> Rats;
	/**
	 * Quantities keyed "colourId,ratioId", e.g. "12,3", loaded from saved rows and then edited by
	 * the keypad handlers.
	 */
	FixedList RatQtys;
	/**
	 * Holds three result tables: 0 is SKU rows with colour and size, 1 is the ratios, 2 is the
	 * style header.
	 */
	DataSet dsMain;
	ComboBoxFlat ddlRatio;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.IsStyleMode = true;
		ddlRatio = (ComboBoxFlat) findViewById(R.id.ddlRatio);
		Func.SetVis(findViewById(R.id.plRatio), true);
		Func.SetVis(btOthers, false);
		this.SetTitle("配码模式");
		btContinue.setText("连续修改");
	}

	/**
	 * 空菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 款号扫描，搜索尺码，数量，颜色
	 */
	@Override
	void DoSearch() throws Exception {
		this.selStyle = this.plStyle.GetEditVal();
		if (Func.IsNullOrEmpty(this.selStyle))
			return;
		// dec collects PL/SQL declarations, exe the statements, and val the bind values, in the
		// order of the numbered placeholders.
		final List<String> dec = new ArrayList<String>();
		final List<String> exe = new ArrayList<String>();
		final List<String> val = new ArrayList<String>();
		this.clrs.Clear();
		this.sizes.Clear();
		this.skus.Clear();
		dec.add("p_orig number(10);");
		dec.add("p_dest number(10);");
		// p is the 1-based placeholder index: with all three panels present, plStyle gets 1, Orig
		// 2 and Dest 3, and a null panel shifts the later ones down.
		int p = 1;
		PanelEx[] pls = { this.plStyle, this.Orig, this.Dest };
		for (PanelEx pl : pls) {
			if (pl == null)
				continue;
			final Column c = pl.C;
			// Semicolons become underscores so the column name forms a valid variable, e.g. "a;b"
			// gives v_a_b.
			String fld = c.ColumnName.replace(";", "_");
			dec.add("v_" + fld + " number(10);");
			exe.add(pl.GetEditReplace(p));
			p++;
			// When Orig or Dest is null, p_orig or p_dest is never assigned and stays NULL in
			// PL/SQL.
			if (pl == this.Orig)
				exe.add("p_orig := v_" + fld + ";");
			else if (pl == this.Dest)
				exe.add("p_dest := v_" + fld + ";");
			val.add(pl.GetEditVal());
		}

		new UserWait(this, new UserWaitRunAync() {
			boolean canSave = true;

			@Override
			public boolean execute() throws Exception {
				// The call reads v_styleid, so the style panel's column must be named StyleId for
				// the variable to be declared.
				exe.add("GetMatrixRatApp(v_styleid,p_orig,p_dest,"+UserId+",:r_out1,:r_out2,:r_out3);");
				String sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", Func.JoinX(dec), Func.JoinX(exe));
				// The count 3 matches the three out cursors r_out1 to r_out3.
				dsMain = FormBase.DB.ExecuteDataSetSqlMT(sql, 3, val.toArray());
				// The ContainsKey checks keep one entry per colour and size id, while every row
				// adds a SKU keyed "clrId,sizeId".
				for (DataRow dr : dsMain.opt(0)) {
					String cid = dr.get("ClrId");
					String sid = dr.get("SizeId");
					if (!clrs.ContainsKey(cid))
						clrs.add(cid, dr.get("ClrFName"));
					if (!sizes.ContainsKey(sid))
						sizes.add(sid, dr.get("SizeFName"));
					skus.add(cid + "," + sid, dr.get("ID"));

				}

				DataTable dtInfo = dsMain.opt(2);
				DataRow dr0 = dtInfo.opt(0);
				selStyleId = dr0.getInt("ID");
				selStyleName = dr0.get("StyleName");
				selStyleImg = dr0.get("StyleImg");

				// Recreated on each search so quantities from a previous style do not carry over.
				RatQtys = new FixedList();
				Table table = B.T;
				String sql2 = Func
						.Format("select Clrid||','||RatId ids, {3} qty from {0} where StyleId={1} and masterid={2}",
								table.RealTable, selStyleId, B._PB._ItemId, table.ColQty());
				DataSet dsRatQty = DB.ExecuteDataSetStr(sql2);
				for (DataRow row : dsRatQty.opt(0)) {
					RatQtys.add(row.get("Ids"), row.get("QTY"));
				}
				// Saving needs the builder's save flag plus insert or update rights on the table;
				// success reads this value on the UI side.
				canSave = B._PB.canSave && (table.CanInsert() || table.CanUpdate());
				return true;
			}

			@Override
			public void success() throws Exception {
				if (!canSave)
					Func.SetVis(btOK, false);
				else
					KeyboardHide();
				// No colours means the style returned no SKUs, so the form is reset instead of
				// building a grid.
				if (clrs.Count() == 0)
					Clear();
				else {
					ddlRatio.Clear();
					Rats = new HashMap<String, String>();
					for (DataRow row : dsMain.opt(1)) {
						ddlRatio.ItemsAdd(row.get("ID"), row.get("ratio"));
						Rats.put(row.get("ID"), row.get("ratios"));
					}
					// The first ratio is preselected whenever any exist.
					if (ddlRatio.Count() > 0)
						ddlRatio.SelectedIndex(0);
					// The grid is built from the colour, size, SKU and ratio maps together with
					// RatQtys; the buttons it returns are kept in arRb.
					arRb = LoadDataRat(MatrixRat.this, clrs, sizes, skus, Rats, RatQtys);
					if (Func.IsNull(selStyleImg)) {
						Func.SetVis(imgStyle, false);
					} else {

						Func.SetImageUrl(imgStyle, selStyleImg);
						Func.SetVis(imgStyle, true);
					}
					// A failure here only shows a warning; the grid that was already built stays.
					try {
						txStyleInfo.setText(DB.ExecuteScalar("GetStyleInfo3", selStyleId, TableId, Query,
								UserId));
					} catch (Exception e) {
						ShowWarning(e);
					}
				}
			}

			@Override
			public void failure() throws Exception {
			}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// Delete and clear both reset the typed text and clear the ratio quantities.
			case R.id.btDelete:
			case R.id.btClear:
				curVal = "";
				DoClearRat(this, RatQtys);
				break;
			case R.id.btBack:
				// Drops the last digit, e.g. "125" becomes "12", then re-applies the value to the
				// current cell; an empty value is re-applied as "".
				if (curVal.length() > 0)
					curVal = curVal.substring(0, curVal.length() - 1); 
				 DoSetTextRat(this, this.curRb, curVal,
				 RatQtys);
				break;
			case R.id.btRatio:
				ShowToastShort("手数模式无用");
				break;
			default:
				super.onClick(v);
				break;
			}
		} catch (Exception e) {
			ShowWarning(e);
		}
	}

	@Override
	public void DoNum(View v) throws Exception {
		// A tag that is not a number gives -1 and is ignored; digits are appended as text, so 1
		// followed by 2 gives "12".
		int n = Func.ConvertInt(v.getTag(), -1);
		if (n >= 0) {
			curVal += n;

			DoSetTextRat(this, this.curRb, curVal, RatQtys);

		}
	}

	@Override
	void DoSkuAdd() throws Exception {
		if (this.clrs.Count() == 0 || this.sizes.Count() == 0) {
			ShowWarning("请输入数量！");
			return;
		}
		List<String> sb = new ArrayList<String>();

		int q;
		// Each key splits into colour and ratio id and zero quantities are skipped, e.g. key
		// "12,3" with 4 gives <R><C>12</C><R>3</R><Q>4</Q></R>.
		for (int i = 0; i < RatQtys.Count(); i++) {
			String[] ids = Func.Split(RatQtys.GetKey(i));
			q = Func.ConvertInt(RatQtys.opt(i));
			if (q == 0)
				continue;
			sb.add(Func.Format("<R><C>{0}</C><R>{1}</R><Q>{2}</Q></R>", ids[0], ids[1], String.valueOf(q)));
		}
		final String xml = "<T>" + Func.Join(sb) + "</T>";
		this.plStyle.GetEditText().setFocusable(true);
		new UserWait(this, new UserWaitRunAync() {

			@Override
			public boolean execute() throws Exception {
				Table table = B.T;
				final String dec = "v_xml xmltype;v_id number(10);";
				// The RATSTYLEADD template gets the table, CID, item id, the save fragments, the
				// quantity column and the style id; the XML is the single bound value.
				String exec = Func.Format(TSQL.RATSTYLEADD, table.RealTable, CID, B._PB._ItemId,
						table.ExecSaved(1), table.ExecSaved(0), B._PB.ExecSaved(), table.ColQty(),
						selStyleId);
				// The scalar returned by the block becomes the builder's selected id.
				B.selId = FormBase.DB.ExecuteScalarSql(Func.Format(
						"DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", dec, exec), xml);
				return true;
			}

			@Override
			public void success() throws Exception {
				Func.Ding(true);
				// In continue mode the style panel is shown again, the keypad is hidden and the
				// form is cleared; otherwise the screen closes with result 1.
				if (btContinue.isChecked()) {
					Func.SetVis(plStyleInfo, true);
					Func.SetVis(plNum, false);
					ddlRatio.Clear();
					Clear();
				} else
					SetResultClose(1);
			}

			@Override
			public void failure() throws Exception {

			}
		});
	}

	/**
	 * These listeners forward clicks to the instance methods below, which pass this screen's maps
	 * to the static MatrixGrid helpers.
	 */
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

	void DoRatClrClick(View v) {
		MatrixGrid.DoRatClrClick(this, (TextView) v, this.sizes, this.Rats, RatQtys);
	}

	void DoRatAddClick(View v) {
		// The control made for an added row is appended to arRb alongside the grid's existing
		// ones.
		arRb.add(MatrixGrid.DoRatAddClick(this, v, this.sizes, this.skus));
	}

	void DoRatDelClick(View v) {
		MatrixGrid.DoRatDelClick(this, v, this.RatQtys);
	}
}
