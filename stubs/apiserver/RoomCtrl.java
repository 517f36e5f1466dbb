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
 * "noPass" rejected}.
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
