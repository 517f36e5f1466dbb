/*
 * Pays the amount from the "money" extra through PayService when the user taps pay, with an order
 * id of "PL" plus the millisecond count at that tap. onPostExecute finishes the screen in both
 * outcomes, with result code 1000005154 and the orderId on success and RESULT_CANCELED otherwise.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.thread.AsyncTask;

import billing.PayService;

/**
 * 支付页：支付 money 元，支付完成后以 1000005154 带 orderId 返回，调用方再向服务端确认
 */
public class RechargeActivty extends BaseActivity {

	String money = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (checkCreate()) return;
		setContentView(R.layout.user_org_enter_pay);
		// Kept as text: shown with 元 and passed to pay unchanged, e.g. "9.9" shows as "9.9元".
		money = getIntent().getStringExtra("money");
		setTextView(R.id.txtPayMoney, money + "元");
	}

	public void toPay(View view) {
		PayTask task = new PayTask("PL" + System.currentTimeMillis());
		showWaitTranslate("正在支付，请稍后...", task);
		task.execute();
	}

	class PayTask extends AsyncTask {
		String orderId;

		public PayTask(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public String doInBackground(String... params) {
			// Runs on the background thread; the subject 支付费用 is fixed for every payment.
			if (PayService.pay(RechargeActivty.this, orderId, money, "支付费用")) {
				return "success";
			}
			return "支付未完成，未扣款";
		}

		/**
		 * Paid: hands the order id back for the caller to confirm. Not paid: returns
		 * RESULT_CANCELED, which the callers ignore.
		 */
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				Intent data = new Intent();
				data.putExtra("orderId", orderId);
				// The caller reads the orderId extra after this result code.
				setResult(1000005154, data);
			} else {
				showTip(result);
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
