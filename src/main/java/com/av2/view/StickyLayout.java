/*
 * Lets a drag shrink or grow a header child between zero and its measured height, and scales that
 * header's inner views to match. Children are found by resource name after the window first gains
 * focus. onInterceptTouchEvent decides when to take a drag from the children. onTouchEvent then
 * moves the header by each event's change in y, and on release animates it fully closed or fully
 * open. Every height change goes through setHeaderHeight, which clamps the value and rescales the
 * text, button, image and second child.
 */
package com.av2.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitor.app.Utils;
import com.mivoza.R;

import java.util.NoSuchElementException;

//Sticky
public class StickyLayout extends LinearLayout {
	/**
	 * Asked during a move that is not an upward drag of the expanded header; only a true answer
	 * together with a downward move of at least the touch slop lets the layout take the gesture.
	 */
	public interface OnGiveUpTouchEventListener {
		public boolean giveUpTouchEvent(MotionEvent event);
	}


	
	protected static final String TAG = "StickyLayout";

	private View mHeader;  //头部图片
	private View mContent;  //主部内容

	private OnGiveUpTouchEventListener mGiveUpTouchEventListener;

	private int mOriginalHeaderHeight;  //头部原始高度
	private int mHeaderHeight;  //头部的高度
	
	private int mTouchSlop;  //Returns the distance in pixels a touch can wander before we think the user is scrolling.
	
	private ImageView iv;
	private TextView tv1,tv2;
	private Button btn1;
	/**
	 * Heights of the two text views measured in initData, later used as caps when the texts
	 * shrink.
	 */
	private int tv1Height,tv2Height;

	public static final int STATUS_EXPANDED = 1;
	public static final int STATUS_COLLAPSED = 2;

	private int mStatus = STATUS_EXPANDED;  //头部是否完全展开或者折叠
	private int mLastY = 0;  //点击事件时Y轴的位置
	private int mLastYIntercept = 0;  //截取的点击事件时Y轴的位置
	
 	private boolean mIsSticky = true;  //是否要粘

	public StickyLayout(Context context) {
		super(context);
	}

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StickyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// getMeasuredHeight returns 0 before a measure pass, so lookup waits until focus arrives,
		// and runs again only while a child is still missing.
		if(hasWindowFocus && (mHeader == null || mContent == null)) {
			initData();  //获得视图的子视图
		}
	}
	
	private void initData() {
		// Ids are resolved by name at runtime; 0 means no such id resource exists, so the method
		// throws instead of storing null children.
		int headerId = getResources().getIdentifier("header", "id", getContext().getPackageName());
		int contentId = getResources().getIdentifier("content", "id", getContext().getPackageName());
		if(headerId == 0 || contentId == 0) {
			throw new NoSuchElementException("Did your view with id \"header\" or \"content\" exists?");
		}

		mHeader = findViewById(headerId);
		mContent = findViewById(contentId);
		// This measured height becomes the cap in setHeaderHeight; the header can never open past
		// it unless setOriginalHeaderHeight changes it.
		mOriginalHeaderHeight = mHeader.getMeasuredHeight();
		mHeaderHeight = mOriginalHeaderHeight;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		tv1 = (TextView)mHeader.findViewById(R.id.column_name);
		tv2 = (TextView)mHeader.findViewById(R.id.column_desc);
		btn1 = (Button)mHeader.findViewById(R.id.column_reg);
		tv1Height = tv1.getMeasuredHeight();
		tv2Height = tv2.getMeasuredHeight();
		iv = (ImageView)mHeader.findViewById(R.id.column_iv);
	}
	
	public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener l) {
		mGiveUpTouchEventListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean intercepted = false;
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mLastYIntercept = y;
			// Seeds onTouchEvent's delta, since once interception starts onTouchEvent first sees a
			// MOVE, never this DOWN.
			mLastY = y;
			intercepted = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int deltaY = y - mLastYIntercept;
			// With slop 16, an upward move of 20 px while expanded (deltaY -20) is taken so the
			// header can collapse.
			if (mStatus == STATUS_EXPANDED && deltaY <= -mTouchSlop) {
				intercepted = true;
			} else if(mGiveUpTouchEventListener != null) {
	        	if(mGiveUpTouchEventListener.giveUpTouchEvent(ev) && deltaY >= mTouchSlop) {
	        		intercepted = true;
	        	}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			intercepted = false;
			mLastYIntercept = 0;
			break;
		}
		}

		// With sticky off nothing is ever intercepted, so children keep every gesture.
		return intercepted && mIsSticky;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Not sticky: events are consumed but the header is left as it is.
		if(!mIsSticky) {
			return true;
		}

		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			
			// Moving down gives a positive delta and a taller header; setHeaderHeight clamps the
			// running total into 0..original.
			int deltaY = y - mLastY;
			mHeaderHeight += deltaY;
			setHeaderHeight(mHeaderHeight);
			break;
		}
		case MotionEvent.ACTION_UP: {
			int destHeight = 0;
			// Original 400: release at 200 snaps to 0 and collapses, release at 201 opens back to
			// 400.
			if (mHeaderHeight <= mOriginalHeaderHeight *0.5) {
				destHeight = 0;
				mStatus = STATUS_COLLAPSED;
			} else {
				destHeight = mOriginalHeaderHeight;
				mStatus = STATUS_EXPANDED;
			}

			// 慢慢收缩或者拉开
			smoothSetHeaderHeight(mHeaderHeight, destHeight, 500);
			break;
		}
		}

		mLastY = y;
		return true;
	}

	public void smoothSetHeaderHeight(final int from, final int to, long duration) {
		smoothSetHeaderHeight(from, to, duration, false);
	}

	public void smoothSetHeaderHeight(final int from, final int to, long duration, final boolean modifyOriginalHeaderHeight) {
		// About 30 frames a second plus one: 500 ms gives 16 frames; from 400 to 0 the step is
		// -25, so heights go 400, 375 … 50 and the last frame is exactly 0.
		final int frameCount = (int) (duration / 1000f * 30) + 1;
		final float step = (to - from) / (float) frameCount;
		// The loop sleeps on a worker thread, and each height is handed to the UI thread through
		// post, because layout params must be changed there.
		new Thread("Thread#smoothSetHeaderHeight") {
			
			@Override
			public void run() {
				for (int i = 0; i < frameCount; i++) {
					final int height;
					if (i == frameCount - 1) {
						height = to;
					} else {
						height = (int) (from + step * i);
					}
					post(new Runnable() {
						public void run() {
							setHeaderHeight(height);
						}
					});
					try {
						sleep(1000 / 30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				
				// The cap is updated only after every frame has been posted.
				if(modifyOriginalHeaderHeight) {
					setOriginalHeaderHeight(to);
				}
			}
		}.start();
	}

	public void setOriginalHeaderHeight(int originalHeaderHeight) {
		mOriginalHeaderHeight = originalHeaderHeight;
	}
	
	/**
	 * Setting the cap first makes the new height clamp against the new value instead of the old
	 * one.
	 */
	public void setHeaderHeight(int height, boolean modifyOriginalHeaderHeight) {
		if(modifyOriginalHeaderHeight) {
			setOriginalHeaderHeight(height);	
		}
		setHeaderHeight(height);
	}

	public void setHeaderHeight(int height) {
		// With original 400, a request of -30 becomes 0 and 450 becomes 400.
		if(height < 0) {
			height = 0;
		} else if(height > mOriginalHeaderHeight) {
			height = mOriginalHeaderHeight;
		}
		if (mHeader != null && mHeader.getLayoutParams() != null) {
			mHeader.getLayoutParams().height = height;
			mHeaderHeight = height;
			// Ratio of current to original height, in 0..1, driving every scale below.
			float f=(float)mHeaderHeight/mOriginalHeaderHeight;
			if(f>1)f=1;
			
			ViewGroup view=(ViewGroup)mHeader;
			// The header's second child must be a ViewGroup; its width follows the screen width
			// times the ratio, and the image takes a third of that.
			view=(ViewGroup)view.getChildAt(1);
			view.getLayoutParams().width=(int)(Utils.SWIDTH*f);
			iv.getLayoutParams().width=(int)((Utils.SWIDTH*f)/3);
			
			tv1.setScaleX(f);
			tv1.setScaleY(f);
			// The scaled height is squared and capped at the full height: tv1Height 40 at ratio
			// 0.1 gives 5, then 25; at ratio 0.5 it gives 28, whose square passes 40, so the
			// height stays 40.
			int td=(int)(tv1Height*f*1.4f);
			td=td*td>tv1Height?tv1Height:td*td;
			tv1.getLayoutParams().height=td;
			td=(int)(tv2Height*f*1.4f);
			td=td*td>tv2Height?tv2Height:td*td;
			
			tv2.setScaleX(f);
			tv2.setScaleY(f);
			tv2.getLayoutParams().height=td;
			
			btn1.setScaleX(f);
			btn1.setScaleY(f);
			
			// The layout params edited above take effect only after a new layout pass.
			mHeader.requestLayout();
		}
	}

	public void setSticky(boolean isSticky) {
		this.mIsSticky = isSticky;
	}
	
	/**
	 * Re-reads the second text's measured height after its content changes; does nothing before
	 * initData has found it.
	 */
	public void setText2Height(){
		if(tv2!=null)
			tv2Height = tv2.getMeasuredHeight();
	}
}
