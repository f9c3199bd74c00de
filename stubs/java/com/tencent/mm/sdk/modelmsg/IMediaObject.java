// Stand-in for the WeChat SDK media payload type.
package com.tencent.mm.sdk.modelmsg;

public interface IMediaObject {
}
