package com.lorvitor.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** 以 List 为数据的适配器基类, 子类只写 getView */
public abstract class CAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> list;

	public CAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 越界的位置被忽略; 不通知列表刷新 */
	public void remove(int position) {
		if (position >= 0 && position < list.size()) {
			list.remove(position);
		}
	}
}
