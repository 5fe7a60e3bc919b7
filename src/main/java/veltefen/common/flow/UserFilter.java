/*
 * Maps stored integer codes to user filter constants; the codes are not contiguous (0 to 3, then
 * 10, 15 and 20), so Int and Set must be used rather than ordinal().
 */
package veltefen.common.flow;

public enum UserFilter {
	Null(0),
	SameDept(1),
	UpperDept(2),
	LowerDept(3),
	SameRole(10),
	SameStore(15),
	SameStoreUp(20);
	
	public int Int;
	UserFilter(int value){
		Int=value;
		
	}
	
	/**
	 * Any unlisted code, such as 4 or 11, yields null.
	 */
	public static UserFilter Set(int value){
		UserFilter rst=null;
		switch(value){
			case 0: rst= Null;break;
			case 1: rst= SameDept;break;
			case 2: rst= UpperDept;break;
			case 3: rst= LowerDept;break;
			case 10: rst= SameRole;break;
			case 15: rst= SameStore;break;
			case 20: rst= SameStoreUp;break;
				
		}
		return rst;
	}
}
