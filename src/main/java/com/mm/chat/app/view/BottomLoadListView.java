/*
 * Calls scrollBottom when a user scroll comes to rest with the last position visible. getCount
 * includes headers and footers, so a footer row counts as the last position.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 聊天列表：用户滑到最后一行停下时通知 OnScrollToBottomListener。
 * Only the user's own scrolling counts (scroll state idle); setSelection alone does not fire it.
 */
public class BottomLoadListView extends ListView {

	/**
	 * While null, reaching the bottom does nothing.
	 */
	OnScrollToBottomListener onScrollToBottomListener = null;

	public BottomLoadListView(Context context) {
		super(context);
		initScroll();
	}

	public BottomLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroll();
	}

	public BottomLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroll();
	}

	private void initScroll() {
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount() > 0 matters: in an empty list, getCount() - 1 is -1, which can equal
				// the last visible position.
				if (scrollState == SCROLL_STATE_IDLE && onScrollToBottomListener != null
						&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
					onScrollToBottomListener.scrollBottom();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setOnScrollToBottomListener(OnScrollToBottomListener onScrollToBottomListener) {
		this.onScrollToBottomListener = onScrollToBottomListener;
	}

	/**
	 * 滑到底部的回调
	 */
	public interface OnScrollToBottomListener {
		void scrollBottom();
	}
}
