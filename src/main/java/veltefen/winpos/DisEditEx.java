/*
 * Chooses the exchange goods for a type 8 strategy (DISID) for the current POS item, keeping them
 * in TmpDisEx. OnLoad reads the arguments and clears TmpDisEx for POS.ItemId but adds no row, so
 * the list is empty until the first SKU is added. Typed, scanned or picked SKUs go through
 * "AddPosTmpDisEx", and every change reloads the list through DoSearch, whose second table decides
 * whether OK is shown. OK runs "ExePosTmpDisEx" and closes with result 1, which DisEdit and
 * DisList each pass on by closing with 1.
 */
package veltefen.winpos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;
import veltefen.winui.Selector;

public class DisEditEx extends FormBase implements View.OnClickListener {
	public int DISID;
	public String DISNAME;
	/**
	 * Multiplier for the exchange goods; it appears in the title and goes to the newer list
	 * procedure.
	 */
	public int SCALE = 1; //倍数

	PosMain POS;
	EditText txSku;
	CheckBox ckOrd;
	PosListView listView;
	Button btOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disedit);
		try {
			OnLoad();
		} catch (Exception e) {
			ShowWarning(e);
		}
	}

	public void OnLoad() throws Exception {
		DISID = GetArgInt("DISID");
		DISNAME = GetArg("DISNAME");
		// Func.ConvertInt gets 1 as its fallback; with SCALE 3 the title ends in "(3倍)", while 1
		// adds nothing.
		SCALE = Func.ConvertInt(GetArg("SCALE"), 1); //换购商品的倍数
		
		POS = PosMain.Instance();
		SetTitle("换购商品 - " + DISNAME + (SCALE > 1 ? "("+SCALE+"倍)" : ""), R.drawable.select);
		DB.ExecuteNonQueryStr("delete from TmpDisEx where masterid=:1", POS.ItemId);

		txSku = (EditText) findViewById(R.id.scanSku);
		ckOrd = (CheckBox) findViewById(R.id.ckOrd);
		btOK = (Button) findViewById(R.id.btOK);
		listView = (PosListView) findViewById(R.id.listView);

		txSku.requestFocus();
		Func.SetVis(ckOrd, FM.HasRetailType(16));
		if (POS.PosOrder) {
			Func.SetVis(ckOrd);
			ckOrd.setChecked(true);
			ckOrd.setEnabled(false);
		}
	}

	void DoScan() {
		Func.DoScan(this);
	}

	void DoSkuAdd() {
		try {
			String txt = Func.ToUpperVal(txSku);
			// Empty input returns without a database call or a sound.
			if (txt.length() == 0)
				return;

			DB.ExecuteNonQuery("AddPosTmpDisEx", POS.ItemId, DISID, txt, ckOrd.isChecked() ? 1 : 0);
			DoSearch();
			Func.Ding(true);

			txSku.setText("");
			txSku.requestFocus();
		} catch (Exception e) {
			// On failure the text stays selected so the cashier can correct and resend it.
			Func.Ding(false);
			txSku.selectAll();
			txSku.requestFocus();
			ShowWarning(e);
		}
	}

	void DoSearch() throws Exception {
		DataSet ds;
		// The newer procedure takes SCALE as an extra argument; when it is absent the older one
		// runs without it.
		if (Func.HasProc("GETPOSTMPDISEX2_MI"))
			ds = DB.ExecuteDataSetMT("GetPosTmpDisEx2_mi", 2, POS.ItemId, DISID, SCALE);
		else	
			ds = DB.ExecuteDataSetMT("GetPosTmpDisEx_mi", 2, POS.ItemId, DISID);
		listView.LoadData(ds.opt(0));
		// The first cell of the second table is the flag that shows or hides OK.
		btOK.setVisibility(Func.ConvertFlg(ds.opt(1).opt(0).opt(0)) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.btCancel:
					onBackPressed();
					break;
				case R.id.btOK:
					DB.ExecuteNonQuery("ExePosTmpDisEx", POS.ItemId, DISID);
					SetResultClose(1);
					break;
				case R.id.btDelete:
					// Each checked row is deleted by ID before a single reload.
					for (long id : listView.getCheckedItemIds())
						DB.ExecuteNonQueryStr("delete from TmpDisEx where id=:1", id);
					DoSearch();
					break;
				case R.id.scanSkuAdd:
					DoSkuAdd();
					break;
				case R.id.scanInsert:
					Intent intent = new Intent(this, Selector.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("Multi", false);
					bundle.putInt("TableId", 297);

					// Each skus_sql row for DISID is joined with " UNION "; rows A and B give
					// "DEFSKUVIEW.ID IN (A UNION B)". With no rows the filter is "1=0", which
					// matches nothing, so the selector offers no SKU.
					String cascade = "";
					for (DataRow dr : DB.ExecuteDataSetStr("select skus_sql from DEFPOSDISEXP where masterid=:1", DISID).opt(0)) {
						if (!Func.IsNull(cascade))
							cascade += " UNION ";
						cascade += dr.opt(0);
					}
					bundle.putString("Cascade", Func.IsNull(cascade) ? "1=0" : Func.Format("DEFSKUVIEW.ID IN ({0})", cascade));

					intent.putExtras(bundle);
					StartActivityForResult(intent, 1);
					break;
				case R.id.scanScan:
					DoScan();
					break;
			}
		} catch (Exception e) {
			ShowWarning(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 22 && resultCode == RESULT_OK) {
			txSku.setText(data.getExtras().getString("result"));
			DoSkuAdd();
		}
		// Only the selector's request 1 is handled here; closing is left to OK.
		if (resultCode == 1) {
			if (requestCode == 1) {
				txSku.setText(data.getStringExtra("P2"));
				DoSkuAdd();
			}
		}
	}

	@Override
	public void onPosListClick(final long id) {
		// The activity is held in ex so the anonymous listener reaches its methods explicitly.
		final DisEditEx ex = this;
		ShowInput(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alert = (AlertDialog) dialog;
				EditText edit = (EditText) alert.findViewById(1);
				String val = edit.getText().toString();
				try {
					DB.ExecuteNonQueryStr("update TmpDisEx set qty=:1 where id=:2", val, id);
					ex.DoSearch();
				} catch (Exception e) {
					ex.ShowWarning(e);
				}
			}
		}, ShowNumber, "", "请修改换购数量");
	}
}
