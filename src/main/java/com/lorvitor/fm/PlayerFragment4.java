/*
 * Shows a list of goods under the video player, fetched from a goods service, with an extra footer
 * row that opens the full goods screen. The fragment is its own HTTP result and error callback.
 * onResume decides whether to fetch, onGetResult appends parsed items to the shared list, and a
 * handler message then hides the loading view and installs the adapter. The inited flag records
 * that goods are on screen, and notifyVideoChanged clears it so the next onResume replaces them
 * with goods for the new video.
 */
package com.lorvitor.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.GoodsItem;
import com.av2.net.V3HTTP;
import com.dorlemex.JSON;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.view.PullDownView;
import com.o2o.activity.GoodsActivity;
import com.o2o.activity.GoodsDetailActivity;
import com.o2o.adapter.GoodsListAdapter;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment4 extends BaseFragment implements
		AdapterView.OnItemClickListener, OnHttpResult, OnHttpError {
	private View mRoot;
	private PlayVideoActivity mAc;
	private PullDownView pullView;
	private ListView lv;
	private View mLoading;
	private GoodsAdapter adapter;
	/**
	 * Fetch results are appended here; a fetch for a changed video clears it first.
	 */
	private List<GoodsItem> list = new ArrayList<GoodsItem>();
	/**
	 * Set true only when a non-empty list has been put into an adapter.
	 */
	private boolean inited = false;
	private Handler handler;
	protected final String tag = "PlayerTabFragment4";

	private static final int NET_ERROR = 0;
	private static final int ON_GET_GOODSLIST = 1;

	/**
	 * Only marks the data stale; the fetch waits for the next onResume.
	 */
	public void notifyVideoChanged() {
		inited = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAc = (PlayVideoActivity) getActivity();

		// Created in onCreate, so result and error messages touch views on that thread, not on the
		// HTTP callback's.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NET_ERROR:
					if (mAc != null) {
						Toast.makeText(mAc, R.string.get_goodslist_error, 1000)
								.show();
					}
					break;
				case ON_GET_GOODSLIST:
					mLoading.setVisibility(View.GONE);
					setAdapter();
					break;
				}
			}
		};
	}

	/**
	 * An empty result returns early, keeping any previous adapter and leaving inited false, so the
	 * next onResume asks again.
	 */
	protected void setAdapter() {
		if (list == null || list.size() == 0)
			return;
		inited = true;
		adapter = new GoodsAdapter(getActivity(), list);
		lv.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.playvideo_tab3, null);
		initView();
		return mRoot;
	}

	private void initView() {
		pullView = (PullDownView) findViewById(R.id.playvideo_list);
		lv = pullView.getListView();
		// Load-more and pull-down are both turned off: the goods list is one fetch, with no
		// paging.
		pullView.enableLoadMore(false);
		pullView.enablePullDown(false);
		pullView.notifyDidDataLoad(false);
		pullView.set0DisallowIntercept(false);

		pullView.enableLoadMore(false);// 是否需要加载更多功能
		pullView.notifyDidDataLoad(true);
		pullView.enablePullDown(false);
		mLoading = findViewById(R.id.play_related_loading);
		lv.setOnItemClickListener(this);
		lv.setSelector(R.drawable.list_selector_up);
		lv.setDivider(new BitmapDrawable());
		lv.setDividerHeight(getResources().getDimensionPixelSize(
				R.dimen.dimen_12dip));
		// Starts hidden; the handler's result message also sets it to GONE.
		mLoading.setVisibility(View.GONE);
	}

	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty list fetches with a fixed id and a page size of 20; later fetches use the
		// current video's id with a page size of 10.
		if (list.size() == 0)
			V3HTTP.getProducts("3636", 1, "desc", 1, 20, this, this);
		else if (!inited) {
			// The previous video's goods make way for the current video's.
			list.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			V3HTTP.getProducts(mAc.mCurPlayer.videoId, 1, "desc", 1, 10, this,
					this);
		} else {
			mLoading.setVisibility(View.GONE);
			setAdapter();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position list.size() is the footer row that GoodsAdapter adds after the last item.
		if (position == list.size()) {
			Intent i = new Intent(mAc, GoodsActivity.class);
			startActivity(i);
		} else {
			Intent i = new Intent(getActivity(), GoodsDetailActivity.class);
			GoodsItem item = list.get(position);
			// The chosen item is handed over through the application object, not through the
			// intent.
			DBApplication.putExtra("GoodsItem", item);
			startActivity(i);
		}

	}

	@Override
	public void onGetResult(InputStream ins) {
		String result = StreamUtils.stream2String(ins);
		Utils.log(tag, result);
		try {
			JSONObject obj = new JSONObject(result);
			JSONArray array = JSON.json(obj, JSONArray.class, "pdvList", null);
			// An empty or missing array still sends the message, so the loading view is hidden
			// even when there is nothing to show.
			if (array == null || array.length() == 0) {
				handler.sendEmptyMessage(ON_GET_GOODSLIST);
				return;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String addTime = JSON
						.json(json, String.class, "addtime", "");
				String name = JSON.json(json, String.class, "name", "");
				String picurl = JSON.json(json, String.class, "photo", "");
				int id = JSON.json(json, Integer.class, "id", 0);
				int grade = JSON.json(json, Integer.class, "score", 0);
				int stock = JSON.json(json, Integer.class, "sum", 0);
				double price = JSON.json(json, Double.class, "price", 0.0);
				int sales = JSON.json(json, Integer.class, "salesVolume", 0);
				GoodsItem goods = new GoodsItem(id, name, addTime, price, sales,
						grade, stock, picurl);
				// Items are appended, so the list must be cleared before a fetch if old goods
				// should not remain.
				list.add(goods);
			}
			handler.sendEmptyMessage(ON_GET_GOODSLIST);
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
		}
	}

	@Override
	public void onGetError(String error) {
		Utils.log(tag, "" + error);
		handler.sendEmptyMessage(NET_ERROR);

	}

	/**
	 * Adds a footer row: with 5 goods, getCount returns 6, positions 0 to 4 are goods and position
	 * 5 is the footer.
	 */
	private class GoodsAdapter extends GoodsListAdapter {
		public GoodsAdapter(Context context, List<GoodsItem> list) {
			super(context, list);
		}

		@Override
		public int getCount() {
			return super.getCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The footer gets a new TextView on each call and does not reuse convertView.
			if (position == list.size()) {
				TextView tv = new TextView(mAc);
				view = tv;
				tv.setPadding(0, 15, 0, 15);
				tv.setGravity(Gravity.CENTER);
				tv.setText("全部商品");
			} else {
				view = super.getView(position, convertView, parent);
			}
			return view;
		}
	}
}
