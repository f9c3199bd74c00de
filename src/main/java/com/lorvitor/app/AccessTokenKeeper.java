package com.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/** 新浪微博的授权令牌, 保存在 SharedPreferences "weibo_token" 中 */
public class AccessTokenKeeper {

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
		return new Oauth2AccessToken(sp.getString("uid", ""), sp.getString("access_token", ""));
	}
}
