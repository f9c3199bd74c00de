/*
 * Keeps the category list in a static field. writeClazzs stores raw JSON under "clazzs" in the
 * "mivoza" preferences, and initClazzs parses it back and prepends an entry with id
 * Integer.MAX_VALUE at index 0.
 */
package com.av2.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.av2.item.Clazzs1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Clazzs {
	public static List<Clazzs1> list = new ArrayList<Clazzs1>();
	
	public static void writeClazzs(Context context, String json) {
		SharedPreferences sp = context.getSharedPreferences("mivoza", Context.MODE_PRIVATE);
		sp.edit().putString("clazzs", json).commit();
	}
	
	public static void initClazzs(Context context) throws JSONException {
		SharedPreferences sp = context.getSharedPreferences("mivoza", Context.MODE_PRIVATE);
		String json = sp.getString("clazzs", "");

		list.clear();
		
		// parseClazzs1 replaces the list object, so references taken before this call keep the
		// old, now cleared, list.
		list = Clazzs1.parseClazzs1(json);
		
		Clazzs1 clazzs = new Clazzs1(Integer.MAX_VALUE, "订阅", null);
		list.add(0, clazzs);
	}
}
