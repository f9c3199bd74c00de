package com.lorvitor.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Const {

	/** 开放平台的 client_id, 写在清单的 meta-data "OPENAPI_CLIENT_ID" 里 */
	public static String getAppKey(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData == null ? "" : ai.metaData.getString("OPENAPI_CLIENT_ID", "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
