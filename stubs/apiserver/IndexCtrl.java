/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "index.do" - SMS codes (written to the
 * server's log instead of being sent), the current user, the app version and the share link.
 */
package apiserver;

public class IndexCtrl extends Ctrl {

	public Object getLoginCode(Req r) {
		String phone = r.p("phone");
		if (phone.isEmpty()) {
			throw fail("请输入手机号码");
		}
		if (db.first("userInfo", "phone", phone) == null) {
			throw fail("该手机号码尚未注册，请先注册");
		}
		server.sendCode(phone);
		return "验证码已发送";
	}

	public Object getRegisterCode(Req r) {
		String phone = r.p("phone");
		if (phone.isEmpty()) {
			throw fail("请输入手机号码");
		}
		if (db.first("userInfo", "phone", phone) != null) {
			throw fail("该手机号码已注册，请直接登录");
		}
		server.sendCode(phone);
		return "验证码已发送";
	}

	public Object getCurrentUserInfo(Req r) {
		return userInfo(r.user());
	}

	/** The current version (data.json "version"); the app compares versionCode with its own. */
	public Object getVersion(Req r) {
		return server.dataMap("version");
	}

	/** data.json config.shareUrl, relative to this server unless absolute. */
	public Object getShareUrl(Req r) {
		String url = server.dataMap("config").get("shareUrl");
		return url.startsWith("http") ? url : r.base() + url;
	}
}
