/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "expresser.do" - applications to
 * deliver goods (配送员). One "expresser" row per user {userId, trueName, phone, sex, age, province,
 * city, dis (area ids), status}: status "1" waiting for review, "4" approved (reviews are done by
 * staff, outside the app).
 */
package apiserver;

import java.util.Map;

public class ExpresserCtrl extends Ctrl {

	/**
	 * The session user's application, or an empty object when there is none. An approved one
	 * carries the courier app's downloadUrl (data.json config.expresserDownloadUrl, relative to
	 * this server unless absolute).
	 */
	public Object getCurrentExpresser(Req r) {
		Map<String, String> expresser = db.first("expresser", "userId", r.user().get("id"));
		Map<String, String> out = row();
		if (expresser != null) {
			out.putAll(expresser);
			if ("4".equals(expresser.get("status"))) {
				String url = server.dataMap("config").get("expresserDownloadUrl");
				out.put("downloadUrl", url.startsWith("http") ? url : r.base() + url);
			}
		}
		return out;
	}

	/** Files the session user's application, waiting for review; one per user. */
	public Object apply(Req r) {
		String userId = r.user().get("id");
		if (db.first("expresser", "userId", userId) != null) {
			throw fail("您已提交过配送员申请");
		}
		db.insert("expresser", row("userId", userId, "trueName", r.p("trueName"), "phone", r.p("phone"), "sex", r.p("sex"),
				"age", r.p("age"), "province", r.p("province"), "city", r.p("city"), "dis", r.p("dis"), "status", "1"));
		return "success";
	}
}
