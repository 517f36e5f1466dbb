/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "redPacket.do" - red packets. A
 * "redPacket" row: userId (sender), type ("score" coins or "money" cash), totalMoney (coins, or fen
 * for cash), count (shares), desc (wish, or the question of a question packet), packetType (room,
 * shop, goods or problem), roomId, shopId, goodsId, province, city, lat, lng. Sending takes the
 * total from the sender's coins or balance at once; each grab is a "redPacketUser" row {redId,
 * userId, money (coins or fen), answer, modDate} that credits the grabber. A share is drawn when it
 * is grabbed: at least 1 coin (1 fen), at most twice the mean of what is left, the last share all
 * that is left. One grab per user.
 */
package apiserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RedPacketCtrl extends Ctrl {

	private final Random random = new Random();

	/**
	 * Sends a packet: totalMoney coins (type=money: yuan), count shares, checked against the pay
	 * password and the balance. packetType "problem" stays; otherwise it follows the id sent
	 * (goodsId, shopId, roomId). A room packet goes to the room's chat as a "groupRed" message from
	 * the sender (Ctrl.push). Answers the new packet's id.
	 */
	public Object save(Req r) {
		Map<String, String> user = r.user();
		checkPayPwd(user, r.p("payPwd"));
		boolean money = r.p("type").equals("money");
		long total;
		int count;
		try {
			total = money ? new BigDecimal(r.p("totalMoney").trim()).movePointRight(2).longValueExact()
					: Integer.parseInt(r.p("totalMoney").trim());
			count = Integer.parseInt(r.p("count").trim());
		} catch (RuntimeException e) {
			throw fail("请输入正确的金额和份数");
		}
		if (count <= 0) {
			throw fail("红包份数必须大于0");
		}
		if (total < count) {
			throw fail(money ? "每份红包至少0.01元" : "每份红包至少1个金币");
		}
		String packetType = r.p("packetType");
		if (!packetType.equals("problem")) {
			packetType = !r.p("goodsId").isEmpty() ? "goods" : !r.p("shopId").isEmpty() ? "shop" : !r.p("roomId").isEmpty() ? "room" : "";
		}
		if (packetType.isEmpty()) {
			throw fail("请选择发红包的群、店铺或商品");
		}
		String userId = user.get("id");
		if (money ? moneyOf(userId) < total : scoreOf(userId) < total) {
			throw fail(money ? "余额不足" : "金币不足");
		}
		db.insert(money ? "userMoney" : "userScore", row("userId", userId, money ? "money" : "score", String.valueOf(total),
				"type", "jian", "desc", "发红包"));
		Map<String, String> red = db.insert("redPacket", row("userId", userId, "type", money ? "money" : "score",
				"totalMoney", String.valueOf(total), "count", String.valueOf(count), "desc", r.p("desc"), "packetType", packetType,
				"roomId", r.p("roomId"), "shopId", r.p("shopId"), "goodsId", r.p("goodsId"), "province", r.p("province"),
				"city", r.p("city"), "lat", r.p("lat"), "lng", r.p("lng")));
		Map<String, String> room = packetType.equals("room") ? db.get("room", red.get("roomId")) : null;
		if (room != null) {
			push(userId, room.get("id"), true, red.get("desc"), "type", "groupRed", "redId", red.get("id"), "roomId", room.get("id"),
					"roomName", room.get("name"), "userTrueName", user.get("userName"));
		}
		return red.get("id");
	}

	/** Packets sent in the city sent (every city when none), nearest to lat/lng first, then newest. Paged. */
	public Object findNearList(Req r) {
		String city = r.p("city");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> red : db.find("redPacket")) {
			if (!city.isEmpty() && !city.equals(red.get("city"))) {
				continue;
			}
			Map<String, String> row = row();
			for (String key : new String[] { "id", "desc", "count", "packetType", "userId", "shopId", "goodsId", "roomId", "createDate" }) {
				row.put(key, red.get(key));
			}
			row.put("notGetCount", String.valueOf(Integer.parseInt(red.get("count")) - db.count("redPacketUser", "redId", red.get("id"))));
			row.put("packetTypeName", typeName(red.get("packetType")));
			row.put("distance", ShopCtrl.distance(red, r.p("lat"), r.p("lng")));
			rows.add(row);
		}
		Collections.sort(rows, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				double da = a.get("distance") == null ? Double.MAX_VALUE : Double.parseDouble(a.get("distance"));
				double dbb = b.get("distance") == null ? Double.MAX_VALUE : Double.parseDouble(b.get("distance"));
				return da != dbb ? Double.compare(da, dbb) : Integer.compare(Integer.parseInt(b.get("id")), Integer.parseInt(a.get("id")));
			}
		});
		return page(r, rows);
	}

	/** The session user's coins, balance (yuan) and credit (xinyong: the packets they have sent). */
	public Object getCountUserData(Req r) {
		String userId = r.user().get("id");
		return row("score", String.valueOf(scoreOf(userId)), "money", BigDecimal.valueOf(moneyOf(userId), 2).toPlainString(),
				"xinyong", String.valueOf(db.count("redPacket", "userId", userId)));
	}

	/** The grabs of the packet, first grab first, with the grabber's name. */
	public Object getRedUserList(Req r) {
		Map<String, String> red = red(r);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> grab : db.find("redPacketUser", "redId", red.get("id"))) {
			rows.add(grabRow(red, grab));
		}
		return rows;
	}

	/** What the share of the packet needs: its desc, a link and an image. */
	public Object getRedInfo(Req r) {
		Map<String, String> red = red(r);
		return row("desc", red.get("desc"), "shareUrl", r.base() + "share.jsp?redId=" + red.get("id"), "shareIcon", r.base() + "Upload/logo.png");
	}

	/**
	 * The session user grabs a share (a question packet needs an answer) and is credited with it;
	 * when every share is gone the reply's money is "0".
	 */
	public Object get(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> red = red(r);
		if (db.first("redPacketUser", "redId", red.get("id"), "userId", user.get("id")) != null) {
			throw fail("您已经领过这个红包了");
		}
		if (red.get("packetType").equals("problem") && r.p("answer").trim().isEmpty()) {
			throw fail("请输入您的解答内容");
		}
		List<Map<String, String>> grabs = db.find("redPacketUser", "redId", red.get("id"));
		int n = Integer.parseInt(red.get("count")) - grabs.size();
		boolean money = red.get("type").equals("money");
		if (n <= 0) {
			return row("money", "0", "modDate", Store.now(), "isMoney", String.valueOf(money), "userName", user.get("userName"), "answer", "");
		}
		long left = Long.parseLong(red.get("totalMoney"));
		for (Map<String, String> g : grabs) {
			left -= Long.parseLong(g.get("money"));
		}
		long share = left;
		if (n > 1) {
			long max = Math.min(left - (n - 1), 2 * left / n);
			share = max <= 1 ? 1 : 1 + random.nextInt((int) max);
		}
		Map<String, String> grab = db.insert("redPacketUser", row("redId", red.get("id"), "userId", user.get("id"),
				"money", String.valueOf(share), "answer", r.p("answer"), "modDate", Store.now()));
		db.insert(money ? "userMoney" : "userScore", row("userId", user.get("id"), money ? "money" : "score", String.valueOf(share),
				"type", "jia", "desc", "抢红包"));
		return grabRow(red, grab);
	}

	private Map<String, String> red(Req r) {
		Map<String, String> red = db.get("redPacket", r.p("redId"));
		if (red == null) {
			throw fail("红包不存在");
		}
		return red;
	}

	/** A grab as the app reads it: money in coins or yuan, isMoney, the grabber's userName. */
	private Map<String, String> grabRow(Map<String, String> red, Map<String, String> grab) {
		boolean money = red.get("type").equals("money");
		Map<String, String> user = db.get("userInfo", grab.get("userId"));
		return row("userId", grab.get("userId"), "userName", user == null ? "" : user.get("userName"),
				"money", money ? BigDecimal.valueOf(Long.parseLong(grab.get("money")), 2).toPlainString() : grab.get("money"),
				"answer", grab.get("answer"), "modDate", grab.get("modDate"), "isMoney", String.valueOf(money));
	}

	private static String typeName(String packetType) {
		if (packetType.equals("room")) {
			return "群内红包";
		} else if (packetType.equals("shop")) {
			return "店铺红包";
		} else if (packetType.equals("goods")) {
			return "商品红包";
		}
		return "问答红包";
	}
}
