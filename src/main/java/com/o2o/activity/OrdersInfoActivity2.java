/*
 * Shows a paid order read from DBApplication under "OrdersItem", the key that OrdersInfoActivity1
 * writes after a successful payment. onCreate closes the screen at once if no order is available;
 * otherwise it creates the handler, finds the views and fills them from the order. The text and
 * formatting match the unpaid screen. Pull-to-refresh again only hides its indicator after a
 * delay, and onClick acts only on the return button.
 */
package com.o2o.activity;

import android.app.Activity;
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

import com.av2.item.OrdersItem;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.o2o.adapter.OrdersInfoListAdapter;
import com.mivoza.R;

public class OrdersInfoActivity2 extends Activity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView>
{

	private ListView	listView;
	private OrdersItem	order;
	private TextView	mTotal;
	private TextView	mUserInfo;
	private View		mReturn;
	private View		mContact;
	private TextView	mTitle;
	private TextView	mAddress;
	private TextView	mStamp;
	private TextView	mOrderid;
	private OrdersInfoListAdapter adapter;
	private PullToRefreshScrollView	pullView;
	private Handler					handler;
	private static final int		REFRESH_COMPLETE	= 0x02;

	private TextView	mStatus1;
	private TextView	mStatus1_;
	private TextView	mStatus2;
	private TextView	mStatus2_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_orders_detail_payed);
		try
		{
			// Any exception is logged and leaves order null, which the check below turns into
			// finish().
			order = (OrdersItem) DBApplication.getExtra("OrdersItem", true);
		} catch (Exception ex)
		{
			Utils.log("OrdersInfoActivity2", "Exception:" + ex);
		}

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
		// Bound to the thread that runs onCreate, so the delayed REFRESH_COMPLETE posted by
		// onRefresh is handled there, where pullView may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case REFRESH_COMPLETE:
					pullView.onRefreshComplete();
				}
			}
		};
	}

	private void setUpView()
	{
		mOrderid.setText("订单号: " + order.id);

		// The adapter receives order.goods directly, so the list shows the goods in the order the
		// item holds them.
		adapter = new OrdersInfoListAdapter(this, order.goods);
		listView.setAdapter(adapter);

		mAddress.setText("收货地址: " + order.addr.addr);
		mStamp.setText("下单时间: " + order.time);
		// Same format as the unpaid screen: two decimals, with the colour running from index 5,
		// the space after the colon, to the end of the amount.
		SpannableString price = new SpannableString("总　　额: " + String.format("￥ %.2f", order.totalPrice));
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
		mContact = findViewById(R.id.orders_detail_contact);
		mReturn.setOnClickListener(this);
		mContact.setOnClickListener(this);

		mStatus1 = (TextView) findViewById(R.id.orders_detail_orders_status1);
		mStatus1_ = (TextView) findViewById(R.id.orders_detail_orders_status1_);
		mStatus2 = (TextView) findViewById(R.id.orders_detail_orders_status2);
		mStatus2_ = (TextView) findViewById(R.id.orders_detail_orders_status2_);

		mTitle = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText(R.string.order_detail_info);

		mOrderid = (TextView) findViewById(R.id.orders_detail_orderid);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.titlebar_return:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
	{
		// No data is reloaded; this only closes the pull indicator 1200 ms later.
		handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1200);
	}
}
