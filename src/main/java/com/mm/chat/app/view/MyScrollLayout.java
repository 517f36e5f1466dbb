package com.mm.chat.app.view;

/**
 * 左右翻页的回调接口（ScrollerImageView 实现）。
 */
public class MyScrollLayout {

	/**
	 * 翻页回调，view 为当前页的序号（从0开始）
	 */
	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}
}
