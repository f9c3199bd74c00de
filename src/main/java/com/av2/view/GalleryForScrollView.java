/*
 * A Gallery that takes a touch gesture from its children only when the move is mostly sideways,
 * and moves one item per fling.
 */
package com.av2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryForScrollView extends Gallery
{
	private float gTouchStartX ; 
	private float gTouchStartY ;

	public GalleryForScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
	}

	public GalleryForScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}

	public GalleryForScrollView(Context context) 
	{
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{ 
		int action = ev.getAction(); 

		boolean interceptFlag = false ; 

		switch(action) 
		{ 
		case MotionEvent.ACTION_DOWN: 
			gTouchStartX = ev.getX(); 
			gTouchStartY = ev.getY();
			// Feeds the down event to the gallery's own touch handling, so a move intercepted
			// later already has its start point.
			super.onTouchEvent(ev) ; 
			break; 

		// intercept only when the move is mainly horizontal
		case MotionEvent.ACTION_MOVE: 
			float touchDistancesX = Math.abs(ev.getX() - gTouchStartX);
			float touchDistancesY = Math.abs(ev.getY() - gTouchStartY);

			// With dx 50: dy 20 gives 40 < 50 and intercepts, while dy 30 gives 60 >= 50 and
			// leaves the event to the child.
			if (2*touchDistancesY >= touchDistancesX) { 
				interceptFlag = false; 
			} else { 
				interceptFlag = true;    
			} 
			break; 
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_CANCEL: 
			interceptFlag = false; 
			break; 
		} 

		return interceptFlag; 
	} 
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Turns any fling into one step: a rightward fling acts as D-pad left, otherwise D-pad
		// right. Without a call to super, the velocity never scrolls the gallery further.
		if(e2.getX()>e1.getX()){
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}else{
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return false;
	}
}
