// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), written from its callers in
// FormMain and FormBase: the app's link to WeChat, made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
