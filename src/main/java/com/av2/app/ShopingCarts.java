/*
 * Holds the user's cart goods in one static list shared by every instance. init clears the list
 * and requests the cart through V3HTTP.getProductCart, with this object as both the result and the
 * error callback. onGetResult parses "psVOList" into GoodsItems, marks each isStore, skips any
 * already present, then posts ON_GET or ON_ERROR to the stored Handler. inited becomes true only
 * after a successful parse, and setInited(false) empties the list. The static add and delete
 * methods set isStore true or false on the items they touch.
 */
package com.av2.app;

import android.os.Handler;

import com.av2.item.GoodsItem;
import com.av2.net.V2HTTP;
import com.av2.net.V3HTTP;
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

public class ShopingCarts implements OnHttpResult, OnHttpError {
	protected static final String tag = "StoreGoods";
	public final static int ON_GET = 0xFF90;
	public final static int ON_ERROR = 0xFF91;
	
	private static List<GoodsItem> list = new ArrayList<>();
	private static boolean inited = false;
	
	public static boolean isInited() {
		return inited;
	}
	
	public static void setInited(boolean inited) {
		ShopingCarts.inited = inited;
		if (!ShopingCarts.inited) list.clear();
	}
	
	public static List<GoodsItem> getList() {
		return list;
	}
	
	/**
	 * isStore is cleared even when the item is not in the list.
	 */
	public static void delete(GoodsItem ci) {
		ci.isStore = false;
		list.remove(ci);
	}
	
	public static void delete(int seq) {
		// Indices at or past the end are ignored; a negative seq reaches List.remove, which
		// throws.
		if (seq < list.size()) list.remove(seq).isStore = false;
	}
	
	public static void add(GoodsItem ci) {
		ci.isStore = true;
		list.add(ci);
	}
	
	public static GoodsItem get(int seq) {
		if (seq >= list.size()) return null;
		
		return list.get(seq);
	}
	
	public static boolean contains(GoodsItem ci) {
		return list.contains(ci);
	}
	
	private Handler handler;
	
	/**
	 * Clears first, then requests the user's cart.
	 */
	public void init(int userid, Handler handler) {
		list.clear();
		// The handler is stored before the request starts, so a callback for this request finds it
		// set.
		this.handler = handler;
		V3HTTP.getProductCart(userid, this, this);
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
			// A missing "psVOList" key throws and is reported as ON_ERROR.
			jarr = new JSONObject(s).getJSONArray("psVOList");
			if (jarr != null) {
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jobj = jarr.getJSONObject(i);
					
					GoodsItem ci = GoodsItem.parse(jobj);
					ci.isStore = true;
					// Deduplicates through GoodsItem.equals, so a repeated response entry does not
					// add a second copy.
					if (!list.contains(ci)) list.add(ci);
				}
			}
			
			if (handler != null) handler.sendEmptyMessage(ON_GET);
			
			// Only reached when parsing completes; an exception keeps the previous flag.
			inited = true;
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
			
			if (handler != null) handler.sendEmptyMessage(ON_ERROR);
		}
	}
}
