/*
 * A callback that receives a sender object and may throw any Exception.
 */
package veltefen.common;

public interface Delegate2 {
	public void Do(Object sender) throws Exception;
}
