/*
 * Wraps either a string list or a string array in an Android Binder; the getter for the form not
 * passed to the constructor returns null.
 */
package veltefen.common;

import android.os.Binder;

import java.util.ArrayList;

public class DataBinder extends Binder {
	private ArrayList<String> list;
	private String[] array;
	public DataBinder(ArrayList<String> data) {
		list = data;
	}
	public ArrayList<String> getArrayList() {
		return list;
	}
	public DataBinder(String[] data) {
		array = data;
	}
	public String[] getStrings() {
		return array;
	}
}
