/*
 * Takes an amount from either the typed field or one of three fixed rows, checks that it is a
 * positive number and pays it through PayService on a background task. On success it broadcasts
 * action.refresh.user_info and closes; otherwise it shows the unpaid text and stays open. The
 * layout id, order prefix, subject and unpaid text are plain fields, and a subclass's instance
 * initializer sets them at construction, before onCreate reads layoutId.
 */
package com.mm.chat.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.util.StringUtil;

import billing.PayService;

/**
 * 金币充值。UserRechargeMoneyActivity (账户余额充值) is this screen with its own layout, balance
 * line and order texts (the fields below and loadBalance).
 */
public class UserRechargeActivity extends BaseActivity {

	int layoutId = R.layout.user_recharge;
	String orderPrefix = "RS";
	String subject = "充值金币";
	String unpaidTip = "支付未完成，金币未变动";

	EditText txtCustMoney;
	/**
	 * Amount picked from the three fixed rows (their android:tag); a typed amount wins over it.
	 */
	String money = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When checkCreate returns true the screen stops here with no layout and no balance
		// request.
		if (checkCreate()) return;
		setContentView(layoutId);
		txtCustMoney = (EditText) findViewById(R.id.txtCustMoney);
		// Called after setContentView because the callback writes into txtScore.
		loadBalance();
	}

	void loadBalance() {
		new LoadUserScoreTask(this, new LoadUserScoreTask.OnCompleteListener() {
			@Override
			public void OnComplete(int score, Double price) {
				setTextView(R.id.txtScore, "当前金币：" + score);
			}
		}).execute();
	}

	public void selectMoney(View v) {
		findViewById(R.id.contentMoney1).setBackgroundColor(getResources().getColor(R.color.white));
		findViewById(R.id.contentMoney2).setBackgroundColor(getResources().getColor(R.color.white));
		findViewById(R.id.contentMoney3).setBackgroundColor(getResources().getColor(R.color.white));
		v.setBackgroundColor(getResources().getColor(R.color.bg_list_view_pressed));
		// The row's tag holds the amount text, and clearing the typed field keeps submit from
		// preferring an old typed value.
		money = v.getTag().toString();
		txtCustMoney.setText("");
	}

	public void submit(View v) {
		// Typed text wins: with row "30" picked and "50" typed, 50 is paid.
		String payMoney = txtCustMoney.getText().toString().trim();
		if (!StringUtil.stringNotNull(payMoney)) {
			payMoney = money;
		}
		if (!StringUtil.stringNotNull(payMoney)) {
			showTip("请选择或输入充值金额");
			return;
		}
		try {
			// The checked text is passed on unchanged, e.g. "10.50" is paid as "10.50"; "0" and
			// "-5" fail here, and "abc" throws into the catch.
			if (Double.parseDouble(payMoney) <= 0) {
				showTip("充值金额必须大于0");
				return;
			}
		} catch (Exception ex) {
			showTip("请输入正确的充值金额");
			return;
		}
		PayTask task = new PayTask(payMoney);
		showWaitTranslate("正在支付，请稍后...", task);
		task.execute();
	}

	class PayTask extends AsyncTask {
		String payMoney;
		/**
		 * The prefix plus the millisecond count at task creation, so each submit makes a new order
		 * id.
		 */
		String orderId = orderPrefix + System.currentTimeMillis();

		public PayTask(String payMoney) {
			this.payMoney = payMoney;
		}

		@Override
		public String doInBackground(String... params) {
			if (PayService.pay(UserRechargeActivity.this, orderId, payMoney, subject)) {
				return "success";
			}
			// Any false result from pay keeps the screen open for another try.
			return unpaidTip;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("充值成功");
				sendBroadcast(new Intent("action.refresh.user_info"));
				finish();
			} else {
				showTip(result);
			}
		}
	}
}
