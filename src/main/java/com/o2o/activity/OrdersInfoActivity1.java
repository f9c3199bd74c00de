/*
 * Shows an unpaid order passed in through DBApplication under "OrdersItem" and lets the user pay
 * for it. onCreate reads the order, then builds the handler, finds the views and fills them. The
 * pay button calls Pay.pay with the handler. A successful payment result sets the order's state to
 * 2 and hands the order on to OrdersInfoActivity2. Pull-to-refresh only closes its indicator after
 * a delay.
 */
package com.o2o.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.OrdersItem;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.o2o.adapter.OrdersInfoListAdapter;
import com.o2o.alipay.Pay;
import com.o2o.alipay.Result;
import com.mivoza.R;

public class OrdersInfoActivity1 extends Activity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView>
{

	private final String	tag	= "OrdersInfoActivity1";

	private ListView	listView;
	private OrdersItem	order;
	private TextView	mTotal;
	private TextView	mUserInfo;
	private View		mReturn;
	private View		mPay;
	private TextView	mTitle;
	private TextView	mAddress;
	private TextView	mStamp;
	private TextView	mOrderId;
	private OrdersInfoListAdapter adapter;

	private PullToRefreshScrollView	pullView;
	private Handler					handler;
	private static final int		ON_REFRESH_COMPLETE	= 12;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_orders_detail_unpayed);

		try
		{
			order = (OrdersItem) DBApplication.getExtra("OrdersItem", true);
		} catch (Exception ex)
		{
			Utils.log(tag, "Exception:" + ex);
		}

		// Without an order the screen closes before any setup, so every other method can assume
		// that order, handler and the views exist.
		if (order == null)
		{
			finish();
			return;
		}

		initHandler();
		initView();
		setUpView();
	}

	private void initHandler()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case Pay.PAY_RESULT:
				{
					// String concatenation turns a null obj into the text "null" instead of
					// failing.
					String msgText = "" + msg.obj;

					Result rs = new Result(msgText);
					String value = rs.getResult();
					// Only a non-blank result is shown as a toast. The success check below tests
					// the raw message text, not value.
					if (!value.trim().equals(""))
					{
						Toast.makeText(getApplicationContext(), value, 1000).show();
					}
					// 判断resultStatus 为“9000”则代表支付成功
					if (msgText.contains("9000") && msgText.contains("操作成功"))
					{
						Intent intent = new Intent(getBaseContext(), OrdersInfoActivity2.class);
						order.state = 2;
						DBApplication.putExtra("OrdersItem", order);
						startActivity(intent);
						OrdersInfoActivity1.this.finish();
					}
					break;
				}
				case ON_REFRESH_COMPLETE:
					pullView.onRefreshComplete();
				default:
					break;
				}
			}
		};
	}

	private void setUpView()
	{
		mOrderId.setText("订单号: " + order.id);
		adapter = new OrdersInfoListAdapter(this, order.goods);
		listView.setAdapter(adapter);

		mAddress.setText("收货地址: " + order.addr.addr);
		mStamp.setText("下单时间: " + order.time);
		// %.2f keeps two decimals; for example, 12.5 becomes "￥ 12.50".
		SpannableString price = new SpannableString("总　　额: " + String.format("￥ %.2f", order.totalPrice));
		// The colour runs from index 5 to the end. The prefix is six characters long, so the
		// colour starts at the space after the colon and covers the whole amount.
		price.setSpan(new ForegroundColorSpan(0xffdb620d), 5, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTotal.setText(price);
		mUserInfo.setText("收　货人: " + order.addr.name + "  " + order.addr.tel);
	}

	private void initView()
	{
		pullView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		pullView.setOnRefreshListener(this);
		pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView = (ListView) findViewById(R.id.orders_detail_list);
		listView.setSelector(R.drawable.list_selector);
		mTotal = (TextView) findViewById(R.id.orders_detail_totalmoney);
		mUserInfo = (TextView) findViewById(R.id.orders_detail_userinfo);
		mAddress = (TextView) findViewById(R.id.orders_detail_useraddress);
		mStamp = (TextView) findViewById(R.id.orders_detail_ordersstamp);
		mReturn = findViewById(R.id.titlebar_return);
		mPay = findViewById(R.id.orders_detail_pay);
		mReturn.setOnClickListener(this);
		mPay.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText(R.string.order_detail_info);
		mOrderId = (TextView) findViewById(R.id.orders_detail_orderid);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.orders_detail_pay:
			String id = order.id+"";
			// The order id is passed as both the second and fourth arguments, and the subject is a
			// fixed prefix plus the id. handler is passed so that the PAY_RESULT case above
			// receives the outcome.
			Pay.pay("豆比视频:订单-"+id,  id,order.totalPrice, id, OrdersInfoActivity1.this, handler);
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
	{
		// Nothing is reloaded; ON_REFRESH_COMPLETE closes the indicator 1200 ms later.
		handler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1200);
	}
}
