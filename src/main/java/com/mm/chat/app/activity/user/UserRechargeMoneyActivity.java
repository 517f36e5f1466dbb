package com.mm.chat.app.activity.user;

import com.mm.chat.app.R;
import com.mm.chat.app.thread.LoadUserMoneyTask;

/**
 * 账户余额充值: the coin recharge screen (UserRechargeActivity) with the balance instead of the coins.
 */
public class UserRechargeMoneyActivity extends UserRechargeActivity {

	{
		layoutId = R.layout.user_recharge_money;
		orderPrefix = "RM";
		subject = "账户余额充值";
		unpaidTip = "支付未完成，账户余额未变动";
	}

	@Override
	void loadBalance() {
		new LoadUserMoneyTask(this, new LoadUserMoneyTask.OnCompleteListener() {
			@Override
			public void OnComplete(String money) {
				setTextView(R.id.txtMoney, "账户余额：" + money + "元");
			}
		}).execute();
	}
}
