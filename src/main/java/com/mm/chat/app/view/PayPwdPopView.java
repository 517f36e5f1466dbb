/*
 * Shows a full-screen numeric keypad popup. Each digit button parses its own label as an int and
 * passes it to onComplete, and the delete button calls onDelete. The popup keeps no entered
 * digits, so the listener builds the value. The popup closes through the close button or a release
 * above the keypad panel.
 */
package com.mm.chat.app.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

public class PayPwdPopView extends PopupWindow {

	BaseActivity baseActivity;
	View view;
	OnCompleteListener onCompleteListener;


	public PayPwdPopView(BaseActivity baseActivity, OnCompleteListener onCompleteListener) {
		this.baseActivity = baseActivity;
		this.onCompleteListener = onCompleteListener;
		
		view = this.baseActivity.getLayoutInflater().inflate(
				R.layout.public_pay_pwd_input, null);
		
		// Each button gets its own NumListener, and the digit comes from the button's text, not
		// its id.
		view.findViewById(R.id.btnNum0).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum1).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum2).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum3).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum4).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum5).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum6).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum7).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum8).setOnClickListener(new NumListener());
		view.findViewById(R.id.btnNum9).setOnClickListener(new NumListener());
		
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PayPwdPopView.this.onCompleteListener.onDelete();
			}
		});
		
		// 取消按钮
		view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});

		// 设置外部可点击
		this.setOutsideTouchable(true);

		/* 设置弹出窗口特征 */
		// 设置视图
		this.setContentView(view);
		// 设置弹出窗体的宽和高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		// 设置弹出窗体可点击
		this.setFocusable(true);

		// 设置弹出窗体显示时的动画，从底部向上弹出
		this.setAnimationStyle(R.style.take_photo_anim);
		// A release above pop_layout's top edge dismisses the popup; returning true consumes every
		// touch on the full-screen view, releases on the panel included.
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
	
	class NumListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Button b = (Button)v;
			// Example: a button labelled "7" calls onComplete(7). A label that is not a plain
			// integer makes parseInt throw NumberFormatException on click.
			PayPwdPopView.this.onCompleteListener.onComplete(Integer.parseInt(b.getText().toString()));
		}
		
	}

	/**
	 * onComplete receives one digit per press, not a finished value; onDelete carries nothing, so
	 * the listener has to remove its last digit.
	 */
	public interface OnCompleteListener {
		public void onComplete(int value);
		public void onDelete();
	}
}
