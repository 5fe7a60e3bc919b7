/*
 * List of DataRows with counting, positional access and filters that each return a new table
 * holding the matching rows.
 */
package veltefen.common.util;

import veltefen.common.Func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataTable extends ArrayList<DataRow>{
	public int getCount(){
		return super.size();		
	}
	public int Count(){
		return this.size();
	}
	/**
	 * Counts the first row's columns, assuming every row has the same ones; an empty table gives
	 * 0.
	 */
	public int Cols(){
		return this.size()!=0?this.get(0).keySet().size():0; 
	}
	/**
	 * Unlike DataSet.opt, an out-of-range index throws instead of returning null.
	 */
	public DataRow opt(int index){
		return this.get(index);
	}
	public DataRow[] ToArray(){
		DataRow[] drs=new DataRow[this.size()];
		this.toArray(drs);
		return drs;
	}
	public DataTable Select(String colName,String values){
		// Matching is by string form, so for values "1,3" a row matches only if its column reads
		// exactly 1 or 3.
		List<String> vals=Arrays.asList(Func.Split(values,","));
		DataTable dt=new DataTable();
		for(DataRow dr:this)
			if(vals.contains(dr.getStr(colName)))
				dt.add(dr);
		return dt;
	}
	public DataTable Select(String colName,int id){
		DataTable dt=new DataTable();
		for(DataRow dr:this)
			if(id==dr.getInt(colName))
				dt.add(dr);
		return dt;
	}
	public DataTable SelectInt(String colName,String values){
		// Compares converted integers instead of strings, so each listed token and each row value
		// go through integer conversion first.
		List<Integer> vals=new ArrayList<Integer>();
		for(String s:Func.Split(values,","))
			vals.add(Func.ConvertInt(s));
		DataTable dt=new DataTable();
		for(DataRow dr:this)
			if(vals.contains(dr.getInt(colName)))
				dt.add(dr);
		return dt;
	}
}
