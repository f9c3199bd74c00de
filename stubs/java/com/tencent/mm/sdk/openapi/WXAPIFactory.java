// Stand-in for the WeChat SDK API factory: the API accepts every request and sends it nowhere.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				// Always true and sends nothing, unlike the SDK, which passes the request to
				// WeChat.
				return true;
			}
		};
	}
}
