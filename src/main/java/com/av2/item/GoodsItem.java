/*
 * Describes a product. parse builds it from a JSON object using the JSON.json helper, and the
 * image URL is kept in BitmapItem. count, attr, unit_Id and isStore are not filled by parse and
 * keep their Java defaults (isStore false). The equals and hashCode methods use only id.
 */
package com.av2.item;

import com.dorlemex.JSON;
import com.lorvitor.entity.BitmapItem;

import java.util.List;

import org.json.JSONObject;

/**
 * 商品
 */
public class GoodsItem extends BitmapItem {
	public static final String tag = "GoodsItem";

	public int id;// 商品id
	public String name;// 商品名称
	public double price;// 商品价格
	public double grade;// 商品评分
	public int stock;//库存
	public String postdate;// 添加时间
	public int sales = 0;//已经销售数量
	public boolean isStore = false;// 是否收藏
	public int count;//购买数量
	public List<String> attr;//静态属性
	public int unit_Id;//加入购物车id

	/**
	 * Parameter order is id, name, postdate, price, sales, grade, stock, picurl. price and sales
	 * sit between postdate and grade.
	 */
	public GoodsItem(int id,
			String name, String postdate, double price,int sales, double grade, int stock,
			String picurl) {
		super(picurl);
		this.id = id;
		this.name = name;
		this.postdate = postdate;
		this.price = price;
		this.sales = sales;
		this.grade = grade;
		this.stock = stock;
	}

	/**
	 * Returns null when any exception is thrown while reading or building, so callers must check
	 * the result before use.
	 */
	public static GoodsItem parse(JSONObject json) {
		GoodsItem gt = null;
		try {
			// The JSON keys differ from the field names: salesVolume maps to sales, sum to stock,
			// addtime to postdate, photo to the picture URL, and score to grade.
			int id = JSON.json(json, Integer.class, "id", 0);
			int sales = JSON.json(json, Integer.class, "salesVolume", 0);
			int stock = JSON.json(json, Integer.class, "sum", 0);

			String name = JSON.json(json, String.class, "name", "");
			String postdate = JSON.json(json, String.class, "addtime", "");
			String pic = JSON.json(json, String.class, "photo", "");
			double price = JSON.json(json, Double.class, "price", 0.00);
			double grade = JSON.json(json, Double.class, "score", 0.00);
			gt = new GoodsItem(id, name
					, postdate, price,sales, grade,stock, pic);
		} catch (Exception e) {
			// 解析失败时返回 null
		}
		return gt;
	}

	/**
	 * With an id-only hash, two goods with the same id, e.g. 12, both hash to 43.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GoodsItem other = (GoodsItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
