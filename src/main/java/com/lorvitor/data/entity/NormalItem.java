/*
 * Holds basic viewing data for one video, such as title and playback position. It defines no
 * equality of its own, so instances compare by identity.
 */
package com.lorvitor.data.entity;

import com.lorvitor.entity.BitmapItem;

public class NormalItem extends BitmapItem {
	public String videoId = "";
	public long datetime = 0;
	public long position = 0;
	public String title = "";
	public String duration = "";

	@Override
	public String toString() {
		return "NormalItem [videoId=" + videoId + ", datetime=" + datetime
				+ ", position=" + position + ", title=" + title
				+ ", duration=" + duration + "]";
	}

}
