// Stand-in for the WeChat SDK API.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean sendReq(BaseReq req);
}
