package com.lorvitor.app;

import com.lorvitor.commonutils.RStringUtils;

public class Convetor {

	/** 秒数转成 mm:ss, 有小时时为 hh:mm:ss */
	public static String durationConvert(int seconds) {
		return RStringUtils.getVideoTimeLength(seconds);
	}

	/** 播放次数, 以三个字的单位结尾: 过万时写作 x.x万次播放 */
	public static String getViewCount(int count) {
		if (count >= 10000) {
			return String.format("%.1f万次播放", count / 10000f);
		}
		return count + "次播放";
	}
}
