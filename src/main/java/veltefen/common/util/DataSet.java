/*
 * Named collection of DataTables in insertion order; opt picks a table by position and returns
 * null when the index is past the end.
 */
package veltefen.common.util;

import java.util.LinkedHashMap;

public class DataSet extends LinkedHashMap<String,DataTable>{
	public int getCount(){
		return this.size();
	}
	public DataTable opt(int index){
		return index<this.size()?(DataTable)this.values().toArray()[index]:null;
	}
}
