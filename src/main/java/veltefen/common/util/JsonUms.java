/*
 * Plain holder of four string fields with no behavior or validation.
 */
package veltefen.common.util;

public class JsonUms {
	public String resCode;
	public String resDesc;
	public String traceNo;
	public String refNo;
}
