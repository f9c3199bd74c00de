/*
 * Holds the user's followed columns in one static list shared by every instance. An instance sends
 * the request through V2HTTP.getUserConcern and acts as its own result and error callback. It
 * parses the "columnsList" array, adds each visible item not already present, and posts ON_GET or
 * ON_ERROR to the Handler it stored. inited turns true only after a successful parse, and
 * setInited(false) clears the list. add sets isReg true on an item, and delete by index sets it
 * false on the removed one.
 */
package com.av2.app;

import android.os.Handler;

import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntColumn implements OnHttpResult, OnHttpError {
	protected static final String tag = "IntColumn";
	public final static int ON_GET = 0xFF90;
	public final static int ON_ERROR = 0xFF91;
	
	private static List<ColumnItem> list = new ArrayList<>();
	private static boolean inited = false;
	
	public static boolean isInited() {
		return inited;
	}
	
	public static void setInited(boolean inited) {
		IntColumn.inited = inited;
		if (!IntColumn.inited) list.clear();
	}
	
	public static List<ColumnItem> getList() {
		return list;
	}
	
	public static void delete(ColumnItem ci) {
		list.remove(ci);
	}
	
	public static void delete(int seq) {
		// Indices at or past the end do nothing; a negative seq reaches List.remove, which throws.
		if (seq < list.size()) list.remove(seq).isReg = false;
	}
	
	public static void add(ColumnItem ci) {
		ci.isReg = true;
		list.add(ci);
	}
	
	public static ColumnItem get(int seq) {
		if (seq >= list.size()) return null;
		
		return list.get(seq);
	}
	
	public static boolean contains(ColumnItem ci) {
		return list.contains(ci);
	}
	
	private Handler handler;
	
	/**
	 * Starts from an empty list and asks for page 1 with 20 items; later pages append to the same
	 * static list.
	 */
	public void init(int userid, Handler handler) {
		list.clear();
		getUserConcern(userid, 1, 20, handler);
	}
	
	public void getUserConcern(int userid, int pageNum, int pageSize, Handler handler) {
		V2HTTP.getUserConcern(userid, pageNum, pageSize, this, this);
		this.handler = handler;
	}
	
	@Override
	public void onGetError(String msg) {
		Utils.log(tag, "onGetError:" + msg);
		
		if (handler != null) handler.sendEmptyMessage(ON_ERROR);
	}

	@Override
	public void onGetResult(InputStream is) {
		String s = StreamUtils.stream2String(is);
		JSONArray jarr;
		
		try {
			jarr = new JSONObject(s).getJSONArray("columnsList");
			if (jarr != null) {
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jobj = jarr.getJSONObject(i);
					
					// 只加入可见的栏目
					if (jobj.getInt("visible") == 1) {
						ColumnItem ci = ColumnItem.parseColumnItem(jobj);
						ci.isReg = true;
						// contains uses ColumnItem.equals, so an item already held, for example
						// from an earlier page, is not added a second time.
						if (!list.contains(ci)) list.add(ci);
					}
				}
			}
			
			if (handler != null) handler.sendEmptyMessage(ON_GET);
			
			// Set after the message is posted; a JSONException leaves inited as it was.
			inited = true;
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
			
			if (handler != null) handler.sendEmptyMessage(ON_ERROR);
		}
	}
}
