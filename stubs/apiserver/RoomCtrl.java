/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "room.do" - group chat rooms ("群").
 * A "room" row: userId (owner), name, logo (file id), desc, provinceId, cityId, disId with their
 * names provinceName, cityName, disName, lat, lng, type (room type id), keywordId and keywordName
 * (comma lists of tags), priceYear, priceMonth, priceDay (promotion prices in yuan), status ("1"
 * open; 2 awaiting review, 3 rejected, 4 awaiting payment, as the app reads roomStatus). The room's
 * chat group (roomNo, the Hyphenate group id the app keys its local messages by) is its id.
 * Members are "roomUser" rows {roomId, userId, remark (the member's own remark, shown to them as
 * the room's desc), lastChatDate (last time they opened the chat)}. Goods promoted in a room are
 * "roomGoods" rows {roomId, goodsId, status: "pay" awaiting the owner's review, "normal" shown,
 * "noPass" rejected; userId (who paid), type (year, month, day), money (fen paid), desc (reason of
 * a rejection)}. An application waits for review (2); the site's staff, who have no screen in the
 * app, approve it (4, or 1 with no fee) or reject it (3). The fee is confirmed by an order the
 * payment provider reported paid (Ctrl.takePaidOrder).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RoomCtrl extends Ctrl {

	/**
	 * Open rooms in the city sent (every city when none is sent), nearest to lat/lng first (the
	 * newest first among equally near ones); the search screen narrows them by roomType and
	 * keyword (in name, desc or tags). Paged.
	 */
	public Object getNearRoom(Req r) {
		String city = r.p("city");
		String type = r.p("roomType");
		String keyword = r.p("keyword");
		Map<String, String> viewer = r.userOrNull();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> room : db.find("room", "status", "1")) {
			if (!city.isEmpty() && !city.equals(room.get("cityName"))) {
				continue;
			}
			if (!type.isEmpty() && !type.equals(room.get("type"))) {
				continue;
			}
			if (!keyword.isEmpty() && !has(room, "name", keyword) && !has(room, "desc", keyword) && !has(room, "keywordName", keyword)) {
				continue;
			}
			rows.add(listRow(room, viewer, r.p("lat"), r.p("lng")));
		}
		sortByDistance(rows);
		return page(r, rows);
	}

	/** The rooms the session user has joined, nearest to their last uploaded position first (then newest). */
	public Object getMyRoomList(Req r) {
		Map<String, String> user = r.user();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : db.find("roomUser", "userId", user.get("id"))) {
			Map<String, String> room = db.get("room", member.get("roomId"));
			if (room != null) {
				rows.add(listRow(room, user, user.get("lat"), user.get("lng")));
			}
		}
		sortByDistance(rows);
		return rows;
	}

	/**
	 * One room with userCount, isAdded ("true" when the viewer is a member), roomTypeName and the
	 * viewer's remark as desc when they set one.
	 */
	public Object getRoomInfo(Req r) {
		Map<String, String> room = room(r);
		Map<String, String> viewer = r.userOrNull();
		Map<String, String> out = row();
		out.putAll(room);
		out.put("userCount", String.valueOf(db.count("roomUser", "roomId", room.get("id"))));
		out.put("isAdded", member(room, viewer) != null ? "true" : "false");
		out.put("desc", descFor(room, viewer));
		String typeName = "";
		for (Map<String, String> type : server.dataList("roomType")) {
			if (type.get("id").equals(room.get("type"))) {
				typeName = type.get("name");
			}
		}
		out.put("roomTypeName", typeName);
		return out;
	}

	/**
	 * The rooms the chat screen can switch between: the ones the session user has joined, and the
	 * room asked for (first) when it is not among them. Rows: roomId, roomName, roomNo, userCount.
	 */
	public Object getRoomList(Req r) {
		Map<String, String> viewer = r.userOrNull();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<String, String> asked = db.get("room", r.p("roomId"));
		if (asked != null && member(asked, viewer) == null) {
			rows.add(chatRow(asked));
		}
		if (viewer != null) {
			for (Map<String, String> member : db.find("roomUser", "userId", viewer.get("id"))) {
				Map<String, String> room = db.get("room", member.get("roomId"));
				if (room != null) {
					rows.add(chatRow(room));
				}
			}
		}
		return rows;
	}

	/** The session user opens the room's chat: kept as the member's lastChatDate. */
	public Object tikRoom(Req r) {
		Map<String, String> room = room(r);
		Map<String, String> member = member(room, r.userOrNull());
		if (member != null) {
			member.put("lastChatDate", Store.now());
		}
		return "success";
	}

	public Object getRoomUserCount(Req r) {
		return db.count("roomUser", "roomId", room(r).get("id"));
	}

	/**
	 * The members in the order they joined: id (user id), userName, age, headFile, sex and
	 * noSpeakKey (the timeKey of their mute in this room while it lasts, else ""). Paged.
	 */
	public Object getRoomUserList(Req r) {
		Map<String, String> room = room(r);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : db.find("roomUser", "roomId", room.get("id"))) {
			Map<String, String> user = db.get("userInfo", member.get("userId"));
			if (user == null) {
				continue;
			}
			Map<String, String> mute = RoomNoSpeakCtrl.activeMute(db, room.get("id"), user.get("id"));
			rows.add(row("id", user.get("id"), "userName", user.get("userName"), "age", user.get("age"),
					"headFile", user.get("headFile"), "sex", user.get("sex"),
					"noSpeakKey", mute == null ? "" : mute.get("timeKey")));
		}
		return page(r, rows);
	}

	/** The session user joins an open room. */
	public Object appendRoom(Req r) {
		Map<String, String> room = room(r);
		Map<String, String> user = r.user();
		if (!"1".equals(room.get("status"))) {
			throw fail("该群暂未开放");
		}
		if (member(room, user) != null) {
			throw fail("您已是本群成员");
		}
		db.insert("roomUser", row("roomId", room.get("id"), "userId", user.get("id"), "remark", ""));
		return "success";
	}

	/** The session user leaves the room. */
	public Object deleteRoomChat(Req r) {
		Map<String, String> member = member(room(r), r.user());
		if (member == null) {
			throw fail("您不是本群成员");
		}
		db.delete("roomUser", member.get("id"));
		return "success";
	}

	/** The owner changes the room's desc; a member sets their own remark for the room. */
	public Object updateRoomDesc(Req r) {
		Map<String, String> room = room(r);
		Map<String, String> user = r.user();
		if (user.get("id").equals(room.get("userId"))) {
			room.put("desc", r.p("desc"));
			return "success";
		}
		Map<String, String> member = member(room, user);
		if (member == null) {
			throw fail("您不是本群成员");
		}
		member.put("remark", r.p("desc"));
		return "success";
	}

	/**
	 * The goods shown in the room (roomGoods status "normal"), newest promotion first, as the goods
	 * lists show them, with createDateStr the goods' createDate.
	 */
	public Object findRoomGoods(Req r) {
		Map<String, String> room = room(r);
		GoodsCtrl goodsCtrl = new GoodsCtrl();
		goodsCtrl.server = server;
		goodsCtrl.db = db;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> promoted : db.find("roomGoods", "roomId", room.get("id"), "status", "normal")) {
			Map<String, String> goods = db.get("goods", promoted.get("goodsId"));
			if (goods != null) {
				Map<String, String> row = goodsCtrl.listRow(goods, "", "");
				row.put("createDateStr", goods.get("createDate"));
				rows.add(0, row);
			}
		}
		return rows;
	}

	/**
	 * The session user applies for their room (one per owner): logo, name, provinceId, cityId,
	 * disId (their names are kept too), lat, lng, type, keywordId, keywordName. It then waits for
	 * review; a rejected application is sent again on the same row.
	 */
	public Object apply(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> room = db.first("room", "userId", user.get("id"));
		if (room != null && !"3".equals(room.get("status"))) {
			throw fail("您已申请过群");
		}
		if (r.p("name").trim().isEmpty()) {
			throw fail("请输入群名称");
		}
		if (room == null) {
			room = db.insert("room", row("userId", user.get("id"), "desc", "", "priceYear", "", "priceMonth", "", "priceDay", ""));
		}
		for (String key : new String[] { "logo", "name", "provinceId", "cityId", "disId", "lat", "lng", "type", "keywordId", "keywordName" }) {
			room.put(key, r.p(key));
		}
		room.put("provinceName", AreaInfoCtrl.name(server, r.p("provinceId")));
		room.put("cityName", AreaInfoCtrl.name(server, r.p("cityId")));
		room.put("disName", AreaInfoCtrl.name(server, r.p("disId")));
		room.put("status", "2");
		return "success";
	}

	/** The fee in yuan (data.json config.roomMoney) that opens the session user's approved room. */
	public Object getRoomMoney(Req r) {
		awaitingFee(r);
		return row("money", server.dataMap("config").get("roomMoney"));
	}

	/**
	 * Confirms the fee of the session user's room by the order (orderId) the payment provider
	 * reported paid, for at least the fee; the room then opens and its owner joins the chat.
	 */
	public Object recharge(Req r) {
		Map<String, String> room = awaitingFee(r);
		takePaidOrder(r.p("orderId"), server.dataMap("config").get("roomMoney"));
		room.put("status", "1");
		if (member(room, r.user()) == null) {
			db.insert("roomUser", row("roomId", room.get("id"), "userId", room.get("userId"), "remark", ""));
		}
		return "success";
	}

	/** The owner changes the room's desc and, when one is sent, its logo. */
	public Object doUpdate(Req r) {
		Map<String, String> room = owned(r);
		room.put("desc", r.p("desc"));
		if (!r.p("logo").isEmpty()) {
			room.put("logo", r.p("logo"));
		}
		return "success";
	}

	/** Sets the promotion prices (yuan; "" = not offered) of the session user's room. */
	public Object updatePrice(Req r) {
		Map<String, String> room = myRoom(r);
		String[] keys = { "priceYear", "priceMonth", "priceDay" };
		for (String key : keys) {
			if (!r.p(key).trim().matches("([0-9]+(\\.[0-9]{1,2})?)?")) {
				throw fail("请输入正确的推广价格");
			}
		}
		for (String key : keys) {
			room.put(key, r.p(key).trim());
		}
		return "success";
	}

	/** In the session user's room: goodsCount the goods shown, shenheCount those awaiting review. */
	public Object getRoomGoodsCount(Req r) {
		String roomId = myRoom(r).get("id");
		return row("goodsCount", String.valueOf(db.count("roomGoods", "roomId", roomId, "status", "normal")),
				"shenheCount", String.valueOf(db.count("roomGoods", "roomId", roomId, "status", "pay")));
	}

	/**
	 * Every promotion in the owner's room, newest first, as the goods lists show the goods, with
	 * createDateStr the date it was asked for and roomGoodsStatus its status.
	 */
	public Object findRoomGoodsManager(Req r) {
		Map<String, String> room = owned(r);
		GoodsCtrl goodsCtrl = new GoodsCtrl();
		goodsCtrl.server = server;
		goodsCtrl.db = db;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> promoted : db.find("roomGoods", "roomId", room.get("id"))) {
			Map<String, String> goods = db.get("goods", promoted.get("goodsId"));
			if (goods != null) {
				Map<String, String> row = goodsCtrl.listRow(goods, "", "");
				row.put("createDateStr", promoted.get("createDate"));
				row.put("roomGoodsStatus", promoted.get("status"));
				rows.add(0, row);
			}
		}
		return rows;
	}

	/**
	 * The session user (payPwd) promotes one of their goods (goodsId) in another's open room for
	 * the period type, at the room's price for it, paid from their balance at once; the owner then
	 * reviews it.
	 */
	public Object saveRoomGoods(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> room = room(r);
		if (!"1".equals(room.get("status"))) {
			throw fail("该群暂未开放");
		}
		if (user.get("id").equals(room.get("userId"))) {
			throw fail("不能在自己的群推广商品");
		}
		Map<String, String> goods = db.get("goods", r.p("goodsId"));
		if (goods == null || !user.get("id").equals(goods.get("userId"))) {
			throw fail("请选择要推广的商品");
		}
		for (Map<String, String> promoted : db.find("roomGoods", "roomId", room.get("id"), "goodsId", goods.get("id"))) {
			if (!"noPass".equals(promoted.get("status"))) {
				throw fail("该商品已在本群推广");
			}
		}
		String type = r.p("type");
		String key = "year".equals(type) ? "priceYear" : "month".equals(type) ? "priceMonth" : "day".equals(type) ? "priceDay" : "";
		long price = fen(room.get(key));
		if (price <= 0) {
			throw fail("本群未提供该推广套餐");
		}
		checkPayPwd(user, r.p("payPwd"));
		if (moneyOf(user.get("id")) < price) {
			throw fail("余额不足");
		}
		db.insert("userMoney", row("userId", user.get("id"), "money", String.valueOf(price), "type", "jian", "desc", "群内推广商品"));
		db.insert("roomGoods", row("roomId", room.get("id"), "goodsId", goods.get("id"), "userId", user.get("id"),
				"type", type, "money", String.valueOf(price), "status", "pay"));
		return "success";
	}

	/**
	 * The owner reviews a promotion awaiting review in their room (goodsId; result "true" approves,
	 * else it is rejected with the reason desc): approved, it is shown, what was paid goes to the
	 * owner's balance and the room's chat gets the goods card (a "centerGoods" message, Ctrl.push:
	 * from the goods' logo, friendName and friendId its name and id, redId its price, as the card
	 * shows them); rejected, it goes back to the payer.
	 */
	public Object shenheRoomGoods(Req r) {
		Map<String, String> room = myRoom(r);
		Map<String, String> promoted = db.first("roomGoods", "roomId", room.get("id"), "goodsId", r.p("goodsId"), "status", "pay");
		if (promoted == null) {
			throw fail("该推广已审核");
		}
		if ("true".equals(r.p("result"))) {
			promoted.put("status", "normal");
			db.insert("userMoney", row("userId", room.get("userId"), "money", promoted.get("money"), "type", "jia", "desc", "群内商品推广收入"));
			Map<String, String> goods = db.get("goods", promoted.get("goodsId"));
			if (goods != null) {
				push(goods.get("logo"), room.get("id"), true, goods.get("desc"), "type", "centerGoods", "friendName", goods.get("goodsName"),
						"friendId", goods.get("id"), "redId", goods.get("price"));
			}
		} else {
			if (r.p("desc").trim().isEmpty()) {
				throw fail("请填写拒绝原因");
			}
			promoted.put("status", "noPass");
			promoted.put("desc", r.p("desc"));
			db.insert("userMoney", row("userId", promoted.get("userId"), "money", promoted.get("money"), "type", "jia", "desc", "群内商品推广被拒退款"));
		}
		return "success";
	}

	/** The members of the room: id (user id), userName, headFile, sex, age. */
	public Object getRoomUserList2(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : db.find("roomUser", "roomId", room(r).get("id"))) {
			Map<String, String> user = db.get("userInfo", member.get("userId"));
			if (user != null) {
				rows.add(row("id", user.get("id"), "userName", user.get("userName"), "headFile", user.get("headFile"),
						"sex", user.get("sex"), "age", user.get("age")));
			}
		}
		return rows;
	}

	/** The room of the field roomId when the session user owns it; fails otherwise. */
	Map<String, String> owned(Req r) {
		Map<String, String> room = room(r);
		if (!r.user().get("id").equals(room.get("userId"))) {
			throw fail("您不是该群群主");
		}
		return room;
	}

	/** The session user's own room; fails when they have none. */
	Map<String, String> myRoom(Req r) {
		Map<String, String> room = db.first("room", "userId", r.user().get("id"));
		if (room == null) {
			throw fail("您还没有群");
		}
		return room;
	}

	/** The session user's room of the field roomId when its fee is due (status 4). */
	private Map<String, String> awaitingFee(Req r) {
		Map<String, String> room = owned(r);
		if (!"4".equals(room.get("status"))) {
			throw fail("该群无需支付");
		}
		return room;
	}

	/** Yuan as fen; 0 for no amount or not a number. */
	static long fen(String yuan) {
		try {
			return Math.round(Double.parseDouble(yuan) * 100);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The room of the field roomId; fails when there is none. */
	Map<String, String> room(Req r) {
		Map<String, String> room = db.get("room", r.p("roomId"));
		if (room == null) {
			throw fail("该群不存在");
		}
		return room;
	}

	/** The roomUser row of the user in the room, or null (also for no user). */
	Map<String, String> member(Map<String, String> room, Map<String, String> user) {
		return user == null ? null : db.first("roomUser", "roomId", room.get("id"), "userId", user.get("id"));
	}

	private String descFor(Map<String, String> room, Map<String, String> viewer) {
		Map<String, String> member = member(room, viewer);
		if (member != null && member.get("remark") != null && !member.get("remark").isEmpty()) {
			return member.get("remark");
		}
		return room.get("desc");
	}

	private Map<String, String> chatRow(Map<String, String> room) {
		return row("roomId", room.get("id"), "roomName", room.get("name"), "roomNo", room.get("id"),
				"userCount", String.valueOf(db.count("roomUser", "roomId", room.get("id"))));
	}

	/**
	 * A room as the room lists show it: its fields plus userCount (members), isChat and isChating
	 * ("1" when the viewer is a member), desc (the viewer's remark when set) and distance (metres
	 * from lat/lng; left out when either place is unknown).
	 */
	Map<String, String> listRow(Map<String, String> room, Map<String, String> viewer, String lat, String lng) {
		Map<String, String> row = row();
		row.putAll(room);
		row.put("userCount", String.valueOf(db.count("roomUser", "roomId", room.get("id"))));
		boolean isMember = member(room, viewer) != null;
		row.put("isChat", isMember ? "1" : "0");
		row.put("isChating", isMember ? "1" : "0");
		row.put("desc", descFor(room, viewer));
		try {
			row.put("distance", String.valueOf(Math.round(distance(Double.parseDouble(lat), Double.parseDouble(lng),
					Double.parseDouble(room.get("lat")), Double.parseDouble(room.get("lng"))))));
		} catch (RuntimeException e) {
			row.remove("distance");
		}
		return row;
	}

	private static void sortByDistance(List<Map<String, String>> rows) {
		Collections.sort(rows, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				int near = Double.compare(metres(a), metres(b));
				return near != 0 ? near : Integer.parseInt(b.get("id")) - Integer.parseInt(a.get("id"));
			}
		});
	}

	private static boolean has(Map<String, String> room, String key, String text) {
		return room.get(key) != null && room.get(key).contains(text);
	}

	private static double metres(Map<String, String> row) {
		return row.get("distance") == null ? Double.MAX_VALUE : Double.parseDouble(row.get("distance"));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
