/*
 * Parses a JSON string into first-level categories, each holding its visible second-level SubClazz
 * entries. The categories are read in array order, and each one's subcategories are filtered and
 * then appended.
 */
package com.av2.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一级分类
 */
public class Clazzs1 {
	public int id;
	public String name;
	public List<SubClazz> subList;

	public Clazzs1() {
		id = 0;
		name = "";
		subList = new ArrayList<SubClazz>();
	}

	/**
	 * This constructor leaves name and subList null, so parseClazzs1 uses the no-arg constructor,
	 * which allocates the list it appends to.
	 */
	public Clazzs1(int id) {
		this.id = id;
	}

	public Clazzs1(int id, String name, List<SubClazz> subList) {
		super();
		this.id = id;
		this.name = name;
		this.subList = subList;
	}

	/**
	 * Needs a top-level categoryList array. An empty array gives an empty list. Each element needs
	 * id, name and subCategorySet, or a JSONException aborts the whole parse.
	 */
	public static List<Clazzs1> parseClazzs1(String strJson)
			throws JSONException {
		List<Clazzs1> list = new ArrayList<Clazzs1>();
		JSONObject obj = new JSONObject(strJson);
		JSONArray jsonArr = obj.getJSONArray("categoryList");
		if (jsonArr == null || jsonArr.length() <= 0) {
			return list;
		}

		for (int i = 0; i < jsonArr.length(); i++) {

			Clazzs1 ct = new Clazzs1();
			JSONObject jsonObj = jsonArr.getJSONObject(i);

			ct.id = jsonObj.getInt("id");
			ct.name = jsonObj.getString("name");

			JSONArray jsonArr1 = jsonObj.getJSONArray("subCategorySet");
			if (jsonArr1 != null && jsonArr1.length() > 0) {

				for (int j = 0; j < jsonArr1.length(); j++) {
					JSONObject jsonObj1 = jsonArr1.getJSONObject(j);
					// visible is read with getInt, so every subcategory entry must carry the key,
					// even one that is hidden.
					int visible = jsonObj1.getInt("visible");// 1可用，-1-不可用

					// Only the value 1 is kept. Any other value, such as -1, drops the entry
					// silently.
					if (visible == 1) {
						ct.subList.add(SubClazz.parseSubClazz(jsonObj1));
					}

				}
			}

			list.add(ct);
		}

		return list;
	}

	/**
	 * Categories hash and compare by id alone, so two parsed entries with the same id count as
	 * equal in sets and maps.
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
		Clazzs1 other = (Clazzs1) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
