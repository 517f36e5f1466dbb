/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userMoney.do" - the user's balance,
 * kept in fen as a ledger of "userMoney" rows (see Ctrl).
 */
package apiserver;

import java.math.BigDecimal;

public class UserMoneyCtrl extends Ctrl {

	/** The balance of the session user in 元, e.g. "12.50". */
	public Object getUserMoney(Req r) {
		return BigDecimal.valueOf(moneyOf(r.user().get("id")), 2).toPlainString();
	}
}
