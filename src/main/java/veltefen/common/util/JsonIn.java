/*
 * Plain data holder with public fields and no behavior; nothing here sets or checks them.
 */
package veltefen.common.util;

public class JsonIn{
	public String token;
	public String type;
	public String query;
	public int rsts;
	public Object[] args;
}
