package com.lorvitor.data.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 下载用的线程池 */
class ThreadPool {
	private final ExecutorService service = Executors.newCachedThreadPool();

	public void start(Runnable r) {
		service.execute(r);
	}

	public void stop() {
		service.shutdownNow();
	}
}
