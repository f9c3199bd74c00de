package com.dorlemex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static String stream2String(InputStream in) {
		return stream2String(in, "utf-8");
	}

	/** 读完整个流; 读取出错时返回已读到的部分 */
	public static String stream2String(InputStream in, String charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString(charset);
		} catch (IOException e) {
			return new String(out.toByteArray());
		}
	}
}
