package veltefen.winui;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import veltefen.common.Column;
import veltefen.common.ColumnInfo;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.SubTable;
import veltefen.common.SubTables;
import veltefen.common.Table;
import veltefen.common.Tables;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.ShowType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.hlistview.IListView;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Builder implements
		View.OnClickListener, ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener {
	public Context _Context;
	public UIBase _UI;
	public Builder _PB;
	public HttpProvider _DB;
	public int _UserId, PageCount, PageIndex;
	public Tables TS;
	public SubTables _SubTables;
	public Table T;
	public LinkedHashMap<Column, String> _sqlls;
	public HashMap<Column, String> _sqlfk;
	public ArrayList<ColumnInfo> ColumnInfos;
	
	public IListView grid;
	public int _ItemId;
	public DataRow []_rows;
	public SubTable _SubTable;
	public String sortCol;
	public Delegate OpenChildClosed;
	public boolean _IsAdd, _IsContinue, canSave;
	public ViewPager _vpTab;
	public static Builder ScanBatchB;

	LinearLayout _Navi;
	PopupMenu _othersMenu;
	EditText _txKey, txSku;
	/**
	 * PageIndex is zero-based. With PageCount 3 this is true from index 2 on, and it is always
	 * true when PageCount is 0.
	 */
	public boolean NoMore(){return PageIndex >= PageCount - 1;}
	
	public boolean ShowToast(String msg, Object... args){
		return _UI.ShowToast(msg, args);
	}
	
	public boolean ShowMessage(String msg, Object... args){
		return _UI.ShowMessage(msg, args);
	}
	
	public void ShowQuestion(DialogInterface.OnClickListener yes, String msg, Object... args){
		_UI.ShowQuestion(yes, msg, args);
	}
	
	public void ShowQuestion(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, String msg, Object... args){
		_UI.ShowQuestion(yes, no, msg, args);
	}
	
	public boolean ShowWarning(String msg, Object... args){
		return _UI.ShowWarning(msg, args);
	}

	public boolean ShowWarning(Exception ex){
		return _UI.ShowWarning(ex);
	}
	
	public void SetSku(View tx){SetSku(tx, false);}

	void SubItem_Clicked(View sub){}

	public void AfterUserSort(int col, boolean DESC)throws Exception {
		// Sorting is skipped when the table is flagged NoSort.
		if (this.T == null || !this.T.ShowTypes(ShowType.NoSort)) {
			Column c = this.ColumnInfos.get(col).Column;
			// For example " ORDER BY <column> DESC". AddOrderId receives the column's uniqueness
			// to decide on a tie-breaker.
			sortCol = " ORDER BY " + c.GetFullName(this._sqlfk);
			sortCol += DESC ? " DESC" : " ASC";
			sortCol = this.T.AddOrderId(sortCol, c.IsUnique());
			DoSearch();
		}
	}

	public void GetEditSub()throws Exception {
		if (this._IsAdd)
			return;
		Column subItem = this.T.SubItem();
		if (subItem != null) {
			// 如果数据录入有颜色等子表
			if (!Func.IsNullOrEmpty(subItem.Process)) {
				// 需要在PC端处理的子表，直接提示
				ShowWarning("请用PC端操作 " + subItem.Process);
			}
		}
	}

	public boolean IsListMi() {
		return !Func.IsPad && !(_UI instanceof DataBI);
	}

	public boolean IsDataList() {
		return _UI instanceof DataList || _UI instanceof DataList_UI;
	}

	public boolean IsSelector() {
		return _UI instanceof Selector;
	}

	public boolean IsDataCube() {
		return _UI instanceof DataCube || _UI instanceof DataCube_UI;
	}
	
	public boolean IsDataBI() {
		return _UI instanceof DataBI;
	}
	
	public boolean IsDataEdit() {
		return _UI instanceof DataEdit;
	}

	public String ExecSaved(boolean isAdd) {
		return ExecSaved(isAdd?1:0);
	}
	
	public String ExecSaved(int isAdd) {
		// Empty when no Saved procedure is set. Otherwise, with Saved "P", item 42 and isAdd 1,
		// this gives "P(42, 1);".
		return this.T == null || Func.IsNullOrEmpty(this.T.Saved)	? "" : 
			Func.Format("{0}({1}, {2});", this.T.Saved, _ItemId, isAdd);
	}
	
	public String ExecSaved() {
		// T must not be null here. Tables with a MODIFYID column get an audit update first, joined
		// to the Saved call by CRLF.
		return this.T.ContainsName("MODIFYID") ? 
			Func.Format("update {0} set modifyid={1}, modifytime=sysdate where id={2};\r\n{3}"
					, this.T.RealTable, _UserId, _ItemId, ExecSaved(0)) : 
					ExecSaved(0);
	}

	void DoSaved()throws Exception 
	{
		// Add mode assumes the UI is a DataEdit. Continue reopens it as a new blank record;
		// otherwise it reloads the saved record in edit mode.
		if(this._IsAdd) {
			View v = this._UI.findViewById(R.id.btContinue);
			if(v instanceof CheckBox) {
				this._IsContinue = ((CheckBox)v).isChecked();
			}
			// refresh
			DataEdit edit = (DataEdit)this._UI;
			edit.IsContinue = this._IsContinue;
			edit.PB = this._PB;
			
			if(this._IsContinue) {
				edit.ItemId = 0;
				edit.IsAdd = true;
			} else {
				edit.ItemId = this._ItemId;
				edit.IsAdd = false;
			}
			edit.DoRefresh();
		}
		else if(this._SubTables != null) {
			// Only subtables marked Ones that already have a builder are saved.
			for(SubTable sub : this._SubTables) {
				if(sub.Ones) {
					if(sub.B != null) 
						sub.B.DoSave();
				}
			}
		}
	}

	public void FocusRow() {
	}

	public void FocusSku() {
		if (this.txSku != null) {
			this.txSku.setText("");
			this.txSku.requestFocus();
		}
	}

	public int SelId() {
		List<Integer> ids = this.SelIds();
		// -1 means nothing is selected.
		return ids.size() > 0 ? ids.get(0) : -1;
	}

	public List<Integer> SelIds() {
		List<Integer> ids = new ArrayList<Integer>();
		int one = grid.SelPos();
		// A valid single-selection position takes precedence over the grid's multi-selection.
		if(one > -1 && one < this._rows.length) {
			ids.add(this._rows[one].getInt("ID"));
		}
		else {
			for (long id : grid.SelIds()) 
				ids.add(Func.ConvertInt(id));
		}
		return ids;
	}

	public int SelPos() {
		List<Integer> ids = this.SelPoss();
		return ids.size() > 0 ? ids.get(0) : -1;
	}

	public List<Integer> SelPoss() {
		List<Integer> ids = new ArrayList<Integer>();
		int one = grid.SelPos();
		if(one > -1 && one < this._rows.length) {
			ids.add(one);
		}
		else {
			SparseBooleanArray arr = grid.SelPoss();
			for (int k = 0; k < arr.size(); k++) {
				// The array can hold false entries for positions that were unchecked, so only true
				// values count.
				if (arr.valueAt(k))
					ids.add(arr.keyAt(k));
			}
		}
		return ids;
	}

	/*
	 * 当前选择行
	 */
	public DataRow[] SelectCheck() {
		List<Integer> list = SelPoss();
		DataRow []drs = new DataRow[list.size()];
		int i = 0;
		for(int pos : list) {
			// Positions index straight into _rows, so they must come from the current rows.
			drs[i++] = _rows[pos];
		}
		return drs;
	}
	
	/**
	 * 当前行对象
	 */
	public DataRow ActiveRow() {
		// Needs a selection. With none, SelPos is -1 and the index throws.
		return this._rows[SelPos()];
	}

	public String ActiveDisp() {
		// Returns "" when there are no rows, no valid selection or no display key column. The key
		// column is mapped to its query alias through _sqlls.
		return (this._rows == null
				|| SelPos() < 0
				|| SelPos() >= this._rows.length
				|| this.T.DispKeyCol() == null) ? "" :
					ActiveRow()
						.get(this._sqlls.get(this.T.DispKeyCol())).toString();
	}


	public int ActiveId() {
		return SelId();
	}

	/**
	 * 当前行ID的字符串形式
	 */
	public String ActiveIndex() {
		return "" + SelId();
	}

	
	public Intent OpenEdit() {
		return OpenEdit(this.T.ID, SelId(), false);
	}

	public Intent OpenEdit(int tableId, int id) {
		return OpenEdit(tableId, id, false);
	}
	
	public static Builder PBX;
	
	Intent OpenEdit(int tableId, int id, boolean isAdd)
	{
		return
		OpenEdit(tableId, id, isAdd, this._PB);
	}
	
	public Intent OpenEdit(int tableId, int id, boolean isAdd, Builder pb) 
	{
		return
		OpenEdit(tableId, id, isAdd, "", this._PB)	;
	}
	/**
	 * 
	 * @param pb 打开编辑，某些链接打开，不应该设成主编辑，因此要当前的pb单独传入
	 */
	public Intent OpenEdit(int tableId, int id, boolean isAdd, String cascade, Builder pb) {
		// Table id 0 opens nothing and shows no message.
		if (tableId == 0)
			return null;
		Intent intent = null;
		try {
			Table t = this.TS.get(tableId);
			// With id <= 0 and isAdd false, nothing opens and null is returned.
			if (id > 0 || isAdd) {
				if(t.TableName.endsWith("VIEW") && t.ContainsName("DOCTYPE")) {
					/*
					 * 多种材料单据，虚拟视图。编辑
					 */
					String tb;
					if(id == 0) {
						tb = t.TableName.replace("VIEW", "");
					}
					else {
						tb = this.ActiveRow().get("F1");
					}
					// The item id handed on is this id divided by 10 with integer division, e.g.
					// 1234 becomes 123. A new record (id 0) takes its table name from this view's
					// name with "VIEW" removed; an existing one reads it from column F1 of the
					// active row.
					return OpenEdit(this.TS.get(tb).ID, id/10, isAdd, pb);
				}
				else if(t.Memo.toUpperCase().equals("EDITVIEW")) {
					String tb = _DB.ExecuteScalarStr("select REALTABLE from systable where id=:1", tableId);
					DataRow dr = _DB.ExecuteDataRowStr("select TABLEID,DOCID from " + tb + " where id=:1", id);
					return OpenEdit(dr.getInt("TABLEID"), dr.getInt("DOCID"), isAdd, null);
				}
				else if(this.T.IsStyleMode() && Const.STYLEMATRIX) {
					// Drops the last 5 characters of RealTable, e.g. a 12-character name keeps its
					// first 7. Throws if RealTable is shorter than 5 characters.
					String wtb = this.T.RealTable.substring(0, this.T.RealTable.length() - 5);
					String style = _DB.ExecuteScalarStr("select b.style from " + wtb + " a, defstyle b, defsku c where a.id=:1 and a.skuid=c.id and c.styleid=b.id", id);
					OpenMatrix(style, null);
					return null;
				}
				intent = new Intent(this._UI.getContext(), DataEdit.class);
				Bundle args = new Bundle();
				args.putInt("TableId", tableId);
				args.putInt("ItemId", id);
				args.putInt("IconId", this._UI.GetIconId());
				args.putBoolean("IsAdd", isAdd);
				args.putString("Cascade", cascade);
				intent.putExtras(args);
				// Set before the edit screen is started, and overwritten by every later edit
				// opened from any builder.
				PBX = pb;
				// Request code 2 is the same code UIClose passes to SetResultClose.
				OpenChild(intent, 2);
			}
		} catch (Exception e) {
			// Any failure while resolving or opening is reported here and turns the result into
			// null.
			this._UI.ShowWarning(e);
			intent = null;
		}
		return intent;
	}

	public void OpenChild(Intent frm, int code) {
		OpenChild(frm, code, null);
	}

	public void OpenChild(Intent intent, int code, Delegate closed) {
		// Every call replaces the close delegate; passing null clears the previous one.
		this.OpenChildClosed = closed;
		_UI.SetBuilder(this);
		_UI.StartActivityForResult(intent, code);
	}

	public void OpenChild(Class<?> cls, int code, String[] keys,
			Object... vals) {
		_UI.SetBuilder(this);
		_UI.OpenChild(cls, code, keys, vals);
	}

	private DataTable _dataTable;
	private DataRow _dataSum;

	public DataTable DataTable() {
		return _dataTable;
	}

	public DataRow DataSum() {
		return _dataSum;
	}

	@Override
	public void onClick(View v) {
		try {
			final String text = Func.ConvertStr(v.getTag());
			if (IsDataList()) {
				switch (v.getId()) {
				// Toolbar views use drawable resource ids as their view ids. Their tag holds the
				// button text used in prompts and batch actions.
				case R.drawable.bt_close:
					this._UI.Close();
					break;
				case R.drawable.bt_delete:
				case R.drawable.bt_recycle:
					DoBatch(text, ActionType.Delete);
					break;
				case R.drawable.bt_export:
				case R.drawable.bt_impanti:
				case R.drawable.bt_others:
					_othersMenu.show();
					break;
				case R.drawable.bt_flow:
					DoFlow();
					break;
				case R.drawable.bt_insert:
					OpenEdit(this.T.ID, 0, true);
					break;
				case R.drawable.bt_revert:
					DoBatch(text, ActionType.Revert);
					break;
				case R.drawable.bt_search:
					this._UI.KeyboardHide();
					if (Func.IsPad) {
						ReSearch();
						break;
					}
					ShowSearch(true);
					break;
				case R.drawable.bt_submit:
					DoBatch(text, ActionType.Submit);
					break;
				case R.drawable.bt_unsubmit:
					DoBatch(text, ActionType.Unsubmit);
					break;
				case R.drawable.bt_update:
					OpenEdit();
					break;
				default:
					break;
				}
			} else if (this._UI instanceof Selector) {
				this._UI.KeyboardHide();
				switch (v.getId()) {
				case R.drawable.bt_close:
					this._UI.Close();
					break;
				case R.drawable.bt_scan:
					DoScan(false);
					break;
				case R.drawable.bt_search:
					SelectorDone();
					break;
				case R.drawable.bt_select:
					Select();
					break;
				case R.drawable.bt_selectall:
					SelectAll();
					break;
				default:
					break;
				}
			} else if (this._UI instanceof DataEdit) {
				switch (v.getId()) {
				case R.drawable.bt_close:
					UIClose();
					return;
				case R.drawable.bt_delete:
				case R.drawable.bt_recycle:
					DoDelete(text);
					return;
				case R.drawable.bt_flow:
					DoFlow();
					return;
				case R.drawable.bt_others:
					_othersMenu.show();
					return;
				case R.drawable.bt_refresh:
					((DataEdit) this._UI).DoRefresh();
					return;
				case R.drawable.bt_revert:
					DoRevert();
					return;
				case R.drawable.bt_save:
					DoSave(null);
					return;
				case R.drawable.bt_submit:
					this._UI.ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// When the record can be saved, submit runs only from the save
								// callback, so it happens after the save finishes.
								if (Builder.this.canSave) {
									Builder.this.DoSave(new Delegate() {
										@Override
										public void Do() throws Exception {
											Builder.this.DoSumbit(text);
										}
									});
								} else {
									Builder.this.DoSumbit(text);
								}
							} catch (Exception ex) {
								Builder.this._UI.ShowWarning(ex);
							}
						}
					}, "确认要{0}吗?", text);
					return;
				case R.drawable.bt_submitprint:
					DoSubmitPrint(text);
					return;
				case R.drawable.bt_unsubmit:
					DoUnsumbit(text);
					return;
				case R.id.toolCond:
					ReSearch();
					return;
				case R.id.toolInsert:
				case R.id.scanInsert:
					if (this.T.IsSkuMode()) {
						if (Const.SKU_FIRST()) {
							OpenMatrixSku();
							return;
						}
						OpenMatrix();
						return;
					}
					if (this.T.IsMatMode()) {
						OpenMatrixMat();
						return;
					}
					// Tables that are neither SKU nor material mode open a blank edit. Tables
					// ending in DTRAT and DEFBOXSRAT go to the rate matrix instead.
					if (!this.T.TableName.endsWith("DTRAT") && !this.T.TableName.equals("DEFBOXSRAT")) {
						OpenEdit(this.T.ID, 0, true, this._UI.B());
						return;
					}
					OpenMatrixRat();
					return;
				case R.id.toolDelete:
					DoBatch(text, ActionType.Delete);
					return;
				case R.id.scanDrop:
					ScanDrop((View) this.txSku.getParent(), GetSku());
					return;
				case R.id.scanSkuAdd:
					// Only scanSkuAdd and ckMatrix break out of this switch. Every other case
					// returns, so only these two reach DoSkuAdd after the switch.
					break;
				case R.id.scanScanBatch:
					DoScan(true);
					return;
				case R.id.ckMatrix:
					// Only this checkbox and scanSkuAdd break out of the switch, so toggling it
					// also refreshes the page and runs DoSkuAdd.
					Const.HEAD_GRID_DT(((CheckBox) _Navi.findViewById(R.id.ckMatrix)).isChecked());
					this._PB.onPageSelected();
					break;
				case R.id.toolMatrix:
					Const.STYLEMATRIX = ((CheckBox) _Navi.findViewById(R.id.toolMatrix)).isChecked();
					return;
				case R.id.scanScan:
					DoScan(false);
					return;
				default:
					// 子表标签切换
					if (v.getTag() instanceof SubTable) {
						_vpTab.setCurrentItem(v.getId());
					}
					return;
				}
				DoSkuAdd();
			} else if (IsDataCube()) {
				CubeClick(v.getId());
			} else if (IsDataBI()) {
				switch (v.getId()) {
				case R.id.btBISearch:
					if (Func.IsPad) {
						((DataBI) this._UI).DoSearch();
						break;
					}
					ShowSearch(true);
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			this._UI.ShowWarning(ex);
		}
	}

	public void UIClose() {
		if (this._UI instanceof DataEdit) {
			// Returns the item and table ids as strings with result code 2.
			this._UI.SetResultClose(2, "" + ((DataEdit) this._UI).ItemId,
					"" + ((DataEdit) this._UI).TableId);
		} else {
			this._UI.Close();
		}
	}

	void DoSubmitPrint(final String text) {
		this._UI.ShowQuestion(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (Builder.this.canSave) {
						Builder.this.DoSave(new Delegate() {
							@Override
							public void Do() throws Exception {
								Builder.this.DoSumbit(text, new Delegate() {
									@Override
									public void Do() throws Exception {
										Builder.this.DoPrint(Builder.this._ItemId);
									}
								});
							}
						});
					} else {
						Builder.this.DoSumbit(text, new Delegate() {
							@Override
							public void Do() throws Exception {
								Builder.this.DoPrint(Builder.this._ItemId);
							}
						});
					}
				} catch (Exception ex) {
					Builder.this._UI.ShowWarning(ex);
				}
			}
		}, "确认要{0}吗?", text);
	}

	public void DoScan(Boolean isBatch) {
		this._UI.SetBuilder(this);
		if (isBatch) {
			// Batch mode keeps this builder in the static ScanBatchB.
			ScanBatchB = this;
			Func.DoScan(this._Context, true);
		} else {
			Func.DoScan(this._Context);
		}
	}

	public DataRow DoScanedBatch(String sku) throws Exception {
		DataRow row = null;
		try {
			if (this.txSku != null) {
				this.txSku.setText(sku);
			}
			row = DoSkuAddOne(sku);
		} catch (Exception ex) {
			// The failure sound plays before the exception is rethrown.
			Func.Ding(false);
			Func.ThrowExp(ex);
		}
		return row;
	}

	public void DoScanedStyle(String style) throws Exception {
		try {
			if (this.txSku != null) {
				this.txSku.setText(style);
			}
			if (!Func.IsNull(style)) {
				OpenMatrix(style, new Delegate() {
					@Override
					public void Do() throws Exception {
						Builder.this.FocusSku();
					}
				});
			} else {
				// An empty style only plays a sound and clears the SKU field for the next scan.
				Func.Ding(true);
				FocusSku();
			}
		} catch (Exception ex) {
			Func.Ding(false);
			Func.ThrowExp(ex);
		}
	}

	public void DoScaned(String sku) throws Exception {
		if (this._UI instanceof Selector) {
			// In a selector the scanned code goes to the key field and runs the search.
			this._txKey.requestFocus();
			this._txKey.setText(sku);
			SelectorDone();
		} else if (this.txSku != null) {
			this.txSku.requestFocus();
			this.txSku.setText(sku);
			DoSkuAdd();
		}
	}

	public void DoScanedEdit(String sku) throws Exception {
		// Needs the current subtable to have a builder with a SKU field, i.e. the scan tab is
		// active.
		if (this._SubTable != null && this._SubTable.B != null && this._SubTable.B.txSku != null) {
			this._SubTable.B.DoScaned(sku);
		} else {
			ShowWarning("请切换到扫码标签页");
		}
	}
}
