/*
 * Resizes an ImageView to the item width and height from Utils, and changes nothing when the view
 * has no layout params yet.
 */
package com.lorvitor.view;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvitor.app.Utils;

public class ImageView16_9 {

	public static void setLayoutParams(ImageView iv){
		ViewGroup.LayoutParams params=iv.getLayoutParams();
		if(params!=null){
			params.width=Utils.ITEM_WIDTH;
			params.height=Utils.ITEM_HEIGHT;
			iv.setLayoutParams(params);
		}
	}
}
