package com.av2.net;

import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.https.ServiceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** 第二版接口: GET 请求, 在线程池中执行, 回调在工作线程 */
public class V2HTTP {

	static void get(String path, String query, OnHttpResult r, OnHttpError e) {
		DBApplication.submit(new ConnGET(ServiceUtils.URLPRE + path + "?" + query, r, e));
	}

	private static String page(int pageNum, int pageSize) {
		return "&pageNum=" + pageNum + "&pageSize=" + pageSize;
	}

	public static void getCategory(OnHttpResult r, OnHttpError e) {
		get("getCategory", "", r, e);
	}

	public static void getIndexPage(int categoryId, OnHttpResult r, OnHttpError e) {
		get("getIndexPage", "categoryId=" + categoryId, r, e);
	}

	public static void getChannelsList(int subCategoryId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getChannelsList", "subCategoryId=" + subCategoryId + page(pageNum, pageSize), r, e);
	}

	public static void getColumn(int categoryId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getColumn", "categoryId=" + categoryId + page(pageNum, pageSize), r, e);
	}

	public static void getColumnInfo(int columnId, OnHttpResult r, OnHttpError e) {
		get("getColumnInfo", "columnId=" + columnId, r, e);
	}

	public static void getColumnShowList(int columnId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getColumnShowList", "columnId=" + columnId + page(pageNum, pageSize), r, e);
	}

	public static void getColumnSpecialList(int columnId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getColumnSpecialList", "columnId=" + columnId + page(pageNum, pageSize), r, e);
	}

	public static void getColumnVideoList(int columnId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getColumnVideoList", "columnId=" + columnId + page(pageNum, pageSize), r, e);
	}

	public static void addConcernColumn(int columnId, int userId, OnHttpResult r, OnHttpError e) {
		get("addConcernColumn", "columnId=" + columnId + "&userid=" + userId, r, e);
	}

	public static void deleteConcernColumn(int columnId, int userId, OnHttpResult r, OnHttpError e) {
		get("deleteConcernColumn", "columnId=" + columnId + "&userid=" + userId, r, e);
	}

	public static void getUserConcern(int userId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getUserConcern", "userid=" + userId + page(pageNum, pageSize), r, e);
	}

	public static void getConcernVideos(int userId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("getConcernVideos", "userid=" + userId + page(pageNum, pageSize), r, e);
	}

	public static void getVideoUrl(int videoId, OnHttpResult r, OnHttpError e) {
		get("getVideoUrl", "video_id=" + videoId, r, e);
	}

	public static void searchColumn(String words, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
		get("searchColumn", "words=" + encode(words) + page(pageNum, pageSize), r, e);
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
