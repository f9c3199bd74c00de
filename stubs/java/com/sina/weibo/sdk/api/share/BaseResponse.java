// Stand-in for the Weibo SDK response base type; this stand-in never produces one.
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
}
