package com.av2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvitor.adapter.CAdapter;
import com.lorvitor.entity.ItemView;

import java.util.List;

/** 每一行由一个 ItemView 自己生成视图(轮播图、四格推荐行) */
public class ViewAdapter extends CAdapter<ItemView> {

	public ViewAdapter(Context context, List<ItemView> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return list.get(position).getView(context, convertView);
	}
}
