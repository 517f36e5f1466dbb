/*
 * Stand-in for the payment provider (a billing service, not rebuilt here): answers unpaid.
 * The recharge screens hand it an order (id, amount in yuan, subject); with no provider behind
 * it no order is ever paid, nothing is charged, and the screens take their "not paid" path.
 */
package billing;

import android.app.Activity;

public class PayService {

	/**
	 * Pays the order; true only when the provider reports it paid. Always false here.
	 */
	public static boolean pay(Activity activity, String orderId, String money, String subject) {
		return false;
	}
}
