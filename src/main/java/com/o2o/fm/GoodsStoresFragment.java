/*
 * Loads the user's cart from the server each time the fragment resumes or is pulled to refresh,
 * parses the JSON reply into GoodsItem rows, and shows each row with a tick box. The HTTP
 * callbacks only send message codes to the handler, which builds a new adapter on the thread that
 * ran onCreate. Building the adapter resets the shared checked array, so nothing is ticked after a
 * reload. Each tick changes one slot of checked and reprices the footer. The submit button turns
 * the ticked rows into an OrdersItem, stores it in DBApplication and opens the confirm screen.
 */
package com.o2o.fm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.o2o.activity.ConfirmOrdersActivity;
import com.o2o.activity.GoodsActivity;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's cart from V3HTTP.getProductCart, tracks which rows are ticked, totals their
 * prices times quantities plus a flat fee, and passes the ticked goods on as an order.
 */
public class GoodsStoresFragment extends BaseFragment 
		implements AdapterView.OnItemClickListener,View.OnClickListener,OnHttpResult,OnHttpError,PullToRefreshBase.OnRefreshListener<ScrollView>{

	private View mRoot,mBottom;
	private ListView listView;
	private Handler handler;
	/**
	 * Message codes the handler tells apart; these two are the only ones sent.
	 */
	private final static int SET_ADAPTER = 9;
	private final static int NET_ERROR = 16;
	private final String tag = "GoodsStoresFragment";
	private List<GoodsItem> list;
	private StoreGoodsListAdapter adapter;
	private TextView mGoodsPrice,mEmailPrice,mTotalPrice;
	private View mSubmit;
	// selection state per cart item: 1 = selected, 0 = not selected
	private char[] checked;
	private User mUsr;
	private PullToRefreshScrollView pullView;
	/**
	 * True only while a pull-to-refresh request is pending, so the handler closes the spinner for
	 * those requests and not for the fetch made by onResume.
	 */
	private boolean refresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so messages run on the thread that ran onCreate, where views may be
		// touched.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SET_ADAPTER:
					setAdapter();
					if(refresh){
						pullView.onRefreshComplete();
						refresh = false;
					}
					break;
				case NET_ERROR:
					if(getActivity() != null){
						Toast.makeText(getActivity(), R.string.get_shopcart_error, 1000).show();
						if(refresh){
							pullView.onRefreshComplete();
							refresh = false;
						}
					}
					break;
				default:
					break;
				}
			};
		};
	}
	
	/**
	 * Replaces the adapter rather than updating it, which also rebuilds checked, so every reload
	 * starts with nothing ticked. INVISIBLE keeps the footer's space, while initView starts it
	 * GONE until the first load.
	 */
	protected void setAdapter() {
		if(list != null){
			adapter = new StoreGoodsListAdapter(getActivity(), list);
			listView.setAdapter(adapter);
			if(adapter.getCount() == 0)
				mBottom.setVisibility(View.INVISIBLE);
			else
				mBottom.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.aty_main_mygoods_fm_stores, null);
		initView();
		return mRoot;
	}
	
	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		mGoodsPrice = (TextView) findViewById(R.id.stores_totalgoodsprice);
		mEmailPrice = (TextView) findViewById(R.id.stores_emailprice);
		mTotalPrice = (TextView) findViewById(R.id.stores_totalprice);
		mSubmit = findViewById(R.id.stores_submit);
		mSubmit.setOnClickListener(this);
		
		pullView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		pullView.setOnRefreshListener(this);
		// Only pulling down from the top triggers onRefresh.
		pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		mBottom = findViewById(R.id.stores_bottomview);
		mBottom.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up views inside mRoot, so it works only after onCreateView has inflated it.
	 */
	private View findViewById(int id){
		return mRoot.findViewById(id);
	}
	
	/**
	 * Only ticked rows count, each its price times its quantity (at least 1, as the order screen
	 * counts it), and the fee of 10 applies only when that sum is non-zero. Example: ticked 12.50
	 * x2 and 7.50 x1 show goods ￥32.50, fee ￥10.00, total ￥42.50.
	 */
	public void setPrices(){
		float totalp = 0;
		for(int i = 0; i < checked.length; i ++){
			if(checked[i] == 1){
				totalp += list.get(i).price * Math.max(1, list.get(i).count);
			}
		}
		mGoodsPrice.setText(String.format("￥%.2f", totalp));
		float fee,totalprice;
		if(totalp == 0){
			fee = 0;
			totalprice = 0;
		}else{
			fee = 10;
			totalprice = fee + totalp;
		}
		mEmailPrice.setText(String.format("￥%.2f", fee));
		mTotalPrice.setText(String.format("￥%.2f", totalprice));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on each resume; its id selects whose cart is fetched below.
		mUsr = User.readUserInfo(getActivity());
		// Fetches each time the tab is shown, so the cart shows what the server holds.
		getProductCarts();
	}
	
	private void getProductCarts(){
		// Passes this fragment as both the result and the error callback; onGetResult or
		// onGetError then reports back through the handler.
		V3HTTP.getProductCart(mUsr.id, this, this);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Utils.log(tag, position + "");
	}
	
	@Override
	public void onClick(View v) {
		// checked is null until the first adapter exists. A zero sum, whether nothing is ticked or
		// only free goods are, opens the goods list instead of an order.
		if(checked != null){
			List<GoodsItem> tmp = new ArrayList<GoodsItem>();
			float totalp = 0;
			// Same sum as setPrices, and it also collects the ticked items in list order. Example:
			// only 12.50 x2 ticked gives 25.00, and the fee makes the order total 35.00.
			for(int i = 0; i < checked.length; i ++){
				if(checked[i] == 1){
					totalp += list.get(i).price * Math.max(1, list.get(i).count);
					tmp.add(list.get(i));
				}
			}
			if(totalp == 0){
				startActivity(new Intent(getActivity(),GoodsActivity.class));
			}else{
				// Adds the same flat fee of 10 as setPrices, so the order total matches the total
				// shown in the footer.
				totalp += 10;
				OrdersItem oi = new OrdersItem(0, totalp, "", tmp, 1);
				// The order reaches ConfirmOrdersActivity through DBApplication under the key
				// OrdersItem, not through the intent.
				DBApplication.putExtra("OrdersItem", oi);
				startActivity(new Intent(getActivity(),ConfirmOrdersActivity.class));
			}
		}else
			startActivity(new Intent(getActivity(),GoodsActivity.class));
	}

	@Override
	public void onGetError(String err) {
		// Only posts NET_ERROR; the toast and closing the spinner happen in the handler.
		handler.sendEmptyMessage(NET_ERROR);
	}
	
	@Override
	public void onGetResult(InputStream ins) {
		String result = StreamUtils.stream2String(ins);
		try {
			JSONObject json = new JSONObject(result);
			// A reply without psVOList throws JSONException, which is only logged: list keeps its
			// old value and no message is sent to the handler.
			JSONArray arr = json.getJSONArray("psVOList");
			// An empty array gives an empty list, so the cart shows it is empty.
			list = new ArrayList<GoodsItem>();
			for(int i = 0; i < arr.length(); i ++){
				JSONObject obj = arr.getJSONObject(i);
				int id = JSON.json(obj, Integer.class, "id", 0);
				String name = JSON.json(obj, String.class, "name", "");
				String pic = JSON.json(obj, String.class, "imgUrl", "");
				int num = JSON.json(obj, Integer.class, "num", 0);
				double price = JSON.json(obj, Double.class, "price", 0D);
				int unitid = JSON.json(obj, Integer.class, "productUnit_id", 0);
				GoodsItem gi = new GoodsItem(id, name, "", price, 0, 0.0, num, pic);
				// count is set from num, because setPrices and onClick multiply price by count.
				gi.count = num;
				List<String> attr = new ArrayList<String>();
				// Reads the keys p1 to p4 and skips empty ones, so attr holds at most four
				// entries, one for each attribute view in a row. Example: p1 "red", p2 empty and
				// p3 "XL" give attr [red, XL], shown in the p1 and p2 views.
				for(int j = 1; j < 5; j++){
					String attr_ = JSON.json(obj, String.class, "p"+j, "");
					if(!"".equals(attr_)){
						attr.add(attr_);
					}
				}
				gi.attr = attr;
				gi.unit_Id = unitid;
				list.add(gi);
			}
			handler.sendEmptyMessage(SET_ADAPTER);
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" +e);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Marks this fetch so the handler closes the pull spinner once the reply or the error is
		// handled.
		refresh = true;
		getProductCarts();
	}
	
	/**
	 * One per row, built by getView; position ties the row's tick box to its slot in checked.
	 */
	final class Holder implements View.OnClickListener{
		int position = 0;
		RadioButton rb;
		ImageView iv;
		TextView title,price;
		List<TextView> tvList = new ArrayList<TextView>();

		@Override
		public void onClick(View v) {
			// Reads the button state after the click so checked mirrors what the user sees, then
			// reprices the footer.
			if(rb.isChecked()){
				checked[position] = 1;
			}else{
				checked[position] = 0;
			}
			setPrices();
		}
	}
	
	public class StoreGoodsListAdapter extends CAdapter<GoodsItem>{
		public StoreGoodsListAdapter(Context context, List<GoodsItem> list) {
			super(context, list);
			// Sizing checked to the new list keeps its indices aligned with list, which setPrices
			// and onClick read in parallel.
			checked = new char[list.size()];
			for(int i = 0; i < checked.length; i ++){
				checked[i] = 0;
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call without reusing convertView, so no row carries
			// another row's views.
			View v = LayoutInflater.from(context).inflate(R.layout.aty_main_mygoods_fm_stores_listitem, null);
			RadioButton rb = (RadioButton) v.findViewById(R.id.storegoods_item_rb);
			ImageView iv = (ImageView) v.findViewById(R.id.storegoods_item_iv);
			TextView title = (TextView) v.findViewById(R.id.storegoods_item_tv);
			TextView price = (TextView) v.findViewById(R.id.storegoods_item_price);
			TextView tv1 = (TextView) v.findViewById(R.id.p1);
			TextView tv2 = (TextView) v.findViewById(R.id.p2);
			TextView tv3 = (TextView) v.findViewById(R.id.p3);
			TextView tv4 = (TextView) v.findViewById(R.id.p4);
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// The image is a square a quarter of Utils.SWIDTH wide, for example 180 by 180 when
			// SWIDTH is 720.
			lps.width = Utils.SWIDTH*1/4;
			lps.height = lps.width;
			iv.setLayoutParams(lps);
			Holder holder = new Holder();
			holder.rb = rb;
			holder.iv = iv;
			holder.title = title;
			holder.price = price;
			holder.tvList.add(tv1);
			holder.tvList.add(tv2);
			holder.tvList.add(tv3);
			holder.tvList.add(tv4);
			
			GoodsItem item = list.get(position);
			// Restores the tick from checked, since rows are rebuilt when they scroll back into
			// view.
			holder.rb.setChecked(checked[position] == 1?true:false);
			holder.rb.setOnClickListener(holder);
			holder.title.setText(item.name);
			holder.price.setText(String.format("￥ %.2f", item.price));
			holder.position = position;
			// Shows mivoza_temp until the image at picurl loads.
			UrlImageViewHelper.setUrlDrawable(iv, item.picurl, R.drawable.mivoza_temp,
					ImageView.ScaleType.CENTER,ImageView.ScaleType.CENTER_CROP,null);
			
			// Only as many attribute views are made visible and filled as attr has entries; the
			// others are not touched here.
			if(item.attr != null && item.attr.size()>0){
				for(int j=0;j<item.attr.size();j++){
					TextView tv = holder.tvList.get(j);
					tv.setVisibility(View.VISIBLE);
					tv.setText(item.attr.get(j));
				}
			}
			
			return v;
		}
	}
}
