/*
 * A ViewFlipper that pages between its children on fling gestures and, when enabled, on a 5-second
 * background timer. count tracks the shown child: flippingPage moves it, wraps -1 to the last
 * index and the child count to 0, and passes it to the change listener. The timer thread only
 * posts to a handler. The handler flips forward to the last child and then back to the first, with
 * temp holding the direction.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.mm.chat.app.R;

public class ScrollerImageView extends ViewFlipper implements
		GestureDetector.OnGestureListener {
	private GestureDetector detector;
	int count;
	MyScrollLayout.OnViewChangeListener changeListener;
	// 返回
	private final int HELPFILP_RESULT = 106;
	Intent getMainActivity = null;
	boolean flipFlag = false;
	boolean temp = false;

	// 自动翻页：先向后翻到最后一页，再向前翻回第一页，如此往复
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler was created on the constructing thread, so these flips run there.
			// Example with 3 children: count goes 0, 1, 2 and temp turns true at 2, then 1, 0 and
			// temp resets at 0, so the wrap in flippingPage is never reached from here.
			if (count < getChildCount() - 1 && temp == false) {
				flippingPage(1);
				if (count == getChildCount() - 1) {
					temp = true;
				}
			} else {
				flippingPage(-1);
				if (count == 0) {
					temp = false;
				}
			}
		}
	};

	public ScrollerImageView(Context context) {
		super(context);
		count = 0;
		init(context);

	}
	public ScrollerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		count = 0;
		init(context);
	}

	public void init(Context context) {
		// The view is its own gesture listener, so onTouchEvent passes every event to detector and
		// flings arrive in onFling.
		detector = new GestureDetector(this);
	}

	// The ticking thread; it ends once a later call replaces it or the view leaves its window.
	volatile Thread flipThread;

	@Override
	public void startFlipping() {

		// flipFlag must be set before this call. Each call starts a thread that ticks every 5
		// seconds in place of the one before, and ViewFlipper's own timer is never started.
		if (flipFlag) {
			flipThread = new Thread() {
				public void run() {
					// An interrupted sleep posts no message for that tick and starts the next
					// wait.
					while (flipThread == this) {
						try {
							Thread.sleep(5 * 1000);
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							continue;
						}
					}
				}
			};
			flipThread.start();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		flipThread = null;
	}

	public void setFlipFlag(boolean isFlip) {
		this.flipFlag = isFlip;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// onDown returns true, so the detector claims the gesture and the view keeps getting its
		// later events.
		return detector.onTouchEvent(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal distance counts: a rightward drag shows the previous child, and anything
		// else, zero included, shows the next.
		int x = (int) (e2.getX() - e1.getX());
		if (x > 0) {
			flippingPage(-1);
		} else {
			flippingPage(1);
		}
		return true;

	}

	public void flippingPage(int split) {
		// count changes alongside showNext and showPrevious, which wrap by themselves. Example
		// with 4 children: at 3, a forward flip makes count 4, reset below to 0, matching the
		// flipper's return to its first child.
		count += split;
		if (split < 0) {

			setInAnimation(getContext(), R.anim.in_left_right);
			setOutAnimation(getContext(), R.anim.out_left_right);
			showPrevious();

		} else {
			setInAnimation(getContext(), R.anim.in_right_left);
			setOutAnimation(getContext(), R.anim.out_right_left);

			showNext();

		}
		if (count == -1) {
			count = getChildCount() - 1;
		} else if (count == getChildCount()) {
			count = 0;
		}
		// The listener always receives the count after wrapping.
		if (changeListener != null) {
			changeListener.OnViewChange(count);
		}

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void addOnViewChangeEventListener(
			MyScrollLayout.OnViewChangeListener onViewChangeListener) {
		this.changeListener = onViewChangeListener;
	}



}
