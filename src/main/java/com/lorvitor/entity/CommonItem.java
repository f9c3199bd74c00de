/*
 * Holds one user comment with author, date text, content and numeric id. The inherited picture URL
 * starts empty and is set separately.
 */
package com.lorvitor.entity;

public class CommonItem extends BitmapItem {
	public String userName;
	public String date;
	public String content;
	public int id;

	public CommonItem(String userName, String date, String content, int id) {
		this.userName = userName;
		this.date = date;
		this.content = content;
		this.id = id;
	}

	@Override
	public String toString() {
		return "CommonItem [userName=" + userName + ", date=" + date
				+ ", content=" + content + ", picurl=" + picurl + ", id=" + id
				+ "]";
	}

}
