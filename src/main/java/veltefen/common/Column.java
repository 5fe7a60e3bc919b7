/*
 * Holds the metadata of one table field, loaded from a DataRow, and turns it into SQL fragments
 * and UI flags. PermisType_2 and PropType_2 are integer bit masks. HasPermis, HasProp and their
 * setters read and change them, and most Is... and property accessors are built on those. Several
 * values are computed on first use and cached. Reset clears only the cascade filter and the
 * dropdown query. The foreign table, mapping column, status and status SQL stay cached. Lookups of
 * tables, statuses and system variables go through the shared FormBase.FM and FormBase.User
 * objects.
 */
package veltefen.common;

import veltefen.common.enums.AggrType;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.DateTimeFormat;
import veltefen.common.enums.FieldType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.JoinType;
import veltefen.common.enums.OrientType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.PropType;
import veltefen.common.enums.RefType;
import veltefen.common.enums.SelectType;
import veltefen.common.util.DataRow;
import veltefen.common.util.Status;
import veltefen.common.util.StatusDt;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are public and mutable. The no-argument constructor leaves them at Java defaults, except
 * LabelWidth 30 and ColSpan and RowSpan 1.
 */
public class Column {
	
	public int OrgId ;
	public int ID;
	public int TableId;
	public String ColumnName;
	public String DispName;
	public String FullName;
	public String AttribsFilter;
	public int ColId;
	/**
	 * Zero means FieldInfo has not computed it yet; once computed it holds 1 or 2.
	 */
	int _fieldInfo;
	
	public int FkId;
	/**
	 * Bit mask of PermisType.Int values; while it is negative, HasPermis and HasPermisOr report
	 * false for every flag.
	 */
	public int PermisType_2;
	public InputType InputType_2;
	public String Memo;
	public String DocNo;
	public int StatusId;
	public String Filter;
	public JoinType JoinType_2;
	public RefType RefType_2;
	public String CascadeFilter;
	/**
	 * Bit mask of PropType.Int values, read through HasProp and changed through SetProp and
	 * DelProp.
	 */
	public int PropType_2;
	public ControlType ControlType_2;
	public DataType DataType_2;
	public int Precision;
	public SelectType SelectType_2;
	public String LabelText;
	/**
	 * The constructor raises any loaded value below 30 back to 30.
	 */
	public int LabelWidth = 30;
	public String ControlText;
	public int ControlWidth;
	public DateTimeFormat DateTimeFormat_2;
	public String CustomFormat;
	public int Rows;
	public String Process;
	public int ColSpan = 1;
	public int RowSpan = 1;
	public int ColWidth;
	public String RealName;
	public String SummaryExpr;
	public AggrType AggrType_2;
	public boolean IsGroup;
	/**
	 * Snapshot of PermisType_2 as loaded, kept while PermisType_2 is changed by AddPermis or
	 * DelPermis.
	 */
	public int PermisType_Orig;
	public OrientType OrientType_2;
	public int SortId;
	public boolean IsCopy;
	
	public String SummaryXls; //汇总Excel表达式
	public String SummaryCub; //汇总Cube表达式
	
	/**
	 * Null gives an empty string. Otherwise user placeholders are replaced first, then up to four
	 * GETPARM( tokens. Each pass takes the first token and reads its code from the four characters
	 * after the parenthesis, so the token must carry them. For "A=GETPARM(0012)", pos is 2, the
	 * code is ConvertInt("0012") = 12, and every copy of "GETPARM(0012)" becomes GetSysVar(12).
	 */
	String RepCascadeFilter(String sql) {
		if (sql != null) {
			sql = FormBase.User.Replace(sql);
			for (int j = 0; j < 4; j++) {
				int pos = sql.indexOf("GETPARM(");
				if (pos < 0) break;
				int pos2 = sql.indexOf(")", pos);
				String rep = sql.substring(pos, pos2 + 1);
				int code = Func.ConvertInt(sql.substring(pos + 8, pos + 8 + 4));
				sql = sql.replace(rep, FormBase.FM.GetSysVar(code));
			}
			return sql;
		} else
			return "";
	}
    //汇总类型名称
    public String AggrTypeName() {
        // Values with Int above zero use Func.ConvertStr's text minus its first two characters;
        // zero or below falls back to "Sum".
        return AggrType_2.Int > 0 ? Func.ConvertStr(AggrType_2).substring(2)  : "Sum";
    }

    //动态查询时获得字段完整名称
    public String GetFullId(HashMap<Column,String> _sqlfk) throws Exception 
    {
    	// A FullName with ';' is a path. The part before the last ';' must name another column of
    	// the owning table, and that column's alias from _sqlfk replaces it. For "A;B" with A
    	// aliased "T1", the result is "T1.B"; an unknown "A" throws.
    	String fname = FullName;
    	if (fname.contains(";"))
    	{
    		int pos = fname.lastIndexOf(";");
    		String full = fname.substring(0, pos);
    		Column c = Table.GetByFullName(full);
    		if (c==null) Func.ThrowExp("找不到字段" + full);
    		fname = _sqlfk.get(c);
    		fname += "." + FullName.substring(pos + 1);
    	}
    	return fname;
    }

    //获得Sql查询字段名称
    public String GetFullName(HashMap<Column,String> _sqlfk) throws Exception 
    {
    	// With a null map, FullName is returned unchanged unless the TmpSql rule below applies.
    	// Single-valued foreign keys become alias.display key of the foreign table. Multi-valued
    	// foreign keys keep FullName. Mapping columns split ColumnName at the last ';': for
    	// "DeptId;Name" with DeptId aliased "T2", the result is "T2.Name".
    	String s = FullName;
    	if (_sqlfk!=null)
    	{
    		if (IsForeign())
    		{
    			if (!Multi()) s = _sqlfk.get(this) + "." + ForeignTable().DispKeyName();
    		}
    		else if (this.IsMapping())
    		{
    			int p = ColumnName.lastIndexOf((char)';');
    			String s1 = ColumnName.substring(0,p);
    			String s2 = ColumnName.substring(p + 1);
    			if (Table.Columns.get(s1)==null) Func.ThrowExp("外建字段找不到主表" + ColumnName);
    			s = _sqlfk.get(Table.Columns.get(s1)) + "." + s2;
    		}
    	}
        // Checked last, so a TmpSql column with a SummaryExpr overrides every result above.
        if (this.HasProp(PropType.TmpSql) && !Func.IsNull(this.SummaryExpr)) s = this.SummaryExpr;
        return s;
    }

    //返回完整级联的外部表查询条件
    public String AllCascadeFilter() throws Exception 
    {
    	// Built once and reused until Reset. It combines the foreign table's DataFilter, this
    	// CascadeFilter, and "<table>.IsDel=0" when the foreign table has that column.
    	if (allCF==null)
    	{
    		String delFilter = ForeignTable().HasIsDel() ? ForeignTable().TableName + ".IsDel=0" : "";
    		allCF = Func.JoinCond(ForeignTable().DataFilter, this.CascadeFilter, delFilter);
    	}
    	return allCF;
    }
    String allCF;
    String fSql;

    //获得替换值
    public String GetReplaceVal(String text) throws Exception 
    {
        // Builds a subquery selecting foreign IDs. Empty text gives only the table and cascade
        // filters. Otherwise it matches the display key with single quotes doubled, so "O'Brien"
        // becomes 'O''Brien'.
        Table FT = ForeignTable();
        return Func.IsNullOrEmpty(text) ?
            Func.Format("(SELECT ID FROM {0} WHERE {1} {2})", FT.AliasName(), FT.CIDFilter, AllCascadeFilter()) :
            Func.Format("(SELECT ID FROM {0} WHERE {1} {2} AND {3}='{4}' )", FT.AliasName(), FT.CIDFilter, AllCascadeFilter(), FT.DispKeyName(), text.replace("'", "''"));
    }
    
    //获得简单替换值
    public String GetReplaceVal(String sql, Builder builder) throws Exception 
    {
    	// Makes up to four passes so that values which themselves contain $name$ tokens are also
    	// resolved. Each pass replaces $ID$ with the builder's item ID, stops when no '$' remains,
    	// and treats every odd-indexed piece of the '$' split as a column name. For "X=$Dept$",
    	// piece 1 is "Dept". Names not found in the owning table are left in place.
    	for (int j = 0; j < 4; j++)
		{
			if (sql.contains("$ID$")) sql = sql.replace("$ID$", Func.ConvertStr(builder._ItemId));
			if (!sql.contains("$")) break;
			String[] ss = Func.Split(sql, "[$]");
			for (int i = 1; i < ss.length; i += 2)
			{
				Column col = this.Table.GetByFullName(ss[i]);
				if (col != null)
				{
					String val = builder.GetReplaceVal(col);
                    // With no value from the builder, a column pointing at the parent builder's
                    // table takes the parent's item ID. It points there by the same table ID, or
                    // by a positive FkId whose foreign table has the same RealTable.
                    if (Func.IsNullOrEmpty(val) && builder._PB != null)
                    	if (col.FkId == builder._PB.T.ID || col.FkId > 0 && col.ForeignTable().RealTable.equals(builder._PB.T.RealTable))
                    		val = Func.ConvertStr(builder._PB._ItemId);
					if (val != null) val = val.replace("'", "''");
					sql = sql.replace("$" + ss[i] + "$", val);
				}
			}
		}
        return sql;
    }

    //重置查询部分
    public void Reset() { allCF = null; fSql = null; }

    //获得外部字段查询
    public String GetForeignSql() throws Exception 
    {
        // Built once until Reset, for the foreign table's dropdown. Foreign and mapping columns
        // are skipped. Unique, letter and display-key columns always join the LIKE list, but they
        // join the select list only if they don't end in _PY and have a ColWidth or are the
        // display key. A column like "DEPTNAME" joins both lists when a column "DEPT" exists.
        if (fSql == null)
        {
            ArrayList<String> cols = new ArrayList<String>();
            ArrayList<String> like = new ArrayList<String>();
            Table T = ForeignTable();
            String[] ss = T.InnerJoinFilter();
            String DispName = "";
            for (Column col : T.Columns)
            {
            	String colName = col.ColumnName;
            	String fullName = col.FullName;
                if (col.IsForeign() || col.IsMapping()) continue;
                if (col.HasPermisOr(PermisType.Unique, PermisType.Letter) || T.DispKey == col.ID)
                {
                    if (!colName.endsWith("_PY") && (col.ColWidth > 0 || T.DispKey == col.ID)) cols.add(fullName);
                    like.add(fullName + " LIKE UPPER('%{0}%')");
                }
                else if (colName.endsWith("NAME") && T.Columns.Contains(colName.substring(0, colName.length() - 4)))
                {
                    cols.add(fullName);
                    like.add(fullName + " LIKE UPPER('%{0}%')");
                }
                if (col.ID == T.DispKey) DispName = fullName;
            }
            // The inner query holds the selected columns plus the display column if missing. The
            // outer query concatenates the selected columns with a full-width space into ID, with
            // the table-name prefix stripped, and caps rows at Const.DROP_NUM(). Each LIKE pattern
            // holds a {0} slot for search text.
            fSql = Func.Format("SELECT {6} FROM (\r\nSELECT {0} FROM {1} WHERE {2} {3} {4} {5}\r\n) where rownum<=" + Const.DROP_NUM(), 
                Func.Join(",", cols) + (cols.contains(DispName) ? "" : "," + DispName),T.AliasName()+ ss[0],
                T.CIDFilter+ss[1],  like.size() > 0 ? " AND (" + Func.Join(" OR ", like) + ")" : "",AllCascadeFilter(), T.GetOrderBy(),
                (Func.Join("||'　'||", cols) + " as ID," + DispName).replace(T.TableName + ".", ""));
        }
        return fSql;
    }
    
	/**
	 * Owning table, used by the name lookups in GetFullId, GetFullName, MappingCol and
	 * GetReplaceVal; Copy leaves it null.
	 */
	public Table Table;
    public Object Tag() { return ID; }

    public String ForeignSql(DataRow dr) { String sql = ForeignSql(""); return sql; }

    public String ForeignSql(String value) { return ""; }

    /**
     * One character per PermisType constant in declaration order: "1" when its bit is set in
     * PermisType_2, else "0".
     */
    public String PermisTypeName()
    {
        String s = "";
        for (PermisType type : PermisType.values())
            s += (PermisType_2 & type.Int) > 0 ? "1" : "0";
        return s;
    }

    /**
     * Checks DataType_2 for Status, unlike IsStatus, which checks InputType_2; decimals count only
     * with Precision 0.
     */
    public boolean IsInt() { return (DataType_2 == DataType.Status && StatusId != 0) || (DataType_2 == DataType.Decimal && Precision == 0); }

    Table foreignTable;

    /**
     * Fetched from FormBase.FM.Tables by FkId on first call and kept even across Reset; a null
     * result is retried on the next call.
     */
    public Table ForeignTable() throws Exception { 
    	if (foreignTable==null) foreignTable = FormBase.FM.Tables.get(this.FkId); return foreignTable; 
    }

    public boolean IsForeign() { return InputType_2 == InputType.ForeignKey; }

    public boolean IsFKMulti() { return InputType_2 == InputType.ForeignKey && this.HasProp(PropType.Multi); }

    public boolean IsFKSingle() { return InputType_2 == InputType.ForeignKey && !this.HasProp(PropType.Multi); } 

    /**
     * Needs ';' after index 0, so a name starting with ';' is not a mapping.
     */
    public boolean IsMapping() { return this.ColumnName.indexOf(";")>0; } 

    /**
     * True only when ColumnName exactly matches a FieldType constant name. valueOf is
     * case-sensitive, and its exception, including the one for a null name, gives false.
     */
    public boolean IsDefault()
    {
    	boolean r = false;
    	try
    	{
    		FieldType.valueOf(ColumnName);
    		r = true;
    	}
    	catch (Exception e)
    	{
    	}
        return r;
    }

    public boolean IsComboBox() { return this.IsForeign() && HasPermis(PermisType.ListEdit) && ControlType_2 == ControlType.ComboBox; }

    public boolean IsStatus() { return InputType_2 == InputType.Status && StatusId != 0; }

    public boolean IsEnum() { return InputType_2 == InputType.Enum; }

    /**
     * Rows holds the loaded TextRows value.
     */
    public boolean IsCheck() { return DataType_2 == DataType.Boolean && Rows == 1; }

    public boolean IsDocNo() { return InputType_2 == InputType.DocNo && !Func.IsNull(DocNo); }

    public boolean IsLineEnd() { return (PermisType_2 & PermisType.LineEnd.Int) > 0; }

    public boolean IsLineBeg() { return (PermisType_2 & PermisType.LineBeg.Int) > 0; }

    public boolean IsSearchDisp() { return (PermisType_2 & PermisType.SearchDisp.Int) > 0; }

    public boolean IsInsertDisp() { return (PermisType_2 & PermisType.InsertDisp.Int) > 0; }

    public boolean IsInsertEdit() { return (PermisType_2 & PermisType.InsertEdit.Int) > 0; }

    public boolean IsModifyDisp() { return (PermisType_2 & PermisType.ModifyDisp.Int) > 0; }

    public boolean IsModifyEdit() { return (PermisType_2 & PermisType.ModifyEdit.Int) > 0; }

    public boolean IsListDisp() { return (PermisType_2 & PermisType.ListDisp.Int) > 0; }

    public boolean IsListEdit() { return (PermisType_2 & PermisType.ListEdit.Int) > 0; }

    /**
     * Unique columns shown in lists also count, even without the ListMi bit.
     */
    public boolean IsListMi() { return (PermisType_2 & PermisType.ListMi.Int) > 0 || (this.IsUnique() && this.IsListDisp()); }

    public boolean IsUnique() { return (PermisType_2 & PermisType.Unique.Int) > 0; }

    public boolean IsReadOnly() { return !Func.IsNull(this.SummaryExpr); }

    public boolean IsListView() { return ControlType_2 == ControlType.ListView; }

    public boolean IsReal() { return InputType_2 != InputType.Others && InputType_2 != InputType.SubItem && InputType_2 != InputType.Custom && ControlType_2 != ControlType.Button; }

    /**
     * Subtracting only flags that are present keeps an absent flag from disturbing other bits.
     */
    public void DelProp(PropType... types) { for (PropType type : types) if (this.HasProp(type)) PropType_2 -= type.Int; }

    /**
     * All given flags must be set; with no arguments it returns true unless the mask is negative.
     */
    public boolean HasPermis(PermisType... types)
    {
        boolean r = false;
        boolean v = true;
        if (PermisType_2 >= 0)
        {
            for (PermisType t : types)
                v &= (PermisType_2 & t.Int) > 0;
            r = v;
        }
        return r;
    }

    /**
     * Any given flag suffices; with no arguments it returns false.
     */
    public boolean HasPermisOr(PermisType ... types)
    {
    	boolean r = false;
    	boolean v = false;
    	if (PermisType_2 >= 0)
        {
            for (PermisType t : types)
            	v |= (PermisType_2 & t.Int) > 0;
            r = v;
        }
        return r;
    }
    
    /**
     * While PermisType_2 is negative, HasPermis reports false, so DelPermis changes nothing and
     * AddPermis adds each value.
     */
    public void DelPermis(PermisType... types) { for (PermisType type : types) if (HasPermis(type)) PermisType_2 -= type.Int; }

    public void AddPermis(PermisType ... types) { for (PermisType type : types) if (!HasPermis(type)) PermisType_2 += type.Int; }

    /**
     * Each pair reads or writes one PropType bit through HasProp and SetProp.
     */
    public boolean Horizontal() { return HasProp(PropType.Horizontal); }
	public void setHorizontal(boolean value) { this.SetProp(PropType.Horizontal, value); }
	public boolean LabelColon() { return HasProp(PropType.LabelColon); }
	public void setLabelColon(boolean value) { this.SetProp(PropType.LabelColon, value); }
	public boolean LabelShow() { return HasProp(PropType.LabelShow); }
	public void setLabelShow(boolean value) { this.SetProp(PropType.LabelShow, value); }
	public boolean Multi() { return HasProp(PropType.Multi); }
	public void setMulti(boolean value) { this.SetProp(PropType.Multi, value); }
	public boolean TmpSql() { return HasProp(PropType.TmpSql); }
	public void setTmpSql(boolean value) { this.SetProp(PropType.TmpSql, value); }
	public boolean Required() { return HasProp(PropType.Required); }
	public void setRequired(boolean value) { SetProp(PropType.Required, value); }
	public boolean ProcAlways() { return HasProp(PropType.ProcAlways); }
	public void setProcAlways(boolean value) { SetProp(PropType.ProcAlways, value); }
	public boolean ProcCheck() { return HasProp(PropType.ProcCheck); }
	public void setProcCheck(boolean value) { SetProp(PropType.ProcCheck, value); }
	public boolean ProcClose() { return HasProp(PropType.ProcClose); }
	public void setProcClose(boolean value) { SetProp(PropType.ProcClose, value); }
	public boolean ProcSave() { return HasProp(PropType.ProcSave); }
	public void setProcSave(boolean value) { SetProp(PropType.ProcSave, value); }
	
	public boolean NoDrop() { return HasProp(PropType.NoDrop); }
	public void NoDrop(boolean value) { SetProp(PropType.NoDrop, value); }
	
	/**
	 * DocNo columns count as scan fields even without the Scan flag.
	 */
	public boolean Scan() { return HasProp(PropType.Scan) || this.IsDocNo(); }

    /**
     * Unlike HasPermis, this has no negative-mask guard; with no arguments it returns true.
     */
    public boolean HasProp(PropType... types)
    {
        boolean v = true;
        for (PropType type : types) v &= (PropType_2 & type.Int) > 0;
        return v;
    }

    /**
     * Setting ORs the bit in; clearing subtracts it only when present.
     */
    public void SetProp(PropType type, boolean value) { if (value) PropType_2 |= type.Int; else if (this.HasProp(type)) PropType_2 -= type.Int; }

    Column _mappingCol;//关联外键字段

    /**
     * Resolved once for mapping columns. "DeptId;Name" looks up DeptId in the owning table, then
     * Name in DeptId's foreign table; non-mapping columns get null.
     */
    public Column MappingCol() throws Exception
    {
        if (_mappingCol == null && IsMapping())
        {
            int p = ColumnName.lastIndexOf((char)';');
            String s1 = ColumnName.substring(0, p );
            String s2 = ColumnName.substring(p + 1 );
            _mappingCol = Table.get(s1).ForeignTable().get(s2);
        }
        return _mappingCol;
    }

    public Column SetControl(Object control) { return this; }

    public Object SetSearch() { ControlText = ""; return null; }

    public Column SetEditor() { return this; }

    public boolean IsSingleFile() { return this.ControlType_2 == ControlType.ListView && !this.Multi(); }

    public boolean IsLetter() { return HasPermis(PermisType.Letter); }

    public Column()
    {
    }

    /**
     * 构造函数
     * @param table 表对象
     * @param dr 字段数据行
     */
    public Column(Table table, DataRow dr)
    {
		// Load order matters. PropType_2 is read before the ColSpan rule, which calls Multi(), and
		// PermisType_2 before its snapshot into PermisType_Orig.
		this.Table = table;
		this.ID = Func.ConvertInt(dr.get("ID"));
		this.TableId = Func.ConvertInt(dr.get("TableId"));
		this.ColumnName = Func.ConvertStr(dr.get("ColumnName"));
		this.DispName = Func.StrConv(Func.ConvertStr(dr.get("DispName")));
		this.FullName = Func.ConvertStr(dr.get("FullName"));
		this.FkId = Func.ConvertInt(dr.get("FkId"));
		this.PermisType_2 = Func.ConvertInt(dr.get("PermisType"));
		this.InputType_2 = InputType.Set(dr.getInt("InputType"));
		this.Memo = Func.ConvertStr(dr.get("Memo"));
		this.DocNo = Func.ConvertStr(dr.get("DocNo"));
		this.StatusId = Func.ConvertInt(dr.get("StatusId"));
		this.Filter = Func.ConvertStr(dr.get("Filter"));
		this.JoinType_2 = JoinType.Set(dr.getInt("JoinType"));
		this.RefType_2 = RefType.Set(dr.getInt("RefType"));
		// Cascade filters get their placeholders replaced once, at load time, so later changes to
		// user or system values are not reflected.
		this.CascadeFilter = RepCascadeFilter(dr.get("CascadeFilter"));
		this.PropType_2 = Func.ConvertInt(dr.get("PropType"));
		this.ControlType_2 = ControlType.Set(dr.getInt("ControlType"));
		this.DataType_2 = DataType.Set(dr.getInt("DataType"));
		this.Precision = Func.ConvertInt(dr.get("Precision"));
		this.SelectType_2 = SelectType.Set(dr.getInt("SelectType"));
		this.LabelText = Func.ConvertStr(dr.get("LabelText"));
		this.LabelWidth = Func.ConvertInt(dr.get("LabelWidth"));
		if (this.LabelWidth < 30) this.LabelWidth = 30;
		this.ControlText = Func.ConvertStr(dr.get("ControlText"));
		this.ControlWidth = Func.ConvertInt(dr.get("ControlWidth"));
		this.DateTimeFormat_2 = DateTimeFormat.Set(dr.getInt("DateTimeFormat"));
		this.CustomFormat = Func.ConvertStr(dr.get("CustomFormat"));
		this.Rows = Func.ConvertInt(dr.get("TextRows"));
		this.Process = Func.ConvertStr(dr.get("Process"));
		this.ColSpan = Func.ConvertInt(dr.get("ColSpan"));
		this.RowSpan = Func.ConvertInt(dr.get("RowSpan"));
		if (this.ColSpan < 1) this.ColSpan = 1;
		if (this.RowSpan < 1) this.RowSpan = 1;
		// A single-valued Status column is forced back to one column span.
		if (this.ColSpan>1 && this.DataType_2==DataType.Status && !this.Multi()) this.ColSpan = 1;
		this.ColWidth = Func.ConvertInt(dr.get("ColWidth"));
		this.SummaryExpr = Func.ConvertStr(dr.get("SummaryExpr"));
		this.AggrType_2 = AggrType.Set(dr.getInt("AggrType"));
		this.IsGroup = Func.ConvertFlg(dr.get("IsGroup"));
		this.PermisType_Orig = this.PermisType_2;
		this.OrientType_2 = OrientType.Set(dr.getInt("OrientType"));
		this.SortId = Func.ConvertInt(dr.get("SortId"));
		this.SummaryXls = "";
		this.SummaryCub = "";
		// SummaryExpr may hold two parts split by '|'. "SUM(A)|=SUM(B1:B9)" gives SummaryCub
		// "SUM(A)" and SummaryXls "=SUM(B1:B9)".
		String[] ss = Func.Split(SummaryExpr, "[|]");
		if (ss.length>0) this.SummaryCub = ss[0];
		if (ss.length>1) this.SummaryXls = ss[1];
    }

    /**
     * 获得状态
     */
    Status _status;
    /**
     * Fetched from FormBase.FM.Statuses by StatusId on first call and then kept.
     */
    public Status Status() throws Exception  { if (_status == null) _status = FormBase.FM.Statuses.get(StatusId); return _status; }
    /// <summary>
    /// 获得状态项语句
    /// </summary>
    String _statusSql;
    /**
     * A multi-valued checkbox gives "FullName DispName". Otherwise it is a DECODE over the status
     * items: with items 1 Open and 2 Closed, FullName "T.St" and DispName "State", it gives
     * "DECODE(T.St,1,'Open',2,'Closed') State".
     */
    public String StatusSql() throws Exception
    {
        if (_statusSql == null)
        {
        	if (this.Multi() && ControlType_2==ControlType.CheckBox)
        		_statusSql = FullName + " " + DispName;
        	else
        	{
        		_statusSql = "DECODE(" + FullName;
        		for (StatusDt st : Status().Children) _statusSql += "," + st.StatusValue + ",'" + st.StatusName + "'";
        		_statusSql += ") " + DispName;
        	}
        }
        return _statusSql;
    }

    /// <summary>
    /// 获得字段信息
    /// </summary>
    public int FieldInfo() throws Exception
    {
        // Status columns get 2 when their SQL is a DECODE and 1 otherwise. Booleans get 2,
        // decimals 1, and all other types 2.
        if (_fieldInfo == 0) if (IsStatus()) _fieldInfo = StatusSql().contains("DECODE") ? 2 : 1; else if (DataType_2 == DataType.Boolean) _fieldInfo = 2; else _fieldInfo = DataType_2 == DataType.Decimal ? 1 : 2;
        return _fieldInfo;
    }

    /**
     * Short and Time have fixed patterns; every other format uses CustomFormat, or the full
     * date-time pattern when CustomFormat is empty.
     */
    public String FormatString()
    {
        String s = "yyyy-MM-dd HH:mm:ss";
        switch (this.DateTimeFormat_2)
        {
            case Short:
                s = "yyyyMMdd";
                break;
            case Time:
                s = "HH:mm:ss";
                break;
            default:
                s = Func.IsNull(this.CustomFormat) ? "yyyy-MM-dd HH:mm:ss" : this.CustomFormat;
                break;
        }
        return s;
    }

    /**
     * 拷贝字段
     * @return 本字段复制品
     */
    public Column Copy()
    {
    	// Copies the loaded settings and marks the copy with IsCopy. It does not copy Table or any
    	// cache, so the lookups that use Table need it assigned first, and caches rebuild on
    	// demand.
    	Column c = new Column();
    	c.ID = this.ID;
    	c.OrgId = this.OrgId;
    	c.ColId = this.ColId;
    	c.ColumnName = this.ColumnName;
    	c.DispName = this.DispName;
    	c.TableId = this.TableId;
    	c.FullName = this.FullName;
    	c.Memo = this.Memo;
    	c.InputType_2 = this.InputType_2;
    	c.DocNo = this.DocNo;
    	c.StatusId = this.StatusId;
    	c.Filter = this.Filter;
    	c.FkId = this.FkId;
    	c.JoinType_2 = this.JoinType_2;
    	c.RefType_2 = this.RefType_2;
    	c.CascadeFilter = this.CascadeFilter;
    	c.AttribsFilter = this.AttribsFilter;
    	c.PermisType_2 = this.PermisType_2;
    	c.PropType_2 = this.PropType_2;
    	c.ControlType_2 = this.ControlType_2;
    	c.DataType_2 = this.DataType_2;
    	c.Precision = this.Precision;
    	c.SelectType_2 = this.SelectType_2;
    	c.LabelText = this.LabelText;
    	c.LabelWidth = this.LabelWidth;
    	c.ControlText = this.ControlText;
    	c.ControlWidth = this.ControlWidth;
    	c.DateTimeFormat_2 = this.DateTimeFormat_2;
    	c.CustomFormat = this.CustomFormat;
    	c.Rows = this.Rows;
    	c.Process = this.Process;
    	c.ColSpan = this.ColSpan;
    	c.RowSpan = this.RowSpan;
    	c.ColWidth = this.ColWidth;
    	c.RealName = this.RealName;
    	c.SummaryExpr = this.SummaryExpr;
    	c.AggrType_2 = this.AggrType_2;
    	c.IsGroup = this.IsGroup;
    	c.OrientType_2 = this.OrientType_2;
    	c.SortId = this.SortId;
    	c.PermisType_Orig = this.PermisType_Orig;
    	c.SummaryCub = this.SummaryCub;
    	c.SummaryXls = this.SummaryXls;
    	c.IsCopy = true;
    	return c;
    }

    /**
     * 获得数字格式
     * @return 数字格式
     */
    public String NumberFormat()
    {
    	// An empty CustomFormat gives "0" for Precision 0 and "0.000" for Precision 3; a non-empty
    	// CustomFormat is used as is.
    	return Func.IsNullOrEmpty(CustomFormat) ? (Precision==0 ? "0":  "0." + Func.NewString("0", Precision)) : CustomFormat;
    }

    /**
     * 获得字段
     * @param s 字段名称
     * @return 字段
     */
    public String Decode(String s) throws Exception { return Decode(s, DispName); }

    /**
     * 获得字段
     * @param s 字段名称
     * @param f 输出标题
     * @return 字段查询语句
     */
    public String Decode(String s, String f) throws Exception
    {
    	// Status columns reuse StatusSql with " DispName" replaced by an AS alias. Their DECODE
    	// keeps FullName unless the column is a mapping, where it is swapped for s. Booleans map 1
    	// and 0 to Chinese yes and no. For other columns, s "T2.Name" with f "Dept" gives T2.Name
    	// AS "Dept".
    	String s1 = "\"" + f + "\"";
    	String s2;
        if (IsStatus())
        {
            s2 = StatusSql().replace(" " + DispName, " AS " + s1);
            if (IsMapping()) s2 = s2.replace("DECODE(" + FullName, "DECODE(" + s);
        }
        else if (DataType_2 == DataType.Boolean)
            s2 = "DECODE(" + s + ",1,'是',0,'否') AS " + s1;
        else
            s2 = s + " AS " + s1;
        return s2;
    }

    public String DTFMT()
    {
    	// Unlike FormatString, only Custom keeps CustomFormat; Long, Time and the rest all give
    	// "yyyyMMdd".
    	return DateTimeFormat_2 == DateTimeFormat.Custom ? CustomFormat : "yyyyMMdd";
    }

    /**
     * DateTime columns qualify with the Long format, or with a custom format longer than ten
     * characters.
     */
    public boolean IsDate() { return DataType_2 == DataType.DateTime &&  (DateTimeFormat_2 == DateTimeFormat.Long || (DateTimeFormat_2 == DateTimeFormat.Custom && CustomFormat.length() > 10)); }

    /**
     * True only for two fixed FkId values; any other FkId, including 0, gives false.
     */
    public boolean IsTag() { return FkId == 1803 || FkId == 1919; }

}
