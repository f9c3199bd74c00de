package com.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;

/** 当前登录的用户, 保存在 SharedPreferences "user" 中; id 为 0 表示未登录 */
public class User {
	public int id = 0;
	public String name = "";
	public String screen_name = "";
	public String iconurl = "";
	public String desc = "";
	public String email = "";
	public String pwd = "";
	public String gender = "";
	public long sina_id = 0;
	public String sina_name = "";
	public String sina_desc = "";
	public String sina_iconurl = "";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public static User readUserInfo(Context context) {
		SharedPreferences sp = prefs(context);
		User u = new User();
		u.id = sp.getInt("id", 0);
		u.name = sp.getString("name", "");
		u.screen_name = sp.getString("screen_name", "");
		u.iconurl = sp.getString("iconurl", "");
		u.desc = sp.getString("desc", "");
		u.email = sp.getString("email", "");
		u.pwd = sp.getString("pwd", "");
		u.gender = sp.getString("gender", "");
		u.sina_id = sp.getLong("sina_id", 0);
		u.sina_name = sp.getString("sina_name", "");
		u.sina_desc = sp.getString("sina_desc", "");
		u.sina_iconurl = sp.getString("sina_iconurl", "");
		return u;
	}

	public static void writeUserInfo(Context context, User u) {
		prefs(context).edit().putInt("id", u.id).putString("name", u.name)
				.putString("screen_name", u.screen_name).putString("iconurl", u.iconurl)
				.putString("desc", u.desc).putString("email", u.email).putString("pwd", u.pwd)
				.putString("gender", u.gender).putLong("sina_id", u.sina_id)
				.putString("sina_name", u.sina_name).putString("sina_desc", u.sina_desc)
				.putString("sina_iconurl", u.sina_iconurl).commit();
	}

	public static void clearUserInfo(Context context) {
		prefs(context).edit().clear().commit();
	}

	/** 是否已登录 */
	public static boolean checkUser(User u) {
		return u != null && u.id > 0;
	}
}
