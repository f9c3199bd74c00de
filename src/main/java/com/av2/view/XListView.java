package com.av2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvitor.view.PullDownView;
import com.lorvitor.view.ScrollOverListView;

/**
 * ListView with pull-down refresh and load-more (footer tap or reaching the last row), drawn
 * without header or footer rows, so row position == adapter index.
 */
public class XListView extends ScrollOverListView {

	public interface IXListViewListener extends PullDownView.OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		setAutoFetch(true, 0);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAutoFetch(true, 0);
	}

	public void setXListViewListener(IXListViewListener l) {
		setPullListener(l);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePull(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		enableLoad(enable);
	}

	public void stopRefresh() {
		finishRefresh();
	}

	/** noMore: the footer shows that everything is loaded and stops asking. */
	public void stopLoadMore(boolean noMore) {
		finishLoad(noMore);
	}
}
