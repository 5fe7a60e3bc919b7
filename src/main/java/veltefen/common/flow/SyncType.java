/*
 * Maps the stored codes 0 to 2 to sync modes and back through Int; Set returns null for any other
 * code.
 */
package veltefen.common.flow;

public enum SyncType {
	Disabled(0),
	Enabled(1),
	Must(2);
	
	public int Int;
	SyncType(int value){
		Int=value;
	}
	
	public static SyncType Set(int value){
		SyncType syncType=null;
		switch(value){
			case 0: syncType=Disabled;break;
			case 1: syncType=Enabled;break;
			case 2: syncType=Must;break;
		}
		return syncType;
	}
}
