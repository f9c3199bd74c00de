package com.lorvitor.app;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
	private static final String tag = "Util";

	/**
	 * 把 url 下载到 path, 在调用它的线程里执行; 结束后发消息 what, arg1 原样带回,
	 * arg2 为 0 表示成功, -1 表示失败(残留文件被删掉), obj 为 path
	 */
	public static void getFile(Context context, String path, String url, Handler handler, int what, int arg1) {
		File file = new File(path);
		int result = 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Utils.log(tag, "getFile:" + e);
			file.delete();
			result = -1;
		}
		if (handler != null) {
			handler.obtainMessage(what, arg1, result, path).sendToTarget();
		}
	}
}
