/*
 * Holds the user's saved videos in a public static list shared by every instance. getStoreList
 * passes the user id as a string to ServiceUtils.getStoreList, with this object as both callbacks.
 * The response's "collectList" is parsed into StoreItems, which are appended, and ON_GET or
 * ON_ERROR is posted to the stored Handler. inited becomes true only after a full parse, and
 * setInited(false) clears the list.
 */
package com.av2.app;

import android.os.Handler;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.Utils;
import com.lorvitor.data.entity.StoreItem;
import com.lorvitor.https.ServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideos implements OnHttpResult, OnHttpError {
	protected static final String tag = "StoreVideos";
	
	public static List<StoreItem> list = new ArrayList<StoreItem>();
	
	public final static int ON_GET = 0xFF90;
	public final static int ON_ERROR = 0xFF91;
	
	private static boolean inited = false;
	
	public static boolean isInited() {
		return inited;
	}
	
	public static void setInited(boolean inited) {
		StoreVideos.inited = inited;
		if (!StoreVideos.inited) StoreVideos.list.clear();
	}
	
	public static List<StoreItem> getList() {
		return list;
	}
	
	public static void delete(StoreItem si) {
		list.remove(si);
	}
	
	public static void delete(int seq) {
		// Indices at or past the end are ignored; a negative seq reaches List.remove, which
		// throws.
		if (seq < list.size()) list.remove(seq);
	}
	
	public static void add(StoreItem cs) {
		list.add(cs);
	}
	
	public static StoreItem get(int seq) {
		if (seq >= list.size()) return null;
		
		return list.get(seq);
	}
	
	public static boolean contains(StoreItem si) {
		return list.contains(si);
	}
	
	private Handler handler;
	
	public void init(int userid, Handler handler) {
		list.clear();
		// Unlike init, getStoreList does not clear, so calling it alone appends each response to
		// what the list already holds.
		getStoreList(userid, handler);
	}
	
	public void getStoreList(int userid, Handler handler) {
        ServiceUtils.getStoreList(String.valueOf(userid), this, this);
		this.handler = handler;
	}
	
	@Override
	public void onGetError(String msg) {
		Utils.log(tag, "onGetError:" + msg);
		
		if (handler != null) handler.sendEmptyMessage(ON_ERROR);
	}
	
	@Override
	public void onGetResult(InputStream stream) {
		String response = StreamUtils.stream2String(stream);
		JSONArray jarr;
		
		try {
			// getJSONArray throws on a missing key, which is reported as ON_ERROR.
			jarr = new JSONObject(response).getJSONArray("collectList");
			
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				// No duplicate check. If a later entry fails to parse, the items added before it
				// stay in the list.
				list.add(StoreItem.parse(jobj));
			}
			
			if (handler != null) handler.sendEmptyMessage(ON_GET);
			
			inited = true;
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
			
			if (handler != null) handler.sendEmptyMessage(ON_ERROR);
		}
	}
}
