package com.dorlemex.net;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/** 表单 POST 请求: 在调用它的线程里执行, 结果或错误交给回调 */
public class ConnPOST implements Runnable {

	private final String url;
	private final String body;
	private final OnHttpResult l_ok;
	private final OnHttpError l_error;

	public ConnPOST(String url, Map<String, String> params, OnHttpResult l_ok, OnHttpError l_error) {
		this(url, form(params), l_ok, l_error);
	}

	public ConnPOST(String url, String body, OnHttpResult l_ok, OnHttpError l_error) {
		this.url = url;
		this.body = body;
		this.l_ok = l_ok;
		this.l_error = l_error;
	}

	static String form(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = ConnGET.open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("utf-8"));
			out.close();
			ConnGET.deliver(conn, l_ok, l_error);
		} catch (Exception e) {
			ConnGET.fail(l_error, e + "");
		}
	}
}
