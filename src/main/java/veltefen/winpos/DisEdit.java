/*
 * Edits the item list of one combination strategy (DISID) for the current POS item before the
 * strategy is applied. OnLoad reads the launch arguments, clears the TmpDis rows for POS.ItemId
 * and seeds them with the starting SKU through "AddPosTmpDis". Each later change (typed, scanned
 * or picked SKUs, deletions, quantity edits) writes to TmpDis and then calls DoSearch to reload
 * the list and decide whether OK is shown. On OK, type 8 continues to DisEditEx (request 152);
 * other types run "ExePosTmpDis" and close with result 1.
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
import veltefen.common.util.DataSet;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;
import veltefen.winui.Selector;

public class DisEdit extends FormBase implements View.OnClickListener {
	public int DISID;
	public String SKU;
	public int DISTYPE;
	public String DISNAME;
	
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
		SKU = GetArg("SKU");
		DISTYPE = GetArgInt("DISTYPE");
		DISNAME = GetArg("DISNAME");
		
		POS = PosMain.Instance();
		SetTitle("组合策略 - " + DISNAME, R.drawable.select);

		txSku = (EditText) findViewById(R.id.scanSku);
		ckOrd = (CheckBox) findViewById(R.id.ckOrd);
		btOK = (Button) findViewById(R.id.btOK);
		listView = (PosListView) findViewById(R.id.listView);
		
		txSku.requestFocus();
		
		// The box is shown only when retail type 16 is available; in POS order mode it is forced
		// visible, checked and locked, otherwise it is pre-checked when visible and POS.StatusDt
		// is 16.
		Func.SetVis(ckOrd, FM.HasRetailType(16)); 
		if (POS.PosOrder){
			Func.SetVis(ckOrd);
			ckOrd.setChecked(true);
			ckOrd.setEnabled(false);
		}
		else if (Func.GetVis(ckOrd) && POS.StatusDt == 16)
			ckOrd.setChecked(true);
		
		// Clearing first keeps rows left from an earlier edit of the same POS item out of this
		// list.
		DB.ExecuteNonQueryStr("delete from TmpDis where masterid=:1", POS.ItemId);
		// The checkbox is read after the state above is set, and goes to the procedure as 1 or 0.
		DB.ExecuteNonQuery("AddPosTmpDis", POS.ItemId, DISID, SKU, ckOrd.isChecked() ? 1 : 0);

		DoSearch();
	}

	void DoScan() {
		Func.DoScan(this);
	}

	void DoSkuAdd() {
		try {
			// Empty input returns without a database call or a sound.
			String txt = Func.ToUpperVal(txSku);
			if (txt.length() == 0)
				return;

			DB.ExecuteNonQuery("AddPosTmpDis", POS.ItemId, DISID, txt, ckOrd.isChecked() ? 1 : 0);
			
			DoSearch();
			 
			// On success the field is cleared for the next scan; on failure the text is selected
			// instead so it can be corrected and retried.
			Func.Ding(true);

			txSku.setText("");
			txSku.requestFocus();
		} catch (Exception e) {
			Func.Ding(false);
			txSku.selectAll();
			txSku.requestFocus();
			ShowWarning(e);
		}
	}

	void DoSearch() throws Exception {
		// Two tables come back: the first holds the list rows, and the first cell of the second is
		// a flag that decides whether OK may be shown.
		DataSet ds = DB.ExecuteDataSetMT("GetPosTmpDis_mi", 2, POS.ItemId, DISID);
		listView.LoadData(ds.opt(0));
		// INVISIBLE rather than GONE keeps the button's space in the layout.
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
					// Type 8 needs a second step to choose exchange goods, so it runs nothing yet.
					if (DISTYPE == 8) {
						OpenChild(DisEditEx.class, 152, new String[] { "DISID", "DISNAME" }, DISID, DISNAME);
					} else {
						DB.ExecuteNonQuery("ExePosTmpDis", POS.ItemId, DISID);
						SetResultClose(1);
					}
					break;
				case R.id.btDelete:
					// Each checked row is deleted by its ID, taken from the list's checked item
					// IDs, then the list is reloaded once.
					for (long id : listView.getCheckedItemIds())
						DB.ExecuteNonQueryStr("delete from TmpDis where id=:1", id);
					DoSearch();
					break;
				case R.id.scanSkuAdd:
					DoSkuAdd();
					break;
				case R.id.scanInsert:
					// Opens the selector in single-select mode on table 297; the pick comes back
					// as request 1.
					Intent intent = new Intent(this, Selector.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("Multi", false);
					bundle.putInt("TableId", 297);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 22 with RESULT_OK carries a scanned value under "result", which is added like a
		// typed SKU.
		if (requestCode == 22 && resultCode == RESULT_OK){
			txSku.setText(data.getExtras().getString("result"));
			DoSkuAdd();
		}
		// Result 1 from the selector (request 1) brings the chosen SKU in "P2"; result 1 from
		// DisEditEx (152) means the exchange step finished, so this form closes with 1 as well.
		if (resultCode == 1){
			if (requestCode == 1){
				txSku.setText(data.getStringExtra("P2"));
				DoSkuAdd();
			}
			else if (requestCode == 152)
				SetResultClose(1);
		}
	}

	@Override
	public void onPosListClick(final long id) {
		ShowInput(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alert = (AlertDialog) dialog;
				// The input dialog's field is found by id 1; its text is written to qty as
				// entered, and any database error shows as a warning.
				EditText edit = (EditText) alert.findViewById(1);
				String val = edit.getText().toString();
				try {
					DB.ExecuteNonQueryStr("update TmpDis set qty=:1 where id=:2", val, id);
					DoSearch();
				} catch (Exception e) {
					ShowWarning(e);
				}
			}
		}, ShowNumber, "", "请修改数量");
	}
}
