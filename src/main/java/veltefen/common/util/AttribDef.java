/*
 * Holds one attribute definition read from a database row, deriving a numeric No and a map key
 * AttrbNo from the Def column.
 */
package veltefen.common.util;

import veltefen.common.Func;

public class AttribDef {
	public int ID;
	public String Def,DefName;
	public boolean IsAllow,IsRequired,IsCube;
	public int No;
	public String AttrbNo;

	public AttribDef() {}

	public AttribDef(DataRow dr) {
		ID = Func.ConvertInt(dr.get("ID"));
		Def = Func.ConvertStr(dr.get("AttribDef"));
		DefName = Func.ConvertStr(dr.get("AttribDefName"));
		IsAllow = Func.ConvertFlg(dr.get("IsAllow"));
		IsRequired = Func.ConvertFlg(dr.get("IsRequired"));		
		IsCube = Func.ConvertFlg(dr.get("IsCube"));
		// A Def that converts to 3 gives No 3 and AttrbNo ATTRIB3, the key AttribDefs uses for its
		// maps.
		No = Func.ConvertInt(Def);
		AttrbNo = "ATTRIB" + No;
	}
}
