// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), written from its callers in
// FormBase: what every request to WeChat carries, the caller's id for the request.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
