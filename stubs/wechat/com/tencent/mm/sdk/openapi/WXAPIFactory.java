// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), written from its callers in
// FormMain and FormBase. A social sign-in and share service is not rebuilt, and WeChat is never
// installed here: registering the app fails (false), and a request to send a message fails with
// "WeChat is not installed", which FormBase's share methods catch and show to the user.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				throw new IllegalStateException("没有安装微信 (WeChat is not installed)");
			}
		};
	}
}
