/*
 * One cell holding a picture above a title, inflated from a layout into this view. setParams sizes
 * the cell from the screen width so two cells and their dividers fill a row. The image takes three
 * quarters of the cell height and the text one quarter. Callers fill the cell through setText and
 * the image setters.
 */
package com.av2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitor.app.Utils;
import com.mivoza.R;

/**
 * 管理子view
 */
public class VidooView extends LinearLayout{
	
	private TextView tv;
	private ImageView iv;
	
	public VidooView(Context context) {
		super(context);
		init();
	}

	private void init(){
		// Inflating with this as the root attaches the views here, so findViewById below can find
		// them.
		LayoutInflater.from(getContext()).inflate(R.layout.vidoo_item, this);
		this.tv=(TextView) findViewById(R.id.vidoo_item_tv);
		this.iv=(ImageView) findViewById(R.id.vidoo_item_iv);
		
	}
	/**
	 * 设置layout、tv、iv参数
	 */
	public void setParams(){
		// Needs the params a parent gives when the cell is added; called on a detached cell this
		// value is null.
		ViewGroup.LayoutParams params=this.getLayoutParams();
		// Two cells and three dividers share the width. SWIDTH 720 with DIVIDER 20 gives width 330
		// and height 320, of which the image takes 240 and the text 80.
		int itemW=(Utils.SWIDTH-Utils.DIVIDER*3)/2;
		int itemH=itemW-Utils.DIVIDER/2;
		
		params.width=itemW;
		params.height=itemH;
		setLayoutParams(params);
		
		params=iv.getLayoutParams();
		params.width=itemW;
		params.height=itemH*3/4;
		iv.setLayoutParams(params);
		
		params=tv.getLayoutParams();
		params.height=itemH/4;
		tv.setLayoutParams(params);
	}
	
	public void setText(String text){
		tv.setText(text);
	}
	
	/**
	 * Returned so that callers such as an image loader can fill the view directly.
	 */
	public ImageView getImageView(){
		return iv;
	}
	public void setImageBitmap(Bitmap bm){
		iv.setImageBitmap(bm);
	}
	public void setImageDrawable(Drawable drawable){
		iv.setImageDrawable(drawable);
	}
	public void setImageResource(int resId){
		iv.setImageResource(resId);
	}
}
