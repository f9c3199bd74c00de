package com.dorlemex.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** GET 请求: 在调用它的线程里执行, 结果或错误交给回调 */
public class ConnGET implements Runnable {

	private final String url;
	private final OnHttpResult l_ok;
	private final OnHttpError l_error;

	public ConnGET(String url, OnHttpResult l_ok, OnHttpError l_error) {
		this.url = url;
		this.l_ok = l_ok;
		this.l_error = l_error;
	}

	/** params 编码后作为查询串接在 url 后面 */
	public ConnGET(String url, Map<String, String> params, OnHttpResult l_ok, OnHttpError l_error) {
		this(url + "?" + ConnPOST.form(params), l_ok, l_error);
	}

	@Override
	public void run() {
		try {
			deliver(open(url), l_ok, l_error);
		} catch (Exception e) {
			fail(l_error, e + "");
		}
	}

	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		return conn;
	}

	static void deliver(HttpURLConnection conn, OnHttpResult ok, OnHttpError error) throws Exception {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			fail(error, "HTTP " + code);
			return;
		}
		InputStream in = conn.getInputStream();
		try {
			if (ok != null) {
				ok.onGetResult(in);
			}
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	static void fail(OnHttpError error, String msg) {
		if (error != null) {
			error.onGetError(msg);
		}
	}
}
