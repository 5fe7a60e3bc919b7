/*
 * Result holder with a success flag, error text, a DataSet payload and scale; each constructor
 * sets at most one field.
 */
package veltefen.common.util;

public class JsonOut{
	public JsonOut(){	
	}
	public JsonOut(String scale){	
		this.scale=scale;
	}
	public boolean success;
	public String error;
	public DataSet data;
	public String scale;
	public JsonOut(boolean suc){
		success=suc;
	}
}
