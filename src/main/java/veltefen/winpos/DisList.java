/*
 * Lets the cashier choose one promotion strategy from the static dataTable, with the static SKU
 * deciding the path. With no SKU, type 8 opens DisEditEx (request 152) and other types run
 * "ExePosTmpDisAll" for the current POS item and close at once. With a SKU, DisEdit (request 151)
 * edits the strategy first. Result 1 from either child closes this form with 1; cancel asks first
 * and then closes with -1.
 */
package veltefen.winpos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.ImageViewEx;
import veltefen.hlistview.StrListView;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;

public class DisList extends FormBase implements View.OnClickListener {
	/**
	 * Static, so the caller must fill both before starting this activity; OnLoad reads them
	 * directly.
	 */
	public static DataTable dataTable;
	public static String SKU;

	public StrListView lsInput;
	public ImageViewEx btSearch;
	public DataRow dataRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dislist);
		try {
			OnLoad();
		} catch (Exception e) {
			ShowWarning(e);
		}
	}

	public void OnLoad() throws Exception {
		lsInput = (StrListView) findViewById(R.id.lsInput);
		btSearch = (ImageViewEx) findViewById(R.id.btSearch);

		SetTitle("请选择一个促销策略", R.drawable.select);
		lsInput.SelectionMode(false);
		lsInput.LoadData(dataTable);
	}

	private void btOK_Click() throws Exception {
		// A negative SelPos means no row is selected.
		if (lsInput.SelPos() < 0)
			Func.ThrowExp("请选择一个促销策略");
		DataRow dr = dataTable.opt(lsInput.SelPos());
		int DISID = dr.getInt("ID");
		int DISTYPE = dr.getInt("DisType");
		String DISNAME = dr.get("DISNAME");
		if (Func.IsNull(SKU)) {
			try {
				if (DISTYPE == 8) {
					// Rows without a SCALE column pass "1" to DisEditEx.
					String SCALE = dr.contains("SCALE") ? dr.get("SCALE") : "1";
					OpenChild(DisEditEx.class, 152, new String[] { "DISID", "DISNAME", "SCALE" }, DISID, DISNAME, SCALE);
				} else {
					DB.ExecuteNonQuery("ExePosTmpDisAll", PosMain.Instance().ItemId, DISID);
					SetResultClose(1);
				}
			} catch (Exception e) {
				ShowWarning(e);
			}
		} else {
			OpenChild(DisEdit.class, 151, new String[] {"DISID", "SKU", "DISTYPE", "DISNAME" }, DISID, SKU, DISTYPE, DISNAME);
		}
	}

	void DoClose() {
		// Closing with -1 follows only a confirmation, since the listed strategies are then left
		// unapplied.
		ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SetResultClose(-1);
			}
		}, "不执行以上销售策略，是否继续？");
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btOK:
				btOK_Click();
				break;
			case R.id.btCancel:
				DoClose();
				break;
			}
		} catch (Exception e) {
			ShowWarning(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Children report success with result 1; any other result leaves this list open.
		 if (resultCode == 1) {
			switch (requestCode) {
			case 151:
			case 152:
				 try {
					 SetResultClose(1);
				 } catch (Exception e) {
					 ShowWarning(e);
				 }
				 break;
			}
		 }
	}
}
