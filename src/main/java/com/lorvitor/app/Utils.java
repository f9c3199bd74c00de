package com.lorvitor.app;

import android.util.Log;

/** 全局的屏幕尺寸、目录和开关, 由 MainActivity 启动时填入 */
public class Utils {
	public static int DIVIDER;
	public static int SWIDTH;
	public static int SHEIGHT;
	public static int ITEM_WIDTH;
	public static int ITEM_HEIGHT;
	public static String VIDEO_CACHE_DIR;
	public static String SAVE_DIR;
	/** 隐藏商城(我的商品) */
	public static boolean HIDE_O2O = false;
	/** 播放器的库文件是否已在本地 */
	public static boolean IS_SO_FILE_EXIST = false;

	public static void log(String tag, String msg) {
		Log.d(tag, "" + msg);
	}
}
