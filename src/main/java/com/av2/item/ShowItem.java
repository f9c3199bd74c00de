/*
 * Describes a show or a special with its item count, time and description, and holds its image in
 * BitmapItem. The two parsers read different JSON key names, and they record which one was used in
 * the show flag. Equality and hashing use only id.
 */
package com.av2.item;

import com.lorvitor.entity.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特辑
 */
public class ShowItem extends BitmapItem {

	public int id;
	public String name;
	public int videocount;//节目数量
	public String desc;//描述
	public String datetime;//时间
	/**
	 * true when the item came from parseShowItem, false when it came from parseSpecialItem.
	 */
	public boolean show = true;

	/**
	 * datetime comes before desc in the parameter list.
	 */
	public ShowItem(int id, String name, int videocount,
			String datetime,String desc, String picurl,boolean show) {
		super(picurl);
		this.id = id;
		this.name = name;
		this.videocount = videocount;
		this.datetime = datetime;
		this.desc = desc;
		this.show = show;
	}

	/**
	 * Reads videoCount and updateTime. All six keys are required, or a JSONException is thrown.
	 */
	public static ShowItem parseShowItem(JSONObject json) throws JSONException {
		ShowItem t = new ShowItem (json.getInt("id"), json.getString("name"),
				json.getInt("videoCount"), json
						.getString("updateTime"), json
						.getString("description"), json
						.getString("thumbnail"),true);
		return t;
	}
	/**
	 * Uses the snake-case video_count key, and takes its time from published instead of
	 * updateTime.
	 */
	public static ShowItem parseSpecialItem(JSONObject json) throws JSONException {
		ShowItem t = new ShowItem (json.getInt("id"), json.getString("name"),
				json.getInt("video_count"), json
						.getString("published"),json
						.getString("description"), json
						.getString("thumbnail"),false);
		return t;
	}

	/**
	 * Hash is 31 + id, so a show and a special share no identity only because getClass differs in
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
		ShowItem other = (ShowItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
