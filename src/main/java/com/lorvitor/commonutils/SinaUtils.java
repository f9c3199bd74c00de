/*
 * Requests a Weibo user's profile by uid and token, and copies fields of the returned JSON into a
 * User.
 */
package com.lorvitor.commonutils;

import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaUtils {
	/**
	 * 根据新浪token来获取新浪用户信息
	 */
	public static void getUserInfo(String  uid, String token,
			OnHttpResult ok, OnHttpError error) {
		StringBuilder sb = new StringBuilder("https://api.weibo.com/2/users/show.json");
		// uid and token are appended as given, without URL encoding.
		sb.append("?uid=").append(uid).append("&access_token=").append(token);
		ConnGET cg = new ConnGET(sb.toString(), ok, error);
		DBApplication.submit(cg);
	}
	
	public static User parseSinaInfo(User ur,JSONObject json) throws JSONException{
		// Fills and returns the same User. A missing key makes the org.json getter throw
		// JSONException, leaving any fields set before it already changed.
		ur.sina_id  = json.getLong("id");
		ur.sina_name = json.getString("name");
		ur.sina_desc = json.getString("description");
		ur.sina_iconurl = json.getString("avatar_large");
		ur.gender = json.getString("gender");
		return ur;
	}
}
