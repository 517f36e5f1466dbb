/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userCash.do" - withdrawals. A
 * "userCash" row: userId, accountType ("AP" Alipay, "WX" WeChat), account, money (yuan), status
 * ("0" waiting, "1" paid out, "2" refused with the reason in desc), moneyEnd (yuan paid out, set
 * by an operator). Applying takes the amount from the balance at once.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserCashCtrl extends Ctrl {

	/** Applies to withdraw price yuan (a whole number) to account, checked against the pay password (pwd) and the balance. */
	public Object cash(Req r) {
		Map<String, String> user = r.user();
		checkPayPwd(user, r.p("pwd"));
		int price;
		try {
			price = Integer.parseInt(r.p("price").trim());
		} catch (NumberFormatException e) {
			throw fail("请输入正确的提现金额");
		}
		if (price <= 0) {
			throw fail("请输入正确的提现金额");
		}
		if (moneyOf(user.get("id")) < price * 100L) {
			throw fail("余额不足");
		}
		db.insert("userMoney", row("userId", user.get("id"), "money", String.valueOf(price * 100L), "type", "jian", "desc", "提现"));
		db.insert("userCash", row("userId", user.get("id"), "accountType", r.p("account_type"), "account", r.p("account"),
				"money", String.valueOf(price), "status", "0", "desc", "", "moneyEnd", ""));
		return "success";
	}

	/** The session user's withdrawals, newest first. Paged. */
	public Object find(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(db.find("userCash", "userId", r.user().get("id")));
		Collections.reverse(rows);
		return page(r, rows);
	}
}
