/*
 * Holds one table definition loaded from a metadata row and builds SQL fragments from it: the
 * company (CID) filter, ORDER BY clauses, audit-column insert and update text, PL/SQL snippets for
 * saving, and join filters for foreign tables. Most derived values are computed on first use and
 * cached in instance fields, so later changes to Columns or SortCol are not seen unless the cache
 * field is reset. Static fields share module flags and SMS trigger data across every Table until
 * OnRefresh clears them. The constructor never assigns Columns, so it must be set before any
 * column-based method or AddColumns is called.
 */
package veltefen.common;

import veltefen.common.enums.AccessType;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.BIType;
import veltefen.common.enums.FieldType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.JoinType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.ShowType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.common.util.DateTime;
import veltefen.common.util.StatusDt;
import veltefen.winui.FormBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class Table {
	/**
	 * 主表ID
	 */
	public int ID;
	/**
	 * 表名
	 */
	public String TableName;
	/**
	 * 标准表名
	 */
	public String DispName;
	/**
	 * 实际表名
	 */
	public String RealTable;
	/**
	 * 显示字段
	 */
	public int DispKey;
	/**
	 * 操作,增加,删除,修改,查询,同步,下载,上传
	 */
	public int ActionType_2;
	public int ActionType1;
	/**
	 * 过滤条件
	 */
	public String DataFilter;
	/**
	 * 说明
	 */
	public String Memo;
	/**
	 * 排序字段->排序1
	 */
	public int SortColId;
	/**
	 * 是否升序
	 */
	public boolean IsAsc;
	/**
	 * 排序(多字段)
	 */
	public String SortCol;
	/**
	 * 显示类型
	 */
	public int ShowType_2;
	/**
	 * 初始化过程
	 */
	public String Loading;
	/**
	 * 保存过程
	 */
	public String Saved;
	/**
	 * 回收站过程
	 */
	public String Recycle;
	/**
	 * 审核过程
	 */
	public String Submit;
	/**
	 * 撤审过程
	 */
	public String Unsubmit;
	/**
	 * 导入模板
	 */
	public String Import;
	/**
	 * 状态字段
	 */
	public int StatusColId;
	/**
	 * 锁定状态值
	 */
	public int StatusDtId;
	/**
	 * 锁住,有权限也不能编辑
	 */
	public boolean SubmitLimit;
	/**
	 * 审核文字
	 */
	public String SubmitText;
	/**
	 * 明细数
	 */
	public int Subs;
	/**
	 * Parsed from Memo as an integer, defaulting to 0, in the constructor.
	 */
	public BIType BIType_2;
	/**
	 * SQL predicate limiting rows to the current company; exactly "1=1" marks a table without
	 * company filtering, which HasCID relies on.
	 */
	public String CIDFilter;
	public boolean IsEnterOk;
	private boolean isEnterOk = true;
	public int Cols;
	public Object Tag2;
	public int PrintColId;
	public int TriField;
	private String mainTable;
	public Columns Columns;
	boolean hasFlow;
	boolean hasFlowFlag;
	public String MapSql;
	private int parentId;
	private AccessType accessType;
	private boolean canAnti;
	public boolean Loaded;
	String _colID;
	String _colSkuId;
	String _colQty;
	String _modifySQL;
	String[] _createSQL;
	/**
	 * Insertion order is the ORDER BY order; null means not yet built from SortCol or SortColId.
	 */
	LinkedHashMap<Column, String> _orderBy;
	List<Column> _defEdit;
	Column _dispUniqueCol;
	Column _dispKeyCol;
	Columns _listMi;
	Column _subItem;
	/**
	 * Each Flag field records that its value was computed, so a cached false is not recomputed.
	 */
	boolean _hasFPriceFlag, _hasFPrice;
	boolean _hasDefLastFlag, _hasDefLast;
	String _updateSQL;
	SubTables _subTables;
	/**
	 * Shared by all tables and keyed by table ID and action, as built in GetSmsData.
	 */
	public static HashMap<Integer, DataTable> SMSData;
	public static DateTime SMSDataTime = DateTime.Now();
	/**
	 * Zero means not yet computed, so a real status value of 0 is recomputed on every call.
	 */
	int _submitValue, _submitLast;
	/**
	 * Static flag pairs caching module checks for the whole process; OnRefresh resets them.
	 */
	static boolean hasOrder, hasOrderFlag, hasSms, hasSmsFlag;

	public Table() {
	}

	/**
	 * Copies the metadata row into fields, converting nulls through Func helpers, then derives
	 * BIType_2 and CIDFilter.
	 */
	public Table(DataRow dr) {
		this.ID = Func.ConvertInt(dr.get("ID"));
		this.TableName = dr.getStr("TableName");
		this.DispName = Func.StrConv(dr.getStr("DispName"));
		this.RealTable = Func.ConvertStr(dr.get("RealTable"));
		this.DispKey = Func.ConvertInt(dr.get("DispKey"));
		this.ActionType_2 = dr.getInt("ActionType");
		this.ActionType1 = dr.getInt("ActionType1");
		this.DataFilter = FormBase.User.Replace(dr.get("DataFilter"));
		this.Memo = Func.ConvertStr(dr.get("Memo"));
		this.SortColId = Func.ConvertInt(dr.get("SortColId"));
		this.IsAsc = Func.ConvertFlg(dr.get("IsAsc"));
		this.SortCol = Func.ConvertStr(dr.get("SortCol"));
		this.ShowType_2 = Func.ConvertInt(dr.get("ShowType"));
		this.Loading = Func.ConvertStr(dr.get("Loading"));
		this.Saved = Func.ConvertStr(dr.get("Saved"));
		this.Recycle = Func.ConvertStr(dr.get("Recycle"));
		this.Submit = Func.ConvertStr(dr.get("Submit"));
		this.Unsubmit = Func.ConvertStr(dr.get("Unsubmit"));
		this.Import = Func.ConvertStr(dr.get("Import"));
		this.StatusColId = Func.ConvertInt(dr.get("StatusColId"));
		this.StatusDtId = Func.ConvertInt(dr.get("StatusDtId"));
		this.SubmitLimit = Func.ConvertFlg(dr.get("SubmitLimit"));
		this.SubmitText = Func.ConvertStr(dr.get("SubmitText"));
		this.Subs = Func.ConvertInt(dr.get("Subs"));
		this.BIType_2 = BIType.Set(Func.ConvertInt(this.Memo, 0));
		// System tables, SYSTABLE, SYSCOLUMN and SYSCOMPANY names, RPT tables with a Loading
		// procedure, and IDs 748 to 751 are not filtered by company.
		boolean flg = Const.SYST.contains(this.TableName);
		flg |= this.TableName.startsWith("SYSTABLE");
		flg |= this.TableName.startsWith("SYSCOLUMN");
		flg |= this.TableName.startsWith("SYSCOMPANY");
		if (!flg && this.TableName.startsWith("RPT") && this.Loading.length() > 0)
			flg = true;
		if (this.ID >= 748 && this.ID <= 751) {
			flg = true;
		}
		// For example TableName "BUSIN" with CID 5 gives "BUSIN.CID=5".
		this.CIDFilter = flg ? "1=1" : this.TableName + ".CID=" + FormBase.CID;
		// 这两张表同时可见CID=1的数据
		if (ID == 714 || ID == 1473) {
			// This wrapping also applies when flg was set, giving "(1=1 OR ...)", so HasCID
			// returns true for these two tables.
			CIDFilter = "(" + CIDFilter + " OR " + this.TableName + ".CID=1)";
		}
	}

	/** ColumnName */
	public Column get(String col) {
		return Columns.get(col);
	}

	/** ID */
	public Column get(int id) {
		return Columns.get(id);
	}

	public boolean HasCID() {
		// Compares the exact text, so any wrapped or changed filter counts as company-filtered.
		return !CIDFilter.equals("1=1");
	}

	public String DispKeyName() {
		// Falls back to the literal "ID" when DispKey is 0 or names no column.
		return DispKeyCol() == null ? "ID" : DispKeyCol().ColumnName;
	}

	/** 显示字段对应列 */
	public Column DispKeyCol() {
		// Caches only a found column; with DispKey 0 this returns null each time.
		if (_dispKeyCol == null && DispKey > 0) {
			_dispKeyCol = Columns.get(DispKey);
		}
		return _dispKeyCol;
	}

	/** 显示字段:唯一的字母列 */
	public Column DispUniqueCol() {
		// If no unique letter column exists the field stays null and the scan repeats on every
		// call.
		if (_dispUniqueCol == null) {
			for (Column c : Columns) {
				if (c.IsUnique() && c.IsLetter()) {
					_dispUniqueCol = c;
					break;
				}
			}
		}
		return _dispUniqueCol;
	}

	/**
	 * 排序
	 * 
	 * @throws Exception
	 */
	public String GetOrderBy() throws Exception {
		return GetOrderBy(null);
	}

	/**
	 * 排序
	 * 
	 * @throws Exception
	 */
	public String GetOrderBy(HashMap<Column, String> _sqlfk) throws Exception {
		// Builds the clause from OrderBy(), then lets AddOrderId append an ID tiebreaker unless a
		// unique column already fixes the order.
		String orderBy = "";
		boolean hasU = false;
		for (Column col : OrderBy().keySet()) {
			if (col.ID == 0) {
				orderBy += TableName + ".ID " + OrderBy().get(col) + ",";
			} else {
				String name = col.GetFullName(_sqlfk);
				// A name with a semicolon keeps only its first part, e.g. "A;B" sorts by A.
				if (name.contains(";")) {
					name = Func.Split(name, ";")[0];
				}
				orderBy += name + " " + OrderBy().get(col) + ",";
			}
			if (col.IsUnique()) {
				hasU = true;
			}
		}
		if (orderBy.length() > 0) {
			orderBy = " ORDER BY " + Func.Trim(orderBy, ",");
		}
		// Comma trimming above leaves e.g. " ORDER BY T.NAME DESC" for AddOrderId to inspect.
		return AddOrderId(orderBy, hasU);
	}

	/**
	 * 追加ORDER到后面
	 */
	public String AddOrderId(String orderBy, boolean hasU) {
		// Example: " ORDER BY T.NAME ASC" becomes " ORDER BY T.NAME ASC,T.ID ASC", and an empty
		// string becomes " ORDER BY T.ID DESC"; a clause ending in anything else is returned
		// unchanged.
		if (!hasU) {
			if (orderBy.endsWith("ASC")) {
				orderBy = orderBy + "," + TableName + ".ID ASC";
			} else if (orderBy.endsWith("DESC")) {
				orderBy = orderBy + "," + TableName + ".ID DESC";
			} else if (orderBy.length() == 0) {
				orderBy = orderBy + " ORDER BY " + TableName + ".ID DESC";
			}
		}
		return orderBy;
	}

	/** 排序 */
	public LinkedHashMap<Column, String> OrderBy() {
		// SortCol, a comma list of "COLUMN [ASC|DESC]", takes priority; otherwise SortColId with
		// IsAsc gives a single key, and with neither the map stays empty.
		if (_orderBy == null) {
			_orderBy = new LinkedHashMap<Column, String>();
			if (!Func.IsNullOrEmpty(SortCol)) {
				String[] strs = Func.Split(SortCol, ",");
				for (String str : strs) {
					String[] col = Func.Split(str, " ");
					// Lookup uses the upper-cased name, but the ID fallback below only matches
					// when the text is exactly "ID"; unknown names are skipped.
					Column column = Columns.get(col[0].toUpperCase());
					if (column == null && col[0].equals("ID")) {
						column = new Column();
					}
					if (column != null) {
						String order;
						// A bare column name sorts ascending; a second word is used as written.
						if (col.length == 1) {
							order = "ASC";
						} else {
							order = col[1];
						}
						_orderBy.put(column, order);
					}
				}
			} else {
				if (SortColId != 0) {
					// Stores whatever get returns, so an unknown SortColId puts a null key in the
					// map.
					Column column = this.get(SortColId);
					String order;
					if (IsAsc) {
						order = "ASC";
					} else {
						order = "DESC";
					}
					_orderBy.put(column, order);
				}
			}
		}
		return _orderBy;
	}

	/** 可编辑的列 */
	public List<Column> DefEdit() {
		if (_defEdit == null) {
			_defEdit = new ArrayList<Column>();
			for (Column col : Columns)
				if (col.HasPermis(PermisType.DefEdit))
					_defEdit.add(col);
		}
		return _defEdit;
	}

	/**
	 * 列表需要显示的字段:明细字段为空时,取前两个显示字段
	 * 
	 * @throws Exception
	 */
	public Columns ListMi() throws Exception {
		if (_listMi == null) {
			_listMi = new Columns();
			for (Column col : Columns) {
				// Takes columns flagged as list detail plus the display key, status column and
				// system columns.
				if (col.IsListMi() || (DispKey == col.ID || StatusColId == col.ID || Const.SYSCOL.contains(col.ColumnName))) {
					_listMi.Add(col);
				}
			}
			if (_listMi.getCount() == 0) {
				int x = 0;
				for (Column col : Columns) {
					if (col.IsListDisp()) {
						col.AddPermis(PermisType.ListMi);
						_listMi.Add(col);
						// Fallback adds at most two list-display columns: the first match leaves x
						// at 1 without breaking, the second sees 1 > 0 and stops, and each gains
						// the ListMi permission.
						if (x++ > 0)
							break;
					}
				}
			}
		}
		return _listMi;
	}

	/** 设置排序 */
	public void setOrderBy(LinkedHashMap<Column, String> value) {
		// Replaces the cached order, so the next GetOrderBy uses it instead of SortCol.
		_orderBy = value;
	}

	public boolean HasAct(ActionType act) {
		// Bit test on the action mask, e.g. ActionType_2 = 5 and act.Int = 4 gives 4 > 0, true.
		return (ActionType_2 & act.Int) > 0;
	}

	public boolean InOutView() {
		// The appended comma stops a name such as "BusP" from matching as a prefix of "BusPIn".
		return TableName != null && ("BusIn,BusOut,BusPIn,BusPOut,").contains(TableName + ",");
	}

	public boolean IsStyleMode() {
		// These mode checks call ColSkuId, which runs ColLoad on first use and needs Columns set.
		return IsMatrix() && ColSkuId().equals("STYLEID");
	}

	public boolean IsMatGrpMode() {
		return IsMatrix() && ColSkuId().equals("MATGID");
	}

	public boolean IsSkuMode() {
		return IsMatrix() && ColSkuId().equals("SKUID");
	}

	public boolean IsMatMode() {
		return IsMatrix() && ColSkuId().equals("MATID");
	}

	public boolean IsMatrixMode() {
		return IsStyleMode() || IsMatGrpMode();
	}

	public String AliasName() {
		// When names differ the result is "REAL ALIAS", usable directly in a FROM clause.
		return TableName.equals(RealTable) ? RealTable : RealTable + " " + TableName;
	}

	/** 界面生成时绑定全局对象用 */
	public Object Tag() {
		return ID;
	}

	/** 根据ID获取字段 */
	public Column GetById(int columnID) {
		return Columns.get(columnID);
	}

	/** 根据索引获取字段 */
	public Column GetByIndex(int index) {
		// Walks the column order; returns null when index is negative or past the end.
		Column col = null;
		int i = 0;
		for (Column column : Columns) {
			if (index == i++) {
				col = column;
				break;
			}
		}
		return col;
	}

	/** 根据FullName获取 */
	public Column GetByFullName(String fullName) {
		Column col = null;
		for (Column column : Columns) {
			if (column.FullName.equals(fullName)) {
				col = column;
				break;
			}
		}
		return col;
	}

	/** 根据显示名称获取 */
	public Column GetByDisp(String dispName) {
		Column col = null;
		for (Column column : Columns) {
			if (column.DispName.equals(dispName)) {
				col = column;
				break;
			}
		}
		return col;
	}

	/** 主表 */
	public String MainTable() {
		return mainTable;
	}

	/** 主表 */
	public void setMainTable(String value) {
		mainTable = value;
	}

	public Table LoadColumns() {
		return this;
	}

	public boolean CanSearch() {
		return HasAct(ActionType.Search);
	}

	public boolean CanInsert() {
		return HasAct(ActionType.Insert);
	}

	public boolean CanUpdate() {
		return HasAct(ActionType.Update);
	}

	public boolean CanAnti() {
		return canAnti;
	}

	public void ClearView() {
	}

	public boolean ShowTypes(ShowType e) {
		return (ShowType_2 & e.Int) > 0;
	}

	public boolean ShowTypes(Object e) {
		return (ShowType_2 & Func.ConvertInt(e)) > 0;
	}

	public boolean HasIsDel() {
		return Columns.Contains("ISDEL");
	}

	public boolean HasFPrice() {
		if (!_hasFPriceFlag) {
			// Computed once, but the Saved check below runs on every call and forces false for the
			// two named procedures.
			_hasFPrice = Columns.get("FPrice") != null && get("FPrice").PermisType_2 > 0;
			_hasFPriceFlag = true;
		}
		if (this.Saved.equals("Func_DtQtyOut") || this.Saved.equals("Func_DtQtyIn")) {
			_hasFPrice = false;
		}
		return _hasFPrice;
	}

	public boolean HasDefLast() {
		if (!_hasDefLastFlag) {
			for (Column col : Columns) {
				if (col.HasPermis(PermisType.DefLast)) {
					_hasDefLast = true;
				}
			}
			_hasDefLastFlag = true;
		}
		return _hasDefLast;
	}

	public String FilterDel() {
		// Passing @IsDel = 2 makes the predicate true, turning the deleted-row filter off.
		return HasIsDel() ? " AND (M.IsDel = @IsDel OR @IsDel=2)" : "";
	}

	/** 表格式录单 */
	public boolean IsMatrix() {
		return (ShowType_2 & ShowType.Matrix.Int) > 0;
	}

	/** 挂名 */
	public boolean IsMasterCode() {
		return (ShowType_2 & ShowType.MasterCode.Int) > 0;
	}

	public boolean ContainsName(String fieldName) {
		return Columns.Contains(fieldName);
	}

	public void Create() {

	}

	/** 状态列 */
	public Column StatusColumn() {
		// Returns whatever Columns.get gives for StatusColId, including for 0.
		return Columns.get(StatusColId);
	}

	/** 状态字段字符 */
	public String StatusColumnName() {
		String name = Columns.get(StatusColId).ColumnName;
		if (name.contains(";")) {
			// Takes the part after the semicolon, e.g. "A;B" gives "B".
			name = Func.Split(name, ";")[1];
		}
		return name;
	}

	/** 状态显示名称 */
	public String GetStatusName(int val) throws Exception {
		// A value of 0 is looked up as status 1.
		if (val == 0)
			val = 1;
		StatusDt sd = StatusColumn().Status().Children.GetByVal(val);
		return sd != null ? sd.StatusName : "";
	}

	/** 有状态字段 */
	public boolean StatusLimit() {
		// Requires a status column that is neither a temporary SQL column nor a two-part name
		// containing a semicolon.
		return StatusColId != 0 && SubmitLimit && !StatusColumn().TmpSql() && !StatusColumn().ColumnName.contains(";");
	}

	/** 状态显示颜色 */
	public int GetStatusColor(int val) throws Exception {
		if (val == 0)
			val = 1;
		StatusDt sd = StatusColumn().Status().Children.GetByVal(val);
		// Fallback colour value when no status entry matches.
		return sd != null ? sd.StatusColor : -16777216;
	}

	/** 提交的状态 */
	public int SubmitValue() throws Exception {
		if (_submitValue == 0) {
			// Uses the status entry at StatusDtId, or Integer.MAX_VALUE when the status list lacks
			// it.
			if (StatusColumn().Status().Children.Contains(StatusDtId))
				_submitValue = StatusColumn().Status().Children.get(StatusDtId).StatusValue;
			else
				_submitValue = Integer.MAX_VALUE;
		}
		return _submitValue;
	}

	/** 提交的状态前的状态 */
	public int SubmitLast() throws Exception {
		if (_submitLast == 0) {
			// Keeps the last value seen before the submit value; if none matches it ends at the
			// last entry, and if the first entry matches it stays 0 and is recomputed next call.
			for (StatusDt st : StatusColumn().Status().Children) {
				if (SubmitValue() != st.StatusValue)
					_submitLast = st.StatusValue;
				else
					break;
			}
		}
		return _submitLast;
	}

	public String UpdateSQL() {
		// Example: with both audit columns and user 7 this gives "update REAL set
		// MODIFYID=7,MODIFYTIME=sysdate where id=v_id;" plus CRLF, using v_id from the surrounding
		// procedure; with neither it stays empty.
		if (_updateSQL == null) {
			_updateSQL = "";
			if (ContainsName("MODIFYID")) {
				_updateSQL += "MODIFYID=" + FormBase.UserId;
			}
			if (ContainsName("MODIFYTIME")) {
				_updateSQL += (_updateSQL.length() > 0 ? "," : "") + "MODIFYTIME=sysdate";
			}
			if (_updateSQL.length() > 0) {
				_updateSQL = Func.Format("update {0} set {1} where id=v_id;\r\n", RealTable, _updateSQL);
			}
		}
		return _updateSQL;
	}

	/** 获取明细列 */
	public Column SubItem() {
		// When no column has the SubItem input type, a new Column with SortId Integer.MAX_VALUE is
		// cached, so the result is never null.
		if (_subItem == null) {
			_subItem = new Column();
			_subItem.SortId = Integer.MAX_VALUE;
			for (Column c : Columns) {
				if (c.InputType_2 == InputType.SubItem) {
					_subItem = c;
					break;
				}
			}
		}
		return _subItem;
	}

	/** 主表名称+描述 */
	public String FullName() {
		return TableName + " - " + DispName;
	}

	/** 是否含有单据作废 */
	public boolean HasIsAnti() {
		return ContainsName("IsAnti");
	}

	/** 重置权限 */
	public void ResetPermis() throws Exception {
		for (Column col : Columns) {
			// Restores each column's and detail table's original settings, undoing SetSubTable and
			// per-column permission changes.
			col.PermisType_2 = col.PermisType_Orig;
		}
		for (SubTable sub : SubTables()) {
			sub.NotSave = sub.NotSave_Orig;
		}
	}

	/** 设置明细表 */
	public void SetSubTable(boolean notSave) throws Exception {
		for (SubTable sub : SubTables()) {
			sub.NotSave = notSave;
		}
	}

	/** 需要录入唯一码 */
	public String InsertMS() {
		// Only emitted when IsMS() holds; {0} names the base of the "ms" table, using BUSBATCH
		// itself and otherwise RealTable.
		return (this.IsMasterCode() && FormBase.FM.GetSysFlg(4051)) ? Func.Format("--记录唯一码beg\r\n" + //
				"if v_isms=1 then\r\n" + //
				"if abs(v_qty)!=1 then\r\n" + //
				"    geterr('唯一码扫入数量必须是正负【1】！');\r\n" + //
				"end if;\r\n" + //
				"if v_qty=1 then\r\n" + //
				"    insert into {0}ms(id,cid,masterid,mastercode,skuid,dtid)\r\n" + //
				"    values(Get_Seq('{0}ms'),v_cid,v_masterid,v_sku,v_skuid,v_id);\r\n" + //
				"else\r\n" + //
				"    select count(1) into v_cnt from {0}ms where masterid=v_masterid and mastercode=v_sku;\r\n" + //
				"    if v_cnt=0 then\r\n" + //
				"        geterr('唯一码不存在，不能冲掉！');\r\n" + //
				"    end if;\r\n" + //
				"    delete from {0}ms where masterid=v_masterid and mastercode=v_sku;\r\n" + //
				"end if;\r\n" + //
				"end if;\r\n" + //
				"--记录唯一码end\"", TableName.equals("BUSBATCH") ? TableName : RealTable) : "";
	}

	/**
	 * 后置处理过程
	 */
	public String ExecSaved(boolean isadd) {
		return ExecSaved(isadd ? 1 : 0);
	}

	/**
	 * 后置处理过程
	 */
	public String ExecSaved(int isadd) {
		// Saved "P:2" gives "P(v_id, 7, 1);" for user 7 on insert; plain "P" gives "P(v_id, 1);";
		// empty Saved gives "".
		return !Func.IsNullOrEmpty(Saved) ? (Saved.endsWith(":2")
				? Func.Format("{0}(v_id, {1}, {2});", Saved.replace(":2", ""), FormBase.UserId, isadd)
				: Func.Format("{0}(v_id, {1});", Saved, isadd)) : "";
	}

	// 预设字段
	/** 获取明细表主键 */
	public String ColID() {
		// If no column qualifies, _colID stays null and ColLoad reruns on every call.
		if (_colID == null) {
			ColLoad();
		}
		return _colID;
	}

	/** 获取数量字段名称 */
	public String ColQty() {
		if (_colQty == null) {
			ColLoad();
		}
		return _colQty;
	}

	/** 获取SkuId */
	public String ColSkuId() {
		if (_colSkuId == null) {
			ColLoad();
		}
		return _colSkuId;
	}

	/** 取得预设字段 */
	void ColLoad() {
		// First passes take the first match each; fallbacks guarantee _colQty and _colSkuId are
		// non-null afterwards.
		for (Column c : Columns) {
			if (c.Memo.equals("ID") && c.IsInsertEdit()) {
				_colID = c.ColumnName;
				break;
			}
		}
		for (Column c : Columns) {
			if (c.ColumnName.startsWith("QTY") && (c.IsListEdit() || c.ProcCheck())) {
				_colQty = c.ColumnName;
				break;
			}
		}
		for (Column c : Columns) {
			if ((c.ColumnName.equals("SKUID") && c.FkId == 297) || c.ColumnName.equals("MATID")) {
				_colSkuId = c.ColumnName;
				break;
			}
		}
		if (_colQty == null) {
			_colQty = "QTY";
		}
		if (_colSkuId == null) {
			// This loop has no break, so the last STYLEID or MATGID column in order wins.
			for (Column c : Columns) {
				if (c.ColumnName.equals("STYLEID") || c.ColumnName.equals("MATGID")) {
					_colSkuId = c.ColumnName;
				}
			}
			if (_colSkuId == null) {
				_colSkuId = "";
			}
		}
	}

	public void AddColumns(Column col) throws Exception {
		// Links the column back to this table before adding it.
		col.Table = this;
		col.TableId = this.ID;
		Columns.Add(col);
	}

	/** 返回内连接加上子表过滤条件 */
	public String[] InnerJoinFilter() throws Exception {
		// Each inner-joined foreign table with a DataFilter adds an alias; e.g. column M.SUPID to
		// table SUP with filter "SUP.ISDEL=0" adds ", SUPPLIER t1" and " AND M.SUPID=t1.ID(+) AND
		// t1.ISDEL=0 ".
		String tabs = "", filter = "";
		int i = 0;
		for (Column col : Columns) {
			String fk = col.FullName;
			if (col.IsForeign() && col.JoinType_2 == JoinType.INNER_JOIN) {
				Table fkt = col.ForeignTable();
				if (!Func.IsNullOrEmpty(fkt.DataFilter)) {
					i++;
					tabs += ", " + fkt.RealTable + " t" + i;
					filter += Func.Format(" AND {0}=t{1}.ID(+) AND {2} ", fk, i,
							fkt.DataFilter.toUpperCase().replace(fkt.TableName, "t" + i));
				}
			}
		}
		return new String[] { tabs, filter };
	}

	/**
	 * 获取表的短信配置数据集(缓存2小时)
	 * 
	 * @throws Exception
	 */
	public DataTable GetSmsData(ActionType act) throws Exception {
		// Example: table 12 with act.Int 4 gives key 1200004.
		int key = ID * 100000 + act.Int;
		// The whole cache for all tables is dropped once it is two hours old.
		if (SMSData == null || DateTime.Now().Subtract(SMSDataTime).TotalHours >= 2) {
			SMSData = new HashMap<Integer, DataTable>();
			SMSDataTime = DateTime.Now();
		}
		if (!SMSData.containsKey(key)) {
			SMSData.put(key, FormBase.DB.ExecuteDataSet("GetSmsTrig", ID, FormBase.CID, act.Int).opt(0));
		}
		return SMSData.get(key);
	}

	/**
	 * 对多个ID批量触发消息
	 * 
	 * @throws Exception
	 */
	public void SmsTrig(ActionType act, String prm) throws Exception {
		// Checks that the action has triggers before splitting the ID list; entries not converting
		// to a positive int are skipped.
		if (HasSms() && GetSmsData(act).Count() > 0) {
			for (String id : Func.Split(prm)) {
				if (Func.ConvertInt(id) > 0) {
					SmsTrig(act, Func.ConvertInt(id));
				}
			}
		}
	}

	/**
	 * 对单个ID触发消息
	 */
	public void SmsTrig(ActionType act, int prm) {
		// Runs each trigger procedure for the ID, sends the returned ID list, and logs failures
		// instead of throwing.
		try {
			if (HasSms()) {
				DataTable dtTrig = this.GetSmsData(act);
				for (DataRow dr : dtTrig) {
					String ids = FormBase.DB.ExecuteScalar(dr.get("TrigProc"), prm, dr.getInt("ID"));
					// An empty result, or one with only trailing commas, sends nothing.
					if (Func.IsNull(Func.TrimEnd(ids, ","))) {
						continue;
					}
					String err = FormBase.DB.PostHttp("SmsSends", ids).scale;
					if (!Func.IsNull(err))
						Func.UI.Logger(1298, DispName + "触发消息", err);
				}
			}
		} catch (Exception ex) {
			Func.UI.Logger(1298, DispName + "触发消息", ex.getMessage());
		}
	}

	public static void OnRefresh() {
		// Clears static caches only; per-instance fields such as hasFlow are not reset.
		Table.hasOrder = false;
		Table.hasSms = false;
		Table.hasOrderFlag = false;
		Table.hasSmsFlag = false;
		Table.SMSData = null;
	}

	public static boolean HasSms() throws Exception {
		// A failing query throws before the flag is set, so the check is retried next call.
		if (!hasSmsFlag) {
			hasSms = Func.ConvertFlg(FormBase.DB.ExecuteScalar("HasMod", FormBase.UserId, 401));
			hasSmsFlag = true;
		}
		return hasSms;
	}

	/** 是否含有审批流程 */
	public boolean HasFlow() {
		if (!hasFlowFlag) {
			try {
				// The flag is set before the query, so a failure caches false until the object is
				// rebuilt.
				hasFlowFlag = true;
				hasFlow = Func.ConvertFlg(FormBase.DB.ExecuteScalarStr("select count(1) from FLOWTABLE where tableid=:1 and cid=:2",
						ID, FormBase.CID));
			} catch (Exception ex) {
				hasFlow = false;
			}
		}
		return hasFlow;
	}

	public static boolean HasOrder() {
		if (!hasOrderFlag) {
			try {
				// An exception leaves hasOrder at its previous value and still marks it checked.
				hasOrder = Func.ConvertFlg(FormBase.DB.ExecuteScalar("HasModApp", FormBase.UserId, 932));
			} catch (Exception e) {
			}
			hasOrderFlag = true;
		}
		return hasOrder;
	}

	public String[] CreateSQL() {
		if (_createSQL == null) {
			// Returns a column list and a value list, each ending in a comma, for an INSERT; names
			// ending in ID get the user id and names ending in TIME get sysdate.
			String ins = !this.HasCID() ? "" : "CID,";
			String val = !this.HasCID() ? "" : FormBase.CID + ",";
			for (FieldType ft : FieldType.values()) {
				String name = ft.toString();
				if (!this.ContainsName(name))
					continue;
				if (name.endsWith("ID")) {
					ins += name + ",";
					val += FormBase.UserId + ",";
				} else if (name.endsWith("TIME")) {
					ins += name + ",";
					val += "sysdate,";
				}
			}
			_createSQL = new String[] { ins, val };
		}
		return _createSQL;
	}

	public String ModifySQL() {
		// Keeps the trailing comma so callers can append further assignments.
		if (_modifySQL == null) {
			_modifySQL = "";
			for (FieldType ft : FieldType.values()) {
				String name = ft.toString();
				if (!this.ContainsName(name))
					continue;
				if (name.equals("MODIFYID")) {
					_modifySQL += name + "=" + FormBase.UserId + ",";
				} else if (name.equals("MODIFYTIME")) {
					_modifySQL += name + "=" + "sysdate,";
				}
			}
		}
		return _modifySQL;
	}

	/** 所有明细 */
	public SubTables SubTables() throws Exception {
		if (_subTables == null) {
			// Loaded once per table from its ID.
			_subTables = new SubTables(ID);
		}
		return _subTables;
	}

	/** 是否为视图结果集 */
	public boolean IsView() {
		// View-ness is decided only by the RealTable suffix.
		return this.RealTable.endsWith("VIEW");
	}

	/** 视图是否有过滤条件 */
	public String ViewFilter() {
		return this.IsView() && !Func.IsNull(this.DataFilter) ? " AND " + this.DataFilter : "";
	}

	/**
	 * 是否为自定义统计表
	 */
	public boolean IsBICustom() {
		// SortCol holding "99" marks a custom statistics table.
		return "99".equals(this.SortCol);
	}

	/** 自定义报表 */
	public boolean IsRpt() {
		// Excludes RPTBI tables from the RPT prefix match.
		return this.TableName.startsWith("RPT") && !this.TableName.startsWith("RPTBI");
	}

	/** 是否含有批量改变明细的选项 */
	public boolean IsMassList() {
		// Memo "MASS" enables this as well as membership in the SYSMASS list.
		return Const.SYSMASS.contains(this.ID) || Memo.equals("MASS");
	}

	/** 是否有启用主档对照 */
	public boolean IsMS() {
		return this.IsMasterCode() && FormBase.FM.GetSysFlg(4051);
	}

	/** 是否款式明细 */
	public boolean IsDtStyle() {
		// Decided only by the RealTable suffix.
		return this.RealTable.endsWith("DTSTYLE");
	}
}
