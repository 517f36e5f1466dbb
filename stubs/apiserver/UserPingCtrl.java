/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userPing.do" - reviews of goods. A
 * "userPing" row: userId (the author), refId (the reviewed order; the goods itself from the old
 * goods screen), goodsId, comment, star ("a|b|c", three scores 1..5), imageList (comma file ids),
 * buyOption.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserPingCtrl extends Ctrl {

	/** The reviews of the goods, newest first, with the author's userName and userHeadFile. Paged. */
	public Object findByGoods(Req r) {
		return page(r, reviews(r.p("goodsId")));
	}

	/** The newest review of the goods with pingCount (all its reviews); an empty object when it has none. */
	public Object getLastByGoodsId(Req r) {
		List<Map<String, String>> rows = reviews(r.p("goodsId"));
		if (rows.isEmpty()) {
			return row();
		}
		Map<String, String> last = rows.get(0);
		last.put("pingCount", String.valueOf(rows.size()));
		return last;
	}

	/**
	 * The session user reviews goods: refId with goodsId (an order review), or refId alone (the
	 * old goods screen, where refId is the goods). An order review needs the user's received
	 * order (status 3), which becomes 4 (交易成功); when the goods promises coins for a good
	 * review (podHpsjbCount, "好评后赠送N EP") and the mean star score is 4 or more, the seller
	 * gives the buyer that many coins (as many as the seller has).
	 */
	public Object saveGoods(Req r) {
		Map<String, String> user = r.user();
		String goodsId = r.p("goodsId").isEmpty() ? r.p("refId") : r.p("goodsId");
		Map<String, String> goods = db.get("goods", goodsId);
		if (goods == null) {
			throw fail("商品不存在");
		}
		if (!r.p("goodsId").isEmpty()) {
			Map<String, String> order = db.get("goodsOrder", r.p("refId"));
			if (order == null || !user.get("id").equals(order.get("userId")) || !goodsId.equals(order.get("goodsId"))
					|| !"3".equals(order.get("status"))) {
				throw fail("该订单不能评价");
			}
			order.put("status", "4");
			int coins = (int) Math.min(ShopCtrl.num(goods.get("podHpsjbCount")), scoreOf(order.get("sellerId")));
			if (coins > 0 && meanStar(r.p("star")) >= 4) {
				db.insert("userScore", row("userId", order.get("sellerId"), "score", String.valueOf(coins), "type", "jian",
						"desc", "好评赠送：" + goods.get("goodsName")));
				db.insert("userScore", row("userId", user.get("id"), "score", String.valueOf(coins), "type", "jia",
						"desc", "好评赠送：" + goods.get("goodsName")));
			}
		}
		db.insert("userPing", row("userId", user.get("id"), "refId", r.p("refId"), "goodsId", goodsId,
				"comment", r.p("comment"), "star", r.p("star"), "imageList", r.p("imageList"), "buyOption", r.p("buyOption")));
		return "评论成功";
	}

	/** The reviews of the order (refId, of the order's goods), newest first, with the author's userName and userHeadFile. */
	public Object findByOrderPing(Req r) {
		Map<String, String> order = db.get("goodsOrder", r.p("orderId"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> ping : reviews(order == null ? "" : order.get("goodsId"))) {
			if (order.get("id").equals(ping.get("refId"))) {
				rows.add(ping);
			}
		}
		return rows;
	}

	/** The mean of the star scores "a|b|c"; 0 when there are none. */
	private static double meanStar(String star) {
		double sum = 0;
		int n = 0;
		for (String part : star.split("\\|")) {
			if (!part.trim().isEmpty()) {
				sum += ShopCtrl.num(part);
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	private List<Map<String, String>> reviews(String goodsId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> ping : db.find("userPing", "goodsId", goodsId)) {
			Map<String, String> row = row();
			row.putAll(ping);
			Map<String, String> author = db.get("userInfo", ping.get("userId"));
			row.put("userName", author == null ? "" : author.get("userName"));
			row.put("userHeadFile", author == null ? "" : author.get("headFile"));
			rows.add(0, row);
		}
		return rows;
	}
}
