/*
 * Base for list entries that carry a picture URL, which defaults to empty.
 */
package com.lorvitor.entity;

public class BitmapItem {
	public String picurl = "";

	public BitmapItem() {
	}

	public BitmapItem(String picurl) {
		this.picurl = picurl;
	}

	@Override
	public String toString() {
		return "BitmapItem [picurl=" + picurl + "]";
	}
}
