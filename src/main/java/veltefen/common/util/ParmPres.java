/*
 * One class serves two roles: a registry that maps each ParmPreId to a group, and the group
 * itself, which maps values to display names. The first get call loads every row of sysparmpredt
 * and builds the groups through Initial and AddPre.
 */
package veltefen.common.util;

import veltefen.common.Func;
import veltefen.winui.FormBase;

import java.util.HashMap;
import java.util.Iterator;

public class ParmPres implements Iterable<String>{
	HashMap<Integer,ParmPres> _rows;
	public ParmPres get(int preid) throws Exception{
		if(_rows==null)
			Initial(FormBase.DB.ExecuteDataSetStr("select * from sysparmpredt order by ParmPreId, ParmPreValue"));
		return _rows.get(preid);
	}
	void Initial(DataSet ds){
		_rows=new HashMap<Integer,ParmPres>();
		for(DataRow dr:ds.opt(0)){
			int pid=Func.ConvertInt(dr.get("ParmPreId"));
			String value=Func.ConvertStr(dr.get("ParmPreValue")),
					name=Func.ConvertStr(dr.get("ParmPreName"));
			// Creates a group on the first row for each id, so later rows with that id join it.
			if(!_rows.containsKey(pid))
				_rows.put(pid, new ParmPres());
			_rows.get(pid).AddPre(value,name);
		}
	}
	
	public class ParmPre{
		public String PreValue,PreName;
		public ParmPre(String preValue,String preName){
			PreValue=preValue;
			PreName=preName;
		}
	}
	HashMap<String,String> _subs=new HashMap<String,String>();
	public void AddPre(String preValue,String preName){
		// A repeated value replaces the earlier name.
		_subs.put(preValue, preName);					
	}
	public String GetDispName(String preValue){
		return _subs.get(preValue);
	}
	public HashMap<String,String> Subs(){
		return _subs;
	}
	/**
	 * Yields display names in HashMap order, not query order.
	 */
	@Override
	public Iterator<String> iterator() {
		return _subs.values().iterator();
	}
}
