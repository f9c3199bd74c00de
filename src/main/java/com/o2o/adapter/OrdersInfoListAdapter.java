/*
 * Shows each goods line of an order: a square picture a fifth of the screen wide, name,
 * attributes, count and subtotal. Every call inflates a new row and does not use convertView.
 */
package com.o2o.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.av2.item.GoodsItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lorvitor.adapter.CAdapter;
import com.lorvitor.app.Utils;
import com.mivoza.R;

import java.util.List;

/** 订单里的商品: 图片、名称、规格、数量、小计 */
public class OrdersInfoListAdapter extends CAdapter<GoodsItem> {

	public OrdersInfoListAdapter(Context context, List<GoodsItem> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.item_orders_goods, null);
		ImageView iv = (ImageView) v.findViewById(R.id.orders_goods_iv);
		LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) iv.getLayoutParams();
		// With Utils.SWIDTH at 1000 the picture is 200 by 200.
		lps.width = Utils.SWIDTH / 5;
		lps.height = lps.width;
		// A null attr shows empty text; otherwise the entries are joined with two spaces, so [red,
		// XL] becomes red  XL. The subtotal is price times count, so 9.9 and 3 show as ￥ 29.70.
		GoodsItem item = list.get(position);
		((TextView) v.findViewById(R.id.orders_goods_name)).setText(item.name);
		((TextView) v.findViewById(R.id.orders_goods_attr)).setText(item.attr == null ? "" : TextUtils.join("  ", item.attr));
		((TextView) v.findViewById(R.id.orders_goods_count)).setText("x " + item.count);
		((TextView) v.findViewById(R.id.orders_goods_price)).setText(String.format("￥ %.2f", item.price * item.count));
		UrlImageViewHelper.setUrlDrawable(iv, item.picurl, R.drawable.mivoza_temp, ImageView.ScaleType.CENTER_CROP);
		return v;
	}
}
