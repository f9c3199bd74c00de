/*
 * Shows an order passed in through the DBApplication extra "OrdersItem" so the user can confirm
 * it: its goods are listed with editable quantities, the goods price is shown plus a fixed 10.00
 * freight, and the order is then submitted to the server. Quantities live in the shared counts
 * array, which the list adapter creates and each row's Holder updates; commitOrder copies them
 * back into the goods and builds the request body from them. The HTTP callbacks and the delayed
 * refresh end all post to handler, which updates the address text, re-enables submit after a
 * failure and closes the pull-to-refresh. A placed order is handed to OrdersInfoActivity1 under
 * the same extra key.
 */
package com.o2o.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.Address;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrdersActivity extends Activity implements
		View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ScrollView>,
		OnHttpResult, OnHttpError{
	
	/**
	 * Message codes for handler: show the order's address, show the empty-address text, report a
	 * failed submit, and finish the pull-to-refresh.
	 */
	protected static final int SET_ADDRESS = 0;
	protected static final int SET_EMPTY_ADDRESS = 1;
	protected static final int COMMIT_ORDER_ERROR = 2;
	private static final int ON_REFRESH_COMPLETE = 3;
	
	private static final String tag = "ConfirmOrdersActivity";
	
	private OrdersItem orderItem;
	
	/*
	 * 下拉刷新控件
	 */
	private PullToRefreshScrollView pullView; 
	
	/*
	 * 返回按钮
	 */
	private View mReturn;
	
	/*
	 * 收件人地址
	 */
	private TextView mAddr;
	
	/*
	 * 订单总价格（含运费）
	 */
	private TextView mTotalPrice;
	
	/*
	 * 商品的总价格
	 */
	private TextView mGoodsPrice;
	
	/*
	 * 运费
	 */
	private TextView mTransPrice;
	
	/*
	 * 商品列表
	 */
	private ListView listView;
	
	/*
	 * 提交订单按钮
	 */
	private Button mSubmit;
	
	/*
	 * 标题
	 */
	private TextView mTitle;
	
	/*
	 * 附加消息输入框
	 */
	private EditText mAddi;
	
	private GoodsListAdapter adapter;
	
	private User mUsr;
	
	/**
	 * Holds one quantity per entry of orderItem.goods, in the same order; refreshPrice and
	 * commitOrder index goods by its positions, so its length has to match the goods list.
	 */
	private int []counts;
	/*
	 * 在new GoodsListAdapter时，会为每个列表项赋一个初值为1
	 * 如果EditText内容发生了变化，则需要修改此数组的值，并把改变
	 * 后的值显示在EditText中
	 * */
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_confirm_orders);
		// Created in onCreate on the main thread, so every message is handled there; the HTTP
		// callbacks post messages here instead of touching views themselves.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what){
				case SET_ADDRESS:
					mAddr.setText(OrdersItem.getAddr(orderItem));
					break;
				case SET_EMPTY_ADDRESS:
					mAddr.setText(Address.EMPTYADDR);
					break;
				case COMMIT_ORDER_ERROR:
					String info = "订单生成失败,请稍后再试!";
					Toast.makeText(getApplicationContext(), info, 1000).show();
					// Submit was turned off in commitOrder; turning it back on lets the user
					// retry.
					mSubmit.setEnabled(true);
					break;
					
				case ON_REFRESH_COMPLETE:
					pullView.onRefreshComplete();
					break;
				}
				
			}
		};
		
		try{
			
			// Any exception is only logged and leaves orderItem null, which closes the screen
			// below.
			orderItem = (OrdersItem) DBApplication.getExtra("OrdersItem", true);
			
		}catch(Exception e){
			Utils.log(tag, "onCreate:" + e);
		}
		
		// Without an order there is nothing to show, so the activity closes before any view is set
		// up.
		if(orderItem == null){
			finish();
			return;
		}
		
		initView();
		
	}
	
	private void initView(){
		
		pullView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		pullView.setOnRefreshListener(this);
		pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		mReturn = findViewById(R.id.titlebar_return);
		mReturn.setOnClickListener(this);
		
		mAddr = (TextView) findViewById(R.id.orders_address);
		mAddr.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.orders_list);
		listView.setSelector(R.drawable.list_selector);
		
		mGoodsPrice = (TextView) findViewById(R.id.orders_goodsprice);
		mTransPrice = (TextView) findViewById(R.id.orders_transprice);
		mTotalPrice = (TextView) findViewById(R.id.orders_totalprice);
		
		mTitle      = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText(R.string.confirm_order);
		
		mAddi		= (EditText) findViewById(R.id.orders_additional);
		
		mSubmit     = (Button) findViewById(R.id.orders_submit);
		mSubmit.setOnClickListener(this);
		
		// This has to come after the price views are found, because setAdapter writes the first
		// totals into them.
		setAdapter();
		
	}
	
	protected void setAdapter() {
		
		// Building the adapter also creates counts, each slot the item's quantity or 1. So counts 2
		// and 1 at prices 12.5 and 3 show 28.00 goods and 38.00 total.
		adapter = new GoodsListAdapter(this, orderItem.goods);
		listView.setAdapter(adapter);
		
		double price = 0;
		
		for(GoodsItem i:orderItem.goods){
			
			// Math.max uses the same floor of 1 as the adapter, so this total agrees with the
			// quantities shown in the rows.
			price += i.price * Math.max(1, i.count);
			
		}
		
		setPrice(price);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * 如果订单没有地址，则从服务器查询用户地址
		 * 否则直接显示订单的地址
		 */
		mUsr = User.readUserInfo(ConfirmOrdersActivity.this);
		
		// This runs on every return to the screen, including coming back from EditAddressActivity,
		// so an edited address is shown again; mUsr is read here because getUsrAddress and
		// commitOrder use its id.
		if(Address.isEmpty(orderItem.addr)){
			
			getUsrAddress();
			
		}else
			handler.sendEmptyMessage(SET_ADDRESS);
		
	}
	
	/*
	 * 从服务器获取用户地址
	 * 获取成功则使用此地址
	 * 
	 */
	protected void getUsrAddress() {
		
		OnHttpResult r = new OnHttpResult() {
			
			@Override
			public void onGetResult(InputStream ins) {
				
				String result = StreamUtils.stream2String(ins);
				
				try {
					
					// Only the first entry of bwList is used; a missing or empty list leaves
					// orderItem.addr untouched.
					JSONArray arr = JSON.json(new JSONObject(result), JSONArray.class, "bwList", null);
					
					if(arr != null && arr.length() > 0){
						
						JSONObject obj = arr.getJSONObject(0);
						String addr = JSON.json(obj, String.class, "address", "");
						String name = JSON.json(obj, String.class, "name", "");
						String tel = JSON.json(obj, String.class, "tel", "");
						int id = JSON.json(obj, Integer.class, "id", 0);
						
						Address newAddress = new Address(id, name, tel, addr);
						orderItem.addr = newAddress;
						
					}
					
					// This is sent even when no address came back, so the label shows whatever
					// OrdersItem.getAddr gives for the current address; a JSON parse failure sends
					// nothing and leaves the label as it was.
					handler.sendEmptyMessage(SET_ADDRESS);
					
				} catch (JSONException e) {
					Utils.log(tag, "getUsrAddress:" + e);
				}
				
			}
		};
		
		OnHttpError e = new OnHttpError() {
			
			@Override
			public void onGetError(String error) {
				
				// A failed request shows the empty-address text; orderItem.addr itself is not
				// changed.
				handler.sendEmptyMessage(SET_EMPTY_ADDRESS);
				
			}
		};
		
		V3HTTP.getUserAddress(mUsr.id, r, e);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orders_address://跳转到地址修改页
			Intent intent = new Intent(this, EditAddressActivity.class);
			// The order is handed over through the application extra; the edited address is shown
			// again by onResume.
			DBApplication.putExtra("OrdersItem", orderItem);
			startActivity(intent);
			break;
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.orders_submit:
			// No request is made without an address; the user gets a toast instead.
			if(Address.isEmpty(orderItem.addr)){
				
				Toast.makeText(ConfirmOrdersActivity.this, "请输入正确的收货地址!", 1000).show();
				
			}else{
			
				commitOrder();	
			
			}
			
			break;
		}
	}
	
	protected void commitOrder() {
		
		String content = "";
		
		JSONArray arr = new JSONArray();
		
		try{
			
			// The total is rebuilt from counts on every submit, so amounts from an earlier attempt
			// never pile up.
			orderItem.totalPrice = 0;
			
			// Each goods entry becomes {num, productUnit_id}, and counts also overwrites each
			// item's count. With counts 3 and 2 at prices 4 and 1.5, totalPrice becomes 12 + 3 +
			// 10 = 25.
			for(int i=0;i<counts.length;i++){
				
				int unitId = orderItem.goods.get(i).unit_Id;
				int count = counts[i];
				
				orderItem.goods.get(i).count = count;
				
				JSONObject goodsObj = new JSONObject();
				goodsObj.put("num", count);
				goodsObj.put("productUnit_id", unitId);
				
				arr.put(goodsObj);
				
				orderItem.totalPrice += count * orderItem.goods.get(i).price;
				
			}
			
			// This is the same fixed 10 freight that setPrice shows.
			orderItem.totalPrice += 10;
			
			content = arr.toString();
			
		}catch(JSONException e){
			Utils.log(tag, "commitOrder" + e);
		}
		
		// Submitting is skipped when the goods list is empty ("[]") or building the JSON failed
		// (content stays "").
		if(!content.equals("[]")){
			
			String addi = mAddi.getText().toString();
			
			orderItem.addi = addi;
			
			/*
			 * 此处需要addr对象的各部分
			 */
			// Off until the answer: a failed order turns it on again, a placed one keeps it off.
			mSubmit.setEnabled(false);
			// The answer comes back to this activity's onGetResult or onGetError.
			V3HTTP.commitOrder(mUsr.id, orderItem.addr.addr, orderItem.addr.name, orderItem.addr.tel, content, addi, this, this);
			
		}
		
	}
	
	/**
	 * The freight is a fixed 10.00 added to the goods total, so 5.5 of goods shows ￥ 5.50 and ￥
	 * 15.50.
	 */
	protected void setPrice(double goodsPrice){
		
		mGoodsPrice.setText(String.format("￥ %.2f", goodsPrice));
		
		mTransPrice.setText("￥" + " 10.00");
		
		mTotalPrice.setText(String.format("￥ %.2f", 10+goodsPrice));
		
	}
	
	/**
	 * One Holder is made per list row in getView; it holds that row's views, position and unit
	 * price, and listens to the minus and plus buttons and the quantity field, all of which end in
	 * refreshPrice.
	 */
	class Holder implements View.OnClickListener,
							View.OnFocusChangeListener,
							TextWatcher{
		
		ImageView iv;
		TextView tv;
		TextView price;
		View minus;
		View plus;
		EditText number;
		int position;
		
		double goodsPrice;
		
		List<TextView> tvList = new ArrayList<TextView>();
		
		@Override
		public void onClick(View v) {
			
			try{
				
				// Minus and plus step the number parsed from the field; the setText fires
				// afterTextChanged, so refreshPrice runs there as well as below. Text that doesn't
				// parse is reset to 1.
				int j = Integer.parseInt(number.getText().toString());
	
				switch(v.getId()){
				case R.id.confirm_orders_listitem_i:		
					// Going from 1 to 0 is undone by refreshPrice, which turns 0 back into 1.
					j--;
					number.setText(j+"");
					break;
				case R.id.confirm_orders_listitem_a:
					j++;
					number.setText(j+"");
					break;
				}
				refreshPrice();
				
			}catch(NumberFormatException e){
			
				Utils.log(tag, "Holder.onClick:" +e);
				number.setText("1");
			
			}
			
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			refreshPrice();
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		/*
		 * 读取数量输入框，更新数量数组、本项价格和总价格
		 */
		protected void refreshPrice(){
			
			try{

				String str = number.getText().toString();
				
				// Empty or 0 becomes 1; that setText re-enters refreshPrice through
				// afterTextChanged before this call carries on with the value 1.
				if(str.equals("") || str.equals("0"))
					number.setText("1");
				
				int j = Integer.parseInt(number.getText().toString());
				
				// Minus is turned off at 1 so the quantity can't be stepped below it.
				if(j == 1){
					minus.setEnabled(false);
				}else{
					minus.setEnabled(true);
				}
				
				// Writing into counts is what carries the quantity to commitOrder and keeps it
				// when the row is rebuilt.
				counts[position] = j;
				
				//计算价格
				double p = goodsPrice * counts[position];
				price.setText(String.format("￥ %.2f", p));
				
				p = 0;
				
				// The order total is summed again over all rows rather than adjusted by this row's
				// change.
				for(int i=0;i<counts.length;i++){
					
					p += counts[i] * orderItem.goods.get(i).price;
					
				}
				
				setPrice(p);
				
			}catch(NumberFormatException e){
				Utils.log(tag, "Holder.xx:"+e);
			}
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			refreshPrice();
			
		}
			
	}
	
	/**
	 * Builds every row afresh from counts, so the quantity shown follows the array rather than the
	 * goods list.
	 */
	class GoodsListAdapter extends CAdapter<GoodsItem>{

		public GoodsListAdapter(Context context, List<GoodsItem> list) {
			super(context, list);
			// Every new adapter starts from each item's quantity, or 1 where none is set.
			counts = new int[list.size()];
			for(int i=0;i<counts.length;i++)
				counts[i] = Math.max(1, list.get(i).count);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new view and a new Holder are made on every call, without using convertView, so
			// each row's listeners belong to exactly one view.
			View v = getLayoutInflater().inflate(R.layout.aty_confirm_orders_listitem, null);
			Holder holder = new Holder();
			
			ImageView iv = (ImageView) v.findViewById(R.id.confirm_orders_listitem_iv);
			TextView tv = (TextView) v.findViewById(R.id.confirm_orders_listitem_tv);
			View minus = v.findViewById(R.id.confirm_orders_listitem_i);
			View plus = v.findViewById(R.id.confirm_orders_listitem_a);
			EditText number = (EditText) v.findViewById(R.id.confirm_orders_listitem_number);
			TextView price = (TextView) v.findViewById(R.id.confirm_orders_listitem_price);
			
			TextView tv1 = (TextView) v.findViewById(R.id.p1);
			TextView tv2 = (TextView) v.findViewById(R.id.p2);
			TextView tv3 = (TextView) v.findViewById(R.id.p3);
			TextView tv4 = (TextView) v.findViewById(R.id.p4);
			
			holder.tvList.add(tv1);
			holder.tvList.add(tv2);
			holder.tvList.add(tv3);
			holder.tvList.add(tv4);
			
			
			holder.iv = iv;
			holder.tv = tv;
			holder.price = price;
			holder.minus = minus;
			holder.plus = plus;
			holder.number = number;
			
			GoodsItem item = list.get(position);
			
			holder.tv.setText(item.name);
			
			String p = String.format("￥ %.2f", item.price * counts[position]);
			
			// The text is set before addTextChangedListener, so this first fill doesn't fire
			// refreshPrice.
			holder.number.setText(counts[position]+"");
			
			holder.price.setText(p);
			
			holder.minus.setOnClickListener(holder);
			holder.plus.setOnClickListener(holder);
			holder.number.setOnFocusChangeListener(holder);
			holder.number.addTextChangedListener(holder);
			
			holder.goodsPrice = item.price;
			holder.position = position;
			// This follows refreshPrice's rule: minus is off only at 1.
			holder.minus.setEnabled(counts[position] != 1);
			
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) holder.iv.getLayoutParams();
			// The image is made a square one fifth of Utils.SWIDTH wide.
			lps.width = Utils.SWIDTH / 5;
			lps.height = lps.width;
			
			holder.iv.setLayoutParams(lps);
			
			UrlImageViewHelper.setUrlDrawable(holder.iv, item.picurl, 
					R.drawable.mivoza_temp, ImageView.ScaleType.CENTER);
			
			if(item.attr == null || item.attr.size() <= 0)
				return v;
			
			// Each attr string goes into the next of the labels p1 to p4, which are made visible
			// only for the entries present.
			for(int i=0;i<item.attr.size();i++){
				
				TextView tmp = holder.tvList.get(i);
				
				tmp.setVisibility(View.VISIBLE);
				
				tmp.setText(item.attr.get(i));
				
			}
			
			return v;
			
		}
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		
		// Pulling reloads nothing; the spinner is just closed after 1200 ms.
		handler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1200);
		
	}

	/**
	 * This is the error for commitOrder's request: it is logged and reported through handler,
	 * which turns submit back on.
	 */
	@Override
	public void onGetError(String error) {
		
		Utils.log(tag, error);
		handler.sendEmptyMessage(COMMIT_ORDER_ERROR);
		
	}

	@Override
	public void onGetResult(InputStream ins) {

		try {
			
			JSONObject obj = new JSONObject(StreamUtils.stream2String(ins));
			
			// An answer without orderVO counts as a failed order.
			JSONObject obj1 = JSON.json(obj, JSONObject.class, "orderVO", null);
			
			if(obj1 == null){
				
				Utils.log(tag, "obj is null");
				handler.sendEmptyMessage(COMMIT_ORDER_ERROR);
				
			}else{
				
				// When a field is missing, state defaults to 1 and id to 0; each "T" in createtime
				// becomes two spaces for display.
				String cd = JSON.json(obj1, String.class, "createtime", "");
				long id = JSON.json(obj1, Long.class, "id", 0L);
				int state = JSON.json(obj1, Integer.class, "state", 1);
				
				orderItem.id = id;
				orderItem.state = state;
				orderItem.time = cd.replace("T","  ");
				
				/*
				 * 将OrdersItem对象设置为附加对象
				 */
				DBApplication.putExtra("OrdersItem", orderItem);
				
				/*
				 * 跳转到OrdersInfoActivity1
				 */
				Intent intent = new Intent(this, OrdersInfoActivity1.class);
				
				startActivity(intent);
				
			}
			
		} catch (JSONException e) {
			Utils.log(tag, "onGetResult:" + e);
			handler.sendEmptyMessage(COMMIT_ORDER_ERROR);
		}
		
	}
	
}
