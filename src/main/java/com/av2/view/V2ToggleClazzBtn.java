/*
 * A radio button that shows its text in a translucent colour when unchecked and the theme colour
 * when checked, changing on its own check events. After setDrawTriangle it also draws an arrow
 * bitmap to the right of its text. downTriangle shows the down arrow, blue when checked and black
 * when not; upTriangle shows the blue up arrow in either state.
 */
package com.av2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.mivoza.R;

public class V2ToggleClazzBtn extends RadioButton implements CompoundButton.OnCheckedChangeListener {

	/**
	 * ARGB text colour for the unchecked state.
	 */
	private static final int unchecked=0x99000000;
	
	private boolean drawTriangle=false;
	private Bitmap bmp1,bmp2,bmp3;
	private Paint p;
	private Rect r;
	private int checked;
	
	public V2ToggleClazzBtn(Context context) {
		super(context);
		this.setTextColor(unchecked);
		// The button listens to its own check changes so the text colour always follows the state.
		this.setOnCheckedChangeListener(this);
		this.checked=getResources().getColor(R.color.themecolor);
	}

	public V2ToggleClazzBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTextColor(unchecked);
		this.setOnCheckedChangeListener(this);
		this.checked=getResources().getColor(R.color.themecolor);
	}

    public V2ToggleClazzBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTextColor(unchecked);
		this.setOnCheckedChangeListener(this);
		this.checked=getResources().getColor(R.color.themecolor);
	}

    /**
     * Must run before any draw that needs the arrow, since onDraw uses the paint, rect and bitmaps
     * created only here.
     */
    public void setDrawTriangle(){
    	this.drawTriangle=true;
    	r=new Rect();
    	p=new Paint();
    	bmp1=BitmapFactory.decodeResource(getResources(), R.drawable.stub_down_blue);
    	bmp2=BitmapFactory.decodeResource(getResources(), R.drawable.stub_up_blue);
    	bmp3=BitmapFactory.decodeResource(getResources(), R.drawable.stub_down_black);
    }
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)this.setTextColor(checked);
		else this.setTextColor(unchecked);
	}
	
	
	/**
	 * True selects a down arrow, false the up arrow.
	 */
	boolean flag=true;	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(drawTriangle){
			p.setTextSize(getTextSize());
			p.getTextBounds(getText().toString(), 0, getText().length(), r);
			int width=getWidth();
			int tw=r.width();
			// If the text is centred this is just past its right edge: width 200 and text 60 give
			// 100 + 30 + 10 = 140.
			int oriw=width/2+tw/2+10;
			if(flag){
				if(isChecked()){
					int os=this.getHeight()-bmp1.getHeight();
					// Centres the bitmap vertically, then shifts it 2 px down.
					canvas.drawBitmap(bmp1, oriw, os/2+2, p);
				}
				else{
					int os=this.getHeight()-bmp3.getHeight();
					canvas.drawBitmap(bmp3, oriw, os/2+2, p);
				}
			}
			else{
				int os=this.getHeight()-bmp2.getHeight();
				canvas.drawBitmap(bmp2, oriw, os/2+2, p);
			}
		}
	}
	public void downTriangle(){
		flag=true;
		invalidate();
	}
	public void upTriangle(){
		flag=false;
		invalidate();
	}
}
