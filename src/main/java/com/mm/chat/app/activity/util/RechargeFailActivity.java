/*
 * Only reads the "orderId" and "money" extras into two text lines; the screen sends no request and
 * has no button handler of its own.
 */
package com.mm.chat.app.activity.util;

import android.os.Bundle;
import android.view.Window;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

/**
 * 充值失败：显示订单号，提示联系管理员手动充值
 */
public class RechargeFailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_recharge_fail);

		setTextView(R.id.txtOrderId, "订单号：" + getIntent().getStringExtra("orderId"));
		setTextView(R.id.txtErrorMsg, "支付金额" + getIntent().getStringExtra("money")
				+ "元未能确认到账，请牢记订单号，联系管理员手动充值");
	}
}
