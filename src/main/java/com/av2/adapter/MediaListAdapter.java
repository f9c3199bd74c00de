/*
 * Shows a list of strings as text rows and colours one checked position with the theme colour, the
 * rest white. setChecked changes which row that is and triggers a rebind.
 */
package com.av2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivoza.R;

import java.util.List;

public class MediaListAdapter extends BaseAdapter {
	private List<String> list;
	/**
	 * -1 means no row is highlighted; it holds only until setChecked is first called.
	 */
	private int checked = -1;
	private int checkedColor = 0;
	
	public MediaListAdapter(List<String> list,Context ctx){
		this.list = list;
		checkedColor = ctx.getResources().getColor(R.color.themecolor);
	}
	
	@Override
	public int getCount() {
		// A null list yields an empty adapter rather than an exception.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// No holder is used, so the item_full_list root itself must be a TextView for the cast
		// below.
		if(null == v){
			Context c = parent.getContext();
			v  = LayoutInflater.from(c).inflate(R.layout.item_full_list,null);
		}
		TextView tv = (TextView)v;
		tv.setText(list.get(position));
		
		if(position == checked){
			tv.setTextColor(checkedColor);
		}else{
			tv.setTextColor(Color.WHITE);
		}
		
		return v;
	}
	
	/**
	 * A value of -1 is turned into 0, e.g. setChecked(-1) highlights the first row and getChecked
	 * then returns 0.
	 */
	public void setChecked(int p){
		checked = p;
		if(checked == -1)checked = 0;
		notifyDataSetChanged();
	}
	
	public int getChecked(){
		return checked;
	}

}
