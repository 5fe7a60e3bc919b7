/*
 * Drives a point-of-sale sales screen. It checks the configured store and terminal number, then
 * opens a temporary sale document whose header is edited through builder B and whose lines go
 * through builder B2. Scans and matrix entry add lines to B2, and DoSearch reloads the list and
 * the totals after each change. SaveDoc must write the header fields before the sale is held (F4)
 * or submitted (F5). Either action then calls F2, which opens a fresh document. Other screens find
 * this screen through the static pos reference set in OnLoad.
 */
package veltefen.winui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Delegate2;
import veltefen.common.Func;
import veltefen.common.enums.ActionType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.common.util.DateTime;
import veltefen.common.util.Status;
import veltefen.control.PanelEx;
import veltefen.winpos.PosEditSale;
import veltefen.winpos.PosListView;
import veltefen.winpos.PosStore;
import veltefen.winpos.PrintHelper;
import veltefen.winpos.PrintSet;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PosSale extends FormBase implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	
	/**
	 * DataTable holds the detail rows shown in listView, and DataSum holds the single summary row.
	 * NoData, SelRow and the delete, hold and submit guards all read DataTable, so it must be
	 * reassigned only by DoSearch.
	 */
	PosListView listView; public DataTable DataTable = new DataTable();
	public DataRow DataSum = new DataRow();
	
	LinearLayout plMain;
	PanelEx plMasterId, plBillDate, plDisType, plSaleTypeId, plPayTypeId, plAddAmount;
	PanelEx plOrig, plDest, plOrderRate, plSalerId, plRemark;
	TextView txPayDay, txCount;
		
	/**
	 * B2 is the detail builder, bound to TMPSALEDT rows of the current master. It is created after
	 * B and receives B as its parent.
	 */
	public Builder B2;
	public int StoreId, ItemId;
	public double Qty, Amount, FAmount;
	public String Store;
	public String StoreNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			OnLoad();			
			IDataInit();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	/**
	 * Stops early, with a prompt that opens the store setup screen (request 101), when Store or
	 * StoreNo is missing or StoreNo is not exactly one character. In those cases B, B2 and the
	 * panels stay null, which is why SetEdit, FocusScan and SaveDoc test them for null.
	 */
	public void OnLoad() throws Exception {
		setContentView(Func.IsPad ? R.layout.possale_hd : R.layout.possale_mi);		
		NaviBack();
		
		ModuleId = GetArgInt("ModuleId");
		veltefen.common.Module mod = Func.AllModule.get(ModuleId);
		PosSale.pos = this;
		
		Store = GetAppSet("Store");
		StoreNo = GetAppSet("StoreNo");		
		if (Func.IsNullOrEmpty(Store) || Func.IsNullOrEmpty(StoreNo) || StoreNo.length() != 1) {
			ShowMessage(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MenuClick(R.id.btStore);
				}}, "首次使用时先设置发货店仓和POS机号");
			return;
		}
		
		try {
			// The store id comes only from stores that GETSTORE returns for this user with
			// argument 8. A store outside that set yields 0 and takes the reset branch below.
			StoreId = Func.ConvertInt(
				DB.ExecuteScalarStr("select a.id from defstore a, TABLE(GETSTORE(:p1,8)) b where a.cid=:p2 and a.store=:p3 and a.id=b.id",
						UserId, CID, Store));
			B = new Builder(this, 2250, "");
			B.GetEditSql(ItemId);
			B.GetEditInit(ItemId, false, false);
		} catch (Exception e) {
			StoreId = 0;
			ShowWarning(e);
			return;
		}
		// Clears the saved store before reopening setup, so the next launch prompts again instead
		// of repeating the failed lookup.
		if (StoreId == 0) {
			ShowMessage(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetAppSet("Store", "");
					MenuClick(R.id.btStore);
				}}, "发货店仓编号 " + Store + " 未找到，请重设！");
			return;
		}
		if (!B.T.CanUpdate())
			Func.ThrowExp("需要有销售挂单权限！");

		B2 = new Builder(this, 2251, "TMPSALEDT.MASTERID=" + ItemId, B);
		B2.T.ActionType_2 = B2.T.ActionType1;		
		B2.SetSku(findViewById(R.id.scanSku));
		// After each scanned or typed SKU is added, the list is reloaded and the last row is
		// selected, so the newest line stays in view.
		B2.DoSkuAdded = new Delegate2() {
        	public void Do(Object tag) {
        		DoSearch();
    			if (DataTable != null && DataTable.getCount() > 0)
    				listView.SelPos(DataTable.getCount() - 1);
    		}};
		
		plMain = (LinearLayout)findViewById(R.id.plMain);
		txCount = (TextView)findViewById(R.id.txCount);
		txPayDay = (TextView)findViewById(R.id.txPayDay);
		listView = (PosListView)findViewById(R.id.listView);
		
		// Mi上的布局，列表要露出来，调整位置
		String AppItem = "";
		// Finds the column just before APPITEM. If APPITEM is absent, AppItem ends as the last
		// column's name.
		for (Column c: B.T.Columns) {
			if (c.ColumnName.equals("APPITEM")) break;						
			AppItem = c.ColumnName;
		}
		if (!Func.IsPad) {
			plMain.removeView(txCount);
			plMain.removeView(listView);
			// Inserting listView at i and then txCount at the same i leaves txCount first,
			// followed by listView, right after the AppItem panel.
			int i = B._plTop.indexOfChild(B.GetPanel(AppItem)) + 1;
			B._plTop.addView(listView, i);
			B._plTop.addView(txCount, i);
		}
		
		registerForContextMenu(listView);
		plMasterId = B.GetPanel("MasterId");
		// Resets the master id field to "0" before F2 reads it as the argument for TmpSale_NewDoc.
		plMasterId.SetEdit("0");
		plBillDate = B.GetPanel("BillDate");
		plDisType = B.GetPanel("DisType");
		plSaleTypeId = B.GetPanel("SaleTypeId");
		plOrig = B.GetPanel("Orig");
		plDest = B.GetPanel("Dest");
		plPayTypeId = B.GetPanel("PayTypeId");
		plAddAmount = B.GetPanel("AddAmount");
		plOrderRate = B.GetPanel("OrderRate");
		plSalerId = B.GetPanel("SalerId");
		plRemark = B.GetPanel("Remark");
		
		SetTitle(mod.DispName);		
		SetText(R.id.btF2, "开新单");		
		SetText(R.id.btF3, "收货方");
		SetText(R.id.btF6, "折扣");
		SetText(R.id.btF5, "审核");
		// F2 creates the first document, loads it and opens the receiver selector, so the screen
		// never starts without a document.
		F2();
	}
	
	/**
	 * Uses a different stored procedure on pads and phones, each returning two result sets: the
	 * detail rows, then one summary row whose CT column feeds the line-count label. On failure the
	 * old DataTable is kept.
	 */
	void DoSearch() {
		try {
			DataSet ds =
					DB.ExecuteDataSetMT(Func.IsPad?"GetPosSaleDt_HD":"GetPosSaleDt", 2, ItemId);
			DataTable = ds.opt(0);
			listView.LoadData(DataTable);
			DataSum = ds.opt(1).get(0);
			
			String ct = DataSum.get("CT");
			txCount.setText(ct);
		} catch (Exception ex) {
			ShowWarning(ex);
			return;
		}
	}
	
	/**
	 * Set in OnLoad and cleared in onDestroy only if it still points at this activity. A newer
	 * instance that replaced it is therefore left alone.
	 */
	static PosSale pos;
	public static PosSale Instance() {
		return pos;
	}
	
	void MenuClick(int id) {
		switch (id) {			
		case android.R.id.home:
			try {
				onBackPressed();
			} catch (Exception ex) { ShowWarning(ex); }
			break;
		
		case R.id.btF4:
			try {
				F4();
			} catch (Exception ex) {
				ShowWarning(ex);
			}
			break;
			
		case R.id.btF7:
			try { F78(7); } catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btF8:
			try { F78(8); } catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btF10:
			try { F10(); } catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btF11:
			try { F11(); } catch (Exception ex) { ShowWarning(ex); }
			break;

		case R.id.btMatrixStock:
			try {
				// Builder.PBX is assigned first so the opened child screen can reach this header
				// builder.
				Builder.PBX = B;
				OpenChild(RdlcGrid.class, 2251,
						new String[] {"TableId", "ItemId"}, B.T.ID, ItemId);
			} catch (Exception ex) { ShowWarning(ex); }
			break;

		case R.id.btClose:
			try {
				onBackPressed();
			} catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btPrint:
			try {
				Builder.PBX = B;
				OpenChild(PrintSet.class, -1, new String[] {"TableId", "ItemId"}, 149, 0);
			} catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btFavor:
			try {
				DB.ExecuteNonQuery("SysFavor_Set", UserId, ModuleId);
				ShowToast("收藏成功");
			} catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btStore:
			try {
				Intent intent = new Intent(getContext(), PosStore.class);
				Bundle arg = new Bundle();
				arg.putBoolean("IsSale", true);
				intent.putExtras(arg);
				StartActivityForResult(intent, 101);
			} catch (Exception ex) { ShowWarning(ex); }
			break;
			
		case R.id.btBuyerSum:
			try {
				// Requires a receiver to be chosen first. BuyerId is set only by the request-309
				// result.
				if (Func.IsNull(BuyerId))
					Func.ThrowExp("清先选择收货方");
				
				Intent intent = new Intent(getContext(), DataEdit.class);
				int TableId = 13;
				int ItemId = Func.ConvertInt(BuyerId);
				
				Bundle arg = new Bundle();
				arg.putInt("TableId", TableId);
				arg.putInt("ItemId", ItemId);
				arg.putBoolean("IsAdd", false);
				intent.putExtras(arg);
				StartActivity(intent);
			} catch (Exception ex) {
				ShowWarning(ex);
			}
			break;
			
		case R.id.btSaleView:
			try {
				OpenModule(2107, "");
			} catch (Exception ex) { ShowWarning(ex); }
			break;
		}
	}
	
	String BuyerId;
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case 101: // Store
				// A result code of 1 from store setup closes this screen, which forces a reload
				// with the new store on the next open.
				if (resultCode == 1) {
					Close();
				}				
				break;
				
			case 210:
			case 3:
				DoSearch();
				B2.FocusSku();
				break;
				
			case 2251:
				DoSearch();
				break;

			case 107: // 改数量/金额
				if (resultCode == 1) {
					// Remembers the selected row across the reload so the edited line stays
					// selected.
					int pos = listView.SelPos();
					DoSearch();
					listView.SelPos(pos);
					B2.FocusSku();
				}
				break;
				
			case 309: // 收货方
				if (resultCode == 1) {
					final int id = Func.ConvertInt(data.getStringExtra("P1"));
					// Stores the chosen receiver on the document via tmpsale_dest. It then saves
					// the header fields and reloads the document so the panels show the receiver's
					// effects.
					BuyerId = DB.ExecuteScalar("tmpsale_dest", id, ItemId);
					SaveDoc();
					SetEdit(ItemId);
				}
				break;
				
			case 2250: // TmpSale	
				if (resultCode == 1) {
					final int id = Func.ConvertInt(data.getStringExtra("P1"));
					// Switching to a held document with rows on screen asks for confirmation
					// first, because the current lines would be left behind.
					if (NoData()) {
						SetEdit(id);
					} else {
						ShowQuestion( new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									SetEdit(id);
								} catch (Exception ex) {
									ShowWarning(ex);
								}
							}
						}, "存在未保存的零售数据，是否继续？");
					}
				}
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}	
	} 
	
	/**
	 * Submits only when lines exist; the user confirms before F5Imp runs.
	 */
	void F5() {
		if (!NoData()) {
			ShowQuestion(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					F5Imp();
				}}, "确认要审核吗？");
		} else
			ShowWarning("没有销售明细！");
	}
	
	void F5Imp() {
		try {
			SaveDoc();
			// Builds a block that calls the table's submit procedure and appends the log
			// statement. The Delegate runs afterwards to send the SMS trigger, print, and open a
			// new document, in that order.
			String sql = Func.Format("{0}(v_id, v_emit);\r\n", B.T.Submit);
			sql += Func.Format(Builder.AddLog(), B.T.ID, "审核");
			B.DoWhile(sql, new Delegate() { public void Do() throws Exception {
				B.T.SmsTrig(ActionType.Submit, ItemId);
				POSPrint();
				F2();
			}});
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.possale_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);		
		
		// Hidden by default and shown again below only when module 2107 is available to the user.
		menu.findItem(R.id.btSaleView).setVisible(false);
		
		SetTitle(menu, R.id.btF11, "修改日期");	
		SetTitle(menu, R.id.btF4, "挂单");
		SetTitle(menu, R.id.btF10, "处理挂单");
		
		if (Func.AllModule.get(492) != null ||
			Func.AllModule.get(959) != null) {
			menu.findItem(R.id.btBuyerSum).setVisible(true);
			SetTitle(menu, R.id.btBuyerSum, "应收款查询");
		}
		if (Func.AllModule.get(2107) != null) { // 销售查询
			menu.findItem(R.id.btSaleView).setVisible(true);
			SetTitle(menu, R.id.btSaleView, "销售明细查询");
		}
		
		SetTitle(menu, R.id.btStore, "发货方设置");
		SetTitle(menu, R.id.btPrint, "打印设置");
		
		SetTitle(menu, R.id.btMatrixStock, "矩阵明细");
		SetTitle(menu, R.id.btFavor, "收藏");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuClick(item.getItemId());
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * ItemId is assigned even when B is null, but loading and focusing happen only after OnLoad
	 * has built the builders.
	 */
	void SetEdit(int id) throws Exception {
		ItemId = id;
		if (B != null) {
			FocusScan();			
			B.PosSetEdit(id);
			DoSearch();
		}
	}
	
	void FocusScan() {
		if (B2 != null) {
			B2.FocusSku();
		}
	}

	void F2() {
		try {
			// The master id field's current value is passed to TmpSale_NewDoc, and the returned
			// number becomes the new document id.
			String s = (plMasterId != null) ? plMasterId.GetEditVal() : "";
			ItemId = Func.ConvertInt(DB.ExecuteScalar(
				"TmpSale_NewDoc", Store, StoreNo, UserId, s));
			SetEdit(ItemId);
			ShowPayDay();
			FocusScan();
			// Because the new document has no lines, NoData is true and F3 opens the receiver
			// selector right away.
			F3();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	/**
	 * Converts the bill date to an integer for GetPayDaySale and shows the day's quantity and
	 * amount for this user and store.
	 */
	void ShowPayDay() throws Exception {
		if (txPayDay != null) {
			String billDate = BillDate();
			DataRow dr = DB.ExecuteDataRow("GetPayDaySale", Func.ConvertInt(billDate), UserId, StoreId);
			String s = Func.StrConv("今日销售") + "：" + Func.StrConv( "数量 ")+
					dr.get("QTY") + "　" + Func.StrConv( "金额 ") + dr.get("AMT");
			txPayDay.setText(s);
		}
	}
	
	void F4() {
		if (!NoData()) {
			ShowQuestion(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Saves with the hold flag, then opens a new document so the held one is
						// left for F10 to reopen.
						SaveDoc(true);
						F2();
					} catch (Exception ex) {
						ShowWarning(ex);
					}
				}}, "确认挂单？");	
		} else
			ShowWarning("没有零售数据！");
	}
	
	public boolean NoData() {
		return (DataTable == null || DataTable.getCount() == 0);
	}

	void SaveDoc() throws Exception {
		SaveDoc(false);
	}
	
	// 单引号转义，用于拼入SQL字符串常量
	static String EscapeSql(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Builds one DECLARE…BEGIN…END block and binds five values in order: PayTypeId, SalerId,
	 * SaleTypeId, Orig, ItemId. Each of the four field branches adds exactly one bind and
	 * increments idx once, so idx reaches 5 and every document update refers to the fifth value,
	 * ItemId. If a panel is absent, its variable is taken from the bound empty string.
	 */
	void SaveDoc(boolean isHang) throws Exception {
		List<String> sql = new ArrayList<String>();
		int idx = 1;
				
		String PayTypeId = "";
		if (plPayTypeId != null) {			
			sql.add(plPayTypeId.GetEditReplace(idx++));
			PayTypeId = plPayTypeId.GetEditVal();
		} else {
			sql.add("V_PayTypeId := :"+(idx++)+";");
		}
		
		String SalerId = "";
		if (plSalerId != null) {			
			sql.add(plSalerId.GetEditReplace(idx++));
			SalerId = plSalerId.GetEditVal();
		} else {
			sql.add("V_SalerId := :p"+(idx++)+";");
		}
		
		String SaleTypeId = "";
		if (plSaleTypeId != null) {			
			sql.add(plSaleTypeId.GetEditReplace(idx++));
			SaleTypeId = plSaleTypeId.GetEditVal();
		} else {
			sql.add("V_SaleTypeId := :p"+(idx++)+";");
		}
		
		String Orig = "";
		if (plOrig != null && plOrig.CanSave) {			
			sql.add(plOrig.GetEditReplace(idx++));
			Orig = plOrig.GetEditVal();
			// Uses idx after the increment, so this update also targets the fifth bind, the
			// document id.
			sql.add("update tmpSale set Orig=V_Orig where id=:p"+idx+";");
		} else {
			sql.add("V_Orig := :p"+(idx++)+";");
		}
		
		// 以下语句的单据id都绑定同一个参数
		sql.add("update tmpSale set PayTypeId=V_PayTypeId, " +
				"SalerId=V_SalerId,SaleTypeId=V_SaleTypeId where id=:p"+idx+";");
		if (isHang) {
			sql.add("update tmpSale set ishang=1 where id=:p"+idx+";");
		}
		// These three text fields are inlined as quoted literals rather than bound, so EscapeSql
		// must be applied to each of them.
		if (plAddAmount != null) {
			sql.add(Func.Format("update tmpSale set AddAmount='{0}' where id=:p{1};",
					EscapeSql(plAddAmount.GetEditVal()), idx));			
		}
		if (plOrderRate != null) {
			sql.add(Func.Format("update tmpSale set OrderRate='{0}' where id=:p{1};",
					EscapeSql(plOrderRate.GetEditVal()), idx));			
		}
		if (plRemark != null) {
			sql.add(Func.Format("update tmpSale set remark='{0}' where id=:p{1};",
					EscapeSql(plRemark.GetEditVal()), idx));			
		}
		
		String sb = "V_PayTypeId number(10);V_SalerId number(10);V_SaleTypeId number(10);V_Orig  number(10);";			
		String sql2 = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", sb, Func.JoinX(sql));
		
		DB.ExecuteNonQueryStr(sql2, PayTypeId, SalerId, SaleTypeId, Orig, ItemId);
	}
	
	/**
	 * Valid only while the list has a selection; callers should check that SelPos is zero or more.
	 */
	public DataRow SelRow() {
		return DataTable.get(listView.SelPos());
	}
	
	/**
	 * Opens the line editor only when a row is selected. Key 7 is titled change quantity and key 8
	 * change amount; the result returns as request 107. Always returns true.
	 */
	public boolean F78(int key) {
		if (listView.SelPos() >= 0)
			OpenChild(PosEditSale.class, 107, 
					new String[] {"Type"}, key);
		return true;
	}
	
	void F10() {
		// 本人挂单
		String cascade = Func.Format("{0}.ISHANG=1 AND {0}.CREATEID={1} AND {0}.STATUS=1", 
				B.T.RealTable, UserId);				
		OpenChild(Selector.class, 2250,
				new String[] {"Multi", "TableId", "Cascade"}, 
				false, 2250, cascade);		
	}
	
	void F11() {
		final TextView tx = (TextView)plBillDate.Control();
		DateTime dt = DateTime.Today();
		final DatePickerDialog mDialog = new DatePickerDialog(getContext(),
		new DatePickerDialog.OnDateSetListener() { 
			public void onDateSet(DatePicker view, int year, 
		    	int monthOfYear, int dayOfMonth) {
			} }, dt.Year(), dt.Month(), dt.Date());
		DatePicker datePicker = mDialog.getDatePicker();
		// The latest selectable date is today, so a bill cannot be moved into the future.
		datePicker.setMaxDate(dt.getTime());        
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
			// The date is read from the picker when Done is pressed, which is why the onDateSet
			// listener is empty. It is stored via SetPosDateSale as an integer and then shown in
			// the bill-date field.
			public void onClick(DialogInterface p1, int p2) {
				try {
					DatePicker dp = mDialog.getDatePicker();
					DateTime dt = new DateTime(
						dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
					DB.ExecuteNonQuery("SetPosDateSale", ItemId, Func.ConvertInt(dt.toString()));
					tx.setText(dt.toString());
				} catch (Exception ex) {
					ShowWarning(ex);
				}
			}});
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface p1, int p2) {}});
		mDialog.show();
	}
	
	void F3() { // 收货方
		// The receiver can only change while the document has no lines, because lines may depend
		// on it.
		if (NoData()) {
			Intent intent = new Intent(getContext(), Selector.class);
			int TableId = 309; // 收货方
			Bundle arg = new Bundle();
			arg.putBoolean("Multi", false);
			arg.putInt("TableId", TableId);
			intent.putExtras(arg);
			StartActivityForResult(intent, TableId);
		} else ShowWarning("已有明细，不能修改收货方");
	}
	
	void F6() throws Exception { // 折扣
		if (NoData()) {
			Status s = plDisType.C.Status();
			final List<String> names = new ArrayList<String>();
			final List<Integer> ids = new ArrayList<Integer>();
			// names and ids are filled in the same order, so the index of the tapped item maps
			// straight back to the discount id.
			for (int key: s.DVS().keySet()) {
				names.add((String) s.DVS().get(key));
				ids.add(key);
			}

			new AlertDialog.Builder(PosSale.this).setTitle(Func.StrConv("选择销售折扣"))
				.setItems(Func.ToStrings(names), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ChangeDisType(ids.get(which));					
					}}).create().show();
		} else ShowWarning("已有明细，不能修改折扣");
	}
	
	/**
	 * Writes the discount type to the document first and updates the panel only if that succeeds.
	 * Failures show as a toast.
	 */
	void ChangeDisType(int id) {		
		try {
			DB.ExecuteNonQueryStr(
				"update tmpsale set distype=:1 where id=:2", id, ItemId);
			plDisType.SetEdit(id+"");
		} catch (Exception e) {
			ShowToast(e.getMessage());
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.scanDrop:
				B2.ScanDrop((View)B2.txSku.getParent(), B2.GetSku());
				break;
			case R.id.scanSkuAdd:
				B2.DoSkuAdd();
				break;
			case R.id.scanScanBatch:
				// Registers B2 as the active builder before scanning, so IDataReceive results
				// reach the detail builder.
				SetBuilder(B2);
				Builder.ScanBatchB = B2;
				Func.DoScan(this, true);
				break;
			case R.id.scanInsert:
				if (Const.SKU_FIRST())
					B2.OpenMatrixSku();
				else
					B2.OpenMatrix();
				break;
			case R.id.scanScan:
				SetBuilder(B2);
				Func.DoScan(this, true);
				break;
				
			case R.id.btF2:
				F2();
				break;
			case R.id.btF3: // 收货方
				F3();
				break;
			case R.id.btF4:
				F4();
				break;
			case R.id.btF5:
				F5();
				break;
			case R.id.btF6: // 折扣
				F6();
				break;
			case R.id.btF7: 
				F78(7);
				break;			
			case R.id.btF8:
				F78(8);
				break;			
			case R.id.btF10:
				F10();
				break;
			case R.id.btF11: // 修改日期
				F11();
				break;
			case R.id.btClose:
				onBackPressed();
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes at once when there are no lines; otherwise asks first, because the unsaved lines
		// would be left behind.
		if (NoData()) {
			finish();
		} else {
			ShowQuestion(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}}, "已录明细，确认关闭销售开单吗？");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			
			case R.id.btF7:
				F78(7);
				break;			
			case R.id.btF8:
				F78(8);
				break;
				
			case R.id.btDel:
				ShowQuestion(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Each checked line runs its own block, which deletes the row and then
						// recomputes the document through TMPSale_Save. The list is reloaded once,
						// after all the deletions.
						for (long id: listView.getCheckedItemIds()) {
			  				List<String> exec = new ArrayList<String>();
							exec.add("delete from TMPSALEDT where id=:1;");
							exec.add("TMPSale_Save(:2, 0); ");
							
							String sb ="";
							String sql2 = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", sb, Func.JoinX(exec));
							
							DB.ExecuteNonQueryStr(sql2, id, ItemId);
						}
						DoSearch();
					} catch (Exception ex) {
						ShowWarning(ex);
					}
				}}, "确定要删除吗？");
				
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.posmain_context, menu);
		menu.setHeaderTitle(Func.StrConv("选择"));
		SetTitle(menu, R.id.btF7, "改数量");
		SetTitle(menu, R.id.btF8, "改金额");
		menu.findItem(R.id.btF9).setVisible(false);
		SetTitle(menu, R.id.btDel, "删除明细");
	}
	
	public void ShowVip(DataRow dr) throws Exception {
		// A null row is ignored; otherwise the row's ID becomes the document's VIP.
		if (dr != null) {
			DB.ExecuteNonQueryStr(
				"update tmpSale set vipid=:1 where id=:2", dr.getInt("ID"), ItemId);
		}
	}
	
	public String MasterId() throws Exception {
		return plMasterId.GetEditVal();
	}
	
	public String BillDate() throws Exception {
		return plBillDate.GetEditVal();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		MenuClick(item.getItemId());
		return false;
	}
	
	void POSPrint() { POSPrint(false); }
	
	/**
	 * A held document prints itself with table -1. Otherwise TmpSale_GetPrint supplies the id and
	 * table of the printable bill.
	 */
	void POSPrint(boolean isHang) {
		try {
			if (isHang) {
				POSPrint(ItemId, -1);
			} else {
				DataRow dr = DB.ExecuteDataRow("TmpSale_GetPrint", ItemId);
				POSPrint(dr.getInt("ID"), dr.getInt("TableId"));
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	void POSPrint(int id, int tableId) {
		try {			
			// Printing happens only when system flag 3902 is set. System value 3904 gives the copy
			// count and defaults to 1. A remote printer is tried first.
			if (FM.GetSysFlg(3902)) {
				int n = FM.GetSysInt(3904, 1);
				String printer = B.GetPrinterMac();
				if (!DoPrintRemote(id, tableId)) {
					// With no printer address, a print preview is shown instead.
					if (Func.IsNullOrEmpty(printer))
						B.DoPrintView(id, tableId);
					else if (printer.startsWith("YM:")) {
						// An address starting with YM: gets one job per copy, each with its copy
						// index. Other printers get a single job with the count, but only when a
						// template exists for the table.
						for (int i = 0; i < n; i++) {
							PrintHelper.Create(printer, tableId, id, i);
						}
					} else {
						if (PrintHelper.GetTemp(tableId)) {
							PrintHelper.Create(printer, tableId, id, n);
						} else {
							ShowWarning("模板没找到，检查销售单是否有APP模板！");
						}
					}
				}
			}			
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
	
	// 远程打印机
	public boolean DoPrintRemote(int id, int tableId) throws Exception {
		boolean ok = true;
		if (PrintHelper.GetTemp(tableId)) {
			String sql = PrintHelper.SQLS.get(tableId);
			DataSet ds = DB.ExecuteDataSetStr(
					sql.replace("$ID$", ""+id));
			if (ds.getCount() == 1 && "远程打印".equals(ds.opt(0).opt(0).get("K"))) {
				DataRow dr = ds.opt(0).opt(0);
				DB.ExecuteNonQuery("sysprint_add", 
						tableId, id, dr.get("V"), dr.get("P"), UserId);
				ShowToast("已提交远程打印机 " + dr.get("P"));
				return ok;
			}							
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IDataResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		IDataPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IDataDestroy();
		// Clears the shared instance only if no newer screen has replaced it.
		if (PosSale.pos == this)
			PosSale.pos = null;
	}
	
	@Override
	protected void IDataReceive(String barcode) throws Exception {
		B2.DoScaned(barcode);
	}
	
	@Override
	public void onPosListClick(long id) {
		F78(8);
	}
}
