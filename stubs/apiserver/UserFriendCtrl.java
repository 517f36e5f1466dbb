/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userFriend.do" - friend requests,
 * friends and seeing a user's phone. A request is a "userFriend" row {userId (who asks), friendId
 * (who is asked), status ("0" waiting, "1" agreed = friends, "2" refused), groupId (the friend group
 * of data.json "friendGroup")}. Asking costs config.addScore coins and leaves an "addFriend"
 * "sysMessage" row for the asked user {userId, type, title, userName, content, refId (the request
 * id)}. Seeing the phone of someone who is not a friend costs config.phoneScore coins once per
 * user: "userPhoneView" rows {userId, viewUserId}. Coins are taken as "userScore" rows (see Ctrl).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserFriendCtrl extends Ctrl {

	/** Succeeds when the session user and friendId are friends; fails otherwise. */
	public Object checkFriend(Req r) {
		if (friendship(r.user().get("id"), r.p("friendId")) == null) {
			throw fail("对方还不是您的好友");
		}
		return "true";
	}

	/**
	 * Without status: the session user asks friendId (paying config.addScore coins); the notice
	 * also goes to friendId as an "addFriend" chat message (Ctrl.push). With status
	 * "1" (agree) or "2" (refuse): the session user answers the waiting request that friendId sent.
	 */
	public Object addFriend(Req r) {
		Map<String, String> me = r.user();
		String myId = me.get("id");
		String friendId = r.p("friendId");
		String status = r.p("status");
		if (!status.isEmpty()) {
			if (!status.equals("1") && !status.equals("2")) {
				throw fail("处理方式不正确");
			}
			Map<String, String> request = db.first("userFriend", "userId", friendId, "friendId", myId, "status", "0");
			if (request == null) {
				throw fail("没有待处理的好友请求");
			}
			request.put("status", status);
			request.put("modDate", Store.now());
			return "success";
		}
		Map<String, String> friend = db.get("userInfo", friendId);
		if (friend == null) {
			throw fail("用户不存在");
		}
		if (friendId.equals(myId)) {
			throw fail("不能添加自己为好友");
		}
		if (friendship(myId, friendId) != null) {
			throw fail("对方已经是您的好友");
		}
		if (db.first("userFriend", "userId", myId, "friendId", friendId, "status", "0") != null) {
			throw fail("您已发送过好友请求，请等待对方处理");
		}
		pay(myId, cost("addScore"), "添加好友");
		Map<String, String> request = db.insert("userFriend", row("userId", myId, "friendId", friendId, "status", "0",
				"groupId", server.dataList("friendGroup").get(0).get("id")));
		Map<String, String> notice = db.insert("sysMessage", row("userId", friendId, "type", "addFriend", "title", "好友请求", "userName", me.get("userName"),
				"content", me.get("userName") + "请求加您为好友", "refId", request.get("id")));
		push(myId, friendId, false, notice.get("content"), "type", "addFriend", "notifyTitle", notice.get("title"));
		return "success";
	}

	/**
	 * The requests the session user sent or got, newest first, with the other user's friendName and
	 * friendHeadFile. friendId is the asking user: the app words a row "已同意您的请求" when that is
	 * the viewer and "请求加您为好友" otherwise.
	 */
	public Object findByUserId(Req r) {
		String myId = r.user().get("id");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : db.find("userFriend")) {
			if (myId.equals(request.get("userId")) || myId.equals(request.get("friendId"))) {
				Map<String, String> other = db.get("userInfo", otherId(request, myId));
				Map<String, String> out = row("id", request.get("id"), "userId", request.get("userId"),
						"friendId", request.get("userId"), "status", request.get("status"), "createDate", request.get("createDate"),
						"friendName", other.get("userName"), "friendHeadFile", other.get("headFile"));
				rows.add(out);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	/**
	 * One request of the session user with the other user's friendName, friendHeadFile, friendSex,
	 * friendAge and friendTypeName (the friend group's name); userId is the asking user.
	 */
	public Object getById(Req r) {
		String myId = r.user().get("id");
		Map<String, String> request = db.get("userFriend", r.p("id"));
		if (request == null || (!myId.equals(request.get("userId")) && !myId.equals(request.get("friendId")))) {
			throw fail("好友请求不存在");
		}
		Map<String, String> other = db.get("userInfo", otherId(request, myId));
		Map<String, String> out = row();
		out.putAll(request);
		out.put("friendName", other.get("userName"));
		out.put("friendHeadFile", other.get("headFile"));
		out.put("friendSex", other.get("sex"));
		out.put("friendAge", other.get("age"));
		out.put("friendTypeName", groupName(request.get("groupId")));
		return out;
	}

	/** The friend groups (data.json "friendGroup": id, groupName). */
	public Object findGroup(Req r) {
		r.user();
		return server.dataList("friendGroup");
	}

	/** The session user's friends in group groupId: groupId, friendId, friendName, friendHeadFile. */
	public Object findByGroupId(Req r) {
		String myId = r.user().get("id");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : db.find("userFriend", "status", "1", "groupId", r.p("groupId"))) {
			if (myId.equals(request.get("userId")) || myId.equals(request.get("friendId"))) {
				Map<String, String> other = db.get("userInfo", otherId(request, myId));
				rows.add(row("groupId", request.get("groupId"), "friendId", other.get("id"), "friendName", other.get("userName"),
						"friendHeadFile", other.get("headFile")));
			}
		}
		return rows;
	}

	/** isShow "true" with the phone of userId when the session user may see it without paying. */
	public Object checkPhone(Req r) {
		Map<String, String> user = target(r.p("userId"));
		boolean free = phoneIsFree(r.user().get("id"), user.get("id"));
		return row("isShow", free ? "true" : "false", "phone", free ? user.get("phone") : "");
	}

	/** The phone of userId; the first look at a non-friend's phone costs config.phoneScore coins. */
	public Object getPhone(Req r) {
		String myId = r.user().get("id");
		Map<String, String> user = target(r.p("userId"));
		if (!phoneIsFree(myId, user.get("id"))) {
			pay(myId, cost("phoneScore"), "查看联系方式");
			db.insert("userPhoneView", row("userId", myId, "viewUserId", user.get("id")));
		}
		return row("phone", user.get("phone"));
	}

	/** The agreed request between the two users (either direction), or null. */
	private Map<String, String> friendship(String a, String b) {
		Map<String, String> f = db.first("userFriend", "userId", a, "friendId", b, "status", "1");
		return f != null ? f : db.first("userFriend", "userId", b, "friendId", a, "status", "1");
	}

	private static String otherId(Map<String, String> request, String myId) {
		return myId.equals(request.get("userId")) ? request.get("friendId") : request.get("userId");
	}

	private String groupName(String groupId) {
		for (Map<String, String> g : server.dataList("friendGroup")) {
			if (g.get("id").equals(groupId)) {
				return g.get("groupName");
			}
		}
		return "";
	}

	private Map<String, String> target(String userId) {
		Map<String, String> user = db.get("userInfo", userId);
		if (user == null) {
			throw fail("用户不存在");
		}
		return user;
	}

	private boolean phoneIsFree(String myId, String userId) {
		return myId.equals(userId) || friendship(myId, userId) != null
				|| db.first("userPhoneView", "userId", myId, "viewUserId", userId) != null;
	}

	/** config.addScore / config.phoneScore: coins an action costs. */
	int cost(String key) {
		return Integer.parseInt(server.dataMap("config").get(key));
	}

	private void pay(String userId, int coins, String desc) {
		if (coins <= 0) {
			return;
		}
		if (scoreOf(userId) < coins) {
			throw fail("您的金币不足" + coins + "个");
		}
		db.insert("userScore", row("userId", userId, "score", String.valueOf(coins), "type", "jian", "desc", desc));
	}
}
