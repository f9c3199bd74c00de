// Stand-in for the Baidu cyberplayer version service: reads the CPU type from the device ABI and names the player library zip for it.
package com.baidu.cyberplayer.utils;

import android.os.Build;

import java.util.Locale;

public class VersionManager {
	public enum CPU_TYPE {
		ARMV7_NEON(1), X86(2), GENERIC(0);

		final int feature;

		CPU_TYPE(int feature) {
			this.feature = feature;
		}
	}

	public interface RequestCpuTypeAndFeatureCallback {
		void onComplete(CPU_TYPE type, int feature);
	}

	public interface RequestDownloadUrlForCurrentVersionCallback {
		void onComplete(String url, int result);
	}

	private static final VersionManager INSTANCE = new VersionManager();

	public static VersionManager getInstance() {
		return INSTANCE;
	}

	public void getCurrentSystemCpuTypeAndFeature(int timeoutMs, String ak, String sk,
			RequestCpuTypeAndFeatureCallback callback) {
		String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
		CPU_TYPE type;
		if (abi.startsWith("arm64") || abi.equals("armeabi-v7a")) {
			type = CPU_TYPE.ARMV7_NEON;
		} else if (abi.startsWith("x86")) {
			type = CPU_TYPE.X86;
		} else {
			type = CPU_TYPE.GENERIC;
		}
		callback.onComplete(type, type.feature);
	}

	public void getDownloadUrlForCurrentVersion(int timeoutMs, CPU_TYPE type, String ak, String sk,
			RequestDownloadUrlForCurrentVersionCallback callback) {
		// Built locally from videoapp.server and the CPU type, ignoring ak, sk and timeoutMs; the
		// SDK asks Baidu's server for the URL instead.
		callback.onComplete(System.getProperty("videoapp.server", "http://media.example/")
				+ "cyberplayer/" + type.name().toLowerCase(Locale.US) + ".zip", 0);
	}
}
