/*
 * Lets an item build its own view from a context and an existing view.
 */
package com.lorvitor.entity;

import android.content.Context;
import android.view.View;

/**
 * 可以获取view的视图
 */
public interface ItemView {
	public View getView(Context context, View view);
}
