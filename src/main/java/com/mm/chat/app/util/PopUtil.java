/*
 * Shows at most one popup at a time below an anchor view; each show first dismisses the current
 * popup, and hide clears the reference. The Context passed to the constructor is not kept.
 */
package com.mm.chat.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 下拉弹出菜单
 */
public class PopUtil {

	private PopupWindow popupWindow;

	public PopUtil(Context context) {
	}

	/**
	 * 在anchor下方显示view
	 */
	public void showAsDropDown(View view, View anchor) {
		hide();
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is set together with outside-touchable so that a tap outside dismisses the
		// popup; on older platform versions outside touches are not handled without a background.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(anchor);
	}

	public void hide() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Cleared even when the popup is not showing, so a second hide does nothing.
		popupWindow = null;
	}
}
