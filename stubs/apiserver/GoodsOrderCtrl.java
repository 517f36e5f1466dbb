/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "goodsOrder.do" - orders of goods. A
 * "goodsOrder" row: userId (the buyer), sellerId (the goods' shop's managerUser, or the private
 * seller), goodsId, goodsName and goodsLogo (as when ordered), buyCount, buyOption, buyOptionName
 * (the chosen option keys and texts, when the goods has buy options), price (unit price in yuan),
 * score (coins used, 100 coins = 1 yuan), totalPrice (yuan: buyCount x price - score / 100), desc
 * (buyer's note), the delivery address copied as deliveryName, deliveryPhone,
 * deliveryProvinceName, deliveryCityName, deliveryDisName, deliveryAddress, and status:
 *   -1 ordered, unpaid -> 0 paid (payOrder: the buyer's balance and coins are taken, stock goes down)
 *   0 -> 1 shipped (seller, sendDesc) | 0 -> 2 refused (seller, reason in sendDesc: buyer refunded)
 *   1 -> 3 received (buyer, pay password: the seller gets the money and the coins)
 *   0 or 1 -> 5 problem (buyer, exceptionDesc; the money stays held)
 *   3 -> 4 reviewed (userPing.saveGoods)
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GoodsOrderCtrl extends Ctrl {

	/** Orders goodsId for the session user to deliveryId; answers the new order's id (status -1). */
	public Object addOrder(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> goods = db.get("goods", r.p("goodsId"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		Map<String, String> delivery = db.get("delivery", r.p("deliveryId"));
		if (delivery == null || !user.get("id").equals(delivery.get("userId"))) {
			throw fail("请选择收货地址");
		}
		int count = r.pInt("buyCount", 0);
		if (count < 1) {
			throw fail("购买数量不正确");
		}
		String option = hasOptions(goods) ? r.p("buyOptionName") : "";
		String[] mapped = null;
		if (hasOptions(goods)) {
			JsonElement entry = mapping(goods).get(option);
			if (entry == null) {
				throw fail("请选择购买选项");
			}
			mapped = entry.getAsString().split(",");
		}
		if (ShopCtrl.num(mapped != null ? mapped[1] : goods.get("goodsCount")) < count) {
			throw fail("库存不足");
		}
		String price = mapped != null ? mapped[0] : goods.get("price");
		int score = Math.max(0, r.pInt("score", 0));
		if (score > ShopCtrl.num(goods.get("podJbdkCount"))) {
			throw fail("超出商家允许的金币抵扣数");
		}
		if (score > scoreOf(user.get("id"))) {
			throw fail("金币不足");
		}
		long total = Math.max(0, fen(price) * count - score);
		Map<String, String> shop = db.get("shop", goods.get("shopId"));
		Map<String, String> order = db.insert("goodsOrder", row("userId", user.get("id"),
				"sellerId", shop != null ? shop.get("managerUser") : goods.get("userId"), "goodsId", goods.get("id"),
				"goodsName", goods.get("goodsName"), "goodsLogo", goods.get("logo"), "buyCount", String.valueOf(count),
				"buyOption", option.isEmpty() ? "" : r.p("buyOption"), "buyOptionName", option, "price", yuan(fen(price)),
				"score", String.valueOf(score), "totalPrice", yuan(total), "desc", r.p("desc"),
				"deliveryName", delivery.get("deliveryName"), "deliveryPhone", delivery.get("phone"),
				"deliveryProvinceName", delivery.get("provinceName"), "deliveryCityName", delivery.get("cityName"),
				"deliveryDisName", delivery.get("disName"), "deliveryAddress", delivery.get("address"),
				"status", "-1", "sendDesc", "", "exceptionDesc", ""));
		return order.get("id");
	}

	/** The buyer pays orderId with the pay password: balance and coins are taken, stock goes down. */
	public Object payOrder(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> order = order(r.p("orderId"), "userId", user.get("id"));
		if (!order.get("status").equals("-1")) {
			throw fail("订单已支付");
		}
		checkPayPwd(user, r.p("payPwd"));
		long total = fen(order.get("totalPrice"));
		int score = Integer.parseInt(order.get("score"));
		if (moneyOf(user.get("id")) < total) {
			throw fail("余额不足");
		}
		if (scoreOf(user.get("id")) < score) {
			throw fail("金币不足");
		}
		Map<String, String> goods = db.get("goods", order.get("goodsId"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		int count = Integer.parseInt(order.get("buyCount"));
		if (!addStock(goods, order.get("buyOptionName"), -count)) {
			throw fail("库存不足");
		}
		ledger(user.get("id"), total, score, "jian", "购买商品：" + order.get("goodsName"));
		order.put("status", "0");
		return "支付成功";
	}

	/** Orders of the session user's goods (searchType 0) or bought by them (1), newest first, narrowed by status ("100" = all, or a comma set). Paged. */
	public Object find(Req r) {
		String me = r.user().get("id");
		boolean selling = r.p("searchType").equals("0");
		List<String> statuses = Arrays.asList(r.p("status").split(","));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> order : db.find("goodsOrder", selling ? "sellerId" : "userId", me)) {
			if (!r.p("status").equals("100") && !r.p("status").isEmpty() && !statuses.contains(order.get("status"))) {
				continue;
			}
			Map<String, String> row = row();
			row.putAll(order);
			Map<String, String> buyer = db.get("userInfo", order.get("userId"));
			Map<String, String> seller = db.get("userInfo", order.get("sellerId"));
			row.put("phone", buyer == null ? "" : buyer.get("phone"));
			row.put("owerPhone", seller == null ? "" : seller.get("phone"));
			String status = order.get("status");
			row.put("fahuo", String.valueOf(selling && status.equals("0")));
			row.put("queren", String.valueOf(!selling && status.equals("1")));
			row.put("ping", String.valueOf(!selling && status.equals("3")));
			rows.add(0, row);
		}
		return page(r, rows);
	}

	/** The seller ships a paid order, with a remark. */
	public Object updateStatusSend(Req r) {
		Map<String, String> order = order(r.p("id"), "sellerId", r.user().get("id"));
		move(order, "0", "1");
		order.put("sendDesc", r.p("sendDesc"));
		return "发货成功";
	}

	/** The seller refuses a paid order, with the reason: the buyer gets the money and coins back, the stock returns. */
	public Object updateStatusNoSend(Req r) {
		Map<String, String> order = order(r.p("id"), "sellerId", r.user().get("id"));
		move(order, "0", "2");
		order.put("sendDesc", r.p("sendDesc"));
		ledger(order.get("userId"), fen(order.get("totalPrice")), Integer.parseInt(order.get("score")), "jia",
				"订单退款：" + order.get("goodsName"));
		Map<String, String> goods = db.get("goods", order.get("goodsId"));
		if (goods != null) {
			addStock(goods, order.get("buyOptionName"), Integer.parseInt(order.get("buyCount")));
		}
		return "已成功拒绝此订单";
	}

	/** The buyer confirms receipt with the pay password: the seller gets the money and the coins paid. */
	public Object updateStatusBuyOK(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> order = order(r.p("id"), "userId", user.get("id"));
		checkPayPwd(user, r.p("payPwd"));
		move(order, "1", "3");
		ledger(order.get("sellerId"), fen(order.get("totalPrice")), Integer.parseInt(order.get("score")), "jia",
				"出售商品：" + order.get("goodsName"));
		return "确认收货成功";
	}

	/** The buyer reports a problem with a paid or shipped order. */
	public Object updateStatusException(Req r) {
		Map<String, String> order = order(r.p("id"), "userId", r.user().get("id"));
		if (!order.get("status").equals("0") && !order.get("status").equals("1")) {
			throw fail("订单状态已改变，请刷新后重试");
		}
		order.put("status", "5");
		order.put("exceptionDesc", r.p("exceptionDesc"));
		return "提交成功";
	}

	/** The order with this id whose field ownerKey is userId; fails otherwise. */
	private Map<String, String> order(String id, String ownerKey, String userId) {
		Map<String, String> order = db.get("goodsOrder", id);
		if (order == null || !userId.equals(order.get(ownerKey))) {
			throw fail("订单不存在");
		}
		return order;
	}

	private static void move(Map<String, String> order, String from, String to) {
		if (!order.get("status").equals(from)) {
			throw fail("订单状态已改变，请刷新后重试");
		}
		order.put("status", to);
	}

	/** A "userMoney" row of money fen and, when coins > 0, a "userScore" row, both of this type. */
	private void ledger(String userId, long money, int coins, String type, String desc) {
		db.insert("userMoney", row("userId", userId, "money", String.valueOf(money), "type", type, "desc", desc));
		if (coins > 0) {
			db.insert("userScore", row("userId", userId, "score", String.valueOf(coins), "type", type, "desc", desc));
		}
	}

	private static boolean hasOptions(Map<String, String> goods) {
		return goods.get("buyOptionArr") != null && !goods.get("buyOptionArr").isEmpty()
				&& goods.get("mapping") != null && !goods.get("mapping").isEmpty();
	}

	/** The goods' buy option mapping {"红,L": "price,depotCount,0"}. */
	private static JsonObject mapping(Map<String, String> goods) {
		return JsonParser.parseString(goods.get("mapping")).getAsJsonObject();
	}

	/** Changes the stock of the option (its mapping entry) or of the goods by delta; false when it would drop below 0. */
	private static boolean addStock(Map<String, String> goods, String option, int delta) {
		if (option != null && !option.isEmpty() && hasOptions(goods)) {
			JsonObject mapping = mapping(goods);
			JsonElement entry = mapping.get(option);
			if (entry == null) {
				return false;
			}
			String[] parts = entry.getAsString().split(",");
			long left = ShopCtrl.num(parts[1]) + delta;
			if (left < 0) {
				return false;
			}
			parts[1] = String.valueOf(left);
			mapping.addProperty(option, String.join(",", parts));
			goods.put("mapping", mapping.toString());
			return true;
		}
		long left = ShopCtrl.num(goods.get("goodsCount")) + delta;
		if (left < 0) {
			return false;
		}
		goods.put("goodsCount", String.valueOf(left));
		return true;
	}

	/** Yuan text to fen, e.g. "12.5" -> 1250. */
	static long fen(String yuan) {
		try {
			return new BigDecimal(yuan.trim()).movePointRight(2).longValue();
		} catch (RuntimeException e) {
			throw fail("商品价格不正确");
		}
	}

	/** Fen to yuan text without trailing zeros, e.g. 1250 -> "12.5", 3000 -> "30". */
	static String yuan(long fen) {
		BigDecimal y = BigDecimal.valueOf(fen, 2).stripTrailingZeros();
		return y.scale() < 0 ? y.setScale(0).toPlainString() : y.toPlainString();
	}
}
