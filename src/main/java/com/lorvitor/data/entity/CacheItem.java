/*
 * Carries one cached video's metadata and its download URL, with equality and hashing by video_id
 * alone. The download helper keys its running-download map by this type, so two items with the
 * same video_id count as one download even if their other fields differ.
 */
package com.lorvitor.data.entity;

import com.lorvitor.entity.BitmapItem;

public class CacheItem extends BitmapItem {
	public long fileLength = 0;
	public int cached = 0;
	public int isCached = 0;
	public String title = "";
	public long datetime = 0;
	public String duration = "";
	public String video_id;
	public String videoUrl;

	@Override
	public String toString() {
		return "CacheItem [fileLength=" + fileLength + ", cached=" + cached
				+ ", isCached=" + isCached + ", title=" + title + ", datetime="
				+ datetime + ", duration=" + duration + ", video_id="
				+ video_id + ", videoUrl=" + videoUrl + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only video_id feeds the hash, so a null id hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((video_id == null) ? 0 : video_id.hashCode());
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
		CacheItem other = (CacheItem) obj;
		if (video_id == null) {
			if (other.video_id != null)
				return false;
		} else if (!video_id.equals(other.video_id))
			return false;
		return true;
	}

}
