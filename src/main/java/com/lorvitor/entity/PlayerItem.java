/*
 * Holds one playable video's details and fills them from a JSON object, either into a new instance
 * or into an existing one. Equality and hashing use videoId alone. Both parse paths read the same
 * keys in the same order and stop at the first failure, which they log. Fields read before that
 * failure keep their new values, and the rest keep what they had.
 */
package com.lorvitor.entity;

import com.lorvitor.app.Convetor;
import com.lorvitor.app.Utils;

import org.json.JSONObject;

public class PlayerItem extends BitmapItem {
	public static final String tag = "PlayerItem";
	public String userId = "";
	public String videoPath = "";
	public String videoId = "";
	public String duration = "";
	public String watch = "";
	public String discuss = "";
	public String title = "";
	public String introduction = "";
	public String datetime = "";
	public String oriVideoId = "";

	public PlayerItem(String videoId) {
		this.videoId = videoId;
	}

	public PlayerItem() {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((videoId == null) ? 0 : videoId.hashCode());
		return result;
	}

	/**
	 * Never returns null. On a parse failure the error is logged, and the item is returned with
	 * only the fields set before the failure.
	 */
	public static PlayerItem parse(JSONObject json) {
		PlayerItem player = new PlayerItem();
		try {
			player.introduction = json.getString("deschead");
			player.datetime = json.getString("published");
			player.title = json.getString("title");
			player.discuss = json.getString("total_comment");
			// total_vv is read as an int and stored as its decimal text.
			player.watch = "" + json.getInt("total_vv");
			player.picurl = json.getString("thumburl");
			player.userId = json.getString("userid");
			player.videoId = json.getString("video_id");
			// The seconds text is cut at its last dot to drop any fraction, e.g. "125.75" gives
			// 125. A non-numeric part makes Integer.valueOf throw, which the catch logs, leaving
			// duration unchanged.
			String seconds = json.getString("seconds");
			int length = -1;
			int location = seconds.lastIndexOf(".");
			if (location == -1) {
				length = Integer.valueOf(seconds);
			} else {
				length = Integer.valueOf((seconds.substring(0, location)));
			}
			player.duration = Convetor.durationConvert(length);
		} catch (Exception e) {
			Utils.log(tag, "parse:" + e);
		}
		return player;
	}

	/**
	 * Fills an existing item in place. A null argument returns at once without logging anything.
	 */
	public static void parse(JSONObject json, PlayerItem player) {
		if (json == null || player == null) {
			return;
		}
		try {
			player.introduction = json.getString("deschead");
			player.datetime = json.getString("published");
			player.title = json.getString("title");
			player.discuss = json.getString("total_comment");
			player.watch = "" + json.getInt("total_vv");
			player.picurl = json.getString("thumburl");
			player.userId = json.getString("userid");
			player.videoId = json.getString("video_id");
			String seconds = json.getString("seconds");
			int length = -1;
			int location = seconds.lastIndexOf(".");
			if (location == -1) {
				length = Integer.valueOf(seconds);
			} else {
				length = Integer.valueOf((seconds.substring(0, location)));
			}
			player.duration = Convetor.durationConvert(length);
		} catch (Exception e) {
			Utils.log(tag, "parse:" + e);
		}

	}

	/**
	 * Equality uses videoId, matching hashCode, so a PlayerItem built from only a videoId equals a
	 * fully parsed one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlayerItem other = (PlayerItem) obj;
		if (videoId == null) {
			if (other.videoId != null)
				return false;
		} else if (!videoId.equals(other.videoId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PlayerItem [userId=" + userId + ", videoPath=" + videoPath
				+ ", videoId=" + videoId + ", duration=" + duration
				+ ", interest=" + ", watch=" + watch + ", discuss=" + discuss
				+ ", classfiy=" + ", title=" + title + ", introduction="
				+ introduction + ", datetime=" + datetime + ", commons="
				+ ", program_id=" + ", channelName=" + ", oriVideoId="
				+ oriVideoId + "]";
	}

}
