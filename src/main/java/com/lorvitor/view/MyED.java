package com.lorvitor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports its soft keyboard: open() when tapped (the keyboard comes up), close() on
 * the back key before the IME or when focus goes away.
 */
public class MyED extends EditText {

	public interface OnInputToggleListener {
		void open();

		void close();
	}

	private OnInputToggleListener mListener;
	private boolean mOpen;

	public MyED(Context context) {
		super(context);
	}

	public MyED(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInputToggleListener(OnInputToggleListener l) {
		mListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && isFocused())
			toggle(true);
		return handled;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused)
			toggle(false);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			toggle(false);
		return super.onKeyPreIme(keyCode, event);
	}

	private void toggle(boolean open) {
		if (open == mOpen)
			return;
		mOpen = open;
		if (mListener != null) {
			if (open)
				mListener.open();
			else
				mListener.close();
		}
	}
}
