/*
 * Shows and hides the LinearLayout parent of a view whose background is expected to be an
 * AnimationDrawable, and starts or stops that drawable through two handlers. The start is posted
 * with a 300 ms delay, so a stop issued before then cancels it.
 */
package com.mm.chat.app.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.mm.chat.app.activity.common.BaseActivity;

/**
 * 加载页面控制器
 */
public class LoadingView {

	private AnimationDrawable loadingAnimation;
	
	BaseActivity baseActivity = null;
	View loading = null;
	LinearLayout loadingView = null;
	
	public LoadingView(BaseActivity baseActivity, View loading) {
		this.baseActivity = baseActivity;
		this.loading = loading;
		// The cast throws ClassCastException if the view's parent is not a LinearLayout.
		loadingView = (LinearLayout) loading.getParent();
	}

	public void showAndStart() {
		loadingView.setVisibility(View.VISIBLE);
		start();
	}

	public void start() {
		// The frame animation starts 300 ms later; stop() removes this pending message.
		waitHandler.sendEmptyMessageDelayed(0, 300L);
	}

	public void stop() {
		waitHandler.removeMessages(0);
		stopHandler.sendEmptyMessage(0);
	}

	public void hideAndStop() {
		loadingView.setVisibility(View.GONE);
		stop();
	}

	/**
	 * Both handlers bind to the looper of the thread that builds this object, so it has to be
	 * created on a thread with a looper, normally the UI thread.
	 */
	Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The background is read again on each start, so the current drawable is the one
				// started, and any exception here is ignored.
				loadingAnimation = (AnimationDrawable) loading.getBackground();
				loadingAnimation.start();
			} catch (Exception e) {
			}
		}
	};

	Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// If stop runs before any start has fired, loadingAnimation is still null and the
				// exception is swallowed.
				loadingAnimation.stop();
			} catch (Exception e) {
			}
		}
	};

}
