/*
 * One result row as an ordered map from column name to string value, with typed getters that
 * convert through Func and positional access by column order.
 */
package veltefen.common.util;

import veltefen.common.Const;
import veltefen.common.Func;

import java.util.LinkedHashMap;

public class DataRow extends LinkedHashMap<String,String> {
	/**
	 * Keys are looked up lowercased when Const.POLAR is set and uppercased otherwise, so keys
	 * stored through set or put must already be in that case.
	 */
	public String get(String key){	
		return Const.POLAR?super.get(key.toLowerCase()):super.get(key.toUpperCase());
	}
	
	public String getStr(String key){
		return Func.ConvertStr(this.get(key));
	}
	
	public int getInt(String key){
		return Func.ConvertInt(get(key));
	}
	
	public long getLong(String key){
		return Func.ConvertLong(get(key));
	}
	
	public double getMoney(String key){
		return Func.ConvertMoney(get(key));
	}
	
	public String getMoneyFmt(String key){
		return Func.DFormat(Func.ConvertMoney(get(key)),"0.##");
	}
	
	public String getIntFmt(String key){
		return new StringBuilder().append(getInt(key)).toString();
	}

	/**
	 * Returns the value at a column position in insertion order, or null when the index is past
	 * the last column.
	 */
	public String opt(int index){
		return index<this.size()? Func.ConvertStr(this.values().toArray()[index]):null; 
	}
	
	public int optInt(int index){
		return Func.ConvertInt(opt(index));
	}
	public double optMoney(int index){
		return Func.ConvertMoney(opt(index));
	}
	public float optFloat(int index){
		return Func.ConvertFloat(opt(index));
	}
	public Object[] ItemArray(){
		return this.values().toArray();
	}
	
	/**
	 * Stores the key exactly as given, unlike get and contains, which change its case.
	 */
	public void set(String key,String value){
		super.put(key, value);
	}
	
	public boolean contains(String key){
		return Const.POLAR?this.containsKey(key.toLowerCase()):this.containsKey(key.toUpperCase());
	}
}
