/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "index.do" - SMS codes (written to the
 * server's log instead of being sent), the current user, the app version, the banners and the share
 * link.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	/**
	 * The current version (data.json "version"); the app compares versionCode with its own.
	 * downloadUrl is made absolute on this server unless it already is.
	 */
	public Object getVersion(Req r) {
		Map<String, String> version = server.dataMap("version");
		if (!version.get("downloadUrl").startsWith("http")) {
			version.put("downloadUrl", r.base() + version.get("downloadUrl"));
		}
		return version;
	}

	/**
	 * The banners of one place (data.json "banner" rows of this type: "AppFindDefault" the 群购
	 * header, "messageBanner" the 发现 tab): image, and url (an in-app keyword such as "redPacket",
	 * or a page), made absolute on this server unless they already are.
	 */
	public Object findBanner(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> banner : server.dataList("banner")) {
			if (banner.get("type").equals(r.p("type"))) {
				banner.put("image", banner.get("image").startsWith("http") ? banner.get("image") : r.base() + banner.get("image"));
				if (banner.get("url").contains(".") && !banner.get("url").startsWith("http")) {
					banner.put("url", r.base() + banner.get("url"));
				}
				rows.add(banner);
			}
		}
		return rows;
	}

	/** data.json config.shareUrl, relative to this server unless absolute. */
	public Object getShareUrl(Req r) {
		String url = server.dataMap("config").get("shareUrl");
		return url.startsWith("http") ? url : r.base() + url;
	}
}
