// Stand-in for the Weibo SDK listener told when the Weibo app download is declined.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {
	void onCancel();
}
