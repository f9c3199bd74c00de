package com.lorvitor.app;

import android.content.Context;

/**
 * 用户中心的四个开关, 值为 "true"/"false": 1 移动网络下缓存不提醒, 2 移动网络下播放提醒,
 * 3、4 其余开关; 未设置过时 2 为 "true", 其余为 "false"
 */
public class UserSettings {

	public static String readSettings(Context context, int index) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("setting" + index, index == 2 ? "true" : "false");
	}

	public static void writeSettings(Context context, String value, int index) {
		context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("setting" + index, value).commit();
	}
}
