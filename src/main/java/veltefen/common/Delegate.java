/*
 * A callback with no arguments whose Do may throw any Exception.
 */
package veltefen.common;

public interface Delegate {
	public void Do() throws Exception;
}
