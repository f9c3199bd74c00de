/*
 * A radio button styled as a text tab, with centred text, a divider drawable on its right, and
 * text colour driven by its own checked listener: the theme colour when checked, translucent black
 * when not.
 */
package com.av2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.mivoza.R;

public class ClazzRadioBtn extends RadioButton implements
		CompoundButton.OnCheckedChangeListener {
	protected static final String tag = "ClazzRadioBtn";

	public ClazzRadioBtn(Context context) {
		super(context);
		init();
	}

	public ClazzRadioBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClazzRadioBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	void init() {
		// Field initializers have already run by now, so this replaces the default 30 with the
		// dimension resource; checked is replaced by themecolor in the same way below.
		padding = getResources().getDimensionPixelSize(R.dimen.v2class_padding);
		setOnCheckedChangeListener(this);
		setTextColor(unchecked);
		setButtonDrawable(R.drawable.clazz_radio_button);
		setGravity(Gravity.CENTER);
		setPadding(padding, 0, 0, 0);
		setCompoundDrawablePadding(padding);
		// The size is 17, in the platform's default scaled-pixel unit.
		setTextSize(size);
		setBackgroundColor(0);
			setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.diver_h, 0);
		checked = getResources().getColor(R.color.themecolor);
		
	}
	private static final float size = 17;
	/**
	 * ARGB with alpha 0x99, i.e. black at 60% opacity.
	 */
	private static int unchecked = 0x99000000|0x00000000;
	private int checked = 0xff36adcf;
	private int padding = 30;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			setTextColor(checked);
		} else {
			setTextColor(unchecked);
		}
	}
	/**
	 * For the last tab this adds right padding and removes the divider; false leaves the button as
	 * it is.
	 */
	public void setLLParams(boolean last){
		if(last){
			setPadding(padding, 0, padding, 0);
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
}
