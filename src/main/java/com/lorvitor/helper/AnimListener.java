package com.lorvitor.helper;

import android.view.animation.Animation;

/** 只关心部分回调时使用 */
public abstract class AnimListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
