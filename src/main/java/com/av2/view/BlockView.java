/*
 * A LinearLayout that holds an image and a caption, inflated from item_block into itself; setSize
 * picks one of four fixed sizes derived from the screen width.
 */
package com.av2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitor.app.Utils;
import com.mivoza.R;

public class BlockView extends LinearLayout {
	protected static final String tag = "BlockView";
	private ImageView iv;
	private TextView tv;
	public BlockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public BlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public BlockView(Context context) {
		super(context);
		initView(context);
	}

	void initView(Context context){
		// Passing this as the root attaches the inflated children here, so the findViewById calls
		// below find them.
		LayoutInflater.from(context).inflate(R.layout.item_block,this);
		iv = (ImageView) findViewById(R.id.block_iv);
		tv = (TextView)findViewById(R.id.block_tv);
	}
	public void setSize(int flag){
		// These params come from the parent, so setSize must follow addView; flags other than 1 to
		// 4 reapply the params unchanged.
		ViewGroup.LayoutParams params = getLayoutParams();
		switch (flag) {
		case 1:
			// With SWIDTH 1080 and DIVIDER 10 the width is (1080-30)/2 = 525 and the height is 525-5
			// = 520.
			params.width = (Utils.SWIDTH-Utils.DIVIDER*3)/2;
			params.height = params.width-Utils.DIVIDER/2;
		break;
		case 2:
			// With SWIDTH 1080 and DIVIDER 10 the width is 1060 and the height is 530-5 = 525.
			params.width = Utils.SWIDTH -Utils.DIVIDER*2;
			params.height = params.width/2-Utils.DIVIDER/2;
		break;
		case 3:
			params.width = (Utils.SWIDTH-Utils.DIVIDER*3)/2;
			// Same width as case 1 (525 for 1080) but tall: 1080-30 = 1050.
			params.height = Utils.SWIDTH - Utils.DIVIDER*3;
		break;
		case 4:
			params.width=Utils.SWIDTH;
			// Full width at 16:9 plus one pixel, e.g. 1080*9/16 = 607, so 608.
			params.height = Utils.SWIDTH*9/16+1;
		break;
		}
		setLayoutParams(params);
	}
	public void setText(String text){
		tv.setText(text);
	}
	public ImageView getImageView(){
		return iv;
	}
	public void setImageBitmap(Bitmap bm) {
		iv.setImageBitmap(bm);
	}
	public void setImageDrawable(Drawable drawable) {
		iv.setImageDrawable(drawable);
	}
	public void setImageResource(int resId) {
		iv.setImageResource(resId);
	}
}
