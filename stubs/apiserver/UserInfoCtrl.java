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

	private void checkCode(String phone, String code) {
		String sent = server.lastCode(phone);
		if (sent == null || !sent.equals(code)) {
			throw fail("验证码错误");
		}
	}
}
