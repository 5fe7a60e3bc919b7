/*
 * Maps stored codes 0 to 3 and 10 to user selection constants through Int and Set; the gap before
 * 10 means ordinal() does not match Int.
 */
package veltefen.common.flow;

public enum UserSelect {
	Null(0),
	UserDef(1),	
	UserEmp(2),
	UserAss(3),
	UserAll(10);
	
	public int Int;
	UserSelect(int value){Int=value;}
	/**
	 * Returns null for unlisted codes such as 4.
	 */
	public static UserSelect Set(int value){
		UserSelect rst=null;
		switch(value){
			case 0: rst= Null;break;
			case 1: rst= UserDef;break;
			case 2: rst= UserEmp;break;
			case 3: rst= UserAss;break;
			case 10: rst= UserAll;break;
			
		}
		return rst;
	}
}
