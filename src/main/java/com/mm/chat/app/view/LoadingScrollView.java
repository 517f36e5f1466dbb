/*
 * Spins a caller-supplied view using a rotation animation loaded from resources. showAndStart
 * attaches the animation and hideAndStop clears it, and neither one changes the view's visibility.
 */
package com.mm.chat.app.view;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

public class LoadingScrollView {

	private BaseActivity baseActivity = null;//上下文
	private RotateAnimation refreshingAnimation;// 刷新动画
	
	private View refreshingView;//旋转图标

	public LoadingScrollView(BaseActivity baseActivity, View loading) {
		this.baseActivity = baseActivity;
		this.refreshingView = loading;
		refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
				baseActivity, R.anim.pull_rotating);
		// The linear interpolator replaces the resource's own, so each loop turns at a constant
		// speed.
		LinearInterpolator lir = new LinearInterpolator();
		refreshingAnimation.setInterpolator(lir);
	}

	public void showAndStart() {
		this.refreshingView.startAnimation(refreshingAnimation);
	}

	public void hideAndStop() {
		this.refreshingView.clearAnimation();
	}
}
