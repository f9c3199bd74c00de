/*
 * Describes a short video: id, title, upload time, description and duration in seconds, with the
 * thumbnail kept in BitmapItem. Two parsers cover two JSON shapes that differ in the id key and in
 * whether a time is present. Instances compare and hash by id.
 */
package com.av2.item;

import com.lorvitor.entity.BitmapItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短视频
 */
public class VideoItem extends BitmapItem {
	public int id;// 视频id
	public String title;// 标题
	public String time;// 上传时间
	public String desc;// 描述
	public double seconds;// 时长 s
	// 图片在BitmapItem
	public VideoItem(int id, String title,
			String time, String desc,double seconds, String picurl) {
		super(picurl);
		this.id = id;
		this.title = title;
		this.time = time;
		this.desc = desc;
		this.seconds = seconds;
	}

	/**
	 * Expects id and createtime. The time is stored as given, unlike the feed parser, which
	 * rewrites it.
	 */
	public static VideoItem parseVideo(JSONObject json) throws JSONException {
		VideoItem t = new VideoItem(json.getInt("id"),
				json.getString("title"), json.getString("createtime"),
				json.getString("deschead"), json.getDouble("seconds"),
				json.getString("thumburl"));
		return t;
	}

	/**
	 * 解析以 video_id 为标识、不带上传时间的视频数据
	 */
	public static VideoItem parseVideo1(JSONObject json) throws JSONException {
		// The id comes from video_id. The time is set to an empty string because this shape has no
		// createtime.
		VideoItem t = new VideoItem(json.getInt("video_id"),
				json.getString("title"),"",
				json.getString("deschead"), json.getDouble("seconds"),
				json.getString("thumburl"));
		return t;
	}

	/**
	 * Hash is 31 + id, so items parsed by either method with the same id are equal.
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
		VideoItem other = (VideoItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
