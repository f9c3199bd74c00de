package com.dorlemex;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {

	/**
	 * 按类型取 key 的值: 数字在 Integer、Long、Double 之间换算, 其余类型须一致;
	 * key 不存在、为 null 或类型不符时返回 def
	 */
	public static <T> T json(JSONObject o, Class<T> type, String key, T def) {
		Object v = o.opt(key);
		if (v == null || v == JSONObject.NULL) {
			return def;
		}
		if (type == String.class) {
			return type.cast(v instanceof JSONObject || v instanceof JSONArray ? def : v.toString());
		}
		if (v instanceof Number || v instanceof String) {
			try {
				double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble((String) v);
				if (type == Integer.class) {
					return type.cast((int) d);
				} else if (type == Long.class) {
					return type.cast((long) d);
				} else if (type == Double.class) {
					return type.cast(d);
				}
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return type.isInstance(v) ? type.cast(v) : def;
	}
}
