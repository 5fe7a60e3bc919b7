/*
 * Maps codes 0 to 2 to three modes, converting stored ints to constants with Set and constants to
 * fixed display labels with GetString.
 */
package veltefen.common.flow;

public enum TopType {
	TopSelect(0),
	TopFirst(1),
	TopLast(2);
	
	public int Int;
	TopType(int value){
		Int=value;
	}

	/**
	 * Returns null for any code outside 0 to 2.
	 */
	public static TopType Set(int value){
		TopType result=null;
		switch(value){
			case 0: result= TopSelect;break;
			case 1: result= TopFirst;break;
			case 2: result= TopLast;break;
		}
		return result;
	}

	public static String GetString(TopType top) {
		// The label stays empty only for a constant that has no case below.
		String result="";
		switch(top){
			case TopSelect: result= "指定主办";break;
			case TopFirst: result= "先接收主办";break;
			case TopLast: result= "最后一人主办";break;
		}
		return result;
	}

}
