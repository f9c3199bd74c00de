// Stand-in for the Weibo SDK request base type.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
	public String transaction;
}
