// Stand-in for the WeChat SDK video payload.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements IMediaObject {
	public String videoUrl;
}
