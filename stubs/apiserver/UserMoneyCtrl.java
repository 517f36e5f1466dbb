/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userMoney.do" - the user's balance,
 * kept in fen as a ledger of "userMoney" rows (see Ctrl).
 */
package apiserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserMoneyCtrl extends Ctrl {

	/** The balance of the session user in 元, e.g. "12.50". */
	public Object getUserMoney(Req r) {
		return BigDecimal.valueOf(moneyOf(r.user().get("id")), 2).toPlainString();
	}

	/** The session user's ledger rows (money in fen), newest first. Paged. */
	public Object getList(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(db.find("userMoney", "userId", r.user().get("id")));
		Collections.reverse(rows);
		return page(r, rows);
	}

	/** Succeeds when the recharge entry is to be shown (data.json config.showRecharge "true"). */
	public Object checkShow(Req r) {
		if (!"true".equals(server.dataMap("config").get("showRecharge"))) {
			throw fail("暂未开放充值");
		}
		return "true";
	}
}
