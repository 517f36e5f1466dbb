/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "delivery.do" - the session user's
 * delivery addresses. A "delivery" row: userId, deliveryName, phone, provinceName, cityName,
 * disName (area names as the app sends them in province, city, dis), address, lat, lng and
 * isDefault ("1" for exactly one address of the user: the first one added, then the one set as
 * default; when the default one is deleted, the oldest remaining one).
 */
package apiserver;

import java.util.Map;

public class DeliveryCtrl extends Ctrl {

	/** The user's addresses, oldest first (the app reads the reply as the JSON text of a list). */
	public Object find(Req r) {
		return db.find("delivery", "userId", r.user().get("id"));
	}

	/** Adds an address (no deliveryId) or changes one of the user's; answers its id. */
	public Object saveOrUpdate(Req r) {
		String userId = r.user().get("id");
		Map<String, String> row;
		String id = r.p("deliveryId");
		if (id.isEmpty() || id.equals("null")) {
			row = db.insert("delivery", row("userId", userId,
					"isDefault", db.count("delivery", "userId", userId) == 0 ? "1" : "0"));
		} else {
			row = own(userId, id);
		}
		row.putAll(row("deliveryName", r.p("deliveryName"), "phone", r.p("phone"), "provinceName", r.p("province"),
				"cityName", r.p("city"), "disName", r.p("dis"), "address", r.p("address"), "lat", r.p("lat"), "lng", r.p("lng")));
		return row.get("id");
	}

	public Object deleteById(Req r) {
		String userId = r.user().get("id");
		Map<String, String> row = own(userId, r.p("deliverId"));
		db.delete("delivery", row.get("id"));
		Map<String, String> next = db.first("delivery", "userId", userId);
		if ("1".equals(row.get("isDefault")) && next != null) {
			next.put("isDefault", "1");
		}
		return "删除成功";
	}

	public Object setDefault(Req r) {
		String userId = r.user().get("id");
		Map<String, String> row = own(userId, r.p("deliveryId"));
		for (Map<String, String> other : db.find("delivery", "userId", userId)) {
			other.put("isDefault", "0");
		}
		row.put("isDefault", "1");
		return "默认地址设置成功";
	}

	private Map<String, String> own(String userId, String id) {
		Map<String, String> row = db.get("delivery", id);
		if (row == null || !userId.equals(row.get("userId"))) {
			throw fail("收货地址不存在");
		}
		return row;
	}
}
