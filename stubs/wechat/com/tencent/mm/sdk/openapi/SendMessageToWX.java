// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), written from its callers in
// FormBase: a request to send a message to a WeChat chat (session) or to the user's timeline.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene = WXSceneSession;
	}
}
