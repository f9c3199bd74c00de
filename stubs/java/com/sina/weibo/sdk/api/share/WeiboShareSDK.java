// Stand-in for the Weibo SDK share entry: finds no Weibo app to share through, so nothing is sent and no response comes back.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
	private static final String WEIBO_PACKAGE = "com.sina.weibo";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ShareApi(context);
	}

	private static class ShareApi implements IWeiboShareAPI {
		private final Context mContext;
		private IWeiboDownloadListener mDownloadListener;

		ShareApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			mDownloadListener = listener;
		}

		@Override
		public boolean checkEnvironment(boolean showDownloadDialog) {
			if (isWeiboAppInstalled()) {
				return true;
			}
			if (showDownloadDialog && mDownloadListener != null) {
				mDownloadListener.onCancel();
			}
			return false;
		}

		@Override
		public boolean registerApp() {
			return isWeiboAppInstalled();
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			// Sends nothing and returns false, unlike the SDK, which hands the request to the
			// Weibo app.
			return false;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
			return false;
		}
	}
}
