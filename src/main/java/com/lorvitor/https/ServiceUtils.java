/*
 * Builds and dispatches requests to the video service backend: each public method appends an
 * endpoint name to URLPRE, gathers its parameters either as a Map or as a hand-built form string,
 * wraps them in a ConnPOST (or one ConnGET) with the caller's callbacks, and hands the connection
 * to DBApplication.submit. Nothing is returned; outcomes reach the caller only through
 * OnHttpResult or OnHttpError. The only shared state is two prefixes read once at class load, so
 * calls may come in any order. Callback order differs between methods (some take l_error first),
 * so check each signature.
 */
package com.lorvitor.https;

import com.dorlemex.net.ConnGET;
import com.dorlemex.net.ConnPOST;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ServiceUtils {
	/**
	 * Read from the system property when the class loads, falling back to the built-in default;
	 * every endpoint path is this prefix plus a bare name, so it must keep its trailing slash.
	 */
	public static final String URLPRE = System.getProperty("videoapp.server", "http://service.videoapp.example/");
	/**
	 * Read from the same system property as URLPRE, so when that property is set both prefixes
	 * hold the same value; only generateShareUrl uses this one.
	 */
	private static final String SHARE_URLPRE = System.getProperty("videoapp.server", "http://m.videoapp.example/");

	/**
	 * 用来生成分享路径
	 * @param md5
	 * @return
	 */
	public static String generateShareUrl(String md5){
		// Builds the link locally with no request, e.g. md5 "ab12" gives SHARE_URLPRE +
		// "share-ab12.html".
		return SHARE_URLPRE+"share-"+md5+".html";
	}

	/**
	 * Used by every method that hand-builds a form string, so values containing & or = cannot
	 * split fields; e.g. "a b&c" becomes "a+b%26c".
	 */
	private static String encode(String value) {
		if (value == null) {
			// A null value is sent as the literal text "null" rather than dropping the field.
			return "null";
		}
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on a standard JVM, so this raw fallback is not reached in
			// practice.
			return value;
		}
	}
	/**
	 * 本地注册用户
	 * @param name
	 * @param pwd
	 * @param l_error
	 * @param l_ok
	 */
	public static void registerLocal(final String name, final String pwd,OnHttpError l_error, OnHttpResult l_ok){
		String path =URLPRE+"userReg";
		Map<String, String> map = new HashMap<String, String>();
		// Map values go in unencoded; any encoding of map entries is left to ConnPOST.
		map.put("username", name);
		map.put("password", pwd);
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 本地用户登录
	 * 
	 * @param name
	 *            用户名
	 * @param pwd
	 *            密码
	 */
	public static void loginLocal(final String name, final String pwd,OnHttpError l_error, OnHttpResult l_ok) {
		String LOGINLOCAL = URLPRE+"userLogin";
		// Both fields pass through encode, so a password with & or + reaches the server intact.
		String ctent = "username=" + encode(name) + "&password=" + encode(pwd);
		ConnPOST cp = new ConnPOST(LOGINLOCAL, ctent, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 验证用户是否存在
	 * 
	 * @param name
	 */
	public static void validate(String name, OnHttpError l_error,
			OnHttpResult l_ok) {
		String url =URLPRE+"userExist";
		// Sent as a form string with one encoded field; the callbacks report whether the name
		// exists.
		ConnPOST cp = new ConnPOST(url, "username=" + encode(name), l_ok, l_error);
		DBApplication.submit(cp);
	}


	/**
	 * 绑定用户信息
	 * 
	 * @param id
	 * @param nick
	 * @param gender
	 * @param type
	 * 			type=0: 微博绑定
	 * 			type=1: 微信绑定
	 * 			type=2: QQ绑定
	 */
	public static void bindUser(String id, String description, String iconurl,
			String nick, String gender, int type, OnHttpResult l_ok,
			OnHttpError l_error) {
		String path = URLPRE+"relatedLogin";
		Map<String, String>map = new HashMap<String, String>();
		// Appending "" turns a null argument into the text "null", so every key is always present.
		map.put("relatedUsers.selfIntro", description+"");
		map.put("relatedUsers.headPic", iconurl+"");
		map.put("relatedUsers.nickName", nick+"");
		map.put("relatedUsers.gender", gender+"");
		// Type 0 sends the id under userid, while types 1 and 2 send it under openid; any other
		// type sends neither the id nor fromType.
		if(type==0){
			map.put("relatedUsers.userid", id+"");
			map.put("relatedUsers.fromType", "sina");
		}else if(type==1){
			map.put("relatedUsers.openid", id+"");
			map.put("relatedUsers.fromType", "weixin");
		}else if(type==2){
			map.put("relatedUsers.openid", id+"");
			map.put("relatedUsers.fromType", "qq");
		}
		// Any exception while building or submitting the request is passed to l_error as text
		// instead of being thrown, and is dropped if l_error is null.
		try {
			ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
			DBApplication.submit(cp);
		} catch (Exception e) {
			if (l_error != null) {
				l_error.onGetError(e+"");
			}
		}
	}

	/**
	 * 得到节目
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param l_ok
	 * @param l_error
	 */
	public static void getProgram(int pageNum, int pageSize,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getShowList";
		Map<String, String>map = new HashMap<String, String>();
		map.put("pageNum", pageNum+"");
		map.put("pageSize", pageSize+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 获得精选集
	 * @param pageNum
	 * @param pageSize
	 * @param l_ok
	 * @param l_error
	 */
	public static void getSpecialList(int pageNum, int pageSize,
			OnHttpResult l_ok, OnHttpError l_error){
		String path = URLPRE+"getPlayLists";
		Map<String, String> map = new HashMap<String, String>();
		map.put("pageNum", pageNum+"");
		map.put("pageSize", pageSize+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}
	/**
	 * 通过关键字查找
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param word
	 * @param l_ok
	 * @param l_error
	 */
	public static void search(int pageNum, int pageSize, String word,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"search";
		Map<String, String>map = new HashMap<String, String>();
		map.put("pageNum", pageNum+"");
		map.put("pageSize", pageSize+"");
		try {
			// The word is URL-decoded here, e.g. "a%20b" becomes "a b", so callers may pass an
			// already encoded word.
			map.put("words", URLDecoder.decode(word, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// On a decoding failure l_error is told, yet the request below is still submitted,
			// without a words entry.
			if(l_error!=null){
				l_error.onGetError("search:"+e+"");
			}
		}
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 获得相关视频集合
	 * 
	 * @param video_id
	 * @param l_ok
	 * @param l_error
	 */
	public static void getRelatedVideos(String video_id,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getRelatedVideo2";
		// Same single encoded field pattern as getVideoInfo, against a different endpoint.
		ConnPOST cp = new ConnPOST(path, "video_id=" + encode(video_id), l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 
	 * @param video_id
	 * @param tab
	 *            : 视频清晰度
	 * @param l_ok
	 * @param l_error
	 */
	public static void getVideoUrl(String video_id, String tab,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getVideoUrl";
		// Each field is encoded separately and joined with &; a null tab is sent as "null".
		ConnPOST cp = new ConnPOST(path, "video_id=" + encode(video_id) + "&tab=" + encode(tab),
				l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 添加到收藏
	 * 
	 * @param video_id
	 * @param userid
	 * @param l_ok
	 * @param l_error
	 */
	public static void addStore(String video_id, int userid,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"addCollect";
		Map<String, String> map = new HashMap<String, String>();
		map.put("video_id", video_id+"");
		// The int id is turned into text; video_id+"" sends "null" for a null id.
		map.put("userid", userid+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 得到由userid收藏的列表
	 * 
	 * @param userid
	 * @param l_ok
	 * @param l_error
	 */
	public static void getStoreList(String userid, OnHttpResult l_ok, OnHttpError l_error) {
		// The only GET here: userid travels in the query string, so it is encoded before being
		// appended.
		String path = URLPRE+"getCollectVideos?userid="+encode(userid);
		ConnGET cg = new ConnGET(path, l_ok, l_error);
		DBApplication.submit(cg);
	}

	/**
	 * 从服务端删除收藏
	 * @param id
	 * @param l_ok
	 * @param l_error
	 */
	public static void deleteStore(int id, OnHttpResult l_ok, OnHttpError l_error){
		String path =URLPRE+"delCollect";
		// An int needs no encoding, so it is concatenated directly.
		ConnPOST cp = new ConnPOST(path, "collectId=" + id, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 通过节目id,获得节目下的视频列表
	 * @param showId
	 * @param pageSize
	 * @param pageNum
	 * @param l_ok
	 * @param l_error
	 */
	public static void getShowVideos(String showId, int pageSize, int pageNum,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getShowVideoList";
		Map<String, String>map = new HashMap<String, String>();
		// Page size is put before page number here, matching the parameter order of this method
		// rather than getProgram.
		map.put("showId", showId+"");
		map.put("pageSize", pageSize+"");
		map.put("pageNum", pageNum+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}
	/**
	 * 得到精选集中的视频
	 * @param showId
	 * @param pageSize
	 * @param pageNum
	 * @param l_ok
	 * @param l_error
	 */
	public static void getPlayListVideos(String showId, int pageSize, int pageNum,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path =URLPRE+"getPlayVideoList";
		Map<String, String> map = new HashMap<String, String>();
		// The argument named showId is sent under the key playListId.
		map.put("playListId", showId+"");
		map.put("pageSize", pageSize+"");
		map.put("pageNum", pageNum+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}
	/**
	 * 获得热词
	 * @param l_ok
	 * @param l_error
	 */
	public static void getHotword(OnHttpResult l_ok, OnHttpError l_error){
		String path =URLPRE+"getRecommendHW";
		// An empty body is posted; the endpoint takes no parameters.
		ConnPOST cp = new ConnPOST(path, "", l_ok, l_error);
		DBApplication.submit(cp);
	}
	/**
	 * 搜索节目或精选集列表
	 * @param pageNum
	 * @param pageSize
	 * @param word
	 * @param l_ok
	 * @param l_error
	 * @param program
	 *            true: 搜索节目, false: 搜索精选集
	 */
	public static void searchShowList(int pageNum, int pageSize,
			String word, OnHttpResult l_ok, OnHttpError l_error,boolean program) {
		String path1 = URLPRE+"getShowBySearch";
		String path2 = URLPRE+"getPlayListBySearch";
		// Unlike the other form strings, word is concatenated without encode, and the endpoint is
		// picked by program: true uses getShowBySearch, false getPlayListBySearch.
		String ctent="pageNum="+pageNum+"&pageSize="+pageSize+"&words="+word;
		String path =program?path1:path2;
		ConnPOST cp = new ConnPOST(path, ctent, l_ok, l_error);
		DBApplication.submit(cp);
	}


	/**
	 * 发表评论
	 * @param userid
	 * @param video_id
	 * @param content
	 * @param l_ok
	 * @param l_error
	 */
	public static void addComment(String userid, String video_id,
			String content, OnHttpResult l_ok, OnHttpError l_error) {
		String path =URLPRE+"addComment";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userid+"");
		map.put("video_id", video_id+"");
		// content is put without +"", so a null comment stays null in the map.
		map.put("content", content);
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 获得评论列表, isLocal决定取本地评论还是开放接口评论
	 */
	public static void getCommentList(int pageNum, int pageSize,
			String video_id, OnHttpResult l_ok, OnHttpError l_error, boolean isLocal) {
		String path = URLPRE;
		// isLocal true posts to getCommentList, false to getOpenAPIComment; the parameters are the
		// same for both.
		if(isLocal){
			path+="getCommentList";
		}else{
			path+="getOpenAPIComment";
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("video_id", video_id+"");
		map.put("pageNum", pageNum+"");
		map.put("pageSize", pageSize+"");
		ConnPOST cp = new ConnPOST(path, map, l_ok, l_error);
		DBApplication.submit(cp);
	}


	public static void getVideoInfo(String video_id,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getVideoInfo";
		// A single encoded field posted as a form string.
		ConnPOST cp = new ConnPOST(path, "video_id=" + encode(video_id), l_ok, l_error);
		DBApplication.submit(cp);
	}

	public static void feedback(String email,String problem, String deviceid,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"feedback";
		Map<String, String> params = new HashMap<String, String>();
		// The device id is sent under d_key, the same key addDevice uses for imei.
		params.put("d_key", deviceid);
		params.put("problem", problem);
		params.put("email", email);
		ConnPOST cp = new ConnPOST(path, params, l_ok, l_error);
		DBApplication.submit(cp);
	}

	public static void getPlaylistDetail(String playListId, OnHttpResult l_ok,
			OnHttpError l_error) {
		String path = URLPRE+"getPlayListInfo";
		// playListId is encoded before being concatenated into the form body.
		ConnPOST cp = new ConnPOST(path, "playListId=" + encode(playListId), l_ok, l_error);
		DBApplication.submit(cp);
	}

	public static void getShowDetail(String showId, OnHttpResult l_ok,
			OnHttpError l_error) {
		String path = URLPRE+"getShowInfo";
		ConnPOST cp = new ConnPOST(path, "showId=" + encode(showId), l_ok, l_error);
		DBApplication.submit(cp);
	}

	/**
	 * 获得分享路径
	 * @param videoId
	 * @param shareTo
	 * @param l_ok
	 * @param l_error
	 */
	public static void getShare(String videoId, String shareTo,
			OnHttpResult l_ok, OnHttpError l_error) {
		String path = URLPRE+"getShareUrl";
		Map<String, String> params = new HashMap<String, String>();
		// Values are put as given, so nulls stay null in the map.
		params.put("video_id",videoId);
		params.put("shareTo", shareTo);
		ConnPOST cp = new ConnPOST(path, params, l_ok, l_error);
		DBApplication.submit(cp);
	}
	
	/**
	 * 更新头像
	 * @param userid
	 * @param headPic
	 * @param l_ok
	 * @param l_error
	 */
	public static void updateUserHead(String userid, String headPic,OnHttpResult l_ok,
			OnHttpError l_error) {
		String path = URLPRE+"updateUsersPic";
		// Both values are encoded because a picture URL can contain & or =.
		String ctent="userid="+encode(userid)+"&headPic="+encode(headPic);
		ConnPOST cp = new ConnPOST(path, ctent, l_ok, l_error);
		DBApplication.submit(cp);
	}


	/**
	 * 上传设备信息
	 * @param type
	 * @param imei
	 * @param lat
	 * @param longt
	 * @param p
	 * @param l_ok
	 */
	public static void addDevice(String type, String imei,
			String lat, String longt, String p, OnHttpResult l_ok) {
		String path = URLPRE+"addDevice";
		Map<String, String> params = new HashMap<String, String>();
		params.put("d_model", type);
		params.put("d_key", imei);
		params.put("p_latitude", lat);
		params.put("p_longitude", longt);
		params.put("d_position", p);
		// No error listener is passed, so a failed upload produces no callback from this method.
		ConnPOST cp = new ConnPOST(path, params, l_ok, null);
		DBApplication.submit(cp);
	}
	/**添加分享记录
	 * @param videoid
	 * @param shareTo
	 * @param userid 
	 * @param l_ok
	 * @param e
	 */
	public static void saveShareRecord(String videoid,String userid, String shareTo,
			OnHttpResult l_ok,OnHttpError e){
		Map<String, String>params = new HashMap<String, String>();
		params.put("video_id", videoid);
		params.put("shareTo", shareTo);
		params.put("userid", userid);
		// The endpoint name is appended inline rather than held in a path variable.
		ConnPOST cp = new ConnPOST(URLPRE+"addShareRecord", params, l_ok, e);
		DBApplication.submit(cp);
	}
	/**修改用户信息
	 * @param userid
	 * @param headPic
	 * @param email
	 * @param password
	 * @param l_ok
	 * @param e
	 */
	public static void modifyUserInfo(String userid,String headPic,String email,String password,OnHttpResult l_ok,OnHttpError e){
		Map<String, String>params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("headPic", headPic);
		params.put("email", email);
		params.put("password", password);
		// Posts to the same endpoint as updateUserHead, but as a map that also carries email and
		// password.
		ConnPOST cp = new ConnPOST(URLPRE+"updateUsersPic", params, l_ok, e);
		DBApplication.submit(cp);
	}

}
