// Stand-in for the app's backend service: an in-process HTTP server answering from data.json and memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend implements HttpHandler {

	private static final String STARTED = "videoapp.server.started";
	private static final String DOWN = "videoapp.server.down";
	private static final String HOLD = "videoapp.server.hold";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter COMMENT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String base;
	private final JSONObject data;
	private final Map<Integer, JSONObject> videos, columns, shows, lists, goods, shopCats;
	private final Map<Integer, JSONObject> units = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> unitGoods = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, List<Integer>> subs = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, List<JSONObject>> collects = new HashMap<Integer, List<JSONObject>>();
	private final Map<Integer, List<JSONObject>> carts = new HashMap<Integer, List<JSONObject>>();
	private final Map<Integer, List<JSONObject>> addresses = new HashMap<Integer, List<JSONObject>>();
	private final Map<Integer, List<JSONObject>> orders = new HashMap<Integer, List<JSONObject>>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final List<JSONObject> openComments = new ArrayList<JSONObject>();
	private final List<JSONObject> shareRecords = new ArrayList<JSONObject>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private final Map<String, Integer> shares = new HashMap<String, Integer>();
	private int nextUser = 1, nextId = 1;
	private byte[] zip;

	/** Starts the server once per JVM (also across class loaders) and publishes its base URL in videoapp.server. */
	public static synchronized String start() {
		synchronized (System.getProperties()) {
			String base = System.getProperty(STARTED);
			if (base == null) {
				try {
					final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
					base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
					server.createContext("/", new Backend(base));
					server.setExecutor(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
						Thread t = new Thread(r, "backend");
						t.setDaemon(true);
						return t;
					}));
					Thread starter = new Thread(server::start);
					starter.setDaemon(true);
					starter.start();
					starter.join();
				} catch (Exception e) {
					throw new IllegalStateException("backend start failed", e);
				}
				System.setProperty(STARTED, base);
			}
			System.setProperty("videoapp.server", base);
			return base;
		}
	}

	/** Makes the given paths answer 503 (service unavailable) until called again; no paths: all answer again. */
	public static void down(String... paths) {
		System.setProperty(DOWN, "," + String.join(",", paths) + ",");
	}

	/** Makes the given paths wait before they answer until called again; no paths: all answer at once. */
	public static void hold(String... paths) {
		System.setProperty(HOLD, "," + String.join(",", paths) + ",");
	}

	private Backend(String base) throws IOException, JSONException {
		this.base = base;
		data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
		videos = index(data.getJSONArray("videos"));
		columns = index(data.getJSONArray("columns"));
		shows = index(data.getJSONArray("shows"));
		lists = index(data.getJSONArray("playLists"));
		goods = index(data.getJSONArray("goods"));
		shopCats = index(data.getJSONArray("shopCategories"));
		for (JSONObject g : goods.values()) {
			for (JSONObject u : index(g.getJSONArray("units")).values()) {
				units.put(u.getInt("id"), u);
				unitGoods.put(u.getInt("id"), g);
			}
		}
		JSONObject s = data.getJSONObject("subscriptions");
		for (Iterator<String> it = s.keys(); it.hasNext();) {
			String user = it.next();
			subs.put(Integer.valueOf(user), ints(s.getJSONArray(user)));
		}
		JSONArray arr = data.getJSONArray("comments");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);
			int head = c.optInt("head");
			openComments.add(obj("id", nextId++, "video", c.getInt("video"), "content", c.getString("content"), "addTime", c.getString("time"),
					"username", c.getString("user"), "headPic", head > 0 ? headPic(head) : JSONObject.NULL));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> p = params(ex);
			while (System.getProperty(HOLD, "").contains("," + path + ",")) {
				Thread.sleep(10);
			}
			if (System.getProperty(DOWN, "").contains("," + path + ",")) {
				send(ex, 503, "text/plain; charset=utf-8", "unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("media/") && path.endsWith(".mp4")) {
				JSONObject v = videos.get(num(path.substring(6, path.length() - 4)));
				if (v == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					// The body is generated by gen from the video id and is seconds × 1024 bytes
					// long, so it is not a playable MP4 even though it is labelled video/mp4;
					// unlike a real video file, only its length and byte positions are meaningful.
					stream(ex, v.getInt("seconds") * 1024L, v.getInt("id"), "video/mp4");
				}
				return;
			}
			if (path.equals("FileDownload")) {
				// The update download is the size given in data.json's update entry, filled with
				// bytes from gen, so it is not an installable package archive despite its content
				// type.
				stream(ex, data.getJSONObject("update").getLong("size"), 7, "application/vnd.android.package-archive");
				return;
			}
			Object answer;
			synchronized (this) {
				answer = api(path, p);
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".zip") ? "application/zip" : "image/png";
				send(ex, 200, type, (byte[]) answer);
			} else if (answer instanceof String) {
				send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			} else {
				// org.json escapes '/' as "\/"; plain '/' is equally valid JSON and easier to read
				send(ex, 200, "application/json; charset=utf-8", answer.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// headers already sent or client gone
			}
		} finally {
			ex.close();
		}
	}

	private Object api(String path, Map<String, String> p) throws Exception {
		int uid = num(p.get("userid"));
		switch (path) {
		// V2: categories, columns, feed
		case "getCategory": {
			JSONArray out = new JSONArray();
			JSONArray cats = data.getJSONArray("categories");
			for (int i = 0; i < cats.length(); i++) {
				JSONObject c = cats.getJSONObject(i);
				JSONArray set = new JSONArray();
				JSONArray sl = c.getJSONArray("subs");
				for (int j = 0; j < sl.length(); j++) {
					JSONObject s = new JSONObject(sl.getJSONObject(j).toString());
					set.put(s.put("category", c.getString("name")).put("rowno", j + 1));
				}
				out.put(obj("id", c.getInt("id"), "name", c.getString("name"), "subCategorySet", set));
			}
			return obj("categoryList", out);
		}
		case "getIndexPage": {
			JSONArray out = new JSONArray();
			JSONArray bl = data.getJSONObject("blocks").optJSONArray(String.valueOf(num(p.get("categoryId"))));
			for (int i = 0; bl != null && i < bl.length(); i++) {
				out.put(block(bl.getJSONObject(i)));
			}
			return obj("recommendPageList", out);
		}
		case "getChannelsList":
			return page("videoList", videoList(videosOf("sub", num(p.get("subCategoryId")))), p);
		case "getColumn":
			return page("columnsList", columnsWhere("category", num(p.get("categoryId"))), p);
		case "getColumnInfo": {
			JSONObject c = columns.get(num(p.get("columnId")));
			return c == null ? new JSONObject() : obj("columnsVO", column(c));
		}
		case "getColumnShowList":
			return page("showList", programsWhere(shows, "shows", num(p.get("columnId"))), p);
		case "getColumnSpecialList":
			return page("plvList", programsWhere(lists, "lists", num(p.get("columnId"))), p);
		case "getColumnVideoList":
			return page("videoList", videoList(videosOf("column", num(p.get("columnId")))), p);
		case "addConcernColumn":
		case "deleteConcernColumn": {
			Integer cid = num(p.get("columnId"));
			if (uid <= 0 || !columns.containsKey(cid)) {
				return "false";
			}
			List<Integer> l = listOf(subs, uid);
			l.remove(cid);
			if (path.startsWith("add")) {
				l.add(cid);
			}
			return "true";
		}
		case "getUserConcern": {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int cid : listOf(subs, uid)) {
				out.add(column(columns.get(cid)));
			}
			return page("columnsList", out, p);
		}
		case "getConcernVideos": {
			List<JSONObject> vs = new ArrayList<JSONObject>();
			for (JSONObject v : videos.values()) {
				if (listOf(subs, uid).contains(v.getInt("column"))) {
					vs.add(v);
				}
			}
			Collections.sort(vs, Collections.reverseOrder(BY_TIME));
			return page("videoList", videoList(vs), p);
		}
		case "getVideoUrl": {
			JSONObject v = videos.get(num(p.get("video_id")));
			return v == null ? "false" : base + "media/" + v.getInt("id") + ".mp4";
		}
		case "searchColumn": {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : columns.values()) {
				if (c.getInt("visible") == 1 && matches(c.getString("name"), p.get("words"))) {
					out.add(column(c));
				}
			}
			return page("columnsList", out, p);
		}
		// V3: promotion and shop
		case "getAdv":
			return obj("pushList", push(data.getJSONArray("adv")));
		case "getRecommend":
			return obj("pushList", push(data.getJSONArray("recommend")));
		case "getProducts":
			return page("pdvList", products(p), p);
		case "getProductInfo": {
			JSONObject g = goods.get(num(p.get("productId")));
			return g == null ? new JSONObject() : obj("pdInfoVO", productInfo(g));
		}
		case "getProductCart": {
			JSONArray out = new JSONArray();
			for (JSONObject row : listOf(carts, uid)) {
				JSONObject u = units.get(row.getInt("unit"));
				JSONObject g = unitGoods.get(u.getInt("id"));
				JSONObject o = obj("id", row.getInt("id"), "product_id", g.getInt("id"), "name", g.getString("name"), "imgUrl", photo(g, 0),
						"num", row.getInt("num"), "price", u.getDouble("price"), "productUnit_id", u.getInt("id"));
				JSONArray vals = u.getJSONArray("values");
				for (int i = 0; i < vals.length(); i++) {
					o.put("p" + (i + 1), vals.getString(i));
				}
				out.put(o);
			}
			return obj("psVOList", out);
		}
		case "getUsrOrderList":
			return page("orderVOList", listOf(orders, uid), p);
		case "getUserAddress":
			return obj("bwList", new JSONArray(listOf(addresses, uid)));
		case "addToShoppingCart": {
			int unit = num(p.get("productUnit_id")), n = num(p.get("num"));
			if (uid <= 0 || n <= 0 || !units.containsKey(unit)) {
				return "false";
			}
			for (JSONObject row : listOf(carts, uid)) {
				if (row.getInt("unit") == unit) {
					row.put("num", row.getInt("num") + n);
					return obj("id", row.getInt("id"));
				}
			}
			JSONObject row = obj("id", nextId++, "unit", unit, "num", n);
			listOf(carts, uid).add(row);
			return obj("id", row.getInt("id"));
		}
		case "delProductCart":
			return String.valueOf(removeById(carts, num(p.get("id"))) != null);
		case "commitOrder":
			return commitOrder(uid, p);
		case "addAddress": {
			if (uid <= 0) {
				return "false";
			}
			listOf(addresses, uid).add(0, obj("id", nextId++, "name", str(p, "name"), "tel", str(p, "tel"), "address", str(p, "address")));
			return "true";
		}
		case "updateAddress": {
			for (List<JSONObject> l : addresses.values()) {
				for (JSONObject a : l) {
					if (a.getInt("id") == num(p.get("id"))) {
						a.put("name", str(p, "name")).put("tel", str(p, "tel")).put("address", str(p, "address"));
						return "true";
					}
				}
			}
			return "false";
		}
		// v1: users
		case "userReg": {
			String name = str(p, "username"), pwd = str(p, "password");
			if (name.isEmpty() || pwd.isEmpty() || user(name) != null) {
				return "false";
			}
			return obj("usersVO", usersVO(newUser(name, pwd, "")));
		}
		case "userLogin": {
			JSONObject u = user(str(p, "username"));
			return u != null && u.getString("password").equals(str(p, "password")) ? obj("usersVO", usersVO(u)) : "false";
		}
		case "userExist":
			return String.valueOf(user(str(p, "username")) != null);
		case "updateUsersPic": {
			JSONObject u = users.get(uid);
			if (u == null) {
				return "false";
			}
			for (String k : new String[] {"headPic", "email", "password"}) {
				String v = p.get(k);
				if (v != null && !v.isEmpty() && !"null".equals(v)) {
					u.put(k, v);
				}
			}
			return "true";
		}
		case "relatedLogin": {
			String from = str(p, "relatedUsers.fromType");
			String id = p.containsKey("relatedUsers.userid") ? str(p, "relatedUsers.userid") : str(p, "relatedUsers.openid");
			if (from.isEmpty() || id.isEmpty()) {
				return "false";
			}
			JSONObject u = null;
			for (JSONObject x : users.values()) {
				if ((from + ":" + id).equals(x.optString("related"))) {
					u = x;
				}
			}
			if (u == null) {
				u = newUser(str(p, "relatedUsers.nickName"), "", str(p, "relatedUsers.headPic")).put("related", from + ":" + id);
			}
			JSONObject o = obj("userid", u.getInt("id"), "username", u.getString("username"), "headPic", u.getString("headPic"));
			return obj("usersVOList", new JSONArray().put(o));
		}
		// v1: videos, programs, search
		case "search": {
			List<JSONObject> vs = new ArrayList<JSONObject>();
			for (JSONObject v : videos.values()) {
				if (matches(v.getString("name"), p.get("words"))) {
					vs.add(v);
				}
			}
			return page("videoList", videoList(vs), p);
		}
		case "getRelatedVideo2": {
			JSONObject v = videos.get(num(p.get("video_id")));
			List<JSONObject> vs = new ArrayList<JSONObject>();
			for (JSONObject o : videos.values()) {
				if (v != null && o != v && (o.getInt("column") == v.getInt("column") || o.getInt("sub") == v.getInt("sub"))) {
					vs.add(o);
				}
			}
			return obj("list", new JSONArray(videoList(vs)));
		}
		case "getShowVideoList":
			return page("videoList", videoList(videosOf("shows", num(p.get("showId")))), p);
		case "getPlayVideoList":
			return page("videoList", videoList(videosOf("lists", num(p.get("playListId")))), p);
		case "getShowInfo": {
			JSONObject s = shows.get(num(p.get("showId")));
			return s == null ? new JSONObject() : obj("showVO", program(s, "shows"));
		}
		case "getPlayListInfo": {
			JSONObject s = lists.get(num(p.get("playListId")));
			return s == null ? new JSONObject() : obj("playListVO", program(s, "lists"));
		}
		case "getShowBySearch":
		case "getPlayListBySearch": {
			boolean isShow = path.equals("getShowBySearch");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject s : (isShow ? shows : lists).values()) {
				if (matches(s.getString("name"), p.get("words"))) {
					out.add(program(s, isShow ? "shows" : "lists"));
				}
			}
			return page("list", out, p);
		}
		case "getRecommendHW": {
			JSONArray out = new JSONArray();
			JSONArray hw = data.getJSONArray("hotWords");
			for (int i = 0; i < hw.length(); i++) {
				out.put(obj("words", hw.getString(i)));
			}
			return obj("list", out);
		}
		case "getVideoInfo": {
			JSONObject v = videos.get(num(p.get("video_id")));
			return obj("videoInfoList", v == null ? new JSONArray() : new JSONArray().put(video(v)));
		}
		// v1: comments, favourites, sharing, feedback
		case "addComment": {
			int vid = num(p.get("video_id"));
			if (uid <= 0 || !videos.containsKey(vid) || str(p, "content").trim().isEmpty()) {
				return "false";
			}
			JSONObject u = users.get(uid);
			String pic = u == null ? "" : u.getString("headPic");
			comments.add(0, obj("id", nextId++, "video", vid, "content", str(p, "content"), "addTime", LocalDateTime.now().format(COMMENT_TIME),
					"username", u == null ? "用户" + uid : u.getString("username"), "headPic", pic.isEmpty() ? JSONObject.NULL : pic));
			return "true";
		}
		case "getCommentList":
		case "getOpenAPIComment":
			return page("comList", commentsOf(path.equals("getCommentList") ? comments : openComments, num(p.get("video_id"))), p);
		case "addCollect": {
			JSONObject v = videos.get(num(p.get("video_id")));
			if (uid <= 0 || v == null) {
				return "false";
			}
			for (JSONObject c : listOf(collects, uid)) {
				if (c.getInt("video_id") == v.getInt("id")) {
					return String.valueOf(c.getInt("collectId"));
				}
			}
			int id = nextId++;
			listOf(collects, uid).add(0, obj("collectId", id, "id", id, "video_id", v.getInt("id"), "collectTime", LocalDateTime.now().format(TIME)));
			return String.valueOf(id);
		}
		case "getCollectVideos": {
			JSONArray out = new JSONArray();
			for (JSONObject c : listOf(collects, uid)) {
				JSONObject v = videos.get(c.getInt("video_id"));
				out.put(obj("collectId", c.getInt("collectId"), "collectTime", c.getString("collectTime"), "video_id", v.getInt("id"), "title", v.getString("name"),
						"thumburl", img(v), "total_vv", v.getInt("plays"), "seconds", v.getInt("seconds")));
			}
			return obj("collectList", out);
		}
		case "delCollect":
			return String.valueOf(removeById(collects, num(p.get("collectId"))) != null);
		case "getShareUrl": {
			JSONObject v = videos.get(num(p.get("video_id")));
			if (v == null) {
				return "";
			}
			String token = "v" + v.getInt("id") + "x" + (shares.size() + 1);
			shares.put(token, v.getInt("id"));
			return token;
		}
		case "addShareRecord":
			if (!videos.containsKey(num(p.get("video_id")))) {
				return "false";
			}
			shareRecords.add(obj("video_id", num(p.get("video_id")), "userid", uid, "shareTo", str(p, "shareTo"), "time", LocalDateTime.now().format(TIME)));
			return "true";
		case "getShareRecords": {
			JSONArray out = new JSONArray();
			for (JSONObject r : shareRecords) {
				if (r.getInt("userid") == uid) {
					out.put(r);
				}
			}
			return obj("list", out);
		}
		case "feedback":
			if (str(p, "problem").trim().isEmpty()) {
				return "false";
			}
			feedbacks.add(obj("d_key", str(p, "d_key"), "problem", str(p, "problem"), "email", str(p, "email")));
			return "true";
		case "feedbackList": // read back by tests; the app does not ask for it
			return obj("list", new JSONArray(feedbacks));
		// update
		case "getUpdateInfo": {
			JSONObject u = data.getJSONObject("update");
			return obj("ru", new JSONArray().put(obj("key", u.getInt("key"), "apkInfo", u.getString("apkInfo"), "size", u.getLong("size"))));
		}
		default:
			return file(path);
		}
	}

	private Object file(String path) throws Exception {
		if (path.startsWith("img/") && path.endsWith(".png")) {
			return resource(path);
		}
		if (path.startsWith("mifeng/pic/head/head") && path.endsWith(".jpg")) {
			JSONArray imgs = data.getJSONArray("images");
			return resource("img/" + imgs.getString(Math.floorMod(num(path.substring(20, path.length() - 4)), imgs.length())) + ".png");
		}
		if (path.startsWith("share-") && path.endsWith(".html")) {
			Integer vid = shares.get(path.substring(6, path.length() - 5));
			JSONObject v = vid == null ? null : videos.get(vid);
			return v == null ? null : html(v.getString("name"), "<p>" + v.getString("desc") + "</p><video src=\"" + base + "media/" + vid + ".mp4\" poster=\""
					+ img(v) + "\"></video>");
		}
		if (path.startsWith("goods/") && path.endsWith(".html")) {
			JSONObject g = goods.get(num(path.substring(6, path.length() - 5)));
			return g == null ? null : html(g.getString("name"), "<p>￥" + productInfo(g).getDouble("price") + "</p><img src=\"" + photo(g, 0) + "\">");
		}
		if (path.startsWith("cyberplayer/") && path.endsWith(".zip")) {
			if (zip == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(bos);
				ZipEntry entry = new ZipEntry("libcyberplayer.so");
				entry.setTime(1420070400000L);
				zos.putNextEntry(entry);
				// The zip's single libcyberplayer.so entry holds 4096 bytes from gen, not a
				// loadable native library.
				for (int i = 0; i < 4096; i++) {
					zos.write(gen(i, 3));
				}
				zos.close();
				zip = bos.toByteArray();
			}
			return zip;
		}
		return null;
	}

	private JSONObject commitOrder(int uid, Map<String, String> p) throws JSONException {
		JSONArray in;
		try {
			in = new JSONArray(str(p, "goods"));
		} catch (JSONException e) {
			return new JSONObject();
		}
		JSONArray items = new JSONArray();
		List<Integer> ordered = new ArrayList<Integer>();
		double total = 10;
		for (int i = 0; i < in.length(); i++) {
			JSONObject o = in.getJSONObject(i);
			JSONObject u = units.get(o.optInt("productUnit_id"));
			int n = o.optInt("num");
			if (u == null || n <= 0) {
				return new JSONObject();
			}
			JSONObject g = unitGoods.get(u.getInt("id"));
			items.put(obj("product_id", g.getInt("id"), "productUnit_id", u.getInt("id"), "num", n, "name", g.getString("name"), "price", u.getDouble("price"),
					"imgUrl", photo(g, 0)));
			ordered.add(u.getInt("id"));
			total += n * u.getDouble("price");
		}
		if (uid <= 0 || items.length() == 0) {
			return new JSONObject();
		}
		JSONObject order = obj("id", nextId++, "state", 1, "createtime", LocalDateTime.now().format(TIME), "totalprice", total, "address", str(p, "address"),
				"receiver", str(p, "receiver"), "tel", str(p, "tel"), "memo", str(p, "memo"), "payway", "", "expressCompany", "", "expressno", "", "orderItemVOs", items);
		listOf(orders, uid).add(0, order);
		for (Iterator<JSONObject> it = listOf(carts, uid).iterator(); it.hasNext();) {
			if (ordered.contains(it.next().getInt("unit"))) {
				it.remove();
			}
		}
		return obj("orderVO", order);
	}

	private List<JSONObject> products(Map<String, String> p) throws JSONException {
		int vid = num(p.get("vid"));
		List<JSONObject> gs = new ArrayList<JSONObject>();
		for (JSONObject g : goods.values()) {
			if (!videos.containsKey(vid) || ints(g.getJSONArray("videos")).contains(vid)) {
				gs.add(productInfo(g));
			}
		}
		final String key = new String[] {null, "addtime", "salesVolume", "price"}[Math.max(0, Math.min(3, num(p.get("tab"))))];
		if (key != null) {
			Comparator<JSONObject> c = new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return key.equals("addtime") ? a.optString(key).compareTo(b.optString(key)) : Double.compare(a.optDouble(key), b.optDouble(key));
				}
			};
			Collections.sort(gs, "desc".equals(p.get("order")) ? Collections.reverseOrder(c) : c);
		}
		return gs;
	}

	private JSONObject productInfo(JSONObject g) throws JSONException {
		int id = g.getInt("id"), stock = 0;
		double price = Double.MAX_VALUE;
		JSONArray photos = new JSONArray(), unitList = new JSONArray();
		JSONArray ph = g.getJSONArray("photos");
		for (int i = 0; i < ph.length(); i++) {
			photos.put(obj("id", id * 10 + i + 1, "href", photo(g, i), "seat", i + 1, "key", ph.getString(i), "createdate", g.getString("time")));
		}
		JSONArray us = g.getJSONArray("units");
		for (int i = 0; i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			JSONObject o = obj("id", u.getInt("id"), "num", u.getInt("stock"), "price", u.getDouble("price"), "visible", u.getInt("visible"),
					"createdate", g.getString("time"));
			JSONArray vals = u.getJSONArray("values");
			for (int j = 0; j < vals.length(); j++) {
				o.put("p" + (j + 1) + "v", vals.getString(j));
			}
			unitList.put(o);
			if (u.getInt("visible") == 1) {
				stock += u.getInt("stock");
				price = Math.min(price, u.getDouble("price"));
			}
		}
		JSONObject c = shopCats.get(g.getInt("category"));
		JSONObject cat = obj("id", c.getInt("id"), "name", c.getString("name"), "visible", c.getInt("visible"), "createdate", g.getString("time"));
		JSONArray attrs = c.getJSONArray("attrs");
		for (int j = 0; j < attrs.length(); j++) {
			cat.put("p" + (j + 1), attrs.getString(j));
		}
		return obj("id", id, "name", g.getString("name"), "addtime", g.getString("time"), "photo", photo(g, 0), "score", g.getInt("score"),
				"salesVolume", g.getInt("sales"), "sum", stock, "price", price == Double.MAX_VALUE ? 0 : price, "detailPage", base + "goods/" + id + ".html",
				"photosVO", photos, "shopCategoryVO", cat, "productUnitVOList", unitList);
	}

	private JSONObject video(JSONObject v) throws JSONException {
		int id = v.getInt("id");
		JSONObject c = columns.get(v.getInt("column"));
		return obj("id", id, "video_id", id, "videoId", String.valueOf(id), "title", v.getString("name"), "deschead", v.getString("desc"),
				"seconds", v.getInt("seconds"), "total_vv", v.getInt("plays"), "total_comment", commentsOf(comments, id).size() + commentsOf(openComments, id).size(),
				"createtime", v.getString("time"), "published", v.getString("time"), "thumburl", img(v), "userid", c.getInt("userid"),
				"columns_id", c.getInt("id"), "columnsName", c.getString("name"), "columnsImage", img(c));
	}

	private List<JSONObject> videoList(List<JSONObject> vs) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject v : vs) {
			out.add(video(v));
		}
		return out;
	}

	private JSONObject column(JSONObject c) throws JSONException {
		int id = c.getInt("id"), fans = 0;
		for (List<Integer> l : subs.values()) {
			fans += l.contains(id) ? 1 : 0;
		}
		return obj("id", id, "columnName", c.getString("name"), "columnImage", img(c), "columnInfo", c.getString("desc"), "visible", c.getInt("visible"),
				"showCount", programsWhere(shows, "shows", id).size(), "listCount", programsWhere(lists, "lists", id).size(),
				"videoCount", videosOf("column", id).size(), "concernCount", fans);
	}

	private List<JSONObject> columnsWhere(String field, int value) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : columns.values()) {
			if (c.getInt(field) == value) {
				out.add(column(c));
			}
		}
		return out;
	}

	/** A show or play list with its counts computed from the videos that belong to it (field "shows" or "lists"). */
	private JSONObject program(JSONObject s, String field) throws JSONException {
		List<JSONObject> vs = videosOf(field, s.getInt("id"));
		JSONObject last = vs.isEmpty() ? null : Collections.max(vs, BY_TIME);
		int views = 0;
		for (JSONObject v : vs) {
			views += v.getInt("plays");
		}
		String time = last == null ? "" : last.getString("time");
		return obj("id", s.getInt("id"), "name", s.getString("name"), "description", s.getString("desc"), "thumbnail", img(s), "videoCount", vs.size(),
				"video_count", vs.size(), "view_count", views, "updateTime", time, "published", time,
				"newVideoId", last == null ? "" : String.valueOf(last.getInt("id")), "newVideoTitle", last == null ? "" : last.getString("name"));
	}

	private List<JSONObject> programsWhere(Map<Integer, JSONObject> all, String field, int column) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : all.values()) {
			if (s.getInt("column") == column) {
				out.add(program(s, field));
			}
		}
		return out;
	}

	private JSONObject block(JSONObject b) throws JSONException {
		int type = b.getInt("type"), id = b.getInt("id");
		JSONObject e = type == 1 ? videos.get(id) : type == 2 ? lists.get(id) : type == 3 ? shows.get(id) : type == 5 ? columns.get(id) : b;
		List<JSONObject> vs = type == 1 ? Collections.singletonList(e) : type == 2 ? videosOf("lists", id) : type == 3 ? videosOf("shows", id)
				: type == 5 ? videosOf("column", id) : new ArrayList<JSONObject>();
		String time = type == 4 ? b.getString("time") : vs.isEmpty() ? "" : Collections.max(vs, BY_TIME).getString("time");
		return obj("elementId", id, "seat", b.getInt("seat"), "title", e.getString("name"), "type", String.valueOf(type), "createtime", time,
				"url", b.optString("url"), "image", img(e));
	}

	private JSONArray push(JSONArray in) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject a = in.getJSONObject(i);
			out.put(obj("name", a.getString("name"), "image", img(a), "url", a.getString("url"), "visible", a.getInt("visible")));
		}
		return out;
	}

	private List<JSONObject> videosOf(String field, int id) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject v : videos.values()) {
			JSONArray a = v.optJSONArray(field);
			if (a == null ? v.getInt(field) == id : ints(a).contains(id)) {
				out.add(v);
			}
		}
		return out;
	}

	private static List<JSONObject> commentsOf(List<JSONObject> all, int video) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : all) {
			if (c.getInt("video") == video) {
				out.add(c);
			}
		}
		return out;
	}

	private JSONObject user(String name) throws JSONException {
		for (JSONObject u : users.values()) {
			if (u.getString("username").equals(name)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject newUser(String name, String pwd, String headPic) throws JSONException {
		if (nextUser == 6221) {
			nextUser++;
		}
		JSONObject u = obj("id", nextUser++, "username", name, "password", pwd, "email", "", "headPic", headPic);
		users.put(u.getInt("id"), u);
		return u;
	}

	private static JSONObject usersVO(JSONObject u) throws JSONException {
		return obj("id", u.getInt("id"), "username", u.getString("username"), "email", u.getString("email"), "headPic", u.getString("headPic"));
	}

	private static JSONObject removeById(Map<Integer, List<JSONObject>> all, int id) throws JSONException {
		for (List<JSONObject> l : all.values()) {
			for (JSONObject o : l) {
				if (o.optInt("id") == id) {
					l.remove(o);
					return o;
				}
			}
		}
		return null;
	}

	private static <T> List<T> listOf(Map<Integer, List<T>> all, int uid) {
		List<T> l = all.get(uid);
		if (l == null) {
			l = new ArrayList<T>();
			if (uid > 0) {
				all.put(uid, l);
			}
		}
		return l;
	}

	/** Page n of size s holds items (n-1)*s .. n*s-1; pageNo is the shop's name for pageNum. */
	private static JSONObject page(String key, List<JSONObject> items, Map<String, String> p) throws JSONException {
		int n = Math.max(1, num(p.containsKey("pageNo") ? p.get("pageNo") : p.get("pageNum")));
		int s = p.containsKey("pageSize") ? num(p.get("pageSize")) : 20;
		JSONArray out = new JSONArray();
		for (long i = (long) (n - 1) * s; i < Math.min(items.size(), (long) n * s); i++) {
			out.put(items.get((int) i));
		}
		return obj(key, out);
	}

	private static boolean matches(String text, String words) {
		for (String w : (words == null ? "" : words).toLowerCase().split("[\\s,，]+")) {
			if (!w.isEmpty() && text.toLowerCase().contains(w)) {
				return true;
			}
		}
		return false;
	}

	private static final Comparator<JSONObject> BY_TIME = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			return a.optString("time").compareTo(b.optString("time"));
		}
	};

	private String img(JSONObject o) throws JSONException {
		return base + "img/" + o.getString("image") + ".png";
	}

	private String photo(JSONObject g, int i) throws JSONException {
		return base + "img/" + g.getJSONArray("photos").getString(i) + ".png";
	}

	private String headPic(int n) {
		return base + "mifeng/pic/head/head" + n + ".jpg";
	}

	private static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte gen(long i, int seed) {
		return (byte) (i * 31 + (i >> 8) + seed * 17);
	}

	/**
	 * Serves length generated bytes, honouring HEAD and Range: bytes=a-b / bytes=a- (206 with Content-Range). A Range request is paced
	 * like a media host (8 KB every 40 ms), so a download can be stopped midway.
	 */
	private static void stream(HttpExchange ex, long length, int seed, String type) throws IOException {
		long from = 0, to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty()) {
				to = Math.min(Long.parseLong(r[1].trim()), length - 1);
			}
			if (from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		long n = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[8192];
		for (long pos = from; pos <= to;) {
			int k = (int) Math.min(buf.length, to - pos + 1);
			for (int i = 0; i < k; i++) {
				buf[i] = gen(pos + i, seed);
			}
			out.write(buf, 0, k);
			pos += k;
			if (range != null) {
				java.util.concurrent.locks.LockSupport.parkNanos(40000000L);
			}
		}
		out.close();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) {
				p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static List<Integer> ints(JSONArray a) throws JSONException {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getInt(i));
		}
		return out;
	}

	private static Map<Integer, JSONObject> index(JSONArray a) throws JSONException {
		Map<Integer, JSONObject> out = new LinkedHashMap<Integer, JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			out.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = Backend.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
