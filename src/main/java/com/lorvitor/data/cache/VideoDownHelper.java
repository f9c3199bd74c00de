package com.lorvitor.data.cache;

import android.os.Handler;

import com.lorvitor.app.Utils;
import com.lorvitor.data.entity.CacheItem;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads a CacheItem's videoUrl into a file on a pool thread, starting at a byte offset. It
 * reports start, speed, progress, error and finish to the current Handler.
 */
public class VideoDownHelper {
	protected static final String TAG = "VideoDownHelper";
	public static final int MESSAGE_START = 120;
	public static final int MESSAGE_PROGRESS = 128;
	public static final int MESSAGE_FINISH = 129;
	public static final int MESSAGE_ERROR = 130;
	public static final int MESSAGE_SPEED = 131;
	public static final int CANCLE_DOWNLOAD = 132;
	private static VideoDownHelper helper;

	private VideoDownHelper() {

	}

	private Handler mHandler;

	/**
	 * There is one shared instance. Each call replaces its Handler, so only the latest caller
	 * receives messages.
	 */
	public static VideoDownHelper getInstance(Handler handler) {
		if (helper == null) {
			helper = new VideoDownHelper();
		}
		helper.mHandler = handler;
		return helper;
	}

	private ThreadPool mPool = new ThreadPool();
	private volatile boolean mIsStop = false;
	private Timer timer = new Timer();

	/**
	 * Cancels the shared timer and sets a flag that ends every running read loop after its current
	 * buffer. Every item is unregistered, so none reports FINISH for its partial file; the next
	 * download starts a new timer and pool.
	 */
	public void stopAll() {
		if (timer != null) {
			timer.cancel();
		}
		mIsStop = true;
		mPool.stop();
		mDownloadUrls.clear();

	}

	public void changeHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Keys match by video_id through CacheItem.equals. A present key means the item is
	 * downloading, and removing it ends that item's read loop.
	 */
	public volatile Map<CacheItem, Boolean> mDownloadUrls = Collections.synchronizedMap(new HashMap<CacheItem, Boolean>());

	private void startDownLoadFile(CacheItem entity, String savePath) {
		if (!mDownloadUrls.containsKey(entity)) {
			mDownloadUrls.put(entity, true);
			try {
				startBreakDownLoad(savePath, entity, 0, 0);
			} catch (Exception e1) {
				Utils.log(TAG, "startDownLoadFile:" + e1);
			}
		}
	}

	public boolean isDownLoading(CacheItem entity) {
		return mDownloadUrls.containsKey(entity);
	}

	public void stop(CacheItem entity) {
		mDownloadUrls.remove(entity);
	}

	@SuppressWarnings("resource")
	public void startBreakDownLoad(String savePath, CacheItem entity,
			long start, long end) throws Exception {
		// A second call for an item that is already registered does nothing.
		if (!mDownloadUrls.containsKey(entity)) {
			File f = new File(savePath);
			// Only when the file does not exist yet: the server length is fetched and the file
			// sized to it, and end becomes that length. If the file exists and the caller gave no
			// end, end is the file's length. A failed probe throws before the item is registered.
			if (!f.exists()) {
				// Pre-allocate the file to the full content length
				URL mUrl = new URL(entity.videoUrl);
				HttpURLConnection conn = (HttpURLConnection) mUrl
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				int code = conn.getResponseCode();
				if (code == 200) {
					int length = conn.getContentLength();
					if (mHandler != null) {
						// arg1 carries the content length.
						mHandler.sendMessage(mHandler.obtainMessage(
								MESSAGE_START, length, 0, entity));
					}
					Utils.log(TAG, savePath);
					RandomAccessFile accessFile = new RandomAccessFile(f, "rw");
					end = length;
					accessFile.setLength(end);
					accessFile.close();
				}
			} else if (end == 0) {
				end = f.length();
			}
			if (mIsStop) {
				mIsStop = false;
				timer = new Timer();
				mPool = new ThreadPool();
			}
			mDownloadUrls.put(entity, true);
			breakDownLoadFile(f, entity, start, end);
		}
	}

	protected void breakDownLoadFile(File file, CacheItem entity, long start,
			long end) {
		Runnable runa = new BreakDownLoad(file, start, end, entity);
		mPool.start(runa);
	}

	private class BreakDownLoad implements Runnable {
		private File file;
		private long start;
		private long end;
		private CacheItem entity;
		private int speed = 0;
		private int available = 0;

		public BreakDownLoad(File file, long start, long end, CacheItem entity) {
			this.file = file;
			this.start = start;
			this.end = end;
			this.entity = entity;
			Utils.log(TAG, "BreakDownLoad:" + start + "-" + end);
		}

		@Override
		public void run() {
			try {
				RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
				accessFile.seek(start);
				URL url = new URL(entity.videoUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				// The range is inclusive at both ends, e.g. start 1000 and end 5000 give
				// "bytes=1000-5000".
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				InputStream ins = conn.getInputStream();
				int length = -1;
				byte[] buffer = new byte[1024 * 1024];
				// Reports speed and progress once a second
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Stops repeating once the item is removed or end - start bytes have been
						// written. With start 1000 and end 5000 that is 4000 bytes.
						if (mDownloadUrls.get(entity) == null
								|| available >= end - start) {
							cancel();
						}
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MESSAGE_SPEED, speed, 0, entity));

							mHandler.sendMessage(mHandler.obtainMessage(
									MESSAGE_PROGRESS, available, 0, entity));
						}
						// speed counts only the bytes since the last tick, so with a 1000 ms
						// period it is bytes per second.
						speed = 0;
					}
				}, 100, 1000);
				// The registration is checked before every read, so stop(entity) takes effect
				// after at most one 1 MB buffer.
				while (mDownloadUrls.get(entity) != null
						&& (length = ins.read(buffer)) != -1) {
					if (mIsStop) {
						break;
					}
					accessFile.write(buffer, 0, length);
					available += length;
					speed += length;
				}
				accessFile.close();
				ins.close();
			} catch (Exception e) {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ERROR,
							entity));
				}
				mDownloadUrls.remove(entity);
			}
			// Also reached after a stop-all break. FINISH goes out whenever the item is still
			// registered, which an error or a stop-all has already undone. The entry is then
			// removed so the item can be started again.
			if (mDownloadUrls.get(entity) != null) {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FINISH,
							entity));
				}
				mDownloadUrls.remove(entity);

			}
		}
	}
}
