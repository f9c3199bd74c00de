/*
 * Shows a product list for a fixed vendor id under three sort tabs, and keeps a separate cached
 * list for each tab and sort direction. getGoodsList either sends a request through V3HTTP or
 * shows the cache again. The HTTP callbacks add the parsed items to the list chosen by mCurTab and
 * the sort buttons' current direction, then post ON_GET_GOODSLIST so that setAdapter rebuilds the
 * adapter from the handler. setAdapter, onGetResult, getGoodsList and onItemClick all pick a list
 * by the same tab and direction rule, so they must change together. Clicking an item hands it to
 * GoodsDetailActivity.
 */
package com.o2o.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.GoodsItem;
import com.av2.net.V3HTTP;
import com.av2.view.GoodsSortButton;
import com.dorlemex.JSON;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.view.PullDownView;
import com.o2o.adapter.GoodsListAdapter;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends Activity implements RadioGroup.OnCheckedChangeListener, PullDownView.OnPullDownListener, View.OnClickListener, OnHttpResult, OnHttpError,
		AdapterView.OnItemClickListener {

	private PullDownView mPullView;
	private ListView mListView;
	private View mReturn;
	private TextView mTitle;
	private RadioGroup rg;

	protected static final String tag = "GoodsActivity";
	private static final int SET_ADAPTER = 0x90;
	private static final int ON_NET_ERROR = 1;
	private static final int ON_GET_GOODSLIST = 0;
	private static final int ON_REFRESH = 0x11;
	private static final int ON_LOADMORE = 0x12;
	/**
	 * Tab selector: 1 uses list1; 2 uses list2 when sales is sorted down, otherwise list3; 3 uses
	 * list4 when price is sorted down, otherwise list5. Every switch on this field repeats that
	 * mapping.
	 */
	private int mCurTab = 1;
	private GoodsSortButton btnSales, btnPrice;
	// 商品列表
	private List<GoodsItem> list1;
	private List<GoodsItem> list2;
	private List<GoodsItem> list3;
	private List<GoodsItem> list4;
	private List<GoodsItem> list5;
	private GoodsListAdapter adapter;
	/**
	 * Vendor id sent with every product request.
	 */
	private String vid = "3636";
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_all_goods);
		initHandler();
		initList();
		initView();
	}

	private void initList() {
		list1 = new ArrayList<GoodsItem>();
		list2 = new ArrayList<GoodsItem>();
		list3 = new ArrayList<GoodsItem>();
		list4 = new ArrayList<GoodsItem>();
		list5 = new ArrayList<GoodsItem>();
	}

	private void initHandler() {
		// The no-argument Handler binds to the thread that runs onCreate, so messages posted from
		// the HTTP callbacks are handled on that thread, where the views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_GET_GOODSLIST:
					setAdapter();
					break;
				case ON_NET_ERROR:
					Toast.makeText(GoodsActivity.this, R.string.get_goodslist_error, 1000).show();
					break;
				// This only closes the pull-down indicator; a refresh reloads no data.
				case ON_REFRESH:
					mPullView.notifyDidRefresh(false);
					break;
				case ON_LOADMORE:
					mPullView.notifyDidLoadMore(false);
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. If the current tab's list already holds a first page, the size
		// check in getGoodsList fails and the cached list is shown without a new request.
		getGoodsList("desc", 1, 20);
	}

	/**
	 * A request is made only when the cached list for the current tab and direction holds exactly
	 * (pageNo - 1) * pageSize items. For example, pageNo 1 needs an empty list, and pageNo 2 with
	 * pageSize 20 needs exactly 20 items. Any other size shows the cache again through setAdapter.
	 */
	private void getGoodsList(String order, int pageNo, int pageSize) {
		Utils.log(tag, order + "-" + mCurTab + "-");
		boolean request = false;
		switch (mCurTab) {
		case 1:
			if (list1.size() == (pageNo - 1) * pageSize) {
				request = true;
			}
			break;
		case 2:
			if (btnSales.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
				if (list2.size() == (pageNo - 1) * pageSize) {
					request = true;
				}
			} else {
				if (list3.size() == (pageNo - 1) * pageSize) {
					request = true;
				}
			}
			break;
		case 3:
			if (btnPrice.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
				if (list4.size() == (pageNo - 1) * pageSize) {
					request = true;
				}
			} else {
				if (list5.size() == (pageNo - 1) * pageSize) {
					request = true;
				}
			}
			break;
		}
		if (request) {
			// This activity receives both callbacks: onGetResult on success and onGetError on
			// failure.
			V3HTTP.getProducts(vid, mCurTab, order, pageNo, pageSize, this, this);
		} else {
			setAdapter();
		}
	}

	/**
	 * Builds a new adapter over the list for the current tab and direction instead of updating the
	 * old one, so the view always shows the list that the callbacks fill.
	 */
	protected void setAdapter() {
		switch (mCurTab) {
		case 1:
			adapter = new GoodsListAdapter(GoodsActivity.this, list1);
			break;
		case 2:
			if (btnSales.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
				adapter = new GoodsListAdapter(GoodsActivity.this, list2);
			} else {
				adapter = new GoodsListAdapter(GoodsActivity.this, list3);
			}
			break;
		case 3:
			if (btnPrice.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
				adapter = new GoodsListAdapter(GoodsActivity.this, list4);
			} else {
				adapter = new GoodsListAdapter(GoodsActivity.this, list5);
			}
			break;
		}
		mListView.setAdapter(adapter);
		// A count that is a non-zero multiple of 10 calls notifyDidLoadMore(false); any other
		// count calls it with true. So 20 items give false, while 7 or 0 give true.
		if (adapter.getCount() != 0 && adapter.getCount() % 10 == 0)
			mPullView.notifyDidLoadMore(false);
		else
			mPullView.notifyDidLoadMore(true);
	}

	private void initView() {
		rg = (RadioGroup) findViewById(R.id.v2_goods_sort);
		rg.setOnCheckedChangeListener(this);
		mPullView = (PullDownView) findViewById(R.id.v2_goods_list);
		mPullView.enableLoadMore(true);
		mPullView.enablePullDown(true);
		mPullView.notifyDidDataLoad(false);
		mPullView.set0DisallowIntercept(false);
		mPullView.setOnPullDownListener(this);
		mListView = mPullView.getListView();
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.list_selector_up);
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.dimen_12dip));
		mReturn = findViewById(R.id.titlebar_return);
		mReturn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText(R.string.all_goods);

		btnSales = (GoodsSortButton) findViewById(R.id.v2_goods_sort_sales);
		btnPrice = (GoodsSortButton) findViewById(R.id.v2_goods_sort_price);
		btnSales.setOutClickListener(this);
		btnPrice.setOutClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		handler.removeMessages(SET_ADAPTER);
		switch (checkedId) {
		// Only the newest tab fetches here. The sales and price tabs fetch from onClick on their
		// sort buttons, which supply a direction.
		case R.id.v2_goods_sort_new:
			mCurTab = 1;
			getGoodsList("desc", 1, 20);
			break;
		case R.id.v2_goods_sort_sales:
			mCurTab = 2;
			break;
		case R.id.v2_goods_sort_price:
			mCurTab = 3;
			break;
		}
	}

	@Override
	public void onRefresh() {
		handler.sendEmptyMessageDelayed(ON_REFRESH, 1200);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onClick(View v) {
		// Direction UP sends the order string "order", anything else sends "desc". The same
		// direction also picks which cache list getGoodsList checks.
		String direc = "desc";
		switch (v.getId()) {
		case R.id.v2_goods_sort_sales:
			if (btnSales.getDirection() == GoodsSortButton.DIRECTION_UP)
				direc = "order";
			getGoodsList(direc, 1, 20);
			break;
		case R.id.v2_goods_sort_price:
			if (btnPrice.getDirection() == GoodsSortButton.DIRECTION_UP)
				direc = "order";
			getGoodsList(direc, 1, 20);
			break;
		case R.id.titlebar_return:
			finish();
			break;
		}
	}

	@Override
	public void onGetError(String ex) {
		Utils.log(tag, ex);
		handler.sendEmptyMessage(ON_NET_ERROR);
	}

	/**
	 * Parses the "pdvList" array and builds one GoodsItem per entry, using empty strings, 0 or 0.0
	 * for missing fields. Each item goes into the list chosen by mCurTab and the button direction
	 * at the moment the response arrives, not when it was requested.
	 */
	@Override
	public void onGetResult(InputStream ins) {
		String result = StreamUtils.stream2String(ins);
		try {
			JSONObject obj = new JSONObject(result);
			JSONArray arr = JSON.json(obj, JSONArray.class, "pdvList", null);
			String addTime, name, picurl;
			int id, grade, stock, sales;
			double price;
			// Clears any pending rebuild so only one follows this response. An empty or missing
			// array still posts one, so the view shows the current cache.
			handler.removeMessages(ON_GET_GOODSLIST);
			if (arr == null || arr.length() == 0) {
				handler.sendEmptyMessage(ON_GET_GOODSLIST);
				return;
			}
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj1 = arr.getJSONObject(i);
				addTime = JSON.json(obj1, String.class, "addtime", "");
				name = JSON.json(obj1, String.class, "name", "");
				picurl = JSON.json(obj1, String.class, "photo", "");
				id = JSON.json(obj1, Integer.class, "id", 0);
				grade = JSON.json(obj1, Integer.class, "score", 0);
				stock = JSON.json(obj1, Integer.class, "sum", 0);
				price = JSON.json(obj1, Double.class, "price", 0.0);
				sales = JSON.json(obj1, Integer.class, "salesVolume", 0);
				GoodsItem gi = new GoodsItem(id, name, addTime, price, sales, grade, stock, picurl);
				switch (mCurTab) {
				case 1:
					// Items that contains reports as already present are skipped, so a repeated
					// page adds nothing.
					if (!list1.contains(gi))
						list1.add(gi);
					break;
				case 2:
					if (btnSales.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
						if (!list2.contains(gi))
							list2.add(gi);
					} else {
						if (!list3.contains(gi))
							list3.add(gi);
					}
					break;
				case 3:
					if (btnPrice.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
						if (!list4.contains(gi))
							list4.add(gi);
					} else {
						if (!list5.contains(gi))
							list5.add(gi);
					}
					break;
				}
			}
			handler.sendEmptyMessage(ON_GET_GOODSLIST);
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
		}
	}

	/**
	 * position indexes the same list that setAdapter chose, because both use the current tab and
	 * direction. An out-of-range index or any other exception is logged and the click is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GoodsDetailActivity.class);
		GoodsItem item = null;
		try
		{
			switch (mCurTab) {
			case 1:
				item = list1.get(position);
				break;
			case 2:
				if (btnSales.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
					item = list2.get(position);
				} else {
					item = list3.get(position);
				}
				break;
			case 3:
				if (btnPrice.getDirection() == GoodsSortButton.DIRECTION_DOWN) {
					item = list4.get(position);
				} else {
					item = list5.get(position);
				}
				break;
			}
			if (item == null)
				return;
		}catch (Exception ex) {
			Utils.log(tag, "onItemClick:"+ex);
			return;
		}
		// The item is stored under "GoodsItem" before the detail screen starts, so that screen can
		// fetch it.
		DBApplication.putExtra("GoodsItem", item);
		startActivity(intent);
	}
}
