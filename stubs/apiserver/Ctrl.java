/*
 * Stand-in for the app's HTTP API server (not rebuilt here): base of the controllers. A controller
 * registered as "x" (ApiServer's constructor) answers "x.do?method=m" with its public method
 * "Object m(Req r)"; what it returns or throws becomes the reply (see ApiServer). Also the helpers
 * shared by controllers: rows, paging, the current-user object, the balances and the chat push.
 *
 * Conventions of the stored rows: the owner of a row is "userId" (shop: "managerUser"); statuses
 * in "status". Ledgers: "userScore" rows {userId, score, type, desc} and "userMoney" rows {userId,
 * money (fen), type, desc}; type "jia" adds, any other type subtracts.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

public abstract class Ctrl {

	ApiServer server;
	Store db;

	static Map<String, String> row(String... keyValues) {
		return Store.row(keyValues);
	}

	static ApiServer.Fail fail(String message) {
		return new ApiServer.Fail(message);
	}

	/**
	 * Sends the text from sender to receiver (a user id; with group, a room's chat group) with the
	 * attributes (key, value, ...) through the chat service (the com.hyphenate stand-in), as a
	 * message from another device arrives. When this server runs on its own it reaches no one.
	 */
	static void push(String from, String to, boolean group, String text, String... attributes) {
		EMMessage m = EMMessage.createTxtSendMessage(text, to);
		m.setFrom(from);
		m.setChatType(group ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			m.setAttribute(attributes[i], attributes[i + 1]);
		}
		EMClient.getInstance().chatManager().sendMessage(m);
	}

	/** The page asked for by the fields "page" (1-based) and "rows" (page size, default 10). */
	static ApiServer.Page page(Req r, List<Map<String, String>> rows) {
		int size = Math.max(1, r.pInt("rows", 10));
		int from = Math.max(0, (r.pInt("page", 1) - 1) * size);
		List<Map<String, String>> part = new ArrayList<Map<String, String>>();
		for (int i = from; i < rows.size() && i < from + size; i++) {
			part.add(rows.get(i));
		}
		return new ApiServer.Page(rows.size(), part);
	}

	/** The user object the app keeps as "userInfoJSON" (every key of its UserInfo). */
	Map<String, String> userInfo(Map<String, String> user) {
		String id = user.get("id");
		Map<String, String> out = row();
		for (String key : new String[] { "id", "phone", "userName", "headFile", "sex", "age", "desc", "invitPhone", "createDate" }) {
			out.put(key, user.get(key));
		}
		Map<String, String> room = db.first("room", "userId", id);
		out.put("roomId", room == null ? "0" : room.get("id"));
		out.put("roomStatus", room == null ? "0" : room.get("status"));
		Map<String, String> shop = db.first("shop", "managerUser", id);
		out.put("shopId", shop == null ? "0" : shop.get("id"));
		out.put("shopStatus", shop == null ? "0" : shop.get("status"));
		out.put("goodsCount", String.valueOf(db.count("goods", "userId", id)));
		out.put("goodsOrderCount", String.valueOf(db.count("goodsOrder", "userId", id)));
		out.put("showSQPSY", server.dataMap("config").get("showSQPSY"));
		return out;
	}

	/** Coins of the user: the sum of their "userScore" rows. */
	int scoreOf(String userId) {
		int sum = 0;
		for (Map<String, String> r : db.find("userScore", "userId", userId)) {
			int n = Integer.parseInt(r.get("score"));
			sum += "jia".equals(r.get("type")) ? n : -n;
		}
		return sum;
	}

	/** Balance of the user in fen: the sum of their "userMoney" rows. */
	long moneyOf(String userId) {
		long sum = 0;
		for (Map<String, String> r : db.find("userMoney", "userId", userId)) {
			long n = Long.parseLong(r.get("money"));
			sum += "jia".equals(r.get("type")) ? n : -n;
		}
		return sum;
	}

	/** Fails unless pwd is the user's pay password (the user row's "payPwd"). */
	static void checkPayPwd(Map<String, String> user, String pwd) {
		String payPwd = user.get("payPwd");
		if (payPwd == null || payPwd.isEmpty()) {
			throw fail("您暂未设置支付密码");
		}
		if (!payPwd.equals(pwd)) {
			throw fail("支付密码错误");
		}
	}

	/**
	 * Takes the order orderId that the payment provider reported paid for at least yuan: a
	 * "payOrder" row {orderId, money (yuan), status "paid"}, marked "used" here. The provider
	 * stand-in (billing.PayService) pays nothing, so no such row exists unless put there.
	 */
	void takePaidOrder(String orderId, String yuan) {
		Map<String, String> order = db.first("payOrder", "orderId", orderId, "status", "paid");
		if (order == null) {
			throw fail("未收到该订单的付款");
		}
		if (Double.parseDouble(order.get("money")) < Double.parseDouble(yuan)) {
			throw fail("订单金额不足");
		}
		order.put("status", "used");
	}
}
