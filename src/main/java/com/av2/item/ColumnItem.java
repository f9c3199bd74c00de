/*
 * Describes a column: its name, description and four counts, with the image URL held by
 * BitmapItem. parseColumnItem maps the JSON keys onto the constructor, and a missing or null count
 * becomes 0. The equals and hashCode methods use only id. isReg is never set by the parser, so it
 * stays false until a caller changes it.
 */
package com.av2.item;

import com.lorvitor.entity.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道项目
 */
public class ColumnItem extends BitmapItem {
	public static final String tag = "ColumnItem";

	public int id;// 栏目id
	public String name;// 名称
	public String desc;// 描述
	public int specialCount =0;// 剧集数量
	public int videoCount =0;// 短视频数量
	public int showCount = 0;// 特辑数量
	public int concernCount = 0;// 被关注的数量
	public boolean isReg = false;

	/**
	 * Builds a placeholder with empty strings and zero counts. No picture URL is passed to the
	 * super constructor.
	 */
	public ColumnItem(int id) {
		super();
		this.id = id;
		this.name = "";
		this.desc = "";
		this.specialCount =0;
		this.showCount = 0;
		this.videoCount =0;
		this.concernCount = 0;
	}

	/**
	 * The listCount parameter is stored as specialCount. showCount comes before videoCount here,
	 * so callers must keep this order.
	 */
	public ColumnItem(int id, String name, String picurl, String desc,
			int listCount, int showCount, int videoCount, int concernCount) {
		super(picurl);
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.specialCount = listCount;
		this.showCount = showCount;
		this.videoCount = videoCount;
		this.concernCount = concernCount;
	}

	public static ColumnItem parseColumnItem(JSONObject json)
			throws JSONException {
		ColumnItem ci = null;
		int specialCount = 0;
		int videoCount = 0 ;
		int showCount = 0 ;
		int concernCount = 0 ;
		
		// isNull is true both for an absent key and for a JSON null, so either case leaves the
		// count at 0 instead of throwing.
		if(!json.isNull("listCount")){
			specialCount = json.getInt("listCount");
		}
		if(!json.isNull("showCount")){
			showCount = json.getInt("showCount");
		}
		if(!json.isNull("videoCount")){
			videoCount = json.getInt("videoCount");
		}
		if(!json.isNull("concernCount")){
			concernCount = json.getInt("concernCount");
		}
		// id, columnName, columnImage and columnInfo have no null guard. Any of them missing
		// raises a JSONException. columnImage becomes the picture URL and columnInfo becomes desc.
		ci = new ColumnItem(json.getInt("id"), json.getString("columnName"),
				json.getString("columnImage"), json.getString("columnInfo"),
				specialCount, showCount, videoCount,
				concernCount);
		return ci;
	}

	/**
	 * The hash is 31 + id, matching the id-only equals.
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
		ColumnItem other = (ColumnItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// isReg and the superclass string are included, so the output also shows the image state
		// held by BitmapItem.
		return "ColumnItem [id=" + id + ", name=" + name + ", desc=" + desc
				+ ", specialCount=" + specialCount + ", videoCount="
				+ videoCount + ", showCount=" + showCount + ", concernCount="
				+ concernCount + ", isReg=" + isReg + ", toString()="
				+ super.toString() + "]";
	}

}
