/*
 * Static helpers that build colored HTML spans and turn durations into clock strings for display.
 */
package com.lorvitor.commonutils;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 字符串等工具类
 */
public class RStringUtils {
	/**
	 * 设置富文本
	 */
	public static Spanned getSpannedText(String before, String target,
			String after) {
		// The parts are joined into markup before parsing, so any tags inside before, target or
		// after are interpreted rather than shown literally.
		String target_ = before + "<font color='#36adcf'>" + target
				+ "</font>" + after;
		return Html.fromHtml(target_);
	}
	/**
	 * 设置播放圈里的富文本
	 */
	public static Spanned getPlayFormText(String before, String target,
			String after) {
		String target_ = before + "<font color='#c52a26'>" + target
				+ "</font>" + after;
		return Html.fromHtml(target_);
	}
	public static void setVideoTimeLength(TextView view, int second){
		// Seconds split into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as 01:02:05;
		// under an hour the hour field is left out, so 125 shows as 02:05.
		int hh = second / 3600;
		int mm = (second % 3600) / 60;
		int ss = second % 60;
		String strTemp = null;
		if (0 != hh) {
			strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			strTemp = String.format("%02d:%02d", mm, ss);
		}
		view.setText(strTemp);
	}
	public static String getVideoTimeLength(int second){
		int hh = second / 3600;
		int mm = (second % 3600) / 60;
		int ss = second % 60;
		String strTemp = null;
		if (0 != hh) {
			strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			strTemp = String.format("%02d:%02d", mm, ss);
		}
		return strTemp;
	}
	
	public static String getVideoTime(long time) {
		boolean negative = false;
		if (time < 0) {
			negative = true;
		}
		// Takes milliseconds and works on the absolute value: 3725000 becomes 3725 seconds, then 5
		// s, 2 min and 1 h, giving 01:02:05.
		time = Math.abs(time) / 1000;
		int sec = (int) (time %60);
		time /= 60;
		int min = (int) (time % 60);
		time /= 60;
		int hours = (int) time;
		String strTime = "";
		DecimalFormat df = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		// Two-digit padding with US-locale digits; a zero hour count formats as 00 and is left
		// out, so 65000 gives 01:05.
		df.applyPattern("00");
		if (time >= 0) {
			if (!df.format(hours).equals("00"))
				strTime += df.format(hours) + ":";
			strTime += df.format(min) + ":";
			strTime += df.format(sec);
		} else {
			strTime += (negative ? "-" : "") + min + ":" + df.format(sec);
		}
		return strTime;
	}
}
