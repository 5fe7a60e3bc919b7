package veltefen.common;

import veltefen.winui.UIBase;

/**
 * The work UserWait runs: execute on a worker thread, then success or failure on the handler's
 * thread. UserWait sets UIBase before it starts and keeps the error text here.
 */
public abstract class UserWaitRunAync {

	public UIBase UIBase;

	private String errorInfo;

	public abstract boolean execute() throws Exception;

	public abstract void success() throws Exception;

	public abstract void failure() throws Exception;

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
