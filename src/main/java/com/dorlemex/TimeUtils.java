package com.dorlemex;

import java.util.Calendar;

public class TimeUtils {

	/** 当前时间: 年, 月(1-12), 日, 时, 分, 秒 */
	public static int[] getDate() {
		Calendar c = Calendar.getInstance();
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
	}
}
