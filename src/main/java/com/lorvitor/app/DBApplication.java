package com.lorvitor.app;

import android.app.Application;

import com.lorvitor.data.Cache;
import com.lorvitor.data.PlayRecord;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 应用: 数据库入口、界面之间传递对象的公共区、网络请求的线程池 */
public class DBApplication extends Application {
	private static DBApplication instance;
	private static final Map<String, Object> extras = new HashMap<String, Object>();
	private static final ExecutorService pool = Executors.newFixedThreadPool(4);

	private Cache cache;
	private PlayRecord playRecord;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MobclickAgent.setDebugMode(false);
		cache = new Cache(this);
		playRecord = new PlayRecord(this);
	}

	public static DBApplication getInstance() {
		return instance;
	}

	public Cache getCache() {
		return cache;
	}

	public PlayRecord getPlayRecord() {
		return playRecord;
	}

	public static synchronized void putExtra(String key, Object value) {
		extras.put(key, value);
	}

	/** remove 为 true 时取出后即删除 */
	public static synchronized Object getExtra(String key, boolean remove) {
		return remove ? extras.remove(key) : extras.get(key);
	}

	public static void submit(Runnable r) {
		pool.submit(r);
	}
}
