/*
 * Describes a second-level category entry, parsed from one JSON object by parseSubClazz. Clazzs1
 * calls it only for entries whose visible value is 1. Instances compare and hash by id alone.
 */
package com.av2.item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级分类SubClazz
 */
public class SubClazz {
	public int id;
	public String name;
	public String category;
	public String key;
	public String keyWords;
	public int rowno;

	/**
	 * Sets only id. The other strings stay null and rowno stays 0.
	 */
	public SubClazz(int id) {
		super();
		this.id = id;
	}

	public SubClazz(int id, String name, String category, String key,
			String keyWords, int rowno) {
		super();
		this.id = id;
		this.name = name;
		this.category = category;
		this.key = key;
		this.keyWords = keyWords;
		this.rowno = rowno;
	}

	/**
	 * Every one of the six keys must be present with the right type. A missing one throws a
	 * JSONException, which also stops the Clazzs1 parse that called it.
	 */
	public static SubClazz parseSubClazz(JSONObject obj) throws JSONException {
		SubClazz st = null;
		st = new SubClazz(obj.getInt("id"), obj.getString("name"),
				obj.getString("category"), obj.getString("key"),
				obj.getString("keyWords"), obj.getInt("rowno"));
		return st;
	}

	/**
	 * Hash is 31 + id, matching the id-only equals below.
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
		SubClazz other = (SubClazz) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
