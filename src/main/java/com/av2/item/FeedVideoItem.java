/*
 * Describes a video from a followed feed, together with the column it belongs to. parseFeedItem
 * reads every field from one JSON object and rewrites the creation time before storing it.
 * videoUrl is not set by the parser and keeps its empty default. Equality and hashing depend only
 * on id.
 */
package com.av2.item;

import com.lorvitor.entity.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本人 关注的 剧集
 */

public class FeedVideoItem extends BitmapItem {
	public int id;// 视频id
	public String title;// 标题 视频名
	public String videoUrl = "";
	public double seconds;// 放映时间s
	public int viewcount;// 总观看数量
	public String postdate;// 发布时间
	public String desc;// 描述
	public int column_id;
	public String column_name = "";// 栏目名称
	public String column_imageurl = "";// 栏目图片

	/**
	 * The picture URL goes to BitmapItem. The column name and image go to the column_ fields.
	 */
	public FeedVideoItem(int id, String title,
			double seconds, int viewcount, String postdate, String desc,
			String picurl, int column_id, String column_name,
			String column_imageurl) {
		super(picurl);
		this.id = id;
		this.title = title;
		this.seconds = seconds;
		this.viewcount = viewcount;
		this.postdate = postdate;
		this.desc = desc;
		this.column_id = column_id;
		this.column_imageurl = column_imageurl;
		this.column_name = column_name;
	}

	public static FeedVideoItem parseFeedItem(JSONObject json)
			throws JSONException {
		String time = json.getString("createtime");
		// Both the T separator and every colon become hyphens. For example, "<date>T12:30:05"
		// becomes "<date>-12-30-05", so postdate holds only hyphen-separated parts.
		String date = time.replace("T", "-").replace(":", "-");
		// total_vv maps to viewcount, deschead to desc, and thumburl to the picture URL. Every key
		// is read with a strict getter, so a missing column field throws a JSONException.
		FeedVideoItem t = new FeedVideoItem(json.getInt("id"),
				json.getString("title"), json.getDouble("seconds"),
				json.getInt("total_vv"),
				date, json.getString("deschead"),
				json.getString("thumburl"),json.getInt("columns_id"),json.getString("columnsName"),json.getString("columnsImage"));
		return t;
	}

	/**
	 * Only id takes part, e.g. id 3 hashes to 34.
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
		FeedVideoItem other = (FeedVideoItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
