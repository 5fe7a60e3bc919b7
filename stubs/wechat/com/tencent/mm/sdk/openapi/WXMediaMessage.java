// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), written from its callers in
// FormBase: a message to share: its title, description, thumbnail (JPEG bytes) and content
// (a text or a web page).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** The content of a message. */
	public interface IMediaObject {
	}
}
