/*
 * Fragment showing one category's recommendation page. onResume requests the page for the selected
 * category id until a populated adapter exists. onGetResult parses "recommendPageList" into
 * blocks, sorts them by seat and posts ON_GET_INDEX. The handler then builds a banner from the
 * lowest row and a FourBlockView for each further row, and wraps these in a ViewAdapter.
 * Pull-to-refresh and load-more only post messages that reset PullDownView's indicators. Block
 * clicks open a player, a web page or a column screen according to the block's numeric type.
 */
package com.av2.fm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.av2.activity.ColumnActivity;
import com.av2.adapter.ViewAdapter;
import com.av2.app.BlockComparator;
import com.av2.app.Clazzs;
import com.av2.item.BlockItem;
import com.av2.item.Clazzs1;
import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.av2.view.BannerView;
import com.av2.view.FourBlockView;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.ItemView;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.BaseFragment;
import com.lorvitor.view.PullDownView;
import com.lorvitor.view.ScrollOverListView;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFragment2 extends BaseFragment implements
		PullDownView.OnPullDownListener, 
		OnHttpResult, OnHttpError, 
		FourBlockView.OnBlockItemClickListener {
	protected static final String tag = "ContentFragment2";
	
	protected static final int ON_REFRESH = 1;
	protected static final int ON_GET_INDEX = 2;
	
	/**
	 * Distinct from 1 and 2 so that handleMessage can tell all three messages apart.
	 */
	private static final int ON_LOADMORE = 0;
	
	private View mRoot;
	private PullDownView mPullView;
	private ScrollOverListView mListView;
	
	/**
	 * Selected category, looked up in Clazzs.list from the "clazzId" argument; getIndexPage reads
	 * its id.
	 */
	private Clazzs1 clazzs;
	/**
	 * Sorted blocks from the latest response, emptied once their views are built.
	 */
	private List<BlockItem> blockList = new ArrayList<BlockItem>();
	/**
	 * Not cleared in setBlockAdapter, so each build appends its banner and rows to the views
	 * already held.
	 */
	private List<ItemView> viewList = new ArrayList<ItemView>();
	
	private ViewAdapter adapter;
	
	private BannerView bv;
	
	/**
	 * Keyed by row (seat / 100): flagType keeps the type digit of the last block seen in that row,
	 * and flagCount keeps the row's block count. SparseIntArray keeps keys ascending, so
	 * valueAt(i) walks rows from the lowest up.
	 */
	private SparseIntArray flagType = new SparseIntArray();
	private SparseIntArray flagCount = new SparseIntArray();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initHandler();
	}
	
	private Handler handler;
	
	private void initHandler() {
		// Created in onCreate, so onGetResult hands its work to this handler and the view building
		// runs on the thread that created it.
		handler = new Handler() { 
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_LOADMORE:
					mPullView.notifyDidLoadMore(true);
					
					break;
				case ON_REFRESH:
					// Arrives 1500 ms after onRefresh; it only ends the refresh indicator, and no
					// new request is made.
					mPullView.notifyDidRefresh(false);
					mPullView.notifyDidLoadMore(true);
					
					break;
				case ON_GET_INDEX:
					// The dialog is dismissed first, so an exception thrown while building views
					// still clears it.
					dismissDialog();
					
					try {
						setBlockAdapter();
					} catch (Exception e) {
						Utils.log(tag, "setBlockAdapter:" + e);
					}
					
					break;
				}
			}
		};
	}
	
	protected void setBlockAdapter() {
		flagType.clear();
		flagCount.clear();
		
		for (BlockItem bi : blockList) {
			// For seat 231, r = 2 (row) and t = 3 (block type).
			int r = bi.seat / 100;
			int t = bi.seat % 100 / 10;
			int c = flagCount.get(r, 0);
			
			c++;
			flagType.put(r, t);
			flagCount.put(r, c);
		}
		
		// The lowest row's blocks, first in the sorted list, feed the banner.
		int start = flagCount.valueAt(0);
		List<BlockItem> localList;
		
		localList = new ArrayList<BlockItem>();
		localList.addAll(blockList.subList(0, start));
		bv = new BannerView(getActivity(), localList, this);
		viewList.add(bv);
			
		// Starting at 1 skips the banner row. For example, counts {1:3, 2:4, 3:2} give the banner
		// blocks 0 to 3, row 2 blocks 3 to 7 and row 3 blocks 7 to 9.
		for (int i = 1; i < flagType.size(); i++) {
			FourBlockView fbv = new FourBlockView(getActivity());
			
			int j = flagType.valueAt(i);
			fbv.setBlockType(FourBlockView.generateBlockType(j));
			fbv.setOnItemClickListener(this);
			viewList.add(fbv);
			
			int len = flagCount.get(flagCount.keyAt(i));
			int end = start + len;
			
			// The row view is already in viewList at this point, so a slice past the end leaves
			// that row without blocks and stops the loop.
			if (start > blockList.size() || end > blockList.size()) break;
			
			localList = new ArrayList<BlockItem>();
			localList.addAll(blockList.subList(start, end));
			fbv.setBlockList(localList);
			
			start += len;
		}
				
		// Each view received its own copied sublist, so clearing here leaves the views intact and
		// lets the next response start empty.
		blockList.clear();
		adapter = new ViewAdapter(getActivity(), viewList);
		
		// set adapter
		mListView.setAdapter(adapter);
		mPullView.notifyDidLoadMore(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.fm_02, null);

		initView();
		
		return mRoot;
	}
	
	private void initView() {
		mPullView = (PullDownView) findViewById(R.id.pullview);
		mPullView.enableLoadMore(true);
		mPullView.notifyDidDataLoad(false);
		mPullView.setOnPullDownListener(this);
		
		mListView = mPullView.getListView();
		// set diver to transparent else use the sell bg
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(Utils.DIVIDER);
		mListView.setSelector(R.drawable.list_selector_up);
		
		if (clazzs == null) {
			int id = getArguments().getInt("clazzId");
			int j = Clazzs.list.indexOf(new Clazzs1(id));
			
			// j > 0 rules out a miss (-1) and position 0, where initClazzs places the entry it
			// prepends.
			if (j > 0) clazzs = Clazzs.list.get(j);
		}
	}
	
	private View findViewById(int id) {
		return mRoot.findViewById(id);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onRefresh() {
		handler.sendEmptyMessageDelayed(ON_REFRESH, 1500);
	}

	@Override
	public void onLoadMore() {
		handler.sendEmptyMessage(ON_LOADMORE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// No adapter, or one with no rows, means the page has not loaded yet, so it is requested
		// again.
		if (adapter == null || adapter.getCount() == 0) {
			getIndexPage();
		} else {
			// A list view recreated by onCreateView has no adapter, so the fragment's existing
			// adapter is reattached instead of refetching.
			if (mListView.getAdapter() == null) {
				if (adapter != null) {
					mListView.setAdapter(adapter);
				} else {
					adapter = new ViewAdapter(getActivity(), viewList);
					mListView.setAdapter(adapter);
				}
			}
		}
		
		MobclickAgent.onPageStart(getClass().getSimpleName());
		
		// The banner runs only while the fragment is resumed; onPause stops it.
		if (bv != null) bv.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		
		if (bv != null) bv.stop();
	}
	
	private void getIndexPage() {
		V2HTTP.getIndexPage(clazzs.id, this, this);
	}
	
	@Override
	public void onGetError(String msg) {
	}

	@Override
	public void onGetResult(InputStream is) {
		try {
			String s = StreamUtils.stream2String(is);
			JSONArray jarr = new JSONObject(s).getJSONArray("recommendPageList");
			
			// Sorting keeps each row's blocks together so setBlockAdapter can slice them in order;
			// an empty list posts nothing.
			if (jarr != null && jarr.length() > 0) {
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jobj = jarr.getJSONObject(i);
					BlockItem bi = BlockItem.parseBlockItem(jobj);
					blockList.add(bi);
				}
				
				Collections.sort(blockList, new BlockComparator());
				
				handler.sendEmptyMessage(ON_GET_INDEX);
			}
		} catch (Exception e) {
			Utils.log(tag, "onGetResult:" + e);
		}
	}

	@Override
	public void onBlockItemClick(View view, BlockItem bi) {
		// type must be a non-empty numeric string, and the text "null" is also rejected. Numbers
		// outside 1 to 5 fall through the switch with no action.
		if (bi.type == null || "".equals(bi.type) || "null".equals(bi.type)) return ;
		
		Intent intent;
		
		int type;
		
		try {
			type = Integer.valueOf(bi.type);
		} catch (NumberFormatException e) {
			return ;
		}
		
		switch (type) {
		case 1:	// 单集视频
			// Player data is handed over through DBApplication.putExtra rather than intent extras,
			// and PlayVideoActivity reads the same keys.
			PlayerItem pi = new PlayerItem(String.valueOf(bi.id));
			pi.title = bi.title;
			DBApplication.putExtra("PlayerItem", pi);
			intent = new Intent(getActivity(), PlayVideoActivity.class);
			startActivity(intent);
			
			break;
		case 2:	// 专辑视频
			// Cases 2 and 3 both pass the block id as "programid" and differ only in the "from"
			// value.
			DBApplication.putExtra("from", "playList");
			DBApplication.putExtra("programid", String.valueOf(bi.id));
			intent = new Intent(getActivity(), PlayVideoActivity.class);
			startActivity(intent);
			
			break;
		case 3:	// 节目
			DBApplication.putExtra("from", "show");
			DBApplication.putExtra("programid", String.valueOf(bi.id));
			intent = new Intent(getActivity(), PlayVideoActivity.class);
			startActivity(intent);
			
			break;
		case 4:	// 跳转网页
			intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			// bi.url is opened with the system VIEW action, so any app that handles the URI can
			// take it.
			Uri content_url = Uri.parse(bi.url);
			intent.setData(content_url);
			startActivity(intent);
			
			break;
		case 5:	// 专题信息
			intent = new Intent(getActivity(), ColumnActivity.class);
			// The column screen receives a ColumnItem built from the block's id and picture URL
			// only.
			ColumnItem ci = new ColumnItem(bi.id);
			ci.picurl = bi.picurl;
			DBApplication.putExtra("ColumnItem", ci);
			startActivity(intent);
			
			break;
		}
	}
}
