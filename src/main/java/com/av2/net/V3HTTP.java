package com.av2.net;

import com.dorlemex.net.ConnPOST;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.https.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

/** 第三版接口(商城、推广): 查询用 GET, 提交用表单 POST */
public class V3HTTP {

	private static void post(String path, Map<String, String> map, OnHttpResult r, OnHttpError e) {
		DBApplication.submit(new ConnPOST(ServiceUtils.URLPRE + path, map, r, e));
	}

	public static String getAdvUrl() {
		return ServiceUtils.URLPRE + "getAdv";
	}

	public static String getRecommendUrl() {
		return ServiceUtils.URLPRE + "getRecommend";
	}

	public static void getProducts(String vid, int tab, String order, int pageNo, int pageSize, OnHttpResult r, OnHttpError e) {
		V2HTTP.get("getProducts", "vid=" + V2HTTP.encode(vid) + "&tab=" + tab + "&order=" + order + "&pageNo=" + pageNo + "&pageSize=" + pageSize, r, e);
	}

	public static void getProductInfo(int productId, OnHttpResult r, OnHttpError e) {
		V2HTTP.get("getProductInfo", "productId=" + productId, r, e);
	}

	public static void getProductCart(int userId, OnHttpResult r, OnHttpError e) {
		V2HTTP.get("getProductCart", "userid=" + userId, r, e);
	}

	public static void getUsrOrderList(int userId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		V2HTTP.get("getUsrOrderList", "userid=" + userId + "&pageNum=" + pageNum + "&pageSize=" + pageSize, r, e);
	}

	public static void getUserAddress(int userId, OnHttpResult r, OnHttpError e) {
		V2HTTP.get("getUserAddress", "userid=" + userId, r, e);
	}

	public static void addToShoppingCart(int userId, int unitId, int num, OnHttpResult r, OnHttpError e) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("productUnit_id", unitId + "");
		map.put("num", num + "");
		post("addToShoppingCart", map, r, e);
	}

	public static void delProductCart(int cartId, OnHttpResult r, OnHttpError e) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", cartId + "");
		post("delProductCart", map, r, e);
	}

	public static void commitOrder(int userId, String address, String receiver, String tel, String goods, String memo, OnHttpResult r, OnHttpError e) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("address", address);
		map.put("receiver", receiver);
		map.put("tel", tel);
		map.put("goods", goods);
		map.put("memo", memo);
		post("commitOrder", map, r, e);
	}

	public static void addAddress(String name, String tel, String address, int userId, OnHttpResult r, OnHttpError e) {
		Map<String, String> map = address(name, tel, address);
		map.put("userid", userId + "");
		post("addAddress", map, r, e);
	}

	public static void updateAddress(String name, String tel, String address, int addressId, OnHttpResult r, OnHttpError e) {
		Map<String, String> map = address(name, tel, address);
		map.put("id", addressId + "");
		post("updateAddress", map, r, e);
	}

	private static Map<String, String> address(String name, String tel, String address) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("tel", tel);
		map.put("address", address);
		return map;
	}
}
