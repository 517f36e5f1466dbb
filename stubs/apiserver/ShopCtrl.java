/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "shop.do" - shops (小店), as the
 * public sees them and as their owners run them. A "shop" row, as ApplyShopActivity sends it:
 * managerUser (owner), shopName, logo (file id), type (shop type id, data.json "shopType"),
 * keywordId, keywordName (comma lists of tags), lat, lng, address, province, city, dis (area
 * names), plus shopDesc, banner (cover file id), viewCount, payMoney, payDate, payOrderId (the fee
 * paid) and status (0 goods still to add, 1 open, 2 under review, 3 rejected with the reason in
 * desc, 4 to pay). The owner's way: apply (0), add goods, shenhe (the review's outcome, see
 * shenhe), recharge (4 -> 1, with a paid order). Only open shops are recommended. Every visit
 * counts a view and, for a logged-in visitor, leaves a "shopView" row {shopId, userId}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ShopCtrl extends Ctrl {

	/** The flagship (安心旗舰店) of the city sent: its most visited open shop; an empty object when there is none. */
	public Object getTuijianShop(Req r) {
		List<Map<String, String>> shops = openShops(r.p("city"));
		if (shops.isEmpty()) {
			return row();
		}
		Map<String, String> shop = shops.get(0);
		return row("id", shop.get("id"), "logo", shop.get("logo"), "shopName", shop.get("shopName"), "desc", shop.get("shopDesc"));
	}

	/** The recommended shops of the city sent: its five most visited open shops, with stars and distance. */
	public Object getTuijianListShop(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> shop : openShops(r.p("city"))) {
			if (rows.size() == 5) {
				break;
			}
			Map<String, String> row = info(shop, r);
			row.put("distance", distance(shop, r.p("lat"), r.p("lng")));
			rows.add(row);
		}
		return rows;
	}

	/** A shop for its page; an empty object when there is no such shop (the app then says it cannot get the shop). */
	public Object getShopInfo(Req r) {
		Map<String, String> shop = db.get("shop", r.p("shopId"));
		return shop == null ? row() : info(shop, r);
	}

	/** Counts a visit of the shop page. */
	public Object addViewCount(Req r) {
		Map<String, String> shop = db.get("shop", r.p("shopId"));
		if (shop == null) {
			throw fail("店铺不存在");
		}
		shop.put("viewCount", String.valueOf(num(shop.get("viewCount")) + 1));
		Map<String, String> user = r.userOrNull();
		if (user != null) {
			db.insert("shopView", row("shopId", shop.get("id"), "userId", user.get("id")));
		}
		return shop.get("viewCount");
	}

	/** The session user's shop as its owner's screens read it (see info); an empty object when the user has none. */
	public Object getCurrentShop(Req r) {
		Map<String, String> shop = db.first("shop", "managerUser", r.user().get("id"));
		return shop == null ? row() : info(shop, r);
	}

	/**
	 * The session user applies for a shop, or changes an unfinished or rejected application: the
	 * fields as sent, status 0 (goods still to add). One shop per user. Answers the shop id.
	 */
	public Object apply(Req r) {
		String userId = r.user().get("id");
		Map<String, String> shop = db.first("shop", "managerUser", userId);
		if (shop != null && !"0".equals(shop.get("status")) && !"3".equals(shop.get("status"))) {
			throw fail("您已经申请过店铺");
		}
		Map<String, String> fields = row("managerUser", userId, "status", "0", "desc", "");
		for (String key : new String[] { "logo", "shopName", "type", "keywordId", "keywordName", "lat", "lng", "address",
				"province", "city", "dis" }) {
			fields.put(key, r.p(key));
		}
		if (shop == null) {
			shop = db.insert("shop", fields);
		} else {
			shop.putAll(fields);
		}
		return shop.get("id");
	}

	/**
	 * Hands the session user's shop (status 0, with goods) to the review, which is an operator's
	 * act outside the app: the shop gets the status data.json config.shopReview names - 2 under
	 * review (it stays there; also for any other value), 4 passed with the fee to pay, 3 rejected
	 * with config.shopRejectReason as the reason. It never opens a shop: only recharge does, with a
	 * paid order.
	 */
	public Object shenhe(Req r) {
		Map<String, String> shop = currentShop(r);
		if (!"0".equals(shop.get("status"))) {
			throw fail("店铺当前不能提交审核");
		}
		if (db.count("goods", "shopId", shop.get("id")) == 0) {
			throw fail("请先添加商品");
		}
		Map<String, String> config = server.dataMap("config");
		String review = config.get("shopReview");
		shop.put("status", "4".equals(review) || "3".equals(review) ? review : "2");
		shop.put("desc", "3".equals(review) ? config.get("shopRejectReason") : "");
		return "success";
	}

	/** The shop fee in yuan (data.json config.shopMoney). */
	public Object getShopMoney(Req r) {
		return row("money", server.dataMap("config").get("shopMoney"));
	}

	/**
	 * Confirms the fee of the session user's shop (status 4) with an order the payment provider
	 * reported paid (Ctrl.takePaidOrder): the shop opens, keeping payMoney, payDate, payOrderId.
	 */
	public Object recharge(Req r) {
		Map<String, String> shop = currentShop(r);
		if (!"4".equals(shop.get("status"))) {
			throw fail("店铺当前无需支付");
		}
		String fee = server.dataMap("config").get("shopMoney");
		takePaidOrder(r.p("orderId"), fee);
		shop.putAll(row("status", "1", "payMoney", fee, "payDate", Store.now(), "payOrderId", r.p("orderId")));
		return "success";
	}

	/** The owner changes the shop's logo, name, type, tags, address and description. Answers the shop id. */
	public Object update(Req r) {
		Map<String, String> shop = currentShop(r);
		for (String key : new String[] { "logo", "shopName", "type", "keywordId", "keywordName", "address", "shopDesc" }) {
			shop.put(key, r.p(key));
		}
		return shop.get("id");
	}

	/**
	 * The covers a shop can pick (data.json "shopBanner", images of the class path): each as a
	 * "fileInfo" row {fileName, contentType, resource}, made on first use, shown by its id.
	 */
	public Object findShopBannerList(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> cover : server.dataList("shopBanner")) {
			Map<String, String> file = db.first("fileInfo", "resource", cover.get("resource"));
			if (file == null) {
				file = db.insert("fileInfo", row("fileName", cover.get("name"), "contentType", "image/png", "resource", cover.get("resource")));
			}
			rows.add(row("id", file.get("id"), "name", cover.get("name")));
		}
		return rows;
	}

	/** The owner sets the shop's cover (a file id from findShopBannerList). */
	public Object setBanner(Req r) {
		currentShop(r).put("banner", r.p("banner"));
		return "success";
	}

	/** The people who visited the session user's shop, the latest visitor first, each once. Paged. */
	public Object getUserViewList(Req r) {
		List<Map<String, String>> views = db.find("shopView", "shopId", currentShop(r).get("id"));
		List<String> seen = new ArrayList<String>();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = views.size() - 1; i >= 0; i--) {
			Map<String, String> user = db.get("userInfo", views.get(i).get("userId"));
			if (user != null && !seen.contains(user.get("id"))) {
				seen.add(user.get("id"));
				rows.add(row("id", user.get("id"), "userName", user.get("userName"), "age", user.get("age"),
						"headFile", user.get("headFile"), "sex", user.get("sex")));
			}
		}
		return page(r, rows);
	}

	/** The delivery types a goods item can offer (data.json "sendType": key SJPS, KDPS or PSYPS, value the label). */
	public Object getSendTypeList(Req r) {
		return server.dataList("sendType");
	}

	/** The session user's shop; fails when the user has none. */
	private Map<String, String> currentShop(Req r) {
		Map<String, String> shop = db.first("shop", "managerUser", r.user().get("id"));
		if (shop == null) {
			throw fail("您还没有申请店铺");
		}
		return shop;
	}

	/** Open shops, in the city when one is given, most visited first. */
	private List<Map<String, String>> openShops(String city) {
		List<Map<String, String>> shops = new ArrayList<Map<String, String>>();
		for (Map<String, String> shop : db.find("shop", "status", "1")) {
			if (city.isEmpty() || city.equals(shop.get("city"))) {
				shops.add(shop);
			}
		}
		Collections.sort(shops, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Long.compare(num(b.get("viewCount")), num(a.get("viewCount")));
			}
		});
		return shops;
	}

	/**
	 * A shop with what its pages read besides its own fields: shopTypeName, provinceName, cityName,
	 * disName, star, viewCount, goodsCount, orderCount (orders of its goods) and shareUrl.
	 */
	Map<String, String> info(Map<String, String> shop, Req r) {
		Map<String, String> out = row();
		out.putAll(shop);
		out.put("shopTypeName", "");
		for (Map<String, String> type : server.dataList("shopType")) {
			if (type.get("id").equals(shop.get("type"))) {
				out.put("shopTypeName", type.get("name"));
			}
		}
		out.put("provinceName", shop.get("province"));
		out.put("cityName", shop.get("city"));
		out.put("disName", shop.get("dis"));
		out.put("viewCount", String.valueOf(num(shop.get("viewCount"))));
		List<Map<String, String>> goods = db.find("goods", "shopId", shop.get("id"));
		int orders = 0;
		for (Map<String, String> g : goods) {
			orders += db.count("goodsOrder", "goodsId", g.get("id"));
		}
		out.put("goodsCount", String.valueOf(goods.size()));
		out.put("orderCount", String.valueOf(orders));
		out.put("star", String.valueOf(star(db, goods)));
		out.put("shareUrl", r.base() + "share.jsp?shopId=" + shop.get("id"));
		return out;
	}

	/** 1..5: the rounded mean of the star scores ("a|b|c") of the reviews of these goods; 5 before any. */
	static int star(Store db, List<Map<String, String>> goods) {
		long sum = 0;
		int n = 0;
		for (Map<String, String> g : goods) {
			for (Map<String, String> ping : db.find("userPing", "goodsId", g.get("id"))) {
				if (ping.get("star") == null || ping.get("star").isEmpty()) {
					continue;
				}
				for (String part : ping.get("star").split("\\|")) {
					sum += num(part);
					n++;
				}
			}
		}
		return n == 0 ? 5 : (int) Math.round((double) sum / n);
	}

	/** Metres from lat/lng to the place's lat/lng; null when either is unknown. */
	static String distance(Map<String, String> place, String lat, String lng) {
		try {
			return String.valueOf(Math.round(RoomCtrl.distance(Double.parseDouble(lat), Double.parseDouble(lng),
					Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lng")))));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The number in the text; 0 when it is missing or not a number. */
	static long num(String text) {
		try {
			return Math.round(Double.parseDouble(text.trim()));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
