/*
 * A checkable sort button that draws an up or down arrow to the right of its label and flips
 * direction on each click while already checked. The parity of flag holds the direction: odd is
 * up, even is down, and it starts down. onDraw uses the up2/down2 bitmaps when checked and
 * up1/down1 otherwise. toggle only ever checks the button and sets change, so the click that
 * checked it does not also flip. The button listens to its own clicks, so other code registers
 * through setOutClickListener and is called after the flip.
 */
package com.av2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorlemex.view.CheckButton;
import com.mivoza.R;

public class GoodsSortButton extends CheckButton implements
		android.view.View.OnClickListener{
	
	private int flag = 0;
	/**
	 * 记录方向
	 */
	private int direction =DIRECTION_DOWN;
	private Bitmap up1,up2,down1,down2;
	private Paint p;
	private Rect r;
	private OnClickListener outL;
	private boolean change = false;
	public GoodsSortButton(Context context) {
		super(context);
		initBitmap();
	}

	public GoodsSortButton(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		initBitmap();
	}
	public GoodsSortButton(Context context, AttributeSet attrs, int defStyle) throws Exception {
		super(context, attrs, defStyle);
		initBitmap();
	}
	
	void initBitmap(){
		up1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up1);
		up2 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up2);
		down1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down1);
		down2 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down2);
		p = new Paint();
		p.setAntiAlias(true);
		r = new Rect();
		setOnClickListener(this);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			p.setTextSize(getTextSize());
			p.getTextBounds(getText().toString(), 0, getText().length(), r);
			int width = getWidth();
			int tw = r.width();
			// The arrow starts 10 px past the right edge of the centred text, e.g. width 200 and
			// text 60 give 100+30+10 = 140.
			int oriw = width/2+tw/2+10;
			if(isChecked()){
				if(flag%2==1){
						// Centres the bitmap vertically, then shifts it 2 px down.
						int os = getHeight()-up2.getHeight();
						canvas.drawBitmap(up2, oriw, os/2+2, p);
						direction = DIRECTION_UP;
				}else{
						int os = getHeight()-down2.getHeight();
						canvas.drawBitmap(down2, oriw, os/2+2, p);
						direction = DIRECTION_DOWN;
				}
			} else{
				if(flag%2==1){
					int os = getHeight()-up1.getHeight();
					canvas.drawBitmap(up1, oriw, os/2+2, p);
					direction = DIRECTION_UP;
				} else{
					int os = getHeight()-down1.getHeight();
					canvas.drawBitmap(down1, oriw, os/2+2, p);
					direction = DIRECTION_DOWN;
				}
			}
	}
	/**
	 * 记录方向
	 */
	public static final int DIRECTION_UP = 1;
	/**
	 * 记录方向
	 */
	public static final int DIRECTION_DOWN = DIRECTION_UP+1; 
	/**
	 * 得到上、下方向
	 */
	public int getDirection(){
		// Computes the direction from the parity of flag alone, so the result is correct even
		// before onDraw has run.
		if(isChecked()){
			if(flag%2==1){
				direction = DIRECTION_UP;
			}else{
				direction = DIRECTION_DOWN;
			}
		} else{
			if(flag%2==1){
				direction = DIRECTION_UP;
			} else{
				direction = DIRECTION_DOWN;
			}
		}
		return direction;
	}
	@Override
	public void onClick(View v) {
		// Sequence: a click on an unchecked button has toggle check it and set change, so flag
		// goes up and back down again; the next click raises flag from 0 to 1 and the arrow turns
		// up.
		if(isChecked()){
			flag = flag+1;
			if(change){
				flag = flag-1;
				change = false;
			}
			this.postInvalidate();
		}
		if(outL!=null){
			outL.onClick(v);
		}
	}
	@Override
	public void toggle() {
		// Never unchecks, so clicking a checked button keeps it checked and only flips the
		// direction in onClick.
		if(!isChecked()){
			change = true;
			setChecked(true);
		}
	}
	public void setOutClickListener(OnClickListener l){
		outL = l;
	}
}
