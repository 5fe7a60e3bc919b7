/*
 * Holds Oracle PL/SQL, SQL and SQL*Loader text as string constants, with no methods, so all work
 * happens in the database once a template's numbered placeholders such as {0} are replaced with
 * table names, column names or code fragments and its bind variables (:p1, :p2, ...) are supplied.
 * Some templates are complete blocks. Others, such as SKUADD, MATADD, RATSTYLEADD, INSERTMS and
 * IMPSKU, have no DECLARE of their own. They use variables such as v_xml, v_id, v_isms or v_cnt
 * that the enclosing block must declare. Results come back through out binds named r_out or
 * r_out1.
 */
package veltefen.common;

/**
 * Every member is a static String. SKUADD, SKUADD2, STYLEADD, SCANSKU, SCANMAT, RATSTYLEADD and
 * MSSCAN are not final, unlike the rest.
 */
public class TSQL {
  
  /**
   * {0} becomes the declaration section and {1} the statements. For example, {0}='v_id
   * number(10);' and {1}='v_id := 1;' give a complete anonymous block.
   */
  public static final String ORCL = "DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;";
  
  /**
   * :p1 is an id list that getsplit turns into rows. Each id runs {0} behind its own savepoint, so
   * a failure undoes only that id and the loop goes on. substr(SQLERRM,12,100) drops the
   * 11-character 'ORA-nnnnn: ' prefix. {0} should set v_doc and v_act so the error line names the
   * item. {1} runs once after the loop. :r_out stays null when no id failed.
   */
  public static final String BATCH = "declare \r\n"
      + "v_ids clob;\r\n"
      + "v_err clob;\r\n"
      + "v_id number(10);\r\n"
      + "v_doc nvarchar2(100);\r\n"
      + "v_act nvarchar2(100);\r\n"
      + "v_status number(10);\r\n"
      + "v_isdel number(1);\r\n"
      + "begin\r\n"
      + "v_ids := :p1;\r\n"
      + "for g in (select id from table(getsplit(v_ids))) loop\r\n"
      + "BEGIN\r\n"
      + "    savepoint a;\r\n"
      + "    {0}\r\n"
      + "EXCEPTION\r\n"
      + "   WHEN OTHERS THEN\r\n"
      + "rollback to a;\r\n"
      + "v_err := v_err || v_doc || v_act || substr(SQLERRM,12,100) || chr(13) || chr(10);\r\n"
      + "END;\r\n"
      + "end loop;\r\n"
      + "{1} --父表SAVE\r\n"
      + ":r_out := v_err;\r\n"
      + "end;";
  
  /**
   * Only the id list is bound, as :1 through USING. The table name {0} is spliced into the dynamic
   * text. There is no per-id handler, so one failure aborts the whole block. The empty string
   * given to :r_out is null in Oracle.
   */
  public static final String BATCHDELETE = "declare \r\n"
      + "v_sql clob;\r\n"
      + "v_ids clob;\r\n"
      + "begin\r\n"
      + "v_ids := :p1;\r\n"
      + "v_sql :='delete from {0} where id in (select id from table(getsplit(:1)))';\r\n"
      + "execute immediate v_sql using v_ids;\r\n"
      + "{1} --父表SAVE\r\n"
      + ":r_out := '';\r\n"
      + "end;";

  /**
   * Deletes the {0}ms rows whose dtid is in the list before the {0} rows with those ids. Both
   * statements bind the same v_ids.
   */
  public static final String BATCHDELETE2 = "declare \r\n"
      + " v_sql clob;\r\n"
      + " v_ids clob;\r\n"
      + " begin\r\n"
      + " v_ids := :p1;\r\n"
      + " v_sql :='delete from {0}ms where dtid in (select id from table(getsplit(:1)))';\r\n"
      + " execute immediate v_sql using v_ids;\r\n"
      + " v_sql :='delete from {0} where id in (select id from table(getsplit(:1)))';\r\n"
      + " execute immediate v_sql using v_ids;\r\n"
      + " {1} --父表SAVE\r\n"
      + " :r_out := '';\r\n"
      + " end;";

  /**
   * :p1 and :p2 fill v_id and v_emit for {0}. On failure the work is rolled back to the savepoint
   * and the error text gets the last three characters of SQLCODE appended. For example, SQLCODE
   * -20001 adds '001'. On success :r_out is null.
   */
  public static final String SUBMIT = "declare\r\n"
      + "v_emit  varchar2(255);\r\n"
      + "v_err   varchar2(512);\r\n"
      + "v_id    number(10);\r\n"
      + "begin\r\n"
      + "v_id := :p1;\r\n"
      + "v_emit := :p2;\r\n"
      + "begin\r\n"
      + "    savepoint a;\r\n"
      + "    {0}      \r\n"
      + "EXCEPTION\r\n"
      + "    WHEN OTHERS THEN\r\n"
      + "    rollback to a;\r\n"
      + "    v_err := SQLERRM || substr(SQLCODE,-3);\r\n"
      + "end;\r\n"
      + ":r_out := v_err;\r\n"
      + "end;";

  /**
   * Fragment that needs v_isms, v_qty, v_cid, v_masterid, v_sku, v_skuid, v_id and v_cnt from the
   * enclosing block. When v_isms=1, v_qty must be exactly 1 or -1. 1 records the scanned unique
   * code in {0}ms. -1 requires an existing code for that master and then deletes every matching
   * row.
   */
  public static final String INSERTMS = "--记录唯一码beg\r\n"
      + "if v_isms=1 then\r\n"
      + "if abs(v_qty)!=1 then\r\n"
      + "    geterr('唯一码扫入数量必须是正负【1】！');\r\n"
      + "end if;\r\n"
      + "if v_qty=1 then\r\n"
      + "    insert into {0}ms(id,cid,masterid,mastercode,skuid,dtid)\r\n"
      + "    values(Get_Seq('{0}ms'),v_cid,v_masterid,v_sku,v_skuid,v_id);\r\n"
      + "else\r\n"
      + "    select count(1) into v_cnt from {0}ms where masterid=v_masterid and mastercode=v_sku;\r\n"
      + "    if v_cnt=0 then\r\n"
      + "        geterr('唯一码不存在，不能冲掉！');\r\n"
      + "    end if;\r\n"
      + "    delete from {0}ms where masterid=v_masterid and mastercode=v_sku;\r\n"
      + "end if;\r\n"
      + "end if;\r\n"
      + "--记录唯一码end\"";

  /**
   * :p1 is XML of the form <T><R><S>skuid</S><Q>qty</Q></R>...</T>. nvl(max(id),0) yields 0 when
   * no detail row matches, which selects the insert branch. For example, two R rows for the same
   * sku with Q 2 then 3 insert 2, then update the row to 5. :r_out returns the last row touched.
   */
  public static String SKUADD = "v_xml:= xmlType.createXML(:p1);\r\n"
      + "for g in (select extractvalue(VALUE(t), 'R/S') skuid,extractvalue(VALUE(t), 'R/Q') qty \r\n"
      + "FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
      + "checkbrand('',g.skuid,{9});\r\n"
      + "select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid;\r\n"
      + "if v_id=0 then\r\n"
      + "    v_id := Get_Seq('{0}');\r\n"
      + "    insert into {0}(id,cid,masterid,{6},{7})\r\n"
      + "    values(v_id, {1}, {2}, g.skuid, g.qty);\r\n"
      + "    {3}\r\n"
      + "else\r\n"
      + "    update {0} set {7}={7}+g.qty where id=v_id;\r\n"
      + "    {4}\r\n"
      + "end if;\r\n"
      + "end loop;\r\n"
      + "--{8}\r\n"
      + "{5}\r\n"
      + ":r_out := v_id;";

  /**
   * Same input as SKUADD, but every R row inserts a new detail row. The same sku twice with 2 and
   * 3 gives two rows, and {4} is not used.
   */
  public static String SKUADD2 = "v_xml:= xmlType.createXML(:p1);\r\n"
      + "for g in (select extractvalue(VALUE(t), 'R/S') skuid,extractvalue(VALUE(t), 'R/Q') qty \r\n"
      + "FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
      + "checkbrand('',g.skuid,{9});\r\n"
      + "v_id := Get_Seq('{0}');\r\n"
      + "insert into {0}(id,cid,masterid,{6},{7})\r\n"
      + "values(v_id, {1}, {2}, g.skuid, g.qty);\r\n"
      + "{3}\r\n"
      + "end loop;\r\n"
      + "--{8}\r\n"
      + "{5}\r\n"
      + ":r_out := v_id;";
  
  // 如果明细中没有的删除，skuid改造样式
  public static String STYLEADD = "v_xml:= xmlType.createXML(:p1);\r\n"
      + "for g in (select extractvalue(VALUE(t), 'R/S') skuid,extractvalue(VALUE(t), 'R/Q') qty \r\n"
      + "FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
      + "checkbrand('',g.skuid,{9});\r\n"
      + "select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid;\r\n"
      + "if v_id=0 then\r\n"
      + "    v_id := Get_Seq('{0}');\r\n"
      + "    insert into {0}(id,cid,masterid,{6},{7})\r\n"
      + "    values(v_id, {1}, {2}, g.skuid, g.qty);\r\n"
      + "    {3}\r\n"
      + "else\r\n"
      + "    update {0} set {7}=g.qty where id=v_id;\r\n"
      + "    {4}\r\n"
      + "end if;\r\n"
      + "end loop;\r\n"
      + "delete from {0} where masterid={2} and {6} in (select id from defsku where styleId='{8}' and id not in (select extractvalue(VALUE(t), 'R/S') id FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t));\r\n"
      + "{5}\r\n"
      + ":r_out := v_id;";

  /**
   * SKUADD with material ids read from R/S into g.matid and no checkbrand call. Repeated materials
   * add their quantities into one row.
   */
  public static final String MATADD = "v_xml:= xmlType.createXML(:p1);\r\n"
	  + "for g in (select extractvalue(VALUE(t), 'R/S') matid,extractvalue(VALUE(t), 'R/Q') qty \r\n"
	  + "FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
	  + "select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.matid;\r\n"
	  + "if v_id=0 then\r\n"
  	  + "    v_id := Get_Seq('{0}');\r\n"
	  + "    insert into {0}(id,cid,masterid,{6},{7})\r\n"
	  + "    values(v_id, {1}, {2}, g.matid, g.qty);\r\n"
	  + "    {3}\r\n"
	  + "else\r\n"
	  + "    update {0} set {7}={7}+g.qty where id=v_id;\r\n"
	  + "    {4}\r\n"
	  + "end if;\r\n"
  	  + "end loop;\r\n"
  	  + "--{8}\r\n"
      + "{5}\r\n"
      + ":r_out := v_id;";

  /**
   * :p1..:p4 are the scanned code, quantity, user and master id. If getskuid fails, GetStyle is
   * tried and geterr re-raises only when that also yields null. A code that names a style
   * therefore leaves v_skuid null and writes nothing. v_msscan becomes 1 when {0} is not
   * TMPRETAILDT, the code is not itself a unique code, its style has isms=1 and systable lists
   * {0}MS. Then the row is left for a separate scan. Otherwise {8} narrows the lookup, {7} can
   * force a new row and {9} runs before the update.
   */
  public static String SCANSKU = "declare\r\n"
      + "v_sku varchar2(50);v_style varchar2(50);v_userid number(10);\r\n"
      + "v_qty number(10);v_skuid number(10);v_isms number(1);v_msscan number(1);\r\n"
      + "v_masterid number(10);v_id number(10);v_id2 number(10);v_cid number(10);v_cnt number(10);\r\n"
      + "begin\r\n"
      + "v_sku:= :p1; v_qty:= :p2; v_userid := :p3; v_masterid := :p4;\r\n"
      + "begin    \r\n"
      + "v_skuid := getskuid(v_sku,v_userid,v_isms);    \r\n"
      + "exception\r\n"
      + "WHEN OTHERS THEN\r\n"
      + "v_style := GetStyle(v_sku,v_userid);\r\n"
      + "if v_style is null then\r\n"
      + "    geterr(substr(sqlerrm,12,500));          \r\n"
      + "end if;\r\n"
      + "end;\r\n"
      + "v_msscan := 0;\r\n"
      + "if nvl(v_skuid,0)>0 then\r\n"
      + "if '{0}'!='TMPRETAILDT' and nvl(v_isms,0)!=1 then\r\n"
      + "select count(1) into v_cnt from defstyle a, defsku b where a.isms=1 and a.id=b.styleid and b.id=v_skuid;\r\n"
      + "if v_cnt>0 then\r\n"
      + "select count(1) into v_cnt from systable where realtable='{0}MS';\r\n"
      + "if v_cnt>0 then\r\n"
      + "    v_msscan := 1;\r\n"
      + "end if;\r\n"
      + "end if;\r\n"
      + "end if;\r\n"
      + "if v_msscan = 0 then\r\n"
      + "select cid into v_cid from sysuser where id=v_userid;\r\n"
      + "select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {5}=v_skuid {8};\r\n"
      + "if v_id=0 or {7} then\r\n"
      + "    v_id := Get_Seq('{0}');\r\n"
      + "    insert into {0}(id,cid,masterid,{5},{6})\r\n"
      + "    values(v_id, v_cid, v_masterid, v_skuid, v_qty);\r\n"
      + "    {1}\r\n"
      + "else\r\n"
      + "    {9}\r\n"
      + "    update {0} set {6}={6}+v_qty where id=v_id;\r\n"
      + "    {2}\r\n"
      + "end if;\r\n"
      + "{3}\r\n"
      + "{4}\r\n"
      + "end if;\r\n"
      + "end if;\r\n"
      + "open :r_out1 for select v_id id, v_sku sku, v_style style, v_skuid skuid, v_msscan msscan from dual;\r\n"
      + "end;";

  /**
   * Resolves the material with getmatid, passing {7}. {3} sits between the lookup and the branch,
   * so it sees v_id before insert or update is chosen. When no material resolves, v_id is never
   * assigned and the cursor returns it as null.
   */
  public static String SCANMAT = "declare\r\n"
      + "v_mat varchar2(50);v_userid number(10);\r\n"
      + "v_qty number(14,2);v_matid number(10);\r\n"
      + "v_masterid number(10);v_id number(10);v_cid number(10);v_cnt number(10);\r\n"
      + "begin\r\n"
      + "v_mat:= :p1; v_qty:= :p2; v_userid := :p3; v_masterid := :p4;\r\n"
      + "\r\n"
      + "v_matid := getmatid(v_mat,v_userid,{7});    \r\n"
      + "\r\n"
      + "if nvl(v_matid,0)>0 then\r\n"
      + "select cid into v_cid from sysuser where id=v_userid;\r\n"
      + "select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {5}=v_matid;\r\n"
      + "{3}\r\n"
      + "if v_id=0 then\r\n"
      + "    v_id := Get_Seq('{0}');\r\n"
      + "    insert into {0}(id,cid,masterid,{5},{6})\r\n"
      + "    values(v_id, v_cid, v_masterid, v_matid, v_qty);\r\n"
      + "    {1}\r\n"
      + "else\r\n"
      + "    update {0} set {6}={6}+v_qty where id=v_id;\r\n"
      + "    {2}\r\n"
      + "end if;\r\n"
      + "{4}\r\n"
      + "end if;\r\n"
      + "open :r_out1 for select v_id id, v_mat mat from dual;\r\n"
      + "\r\n"
      + "end;";
  
  /**
   * {1} adds declarations and {0} is the staging table, which must have a row_num column. Each row
   * runs {2} behind a savepoint. A failing row is rolled back and logged in sysimportdt under its
   * row_num, and the loop goes on. With 10 rows and 2 failures the memo reports 10 total and 8
   * successful, plus 2 failed and the import id. filelog keeps the text after the last backslash,
   * so 'C:\logs\a.log' gives 'a.log'. The final DDL through execute immediate drops {5}.
   */
  public static final String IMPORT = "declare\r\n"
      + "v_id number(10);\r\n"
      + "v_cid number(10);\r\n"
      + "v_impid number(10);\r\n"
      + "v_beg timestamp;\r\n"
      + "v_cnt number(10);\r\n"
      + "v_rowno number(10);\r\n"
      + "v_rownum number(10);\r\n"
      + "v_errno number(10);\r\n"
      + "v_log nvarchar2(100);\r\n"
      + "v_filememo nvarchar2(500);\r\n"
      + "v_sqlerr nvarchar2(500);\r\n"
      + "{1}\r\n"
      + "begin\r\n"
      + "v_impid := :p1;\r\n"
      + "v_log := :p2;\r\n"
      + "v_beg := :p3;\r\n"
      + "v_rowno := 0;\r\n"
      + "v_errno := 0;\r\n"
      + "v_cid := {3};\r\n"
      + "for g in (select * from {0}) loop\r\n"
      + "BEGIN\r\n"
      + "v_rowno := v_rowno+1;\r\n"
      + "v_rownum := g.row_num;\r\n"
      + "savepoint a;\r\n"
      + "{2}\r\n"
      + "EXCEPTION\r\n"
      + "WHEN OTHERS THEN\r\n"
      + "rollback to a;\r\n"
      + "v_sqlerr := substr(SQLERRM,12,500);\r\n"
      + "    v_errno := v_errno+1;\r\n"
      + "    insert into sysimportdt(id,cid,masterid,rowno,errmsg)\r\n"
      + "    values(get_seq('sysimportdt'),v_cid,v_impid,v_rownum,v_sqlerr);\r\n"
      + "END;\r\n"
      + "end loop;\r\n"
      + "{4} --父表SAVE\r\n"
      + "commit;\r\n"
      + "v_filememo := '共有 '||v_rowno||' 条，成功 '||to_char(v_rowno-v_errno)||' 条';\r\n"
      + "if v_errno>0 then\r\n"
      + "v_filememo := v_filememo||'，失败 '||v_errno||' 条\r\n"
      + "详细失败信息打开导入记录和日志\r\n"
      + "'||v_impid;\r\n"
      + "end if;\r\n"
      + "update sysimport set status=4, endtime=sysdate, filememo=v_filememo \r\n"
      + ", filelog=substr(v_log,INSTR(v_log,'\\',-1,1)+1), filelog_path=v_log, spans=DateDiffS(systimestamp,v_beg)\r\n"
      + "where id=v_impid;\r\n"
      + "execute immediate 'drop table {5}';\r\n"
      + ":r_out := v_filememo;\r\n"
      + "end;";

  /**
   * SQL*Loader control text. {0} is appended to the INFILE path, {1} is the target table, {2} and
   * {3} are the field delimiter and enclosure, {4} is the column list and SKIP={5} skips leading
   * records. TRAILING NULLCOLS makes missing trailing fields null. BINDSIZE and READSIZE are
   * 2097152 bytes, or 2 MB.
   */
  public static final String IMPCTL = "OPTIONS(ERRORS=-1,BINDSIZE=2097152,READSIZE=2097152,SKIP={5},ROWS=50000)\r\n"
      + "LOAD DATA\r\n"
      + "INFILE '..\\Server{0}'\r\n"
      + "INSERT INTO TABLE {1}\r\n"
      + "FIELDS TERMINATED BY '{2}' \r\n"
      + "OPTIONALLY ENCLOSED BY '{3}'\r\n"
      + "TRAILING NULLCOLS \r\n"
      + "( {4} )";

  /**
   * Body for IMPORT's {2}. It needs v_masterid and variables named v_ plus the columns {4} and
   * {5}, which IMPORT's {1} must declare. For example, {4}='skuid' and {5}='qty' match on
   * skuid=v_skuid and add v_qty to qty. {6} and {7} are the insert column list and the values.
   */
  public static final String IMPSKU = "\r\n"
      + "select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {4}=v_{4};\r\n"
	  + "if v_id=0 then\r\n"
	  + "v_id := Get_Seq('{0}');\r\n"
	  + "insert into {0}(id,cid,masterid,{6})\r\n"
	  + "values(v_id, v_cid, v_masterid,{7});\r\n"
	  + "{1}\r\n"
	  + "else\r\n"
	  + "update {0} set {5}={5}+v_{5} where id=v_id;\r\n"
	  + "{2}\r\n"
	  + "end if;\r\n"
	  + "{3}";

  /**
   * {4} is a query whose rows expose an id column. Each row adds 1 to column {5} of the matching
   * material row, or inserts it with 1. An id that appears twice ends at 2. max(id) returns null
   * when nothing matches, which picks the insert branch.
   */
  public static final String IMPMAT = "declare\r\n"
      + "v_id number(10);\r\n"
  	  + "v_cid number(10);\r\n"
  	  + "v_masterid number(10);\r\n"
      + "begin\r\n"
  	  + "v_cid := :p1;\r\n"
  	  + "v_masterid := :p2;\r\n"
  	  + "for g in ({4}) loop\r\n"
	  + "select max(id) into v_id from {0} where masterid=v_masterid and matid=g.id;\r\n"
	  + "if v_id is null then\r\n"
  	  + "    v_id := Get_Seq('{0}');\r\n"
	  + "    insert into {0}(id,cid,masterid,matid,{5})\r\n"
	  + "    values(v_id, v_cid, v_masterid,g.id,1);\r\n"
	  + "    {1}\r\n"
	  + "else\r\n"
	  + "    update {0} set {5}={5}+1 where id=v_id;\r\n"
      + "    {2}\r\n"
  	  + "end if;\r\n"
      + "end loop;\r\n"
      + "{3}\r\n"
      + "end;";
  
  /**
   * Looks up one sku by id through :1. qty is a constant 1 for the caller.
   */
  public static final String SCAN = "select id,sku,stylename name,styleid, clrfname clr, sizefname sz, imgmini,1 qty from defskuview where id=:1";
  /**
   * :1 is the company id and :2 is the box code held in masterid, which is returned as sku. The
   * (+) outer joins keep the box when style, colour or ratio is missing. The ratio name fills the
   * size column.
   */
  public static final String SCANBOX = "select a.id,a.masterid sku,b.stylename name,a.styleid, c.clrfname clr, d.rationame sz, '' imgmini,1 qty from DEFBOX a, defstyle b, defclr c, DEFRATIO d where a.cid=:1 and a.MASTERID=:2 and a.styleid=b.id(+) and a.clrid=c.id(+) and a.ratid=d.id(+)";
  /**
   * Returns the style for a scanned code, either from the sku's style or, if anything in that
   * lookup fails, from GetStyle. An error is raised only when both give nothing.
   */
  public static final String SCANSTYLE = "\r\n"
	  + "    declare\r\n"
	  + "    v_sku varchar2(50);v_style varchar2(50);v_userid number(10);v_skuid number(10);v_isms number(1);\r\n"
	  + "    begin\r\n"
	  + "    v_sku:= :p1;  v_userid := :p2;\r\n"
	  + "    begin    \r\n"
      + "        v_skuid := getskuid(v_sku,v_userid,v_isms);    \r\n"
	  + "        select style into v_style from defskuv where id=v_skuid;\r\n"
      + "    exception\r\n"
      + "        WHEN OTHERS THEN\r\n"
      + "        v_style := GetStyle(v_sku,v_userid);\r\n"
      + "        if v_style is null then\r\n"
      + "            geterr(substr(sqlerrm,12,500));          \r\n"
      + "        end if;\r\n"
	  + "    end;\r\n"
	  + "    :r_out := v_style;\r\n"
      + "    end;";

  /**
   * XML rows carry colour R/C, ratio R/R and quantity R/Q for style {7}. A matching row has its
   * quantity replaced rather than added to. Pairs absent from the XML are then deleted, so the XML
   * is the full set. If red/A and blue/B exist and the XML holds only red/A with 5, red/A becomes
   * 5 and blue/B is removed.
   */
  public static String RATSTYLEADD = "\r\n    v_xml:= xmlType.createXML(:p1);\r\n" 
      + "    for g in (select extractvalue(VALUE(t), 'R/C') clrid, extractvalue(VALUE(t), 'R/R') ratid ,extractvalue(VALUE(t), 'R/Q') qty\r\n"
      + "        FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
      + "        select nvl(max(id),0) into v_id from {0} where masterid={2} and styleid={7}\r\n"
      + "             and clrid=g.clrid and ratid=g.ratid;\r\n"
      + "        if v_id=0 then\r\n"
      + "            v_id := Get_Seq('{0}');\r\n"
      + "            insert into {0}(id,cid,masterid,styleid,clrid,ratid,{6})\r\n"
      + "            values(v_id, {1}, {2}, {7}, g.clrid, g.ratid, g.qty);\r\n"
      + "            {3}\r\n"
      + "        else\r\n"
      + "            update {0} set {6}=g.qty where id=v_id;\r\n"
      + "            {4}\r\n"
      + "        end if;\r\n"
      + "    end loop;\r\n"
      + "    delete from {0} a where a.masterid={2} and a.styleid={7} and not exists (select 1 from\r\n"
      + "        (select extractvalue(VALUE(t), 'R/C') clrid,extractvalue(VALUE(t), 'R/R') ratid FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) g\r\n"
      + "        where a.clrid=g.clrid and a.ratid=g.ratid);\r\n"
      + "    {5}\r\n" 
      + "   :r_out := v_id;";
  
  /**
   * :p1..:p4 are the sku id, an XML list of codes, the quantity and the master id. cid comes from
   * the sku row. {7} can force a new detail row. Each R/C and R/D pair is stored in {3}ms against
   * the sku id, not the detail row id. :r_out returns the detail row id.
   */
  public static String MSSCAN = "declare\r\n"
      + "v_xml xmlType;v_userid number(10);\r\n"
      + "v_skuid number(10);v_masterid number(10);\r\n"
      + "v_id number(10);v_cid number(10);v_qty number(10);\r\n"
      + "begin\r\n"
      + "    v_skuid := :p1;  \r\n"
      + "    v_xml := xmlType.createXML(:p2);\r\n"
      + "    v_qty := :p3;\r\n"
      + "    v_masterid := :p4;\r\n"
      + "    select cid into v_cid from defsku where id=v_skuid;\r\n"
      + "    v_id := {8};\r\n" //如果{8}返回的ID=0，就改为根据SKU ID查找
      + "    if v_id=0 then\r\n"
      + "    \t select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {5}=v_skuid;\r\n"
      + "    end if;\r\n"
      + "    if v_id=0 or {7} then\r\n"
      + "        v_id := Get_Seq('{0}');\r\n"
      + "        insert into {0}(id,cid,masterid,{5},{6})\r\n"
      + "        values(v_id, v_cid, v_masterid, v_skuid, v_qty);\r\n"
      + "        {1}\r\n"
      + "    else\r\n"
      + "        update {0} set {6}={6}+v_qty where id=v_id;\r\n" //{6}为数量列名
      + "        {2}\r\n"
      + "    end if;\r\n"
      + "    for g in (select extractvalue(VALUE(t), 'R/C') code,extractvalue(VALUE(t), 'R/D') code2 \r\n"
      + "        FROM TABLE(xmlsequence(extract(v_xml, '/T/R'))) t) loop\r\n"
      + "        insert into {3}ms(id,cid,masterid,mastercode,mastercode2,skuid)\r\n"
      + "        values(Get_Seq('{3}ms'),v_cid,v_masterid,g.code,g.code2,v_skuid);\r\n"
      + "    end loop;\r\n"
      + "    {4}\r\n"
      + "    :r_out := v_id;\r\n"
      + "end;";
}
