/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "shop.do" - shops (小店), as the
 * public sees them. A "shop" row, as ApplyShopActivity sends it: managerUser (owner), shopName,
 * logo (file id), type (shop type id, data.json "shopType"), keywordId, keywordName (comma lists of
 * tags), lat, lng, address, province, city, dis (area names), plus shopDesc, banner, viewCount and
 * status (0 goods still to add, 1 open, 2 under review, 3 rejected with the reason in desc, 4 to
 * pay). Only open shops are recommended. Every visit counts a view and, for a logged-in visitor,
 * leaves a "shopView" row {shopId, userId}.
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
