/*
 * Describes one stored video built from a JSON object. It redefines equality and hashing by
 * videoId, which NormalItem leaves to identity.
 */
package com.lorvitor.data.entity;

import com.lorvitor.app.Convetor;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem extends NormalItem {
	public int store_id;
	public String view_count;
	public String storeTime = "";

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((videoId == null) ? 0 : videoId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A StoreItem never equals a plain NormalItem with the same videoId, because the classes
		// must match.
		if (getClass() != obj.getClass())
			return false;
		StoreItem other = (StoreItem) obj;
		if (videoId == null) {
			if (other.videoId != null)
				return false;
		} else if (!videoId.equals(other.videoId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "StoreItem [store_id=" + store_id + ", view_count="
				+ view_count + ", createTime=" + ", storeTime=" + storeTime
				+ "]";
	}

	/**
	 * Every key is read with a strict getter, so a missing key throws JSONException instead of
	 * leaving a default. datetime and position are not read and stay 0.
	 */
	public static StoreItem parse(JSONObject obj) throws JSONException {
		StoreItem i = new StoreItem();
		i.title = obj.getString("title");
		i.store_id = obj.getInt("collectId");
		i.storeTime = obj.getString("collectTime");
		i.picurl = obj.getString("thumburl");
		i.view_count = obj.getString("total_vv");
		i.videoId = obj.getString("video_id");
		// Fractional seconds are cut toward zero before formatting, e.g. 125.9 becomes 125.
		int duration = (int) obj.getDouble("seconds");
		i.duration = Convetor.durationConvert(duration);
		return i;
	}
}
