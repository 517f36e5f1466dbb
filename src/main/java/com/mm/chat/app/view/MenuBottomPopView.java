/*
 * Builds a full-screen popup with one button per string in items, one-pixel gray dividers between
 * them and a cancel button. Tapping an item dismisses the popup and then reports that item's index
 * to the listener. Tapping cancel or releasing above the content panel only dismisses.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mm.chat.app.R;

public class MenuBottomPopView extends PopupWindow {

	private Button btn_cancel;
	private View view;

	private Context mContext;
	private OnItemClickListener onItemClickListener;
	
	public interface OnItemClickListener {
		public void onItemClick(int index);
	}

	public MenuBottomPopView(final Context mContext, String[] items,
			OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		view = LayoutInflater.from(mContext).inflate(
				R.layout.public_pop_take_photo, null);
		LinearLayout contentButton = (LinearLayout) view
				.findViewById(R.id.contentButton);

		for (int i = 0; i < items.length; i++) {
			// A final copy gives each click listener its own index, since the loop variable i
			// cannot be captured.
			final int index = i;
			View viewButton = LayoutInflater.from(mContext).inflate(
					R.layout.public_pop_take_photo_item, null);

			Button btn = (Button) viewButton.findViewById(R.id.btnOk);
			btn.setText(items[i]);
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is dismissed before the listener is called, so the callback runs
					// with the popup already closed.
					dismiss();
					MenuBottomPopView.this.onItemClickListener.onItemClick(index);
				}
			});
			
			contentButton.addView(viewButton);

			// Dividers go only between buttons: three items give two dividers, one item gives
			// none.
			if (i != items.length - 1) {
				View view = new View(mContext);
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						1));
				view.setBackgroundColor(mContext.getResources().getColor(R.color.gray_split));
				contentButton.addView(view);
			}
		}

		// 取消按钮
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		// 取消按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});

		// 设置外部可点击
		this.setOutsideTouchable(true);

		/* 设置弹出窗口特征 */
		// 设置视图
		this.setContentView(this.view);
		// 设置弹出窗体的宽和高
		this.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);

		// 设置弹出窗体可点击
		this.setFocusable(true);

		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// 设置弹出窗体显示时的动画，从底部向上弹出
		this.setAnimationStyle(R.style.take_photo_anim);
		// The content fills the screen, so touches outside the panel land on this view. A release
		// above pop_layout's top edge dismisses, and returning true consumes every touch. Example:
		// with the panel top at 900 px, a release at y 400 dismisses and one at 950 does not.
		view.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int height = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
