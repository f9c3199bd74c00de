package com.lorvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout holding one ScrollOverListView with pull-down refresh and load-more. The isEnd flags
 * mean there is no more data: the footer says so and stops asking.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}

	private final ScrollOverListView mListView;

	public PullDownView(Context context) {
		this(context, null);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mListView = new ScrollOverListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ScrollOverListView getListView() {
		return mListView;
	}

	public void setOnPullDownListener(OnPullDownListener l) {
		mListView.setPullListener(l);
	}

	public void enablePullDown(boolean enable) {
		mListView.enablePull(enable);
	}

	public void enableLoadMore(boolean enable) {
		mListView.enableLoad(enable);
	}

	/** Calls onLoadMore by itself once a row within fromEnd of the last one is shown. */
	public void enableAutoFetchMore(boolean enable, int fromEnd) {
		mListView.setAutoFetch(enable, fromEnd);
	}

	public void notifyDidDataLoad(boolean isEnd) {
		notifyDidRefresh(isEnd);
	}

	public void notifyDidRefresh(boolean isEnd) {
		mListView.finishRefresh();
		mListView.finishLoad(isEnd);
	}

	public void notifyDidLoadMore(boolean isEnd) {
		mListView.finishLoad(isEnd);
	}

	/** true: a gesture starting on row 0 (e.g. a banner) never becomes a pull. */
	public void set0DisallowIntercept(boolean disallow) {
		mListView.setBlockRow0(disallow);
	}
}
