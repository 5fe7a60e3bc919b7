// Stand-in for the Tencent push SDK (com.tencent.android.tpush), written from its caller in
// CheckLogin: the click on a push notification that opened an activity, with the custom content
// (JSON) the notification carried.
package com.tencent.android.tpush;

public class XGPushClickedResult {
	String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
