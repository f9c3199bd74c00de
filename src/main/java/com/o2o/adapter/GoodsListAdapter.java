/*
 * Fills each goods row from a GoodsItem: a square picture a quarter of the screen wide, then the
 * name, the price, the sales count and the score. Row views are reused through a tag that holds
 * the four text views.
 */
package com.o2o.adapter;

import android.content.Context;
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

/** 商品列表: 图片、名称、价格、销量、评分 */
public class GoodsListAdapter extends CAdapter<GoodsItem> {

	public GoodsListAdapter(Context context, List<GoodsItem> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row without a tag is inflated again. The tag array keeps a fixed order (name,
		// price, sales, score), so reused rows skip the view lookups.
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(context).inflate(R.layout.item_goods, null);
			ImageView iv = (ImageView) v.findViewById(R.id.goods_item_iv);
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// Integer division: with Utils.SWIDTH at 1080 the picture is 270 by 270.
			lps.width = Utils.SWIDTH / 4;
			lps.height = lps.width;
			v.setTag(new TextView[] { (TextView) v.findViewById(R.id.goods_item_name),
					(TextView) v.findViewById(R.id.goods_item_price),
					(TextView) v.findViewById(R.id.goods_item_sales),
					(TextView) v.findViewById(R.id.goods_item_score) });
		}
		TextView[] tvs = (TextView[]) v.getTag();
		GoodsItem item = list.get(position);
		tvs[0].setText(item.name);
		// Price uses two decimals, so 12.5 shows as ￥ 12.50. The score uses one decimal, so 4.26
		// shows as 4.3.
		tvs[1].setText(String.format("￥ %.2f", item.price));
		tvs[2].setText("已售 " + item.sales);
		tvs[3].setText(String.format("评分 %.1f", item.grade));
		// The ImageView is looked up again because it is not in the tag. The placeholder shows
		// until the picture at picurl loads.
		UrlImageViewHelper.setUrlDrawable((ImageView) v.findViewById(R.id.goods_item_iv), item.picurl,
				R.drawable.mivoza_temp, ImageView.ScaleType.CENTER_CROP);
		return v;
	}
}
