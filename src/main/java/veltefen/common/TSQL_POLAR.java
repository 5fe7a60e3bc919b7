/*
 * Holds SQL block templates that read rows of an XML bind with xpath and unnest, and Init copies
 * them over the matching static templates in TSQL. Each template has numbered placeholders {0} to
 * {9} that callers of TSQL fill in. Init only affects TSQL text that is read after it runs, and
 * isInit makes later calls do nothing. Five TSQL fields are replaced whole, while SCANSKU and
 * SCANMAT are patched by splicing a snippet in front of their result cursor.
 */
package veltefen.common;

// PostgreSQL-style (xpath/unnest) SQL templates that replace the TSQL defaults
public class TSQL_POLAR {
  /**
   * XML rows arrive in :p1 (in MSSCAN, :p2) and are split by unnest(xpath('/T/R',v_xml)), with
   * child elements becoming loop columns. In SAVE, {0} is the select list and must yield an id
   * column. Each row gets its own savepoint, so a failing row is rolled back alone and the loop
   * goes on. The failing row is logged in tmpmsg with a fixed failure label, prefixed by column
   * {6} of table {7}. Rows that succeed leave only their id in tmpmsg, which :r_out1 returns.
   */
  public static final String
    SAVE="v_xml:= :p1; \r\n"
    + " for g in (select {0} FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " v_id := g.id; \r\n"
    + " BEGIN \r\n"
    + " savepoint a; \r\n"
    + " {1} \r\n"
    + " UPDATE {2} SET {3} WHERE ID=v_id; \r\n"
    + " {4} \r\n"
    + " insert into tmpmsg(id) values(v_id); \r\n"
    + " EXCEPTION \r\n"
    + " WHEN OTHERS THEN \r\n"
    + " \trollback to a; \r\n"
    + "     v_sqlerr := geterrm(SQLERRM,200); \r\n"
    + "     select to_char({6})||' 修改失败：'||v_sqlerr into v_sqlerr from {7}  WHERE ID=v_id; \r\n"
    + "     insert into tmpmsg(id,msg) values(v_id, v_sqlerr);    \r\n"
    + " END;  \r\n"
    + " end loop; \r\n"
    + " open :r_out1 for select * from tmpmsg; \r\n"
    + " {5}",
    SCANSKU=" \r\n"
    + " insert into tmpscan(id,sku,style,skuid,msscan) \r\n"
    + " select v_id, v_sku, v_style, v_skuid, v_msscan from dual; \r\n"
    + " open :r_out1 for select * from tmpscan; \r\n"
    + " ",
    SCANMAT=" \r\n"
    + " insert into tmpscan(id,sku) \r\n"
    + " select v_id, v_mat from dual; \r\n"
    + " open :r_out1 for select id,sku mat from tmpscan; \r\n"
    + " ",
    SKUADD="v_xml:= :p1; \r\n"
    + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
    + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " checkbrand('',g.skuid,{9}); \r\n"
    + " select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid; \r\n"
    + " if v_id=0 then \r\n"
    + "     v_id := Get_Seq('{0}'); \r\n"
    + "     insert into {0}(id,cid,masterid,{6},{7}) \r\n"
    + "     values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
    + "     {3} \r\n"
    + " else \r\n"
    + "     update {0} set {7}={7}+g.qty where id=v_id; \r\n"
    + "     {4} \r\n"
    + " end if; \r\n"
    + " end loop; \r\n"
    + " --{8} \r\n"
    + " {5} \r\n"
    + " :r_out := v_id;",
    SKUADD2="v_xml:= :p1; \r\n"
    + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
    + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " checkbrand('',g.skuid,{9}); \r\n"
    + " v_id := Get_Seq('{0}'); \r\n"
    + " insert into {0}(id,cid,masterid,{6},{7}) \r\n"
    + " values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
    + " {3} \r\n"
    + " end loop; \r\n"
    + " --{8} \r\n"
    + " {5} \r\n"
    + " :r_out := v_id;",
    STYLEADD="v_xml:= (:p1); \r\n"
    + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
    + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " checkbrand('',g.skuid,{9}); \r\n"
    + " select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid; \r\n"
    + " if v_id=0 then \r\n"
    + "     v_id := Get_Seq('{0}'); \r\n"
    + "     insert into {0}(id,cid,masterid,{6},{7}) \r\n"
    + "     values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
    + "     {3} \r\n"
    + " else \r\n"
    + "     update {0} set {7}=g.qty where id=v_id; \r\n"
    + "     {4} \r\n"
    + " end if; \r\n"
    + " end loop; \r\n"
    + " delete from {0} where masterid={2} and {6} in (select id from defsku where styleId='{8}' and id not in (select to_number(unnest(xpath('/R/S/text()',t))::text) id FROM unnest(xpath('/T/R',v_xml)) t)); \r\n"
    + " {5} \r\n"
    + " :r_out := v_id;",
    RATSTYLEADD="v_xml:= (:p1); \r\n"
    + " for g in (select to_number(unnest(xpath('/R/C/text()',t))::text) clrid  \r\n"
    + " ,to_number(unnest(xpath('/R/R/text()',t))::text) ratid ,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
    + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " select nvl(max(id),0) into v_id from {0} where masterid={2} and styleid={7} \r\n"
    + "      and clrid=g.clrid and ratid=g.ratid; \r\n"
    + " if v_id=0 then \r\n"
    + "     v_id := Get_Seq('{0}'); \r\n"
    + "     insert into {0}(id,cid,masterid,styleid,clrid,ratid,{6}) \r\n"
    + "     values(v_id, {1}, {2}, {7}, g.clrid, g.ratid, g.qty); \r\n"
    + "     {3} \r\n"
    + " else \r\n"
    + "     update {0} set {6}=g.qty where id=v_id; \r\n"
    + "     {4} \r\n"
    + " end if; \r\n"
    + " end loop; \r\n"
    + " delete from {0} a where a.masterid={2} and a.styleid={7} and not exists (select 1 from  \r\n"
    + " (select to_number(unnest(xpath('/R/C/text()',t))::text) clrid,to_number(unnest(xpath('/R/R/text()',t))::text) ratid FROM unnest(xpath('/T/R',v_xml)) t) g \r\n"
    + " where a.clrid=g.clrid and a.ratid=g.ratid); \r\n"
    + " {5} \r\n"
    + " :r_out := v_id;",
    RATADD="v_xml:= (:p1); \r\n"
    + " for g in (select to_number(unnest(xpath('/R/C/text()',t))::text) clrid  \r\n"
    + " ,to_number(unnest(xpath('/R/A/text()',t))::text) ratid ,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
    + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + " select nvl(max(id),0) into v_id from {0} where masterid={2} and styleid={7} \r\n"
    + "      and clrid=g.clrid and ratid=g.ratid; \r\n"
    + " if v_id=0 then \r\n"
    + "     v_id := Get_Seq('{0}'); \r\n"
    + "     insert into {0}(id,cid,masterid,styleid,clrid,ratid,{6}) \r\n"
    + "     values(v_id, {1}, {2}, {7}, g.clrid, g.ratid, g.qty); \r\n"
    + "     {3} \r\n"
    + " else \r\n"
    + "     update {0} set {6}={6}+g.qty where id=v_id; \r\n"
    + "     {4} \r\n"
    + " end if; \r\n"
    + " end loop; \r\n"
    + " {5} \r\n"
    + " :r_out := v_id;",
    MSSCAN="declare \r\n"
    + " v_xml xmlType;v_userid number(10); \r\n"
    + " v_skuid number(10);v_masterid number(10); \r\n"
    + " v_id number(10);v_cid number(10);v_qty number(10); \r\n"
    + " begin \r\n"
    + " v_skuid := :p1;   \r\n"
    + " v_xml := (:p2); \r\n"
    + " v_qty := :p3; \r\n"
    + " v_masterid := :p4; \r\n"
    + " select cid into v_cid from defsku where id=v_skuid; \r\n"
    + "    v_id := {8};\r\n"
    + "    if v_id=0 then\r\n"
    + "    \t select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {5}=v_skuid;\r\n"
    + "    end if;\r\n"
    + " if v_id=0 or {7} then \r\n"
    + "     v_id := Get_Seq('{0}'); \r\n"
    + "     insert into {0}(id,cid,masterid,{5},{6}) \r\n"
    + "     values(v_id, v_cid, v_masterid, v_skuid, v_qty); \r\n"
    + "     {1} \r\n"
    + " else \r\n"
    + "     update {0} set {6}={6}+v_qty where id=v_id; \r\n"
    + "     {2} \r\n"
    + " end if; \r\n"
    + " for g in (select unnest(xpath('/R/C/text()',t))::text code,unnest(xpath('/R/D/text()',t))::text code2  \r\n"
    + "     FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
    + "     insert into {3}ms(id,cid,masterid,mastercode,mastercode2,skuid) \r\n"
    + "    values(Get_Seq('{3}ms'),v_cid,v_masterid,g.code,g.code2,v_skuid); \r\n"
    + " end loop; \r\n"
    + " {4} \r\n"
    + " :r_out := v_id; \r\n"
    + " end;";
  /**
   * Guards the SCANSKU and SCANMAT splices, which a second run would apply again, because the
   * spliced text itself contains open :r_out1.
   */
  static boolean isInit;
  public static void Init(){
    if(!isInit){
      // For each row, S gives the sku id and Q the quantity; checkbrand runs with {9} before any
      // write. nvl(max(id),0) yields 0 when master {2} has no line whose column {6} holds that
      // sku. In that case a line with a Get_Seq('{0}') id is inserted and hook {3} runs; otherwise
      // quantity column {7} grows and hook {4} runs. For example, an existing quantity of 3 plus
      // Q=2 gives 5. {8} follows a line comment and has no effect; :r_out gets the last row's line
      // id.
      TSQL.SKUADD="v_xml:= :p1; \r\n"
        + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
        + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
        + " checkbrand('',g.skuid,{9}); \r\n"
        + " select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid; \r\n"
        + " if v_id=0 then \r\n"
        + "     v_id := Get_Seq('{0}'); \r\n"
        + "     insert into {0}(id,cid,masterid,{6},{7}) \r\n"
        + "     values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
        + "     {3} \r\n"
        + " else \r\n"
        + "     update {0} set {7}={7}+g.qty where id=v_id; \r\n"
        + "     {4} \r\n"
        + " end if; \r\n"
        + " end loop; \r\n"
        + " --{8} \r\n"
        + " {5} \r\n"
        + " :r_out := v_id;";
      // No lookup is made, so every row inserts a fresh line; the same sku sent twice gives two
      // lines, and hook {4} is not used.
      TSQL.SKUADD2="v_xml:= :p1; \r\n"
        + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
        + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
        + " checkbrand('',g.skuid,{9}); \r\n"
        + " v_id := Get_Seq('{0}'); \r\n"
        + " insert into {0}(id,cid,masterid,{6},{7}) \r\n"
        + " values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
        + " {3} \r\n"
        + " end loop; \r\n"
        + " --{8} \r\n"
        + " {5} \r\n"
        + " :r_out := v_id;";
      // Matches lines as SKUADD does, but sets column {7} to Q, so the example above ends at 2,
      // not 5. The closing delete drops lines of master {2} whose sku belongs to style '{8}' in
      // defsku but is absent from the XML. The XML thus becomes the full list of that style's
      // lines.
      TSQL.STYLEADD="v_xml:= (:p1); \r\n"
        + " for g in (select to_number(unnest(xpath('/R/S/text()',t))::text) skuid,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
        + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
        + " checkbrand('',g.skuid,{9}); \r\n"
        + " select nvl(max(id),0) into v_id from {0} where masterid={2} and {6}=g.skuid; \r\n"
        + " if v_id=0 then \r\n"
        + "     v_id := Get_Seq('{0}'); \r\n"
        + "     insert into {0}(id,cid,masterid,{6},{7}) \r\n"
        + "     values(v_id, {1}, {2}, g.skuid, g.qty); \r\n"
        + "     {3} \r\n"
        + " else \r\n"
        + "     update {0} set {7}=g.qty where id=v_id; \r\n"
        + "     {4} \r\n"
        + " end if; \r\n"
        + " end loop; \r\n"
        + " delete from {0} where masterid={2} and {6} in (select id from defsku where styleId='{8}' and id not in (select to_number(unnest(xpath('/R/S/text()',t))::text) id FROM unnest(xpath('/T/R',v_xml)) t)); \r\n"
        + " {5} \r\n"
        + " :r_out := v_id;";
      // Lines are keyed by style {7} plus C (clrid) and R (ratid), with column {6} set to Q. The
      // delete keeps a line with clrid 1 and ratid 2 only if some row carries C=1 and R=2. The
      // RATADD constant reads ratid from A, adds to the quantity and deletes nothing; Init does
      // not copy it.
      TSQL.RATSTYLEADD="v_xml:= (:p1); \r\n"
        + " for g in (select to_number(unnest(xpath('/R/C/text()',t))::text) clrid  \r\n"
        + " ,to_number(unnest(xpath('/R/R/text()',t))::text) ratid ,to_number(unnest(xpath('/R/Q/text()',t))::text) qty  \r\n"
        + " FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
        + " select nvl(max(id),0) into v_id from {0} where masterid={2} and styleid={7} \r\n"
        + "      and clrid=g.clrid and ratid=g.ratid; \r\n"
        + " if v_id=0 then \r\n"
        + "     v_id := Get_Seq('{0}'); \r\n"
        + "     insert into {0}(id,cid,masterid,styleid,clrid,ratid,{6}) \r\n"
        + "     values(v_id, {1}, {2}, {7}, g.clrid, g.ratid, g.qty); \r\n"
        + "     {3} \r\n"
        + " else \r\n"
        + "     update {0} set {6}=g.qty where id=v_id; \r\n"
        + "     {4} \r\n"
        + " end if; \r\n"
        + " end loop; \r\n"
        + " delete from {0} a where a.masterid={2} and a.styleid={7} and not exists (select 1 from  \r\n"
        + " (select to_number(unnest(xpath('/R/C/text()',t))::text) clrid,to_number(unnest(xpath('/R/R/text()',t))::text) ratid FROM unnest(xpath('/T/R',v_xml)) t) g \r\n"
        + " where a.clrid=g.clrid and a.ratid=g.ratid); \r\n"
        + " {5} \r\n"
        + " :r_out := v_id;";
      // :p1 is the sku id, :p2 the XML of codes, :p3 the quantity and :p4 the master id; cid is
      // read from defsku. {8} gives a starting line id, and only when it yields 0 is a line looked
      // up by column {5}. Condition {7} can force an insert even when a line was found; otherwise
      // column {6} grows by :p3. Each /T/R row then stores its C and D texts in table {3}ms.
      TSQL.MSSCAN="declare \r\n"
        + " v_xml xmlType;v_userid number(10); \r\n"
        + " v_skuid number(10);v_masterid number(10); \r\n"
        + " v_id number(10);v_cid number(10);v_qty number(10); \r\n"
        + " begin \r\n"
        + " v_skuid := :p1;   \r\n"
        + " v_xml := (:p2); \r\n"
        + " v_qty := :p3; \r\n"
        + " v_masterid := :p4; \r\n"
        + " select cid into v_cid from defsku where id=v_skuid; \r\n"
        + "    v_id := {8};\r\n"
        + "    if v_id=0 then\r\n"
        + "    \t select nvl(max(id),0) into v_id from {0} where masterid=v_masterid and {5}=v_skuid;\r\n"
        + "    end if;\r\n"
        + " if v_id=0 or {7} then \r\n"
        + "     v_id := Get_Seq('{0}'); \r\n"
        + "     insert into {0}(id,cid,masterid,{5},{6}) \r\n"
        + "     values(v_id, v_cid, v_masterid, v_skuid, v_qty); \r\n"
        + "     {1} \r\n"
        + " else \r\n"
        + "     update {0} set {6}={6}+v_qty where id=v_id; \r\n"
        + "     {2} \r\n"
        + " end if; \r\n"
        + " for g in (select unnest(xpath('/R/C/text()',t))::text code,unnest(xpath('/R/D/text()',t))::text code2  \r\n"
        + "     FROM unnest(xpath('/T/R',v_xml)) t) loop \r\n"
        + "     insert into {3}ms(id,cid,masterid,mastercode,mastercode2,skuid) \r\n"
        + "    values(Get_Seq('{3}ms'),v_cid,v_masterid,g.code,g.code2,v_skuid); \r\n"
        + " end loop; \r\n"
        + " {4} \r\n"
        + " :r_out := v_id; \r\n"
        + " end;";
      // put the scan insert before the result cursor and comment the original cursor out
      int i=TSQL.SCANSKU.indexOf("open :r_out1");
      // If the text is absent, indexOf gives -1 and insert throws StringIndexOutOfBoundsException.
      // The "--" is inserted first and the snippet second at the same index, so the snippet lands
      // ahead of the "--". In the reverse order the "--" would fall before the snippet's leading
      // blank line, leaving the original cursor active. The "--" reaches only to the next line
      // break.
      TSQL.SCANSKU=new StringBuilder(TSQL.SCANSKU).insert(i,"--")
        .insert(i,TSQL_POLAR.SCANSKU)
        .toString();
      // Same splice with the same precondition; this snippet returns the scanned sku under the
      // column name mat.
      i=TSQL.SCANMAT.indexOf("open :r_out1");
      TSQL.SCANMAT=new StringBuilder(TSQL.SCANMAT).insert(i,"--")
        .insert(i,TSQL_POLAR.SCANMAT)
        .toString();
      // Set last, so a call that throws partway leaves it false and the next call runs the whole
      // block again.
      isInit=true;
    }
  }
}
