package com.av2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** 首页各分类页 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> list = new ArrayList<Fragment>();

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragmentList(List<Fragment> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
