package com.o2o.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 放在 ScrollView 里的列表: 量出全部行的高度, 由外层 ScrollView 滚动 */
public class FullListView extends ListView {

	public FullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
