/*
 * Describes a followed program with its view, video and update counts. Equality and hashing use
 * programid alone.
 */
package com.lorvitor.data.entity;

import com.lorvitor.entity.BitmapItem;

public class InterestItem extends BitmapItem {
	public int update_index = 0;
	public int viewcount = 0;
	public int videocount = 0;
	public int interested = 0;
	public String name = "";
	public String programid = "";
	public String update_name = "";
	public String update_id = "";
	public String from = "";
	public long datetime = 0;
	public int update_count = 0;

	public InterestItem() {
	}

	/**
	 * With only programid set, the item equals any fully filled item that has the same programid,
	 * so it can serve as a lookup key.
	 */
	public InterestItem(String programid) {
		this.programid = programid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((programid == null) ? 0 : programid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass test means a subclass instance never equals an InterestItem, even with the
		// same programid.
		if (getClass() != obj.getClass())
			return false;
		InterestItem other = (InterestItem) obj;
		if (programid == null) {
			if (other.programid != null)
				return false;
		} else if (!programid.equals(other.programid))
			return false;
		return true;
	}
}
