/*
 * A callback handed a JsonOut value, whose Do may throw any Exception.
 */
package veltefen.common;

import veltefen.common.util.JsonOut;

public interface DelegateJson {
	public void Do(JsonOut json) throws Exception;
}
