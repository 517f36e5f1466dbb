package com.mm.chat.app.view;

/**
 * 只剩翻页回调：ScrollerImageView 用 OnViewChangeListener。
 */
public class MyScrollLayout {

	/**
	 * 翻页回调，view 为当前页的序号（从0开始）
	 */
	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}
}
