package com.lorvitor.app;

public class Convetor {

	/** 秒数转成 mm:ss, 有小时时为 h:mm:ss */
	public static String durationConvert(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format("%d:%02d:%02d", h, m, s);
		}
		return String.format("%02d:%02d", m, s);
	}

	/** 播放次数, 以三个字的单位结尾: 过万时写作 x.x万次播放 */
	public static String getViewCount(int count) {
		if (count >= 10000) {
			return String.format("%.1f万次播放", count / 10000f);
		}
		return count + "次播放";
	}
}
