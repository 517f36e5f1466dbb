/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "shopNotice.do" - notices a shop
 * posts, "shopNotice" rows {shopId, title, content}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopNoticeCtrl extends Ctrl {

	/** The shop's notices, newest first. Paged. */
	public Object find(Req r) {
		return page(r, notices(r.p("shopId")));
	}

	/** The shop's newest notice; an empty object when it has none. */
	public Object getLast(Req r) {
		List<Map<String, String>> rows = notices(r.p("shopId"));
		return rows.isEmpty() ? row() : rows.get(0);
	}

	/** The shop's owner posts a notice (shopId, title, content). */
	public Object doAdd(Req r) {
		if (db.first("shop", "id", r.p("shopId"), "managerUser", r.user().get("id")) == null) {
			throw fail("店铺不存在");
		}
		db.insert("shopNotice", row("shopId", r.p("shopId"), "title", r.p("title"), "content", r.p("content")));
		return "success";
	}

	private List<Map<String, String>> notices(String shopId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> notice : db.find("shopNotice", "shopId", shopId)) {
			rows.add(0, notice);
		}
		return rows;
	}
}
