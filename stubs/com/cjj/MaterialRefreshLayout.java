/*
 * Working replacement for com.cjj.MaterialRefreshLayout (a pull-to-refresh library): a FrameLayout
 * around one scrolling view, which stays its direct child. Pulling down at the top shows a spinner
 * and calls onRefresh once until finishRefresh(); pulling up at the bottom, while load-more is on,
 * shows a spinner and calls onRefreshLoadMore once until finishRefreshLoadMore(). Layout
 * attributes are not read.
 */
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class MaterialRefreshLayout extends FrameLayout {

	private MaterialRefreshListener listener;
	private ProgressBar headBar;
	private ProgressBar footBar;
	private boolean loadMore = false;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	// 1 while pulling down, -1 while pulling up, 0 otherwise
	private int pull = 0;
	private float downY;
	private int touchSlop;
	// how far the content moves aside while a spinner shows
	private int barSpace;

	public MaterialRefreshLayout(Context context) {
		this(context, null);
		addBars();
	}

	public MaterialRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		barSpace = (int) (56 * density);
		headBar = createBar(Gravity.TOP | Gravity.CENTER_HORIZONTAL, (int) (36 * density), (int) (10 * density));
		footBar = createBar(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) (36 * density), (int) (10 * density));
	}

	private ProgressBar createBar(int gravity, int size, int margin) {
		ProgressBar bar = new ProgressBar(getContext());
		bar.setIndeterminate(true);
		bar.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(size, size, gravity);
		params.topMargin = margin;
		params.bottomMargin = margin;
		bar.setLayoutParams(params);
		return bar;
	}

	// The spinners go after the inflated content, so the content stays child 0 and they draw on top.
	private void addBars() {
		addView(headBar);
		addView(footBar);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addBars();
	}

	public void setMaterialRefreshListener(MaterialRefreshListener listener) {
		this.listener = listener;
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}

	public void finishRefresh() {
		post(new Runnable() {
			@Override
			public void run() {
				if (refreshing) {
					refreshing = false;
					headBar.setVisibility(View.GONE);
					settle(0);
				}
			}
		});
	}

	public void finishRefreshLoadMore() {
		post(new Runnable() {
			@Override
			public void run() {
				if (loadingMore) {
					loadingMore = false;
					footBar.setVisibility(View.GONE);
					settle(0);
				}
			}
		});
	}

	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headBar && child != footBar) {
				return child;
			}
		}
		return null;
	}

	private void settle(float y) {
		View content = content();
		if (content != null) {
			content.animate().translationY(y).setDuration(200);
		}
	}

	// Starts a pull when the finger moved past the slop and the content cannot scroll that way.
	private void startPull(View content, float y) {
		float dy = y - downY;
		if (dy > touchSlop && !content.canScrollVertically(-1)) {
			pull = 1;
			downY = y;
		} else if (dy < -touchSlop && loadMore && !content.canScrollVertically(1)) {
			pull = -1;
			downY = y;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While loading, all touches are held here.
		if (refreshing || loadingMore) {
			return true;
		}
		View content = content();
		if (content == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pull == 0) {
				startPull(content, ev.getY());
			}
			break;
		}
		return pull != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing || loadingMore) {
			return true;
		}
		View content = content();
		if (content == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pull == 0) {
				startPull(content, ev.getY());
			} else {
				// The content follows the finger at half speed, up to twice the spinner space.
				float offset = (ev.getY() - downY) / 2;
				if (pull > 0) {
					offset = Math.max(0, Math.min(offset, barSpace * 2));
				} else {
					offset = Math.min(0, Math.max(offset, -barSpace * 2));
				}
				content.setTranslationY(offset);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release(content, ev.getActionMasked() == MotionEvent.ACTION_UP);
			break;
		}
		return true;
	}

	private void release(View content, boolean up) {
		float offset = content.getTranslationY();
		int dir = pull;
		pull = 0;
		if (up && dir > 0 && offset >= barSpace) {
			refreshing = true;
			headBar.setVisibility(View.VISIBLE);
			settle(barSpace);
			if (listener != null) {
				listener.onRefresh(this);
			}
		} else if (up && dir < 0 && offset <= -barSpace) {
			loadingMore = true;
			footBar.setVisibility(View.VISIBLE);
			settle(-barSpace);
			if (listener != null) {
				listener.onRefreshLoadMore(this);
			}
		} else {
			settle(0);
		}
	}
}
