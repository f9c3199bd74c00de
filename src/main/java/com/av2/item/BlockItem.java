/*
 * Holds one block item for the home page, built from a JSON object by parseBlockItem, which passes
 * the image URL up to BitmapItem. Identity rests on id alone: equals and hashCode compare only
 * that field.
 */
package com.av2.item;

import com.lorvitor.entity.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页区块数据项
 */
public class BlockItem extends BitmapItem {

	public int id;
	public int seat;
	public String title;
	public String type = "";
	public String postdate;
	
	public String url;

	public BlockItem(int id) {
		this.id = id;
	}


	public BlockItem(int id, int seat, String title, String type, String postdate, String url, String picurl) {
		super(picurl);
		this.id = id;
		this.seat = seat;
		this.title = title;
		this.postdate = postdate;
		this.type = type;
		this.url = url;
	}

	public static BlockItem parseBlockItem(JSONObject json) throws JSONException {
		BlockItem bt = null;
		int seat = json.getInt("seat");
		// When the tens digit of seat is 9, only the last two digits are kept. For example, 1293
		// gives 93 % 10 = 9, so seat becomes 93. A seat of 1234 gives a tens digit of 3 and stays
		// unchanged.
		if (seat % 100 / 10 == 9) {//十位为9时只取后2位数字
			seat = seat % 100;
		}
		bt = new BlockItem(json.getInt("elementId"), seat,
				json.getString("title"), json.getString("type"),
				json.getString("createtime"), json.getString("url"),
				json.getString("image"));
		return bt;
	}

	/**
	 * The hash comes only from id, e.g. id 7 gives 31 * 1 + 7 = 38, which keeps it consistent with
	 * equals.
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
		BlockItem other = (BlockItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The picture URL is added after the closing bracket, outside the bracketed field list.
		return "BlockItem [id=" + id + ", seat=" + seat + ", title=" + title
				+ "]" + this.picurl;
	}

}
