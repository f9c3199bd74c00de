/*
 * Shows the signed-in user's orders in a pull-down list, loads them from the server ten per page,
 * and starts payment for unpaid orders. Network replies are parsed into the shared list field and
 * then handed to a Handler, which rebinds the adapter and updates the pull view's load-more state.
 * The adapter reads that same list instance, so appended orders show after notifyDataSetChanged.
 * Tapping a row opens a detail screen chosen by order state; tapping a row's pay button records
 * the order in paying, and the Handler's payment-result branch marks it paid.
 */
package com.o2o.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.GoodsItem;
import com.av2.item.OrdersItem;
import com.av2.net.V3HTTP;
import com.dorlemex.JSON;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.adapter.CAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.fm.BaseFragment;
import com.lorvitor.view.PullDownView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.o2o.activity.OrdersInfoActivity1;
import com.o2o.activity.OrdersInfoActivity2;
import com.o2o.alipay.Pay;
import com.o2o.alipay.Result;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsOrdersFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, OnHttpResult, OnHttpError {

	protected String tag = "GoodsOrdersFragment";
	private PullDownView mPullView;
	private ListView mListView;
	private OrdersListAdapter adapter;
	private View mRoot;

	/**
	 * Message codes for the Handler; the range of Pay.PAY_RESULT is not shown.
	 */
	private static final int ON_GET_ORDER_LIST = 0;
	private static final int NET_ERROR = 2;
	private static final int ON_REFRESH = 82;
	private static final int ON_LOADMORE = 84;
	private static final int SET_ADAPTER = 9;
	/**
	 * The single backing list for the adapter; replies append to it, and nothing in this class
	 * clears it.
	 */
	private List<OrdersItem> list = new ArrayList<OrdersItem>();
	private User mUsr;
	private Handler handler;
	/**
	 * Order whose pay button was tapped last, read when the payment result arrives.
	 */
	private OrdersItem paying;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so messages run on the thread that created the fragment, where the
		// views are updated.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_REFRESH:
					// A count that is a multiple of 10 means the last page was full, so more pages
					// may exist; 20 rows keeps load-more open, while 15 rows passes true.
					mPullView.notifyDidRefresh(false);
					if (adapter != null && adapter.getCount() % 10 == 0) {
						mPullView.notifyDidLoadMore(false);
					} else {
						mPullView.notifyDidLoadMore(true);
					}
					break;
				case ON_LOADMORE:
					mPullView.notifyDidLoadMore(false);
					break;

				case ON_GET_ORDER_LIST:
					setAdapter();
					break;

				case NET_ERROR:
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								R.string.get_orders_error, 1000).show();
					}
					break;

				case SET_ADAPTER:
					setAdapter();
					break;

				case Pay.PAY_RESULT:
					// The result is marked paid only when the text contains both "9000" and
					// "操作成功"; any other result only shows the toast.
					String msgText = "" + msg.obj;
					Toast.makeText(getActivity(), new Result(msgText).getResult(), 1000).show();
					if (msgText.contains("9000") && msgText.contains("操作成功")) {
						paying.state = 2;
						setAdapter();
					}
				}
			}
		};

	}

	/**
	 * Reuses the adapter only while the current ListView still holds one; after onCreateView
	 * builds a new ListView, a fresh adapter is made over the same list.
	 */
	protected void setAdapter() {
		if (adapter != null && mListView.getAdapter() != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new OrdersListAdapter(getActivity(), list);
			mListView.setAdapter(adapter);
		}
		// Same page-fullness rule as ON_REFRESH: an empty list (0 % 10 == 0) also passes false
		// here.
		if (adapter.getCount() % 10 == 0) {
			mPullView.notifyDidLoadMore(false);
		} else {
			mPullView.notifyDidLoadMore(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView reads mRoot through findViewById, so mRoot must be set first.
		mRoot = inflater.inflate(R.layout.aty_main_mygoods_fm_orders, null);
		initView();
		return mRoot;
	}

	private void initView() {
		mPullView = (PullDownView) findViewById(R.id.pulldownview);
		mPullView.enablePullDown(true);
		mPullView.enableLoadMore(true);
		mPullView.notifyDidDataLoad(false);
		mListView = mPullView.getListView();
		mListView.setOnItemClickListener(this);
		mPullView.setOnPullDownListener(this);
		mListView.setSelector(R.drawable.list_selector_up);
		// A blank drawable divider leaves only the 12dip gap between rows.
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(getResources().getDimensionPixelSize(
				R.dimen.dimen_12dip));
	}

	private View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	@Override
	public void onRefresh() {
		// Refresh fetches nothing; after 1200 ms it only ends the pull indicator and sets
		// load-more from the current count.
		handler.sendEmptyMessageDelayed(ON_REFRESH, 1200);
	}

	@Override
	public void onLoadMore() {
		// The next page number comes from rows already held: with 20 rows, 20 / 10 + 1 asks for
		// page 3. With 0 rows or a partial page it stops loading more.
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0 || count % 10 != 0) {
			mPullView.notifyDidLoadMore(true);
		} else {
			int pageNum = count / 10 + 1;
			getOrderList(pageNum, 10);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions match list indexes because the adapter is built on this same list.
		OrdersItem oi = list.get(position);
		Intent i;
		switch (oi.state) {
		case 1:// unpay
			i = new Intent(getActivity(), OrdersInfoActivity1.class);
			break;

		default:// 已付款
			i = new Intent(getActivity(), OrdersInfoActivity2.class);
			break;
		}

		// The order is handed over through DBApplication rather than the Intent; it must be stored
		// before the activity starts.
		DBApplication.putExtra("OrdersItem", oi);
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		mUsr = User.readUserInfo(getActivity());
		// A user id of 0 means no one is signed in, so nothing is loaded.
		if (mUsr.id == 0) {// 没有登入
			return;
		}
		// The first page is fetched only while nothing is held; otherwise the held orders are
		// rebound if the view was rebuilt.
		if (list.size() == 0) {
			getOrderList(1, 10);
		} else {
			if (adapter == null || mListView.getAdapter() == null) {
				handler.sendEmptyMessage(SET_ADAPTER);
			}
		}
	}

	private void getOrderList(int pageNum, int pageSize) {
		// This fragment receives both the result and the error callbacks.
		V3HTTP.getUsrOrderList(mUsr.id, pageNum, pageSize, this, this);
	}

	@Override
	public void onGetError(String error) {
		handler.sendEmptyMessage(NET_ERROR);
	}

	@Override
	public void onGetResult(InputStream ins) {
		// Each reply is appended to the list; the Handler then rebinds it, whatever page it was.
		String result = StreamUtils.stream2String(ins);
		try {
			JSONObject obj = new JSONObject(result);
			JSONArray arr = JSON.json(obj, JSONArray.class, "orderVOList", null);// orderVO数组
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj1 = arr.getJSONObject(i);
					JSONArray garr = JSON.json(obj1, JSONArray.class, "orderItemVOs", null);
					// Orders without any order items are skipped entirely.
					if (garr == null || garr.length() == 0) {
						continue;
					}

					String addr = JSON.json(obj1, String.class, "address", "");
					String cd = JSON.json(obj1, String.class, "createtime", "");
					// Each "T" in the creation time becomes two spaces, so "dateTtime" reads "date
					// time".
					cd = cd.replace("T", "  ");
					String addi = JSON.json(obj1, String.class, "memo", "");
					String payway = JSON.json(obj1, String.class, "payway", "");
					String name = JSON.json(obj1, String.class, "receiver", "");
					// Missing fields fall back: state 1 (unpaid), id 0, and price -1.
					int state = JSON.json(obj1, Integer.class, "state", 1);
					long id = JSON.json(obj1, Long.class, "id", 0L);
					String exCom = JSON.json(obj1, String.class, "expressCompany", "");
					String exNum = JSON.json(obj1, String.class, "expressno", "");
					double price = JSON.json(obj1, Double.class, "totalprice", -1d);

					List<GoodsItem> glist = new ArrayList<GoodsItem>();
					// 商品信息
					for (int j = 0; j < garr.length(); j++) {
						JSONObject tmp = garr.getJSONObject(j);
						GoodsItem item = parse(tmp);
						// Duplicate goods within one order and duplicate orders across pages are
						// dropped by contains, which relies on the item classes' equals.
						if (!glist.contains(item)) {
							glist.add(item);
						}
					}

					OrdersItem oi = new OrdersItem(id, (float) price, cd,
							glist, state);
					oi.addr.addr = addr;
					oi.addr.name = name;
					oi.exCom = exCom;
					oi.exNum = exNum;
					oi.addi = addi;
					oi.payway = payway;

					if (!list.contains(oi)) {
						list.add(oi);
					}
				}
			}
			// Sent even when the array is empty or missing, so the list and load-more state are
			// still refreshed; a JSONException skips it and only logs.
			handler.sendEmptyMessage(ON_GET_ORDER_LIST);

		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
		}
	}

	private GoodsItem parse(JSONObject tmp) {
		int num = JSON.json(tmp, Integer.class, "num", 0);
		int unitId = JSON.json(tmp, Integer.class, "productUnit_id", 0);
		int pid = JSON.json(tmp, Integer.class, "product_id", 0);
		String imgUrl = JSON.json(tmp, String.class, "imgUrl", "");
		String name = JSON.json(tmp, String.class, "name", "");
		double price = JSON.json(tmp, Double.class, "price", 0d);

		// Only product id, name, price and image URL come from the reply; the other constructor
		// arguments are fixed placeholders, and the unit id and quantity are set afterward.
		GoodsItem item = new GoodsItem(pid, name, "", price, 0, 0d, 0, imgUrl);
		item.unit_Id = unitId;
		item.count = num;
		return item;
	}

	/**
	 * Binds one order per row: a header with the order number and goods count, the total, the
	 * time, a pay button by state, and up to three goods images.
	 */
	public class OrdersListAdapter extends CAdapter<OrdersItem> {

		ForegroundColorSpan f444 = new ForegroundColorSpan(0xFF444444);
		ForegroundColorSpan f666 = new ForegroundColorSpan(0xFF666666);
		ForegroundColorSpan ftheme = new ForegroundColorSpan(0xFFDB620D);

		public OrdersListAdapter(Context context, List<OrdersItem> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder;
			// A recycled row without a Holder tag is inflated fresh as well.
			if (v == null || v.getTag() == null) {
				v = LayoutInflater.from(context).inflate(
						R.layout.aty_main_mygoods_fm_orders_listitem, null);
				TextView id = (TextView) v.findViewById(R.id.order_id);
				TextView stamp = (TextView) v.findViewById(R.id.order_stamp);
				TextView price = (TextView) v.findViewById(R.id.order_price);
				TextView payway = (TextView) v.findViewById(R.id.order_payway);
				TextView status = (TextView) v.findViewById(R.id.order_status);
				Button payStatus = (Button) v.findViewById(R.id.order_paystatus);
				ImageView iv1 = (ImageView) v.findViewById(R.id.order_iv1);
				ImageView iv2 = (ImageView) v.findViewById(R.id.order_iv2);
				ImageView iv3 = (ImageView) v.findViewById(R.id.order_iv3);
				holder = new Holder();
				holder.id = id;
				holder.stamp = stamp;
				holder.price = price;
				holder.payway = payway;
				holder.status = status;
				holder.payStatus = payStatus;
				holder.payStatus.setOnClickListener(holder);
				holder.ivList.add(iv1);
				holder.ivList.add(iv2);
				holder.ivList.add(iv3);
				v.setTag(holder);

			} else {
				holder = (Holder) v.getTag();
			}

			OrdersItem item = list.get(position);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			SpannableString spre = new SpannableString("订单号:" + item.id);
			spre.setSpan(f444, 0, spre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(spre);
			String str_end = "共" + item.goods.size()+"件";
			SpannableString send = new SpannableString(str_end);
			send.setSpan(f666, 0, send.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The goods count uses a 15 dip size, since true makes the size density-independent.
			send.setSpan(new AbsoluteSizeSpan(15, true), 0, send.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(send);
			holder.id.setText(ssb);
			String str_price = String.format("总额：￥%.2f", item.totalPrice);
			SpannableString price = new SpannableString(str_price);
			// Characters 0–2 ("总额：") are grey, and the rest from "￥" on uses the theme colour;
			// 12.5 becomes "总额：￥12.50".
			price.setSpan(f444, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			price.setSpan(ftheme, 3, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.price.setText(price);
			holder.stamp.setText(item.time);

			// Only states 2 and 1 set the button and status text; rows with other states keep what
			// the reused view last showed.
			if (item.state == 2) {// 已支付
				holder.payStatus.setText("已支付");
				holder.payStatus.setEnabled(false);
				holder.payStatus.setTextColor(0xFF222222);
				holder.payStatus.setBackgroundResource(R.drawable.transparent_png);
				holder.status.setText(item.exCom);
			} else if (item.state == 1) {// 待支付
				holder.payStatus.setText("去支付");
				holder.payStatus.setTextColor(0xFFFFFFFF);
				holder.payStatus
						.setBackgroundResource(R.drawable.v3_orange_button_bg);
				holder.payStatus.setEnabled(true);
				holder.status.setText("成功创建订单,等待付款");
			}

			// Stored on each bind so the pay click uses the row's current order, not the one it
			// was first inflated for.
			holder.position = position;
			for (int i = 0; i < item.goods.size() && i < holder.ivList.size(); i++) {
				GoodsItem gitem = item.goods.get(i);
				ImageView iv = holder.ivList.get(i);
				RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				// Each image is set to a square a quarter of the screen width.
				int width = Utils.SWIDTH / 4, height = width;
				lps.width = width;
				lps.height = height;
				UrlImageViewHelper.setUrlDrawable(iv, gitem.picurl,
						R.drawable.mivoza_temp, ImageView.ScaleType.CENTER);
			}
			// A recycled row's unused images would still show, or still load, the goods of its
			// last order.
			for (int i = item.goods.size(); i < holder.ivList.size(); i++) {
				UrlImageViewHelper.setUrlDrawable(holder.ivList.get(i), null);
				holder.ivList.get(i).setImageDrawable(null);
			}

			return v;
		}

	}

	/**
	 * Holds a row's views and acts as its pay button listener; it reads the enclosing fragment's
	 * list, paying field and handler.
	 */
	class Holder implements View.OnClickListener {
		TextView id;
		TextView stamp;
		TextView price;
		TextView payway;
		TextView status;
		Button payStatus;
		int position;
		List<ImageView> ivList = new ArrayList<ImageView>();

		@Override
		public void onClick(View v) {
			// 支付
			OrdersItem oi = list.get(position);
			paying = oi;
			// The handler receives the Pay.PAY_RESULT message that settles the paying order.
			Pay.pay("subject", "obj", oi.totalPrice, oi.id + "", GoodsOrdersFragment.this.getActivity(), handler);
		}
	}
}
