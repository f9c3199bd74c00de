// Stand-in for the UrlImageViewHelper library: shows a placeholder, loads the URL off the main thread and keeps a small memory cache.
package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class UrlImageViewHelper {
	public interface Callback {
		void onLoaded(ImageView imageView, Bitmap bitmap, String url);
	}

	private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();
	/**
	 * Bitmaps live only in this 4 MB memory cache and are fetched again in a new process, whereas
	 * the library also keeps downloads on disk.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "UrlImageViewHelper");
			t.setDaemon(true);
			return t;
		}
	});

	private UrlImageViewHelper() {
	}

	public static void setUrlDrawable(ImageView imageView, String url) {
		setUrlDrawable(imageView, url, 0, null, null, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource) {
		setUrlDrawable(imageView, url, defaultResource, null, null, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource,
			ImageView.ScaleType scaleType) {
		setUrlDrawable(imageView, url, defaultResource, scaleType, scaleType, null);
	}

	public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource,
			ImageView.ScaleType defaultScaleType, final ImageView.ScaleType loadedScaleType,
			final Callback callback) {
		synchronized (WANTED) {
			WANTED.put(imageView, url);
		}
		Bitmap cached = url == null ? null : CACHE.get(url);
		if (cached != null) {
			show(imageView, cached, loadedScaleType);
			if (callback != null) {
				callback.onLoaded(imageView, cached, url);
			}
			return;
		}
		if (defaultResource != 0) {
			if (defaultScaleType != null) {
				imageView.setScaleType(defaultScaleType);
			}
			imageView.setImageResource(defaultResource);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap != null) {
					CACHE.put(url, bitmap);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						synchronized (WANTED) {
							if (!url.equals(WANTED.get(imageView))) {
								return;
							}
						}
						if (bitmap != null) {
							show(imageView, bitmap, loadedScaleType);
						}
						if (callback != null) {
							callback.onLoaded(imageView, bitmap, url);
						}
					}
				});
			}
		});
	}

	private static void show(ImageView imageView, Bitmap bitmap, ImageView.ScaleType scaleType) {
		if (scaleType != null) {
			imageView.setScaleType(scaleType);
		}
		Drawable d = imageView.getDrawable();
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() != bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static Bitmap load(String url) {
		try {
			// Only http and https URLs can load, since other schemes fail here and give null; the
			// library also loads content, file and asset URIs.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(15000);
			try {
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = c.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
