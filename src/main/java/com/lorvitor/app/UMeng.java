package com.lorvitor.app;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/** 友盟统计事件 */
public class UMeng {

	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void onEvent(Context context, String eventId, String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		MobclickAgent.onEvent(context, eventId, map);
	}
}
