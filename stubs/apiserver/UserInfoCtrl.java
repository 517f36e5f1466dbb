/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userInfo.do" - users. There are no
 * passwords: the last SMS code sent to a phone is its login secret (and stays valid, since the app
 * logs in again with the remembered code at every start). Logging in ties the request's sessionId
 * to the user.
 */
package apiserver;

import java.util.Map;

public class UserInfoCtrl extends Ctrl {

	public Object doRegister(Req r) {
		String phone = r.p("phone");
		if (phone.isEmpty()) {
			throw fail("请输入手机号码");
		}
		if (db.first("userInfo", "phone", phone) != null) {
			throw fail("该手机号码已注册，请直接登录");
		}
		checkCode(phone, r.p("code"));
		String name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
		Map<String, String> user = db.insert("userInfo", row("phone", phone, "userName", name, "headFile", "0",
				"sex", "0", "age", "0", "desc", "", "invitPhone", ""));
		return user.get("id");
	}

	public Object doLogin(Req r) {
		String phone = r.p("phone");
		Map<String, String> user = db.first("userInfo", "phone", phone);
		if (user == null) {
			throw fail("该手机号码尚未注册，请先注册");
		}
		checkCode(phone, r.p("loginPwd"));
		server.login(r.p("sessionId"), user.get("id"));
		return user.get("id");
	}

	public Object doLoginOut(Req r) {
		server.logout(r.p("sessionId"));
		return "退出成功";
	}

	/** Keeps the session user's last position on their row: lat, lng, province, city, dis, street. */
	public Object uploadLocation(Req r) {
		Map<String, String> user = r.user();
		for (String key : new String[] { "lat", "lng", "province", "city", "dis", "street" }) {
			user.put(key, r.p(key));
		}
		return "success";
	}

	/** Logs a share the session user made: "shareList" rows {userId, url, title, text}. */
	public Object addShareList(Req r) {
		db.insert("shareList", row("userId", r.user().get("id"), "url", r.p("url"), "title", r.p("title"), "text", r.p("text")));
		return "success";
	}

	/**
	 * A user's page (by id, else by phone) with the coins it costs to ask them as a friend
	 * (addScore) and to see their phone (phoneScore), both from data.json config.
	 */
	public Object getUser(Req r) {
		Map<String, String> user = r.p("id").isEmpty() ? db.first("userInfo", "phone", r.p("phone")) : db.get("userInfo", r.p("id"));
		if (user == null) {
			throw fail("用户不存在");
		}
		Map<String, String> out = row();
		for (String key : new String[] { "id", "userName", "phone", "headFile", "desc", "age", "sex" }) {
			out.put(key, user.get(key));
		}
		out.put("addScore", server.dataMap("config").get("addScore"));
		out.put("phoneScore", server.dataMap("config").get("phoneScore"));
		return out;
	}

	/** Sets one field of the session user (id): fields = userName, desc, age, sex or headFile (a file id); values = the text. */
	public Object updateByField(Req r) {
		Map<String, String> user = r.user();
		if (!user.get("id").equals(r.p("id"))) {
			throw fail("只能修改自己的资料");
		}
		String field = r.p("fields");
		if (!java.util.Arrays.asList("userName", "desc", "age", "sex", "headFile").contains(field)) {
			throw fail("不能修改该项资料");
		}
		user.put(field, r.p("values"));
		return "success";
	}

	/** Keeps a feedback text: "feedBack" rows {userId, desc}; a logged-in sender gets config.feedBackScore coins. */
	public Object feedBack(Req r) {
		Map<String, String> user = r.userOrNull();
		db.insert("feedBack", row("userId", user == null ? "" : user.get("id"), "desc", r.p("desc")));
		if (user != null) {
			db.insert("userScore", row("userId", user.get("id"), "score", server.dataMap("config").get("feedBackScore"),
					"type", "jia", "desc", "意见反馈"));
		}
		return "success";
	}

	/** Binds the session user's inviter (once) by the inviter's phone; the user gets config.invitScore coins (the reply). */
	public Object updateInvitPhone(Req r) {
		Map<String, String> user = r.user();
		String phone = r.p("invitPhone").trim();
		if (user.get("invitPhone") != null && !user.get("invitPhone").isEmpty()) {
			throw fail("您已绑定邀请人");
		}
		if (phone.equals(user.get("phone"))) {
			throw fail("不能填写自己的手机号码");
		}
		if (db.first("userInfo", "phone", phone) == null) {
			throw fail("该邀请人尚未注册");
		}
		user.put("invitPhone", phone);
		String score = server.dataMap("config").get("invitScore");
		db.insert("userScore", row("userId", user.get("id"), "score", score, "type", "jia", "desc", "填写邀请人"));
		return score;
	}

	/** The coin mall's address (data.json config.scoreMallUrl, on this server unless absolute), with the session user's phone as uid. */
	public Object getScoreAutoLogin(Req r) {
		String url = server.dataMap("config").get("scoreMallUrl");
		url = url.startsWith("http") ? url : r.base() + url;
		Map<String, String> user = r.userOrNull();
		return user == null ? url : url + (url.contains("?") ? "&" : "?") + "uid=" + user.get("phone");
	}

	/** Succeeds when the session user has a pay password (the row's payPwd); fails when none is set. */
	public Object checkHasPayPwd(Req r) {
		String payPwd = r.user().get("payPwd");
		if (payPwd == null || payPwd.isEmpty()) {
			throw fail("您暂未设置支付密码");
		}
		return "true";
	}

	/** Succeeds when oldPwd is the session user's pay password. */
	public Object checkOldPwd(Req r) {
		Map<String, String> user = r.user();
		if (!r.p("oldPwd").equals(user.get("payPwd"))) {
			throw fail("原支付密码错误");
		}
		return "success";
	}

	/** Sets the session user's pay password to newPwd (6 digits); once one is set, oldPwd must match it. */
	public Object updatePayPwd(Req r) {
		Map<String, String> user = r.user();
		String payPwd = user.get("payPwd");
		if (payPwd != null && !payPwd.isEmpty() && !payPwd.equals(r.p("oldPwd"))) {
			throw fail("原支付密码错误");
		}
		if (!r.p("newPwd").matches("[0-9]{6}")) {
			throw fail("支付密码须为6位数字");
		}
		user.put("payPwd", r.p("newPwd"));
		return "success";
	}

	private void checkCode(String phone, String code) {
		String sent = server.lastCode(phone);
		if (sent == null || !sent.equals(code)) {
			throw fail("验证码错误");
		}
	}
}
