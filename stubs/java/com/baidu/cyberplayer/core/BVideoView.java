// Stand-in for the Baidu cyberplayer video view: a dark view that plays a path as a stream of 1024 bytes a second, timed on uptimeMillis.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BVideoView extends View {
	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	private static final int IDLE = 0, PREPARING = 1, PLAYING = 2, PAUSED = 3;
	private static final int INFO_BUFFERING_START = 701, INFO_BUFFERING_END = 702;
	private static final int ERROR_UNKNOWN = 1, ERROR_IO = -1004;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPreparedListener mOnPrepared;
	private OnCompletionListener mOnCompletion;
	private OnErrorListener mOnError;
	private OnInfoListener mOnInfo;
	private boolean mShowCacheInfo;
	private String mPath;
	private int mState = IDLE;
	private int mSession;
	private int mDuration;
	private int mSeek;
	private long mPosMs;
	private long mStartedAt;

	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			synchronized (BVideoView.this) {
				if (mState != PLAYING) {
					return;
				}
				long left = mDuration * 1000L - positionMs();
				if (left > 0) {
					mMain.postDelayed(this, left);
					return;
				}
				mPosMs = mDuration * 1000L;
				mState = IDLE;
				mSession++;
			}
			if (mOnCompletion != null) {
				mOnCompletion.onCompletion();
			}
		}
	};

	public BVideoView(Context context) {
		this(context, null);
	}

	public BVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(0xFF000000);
		}
		mTextPaint.setColor(0xFFFFFFFF);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPrepared = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletion = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnError = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfo = l;
	}

	public void showCacheInfo(boolean show) {
		mShowCacheInfo = show;
		postInvalidate();
	}

	public synchronized void setVideoPath(String path) {
		mPath = path;
		mSeek = 0;
	}

	public void start() {
		final String path;
		final int session;
		synchronized (this) {
			mMain.removeCallbacks(mEnd);
			mState = PREPARING;
			session = ++mSession;
			path = mPath;
		}
		postInvalidate();
		if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
			postInfo(INFO_BUFFERING_START);
			new Thread("BVideoView prepare") {
				@Override
				public void run() {
					prepared(session, contentLength(path), true);
				}
			}.start();
		} else {
			File f = path == null ? null : new File(path.startsWith("file://") ? path.substring(7) : path);
			prepared(session, f != null && f.isFile() ? f.length() : -1, false);
		}
	}

	private static long contentLength(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			try {
				// Only the response code and length are read, never the media data, whereas the
				// real player fetches and decodes the stream.
				return c.getResponseCode() / 100 == 2 ? c.getContentLengthLong() : -1;
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	private void postInfo(final int what) {
		mMain.post(new Runnable() {
			@Override
			public void run() {
				if (mOnInfo != null) {
					mOnInfo.onInfo(what, 0);
				}
			}
		});
	}

	private void prepared(final int session, final long length, final boolean stream) {
		mMain.post(new Runnable() {
			@Override
			public void run() {
				synchronized (BVideoView.this) {
					if (session != mSession) {
						return;
					}
					if (length < 0) {
						mState = IDLE;
					} else {
						// The duration comes from the byte length at 1024 bytes a second, so 10240
						// bytes give 10 seconds; the real player reads it from the media itself.
						mDuration = (int) (length / 1024);
						mPosMs = Math.min(mSeek * 1000L, mDuration * 1000L);
						mSeek = 0;
						play();
					}
				}
				invalidate();
				if (length < 0) {
					if (mOnError != null) {
						mOnError.onError(ERROR_UNKNOWN, ERROR_IO);
					}
					return;
				}
				if (stream && mOnInfo != null) {
					mOnInfo.onInfo(INFO_BUFFERING_END, 0);
				}
				if (mOnPrepared != null) {
					mOnPrepared.onPrepared();
				}
			}
		});
	}

	private void play() {
		mState = PLAYING;
		mStartedAt = SystemClock.uptimeMillis();
		mMain.removeCallbacks(mEnd);
		mMain.postAtTime(mEnd, mStartedAt + mDuration * 1000L - mPosMs);
	}

	private long positionMs() {
		if (mState == PLAYING) {
			return Math.min(mPosMs + SystemClock.uptimeMillis() - mStartedAt, mDuration * 1000L);
		}
		return mState == PREPARING ? mSeek * 1000L : mPosMs;
	}

	public synchronized void pause() {
		if (mState == PLAYING) {
			mPosMs = positionMs();
			mState = PAUSED;
			mMain.removeCallbacks(mEnd);
		}
	}

	public synchronized void resume() {
		if (mState == PAUSED) {
			play();
		}
	}

	public synchronized void seekTo(int second) {
		if (mState == PLAYING || mState == PAUSED) {
			mPosMs = Math.max(0, Math.min(second * 1000L, mDuration * 1000L));
			if (mState == PLAYING) {
				play();
			}
		} else {
			mSeek = Math.max(0, second);
		}
	}

	public void stopPlayback() {
		synchronized (this) {
			if (mState == IDLE) {
				return;
			}
			mPosMs = positionMs();
			mState = IDLE;
			mSession++;
			mSeek = 0;
			mMain.removeCallbacks(mEnd);
		}
		postInvalidate();
		Runnable done = new Runnable() {
			@Override
			public void run() {
				if (mOnCompletion != null) {
					mOnCompletion.onCompletion();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			done.run();
		} else {
			mMain.post(done);
		}
	}

	public synchronized boolean isPlaying() {
		return mState == PLAYING;
	}

	public synchronized int getCurrentPosition() {
		return (int) (positionMs() / 1000);
	}

	public synchronized int getDuration() {
		return mDuration;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No video frames are drawn, only the background and the buffering note, whereas the real
		// view shows the decoded picture.
		super.onDraw(canvas);
		if (mShowCacheInfo && mState == PREPARING) {
			canvas.drawText("Buffering...", getWidth() / 3f, getHeight() / 2f, mTextPaint);
		}
	}
}
