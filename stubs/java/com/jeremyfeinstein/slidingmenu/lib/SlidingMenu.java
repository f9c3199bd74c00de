// Stand-in for the SlidingMenu library: a layout whose content slides aside to show a menu behind it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private final int mMargin;
	private final Paint mFadePaint = new Paint();
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private int mShadowWidth;
	private float mFadeDegree;
	private Drawable mShadow;
	private boolean mShowing;
	private boolean mTracking;
	private boolean mDragging;
	private float mDownX, mDownY, mDragX;
	private int mDragStart;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (32 * getResources().getDisplayMetrics().density);
		mFadePaint.setColor(0xFF000000);
	}

	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v);
	}

	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v);
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	/**
	 * Jumps straight to the open position, whereas the library's showMenu() slides the content
	 * over with an animation.
	 */
	public void showMenu() {
		mShowing = true;
		setOffset(behindWidth());
	}

	public void showContent() {
		mShowing = false;
		setOffset(0);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setBehindWidthRes(int resId) {
		setBehindWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		requestLayout();
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	private int behindWidth() {
		int w = getMeasuredWidth();
		return mBehindWidth > 0 ? Math.min(mBehindWidth, w) : w;
	}

	/**
	 * The content only ever moves right, so the menu always sits on the left; the library also
	 * offers right-side and two-sided menus.
	 */
	private void setOffset(int x) {
		mAbove.setTranslationX(x);
		mBehind.setVisibility(mShowing || x > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getDefaultSize(0, widthSpec);
		int h = getDefaultSize(0, heightSpec);
		setMeasuredDimension(w, h);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(), MeasureSpec.EXACTLY), hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mAbove.layout(0, 0, r - l, b - t);
		mBehind.layout(0, 0, behindWidth(), b - t);
		if (!mDragging) {
			setOffset(mShowing ? behindWidth() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) mAbove.getTranslationX();
		if (x <= 0) {
			return;
		}
		int bw = behindWidth();
		if (mFadeDegree > 0 && x < bw) {
			mFadePaint.setAlpha((int) (255 * mFadeDegree * (bw - x) / bw));
			canvas.drawRect(0, 0, x, getHeight(), mFadePaint);
		}
		if (mShadow != null && mShadowWidth > 0) {
			mShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			if (mShowing) {
				mTracking = mDownX >= mAbove.getTranslationX();
			} else {
				mTracking = mTouchMode == TOUCHMODE_FULLSCREEN
						|| (mTouchMode == TOUCHMODE_MARGIN && mDownX <= mMargin);
			}
			return mShowing && mTracking;
		case MotionEvent.ACTION_MOVE:
			return mTracking && startDrag(ev);
		}
		return false;
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mTouchMode == TOUCHMODE_NONE || Math.abs(dx) <= mTouchSlop
				|| Math.abs(dx) <= 2 * Math.abs(dy) || (!mShowing && dx < 0)) {
			return false;
		}
		mDragging = true;
		mDragX = ev.getX();
		mDragStart = (int) mAbove.getTranslationX();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || (mTracking && startDrag(ev))) {
				int x = mDragStart + (int) (ev.getX() - mDragX);
				setOffset(Math.max(0, Math.min(behindWidth(), x)));
			}
			return mTracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// Only the release position decides: past half the menu width opens it, otherwise
				// it closes, with no animation; the library also weighs fling speed and animates
				// the settle.
				if (mAbove.getTranslationX() > behindWidth() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mShowing && mTracking && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			mTracking = false;
			return true;
		}
		return mTracking;
	}
}
