/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "goods.do" - goods for sale, as buyers
 * see them. A "goods" row, as AddGoodsActivity sends it: userId (the seller), shopId (the seller's
 * shop, "0" or empty for a private seller), goodsName, price, oldPrice (yuan), goodsCount (stock),
 * desc, logo, banner (sent as "banners"), images (comma lists of file ids), extList (JSON text
 * [{key, value}]), sendType (comma list of SJPS, KDPS, PSYPS), sendTypeFee, sendTypePost,
 * podZpbz, podAsfh, podCjzx, podQtth, podJbdk, podHpsjb ("0"/"1"), podJbdkCount, podHpsjbCount,
 * viewCount, and the buy options buyOptionArr, buyOptionList, mapping (see setGoodsBuyOption). Goods stand where their shop stands, or where the private seller last was (the
 * user row's lat, lng, province, city, dis); goods of a shop that is not open are not listed.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GoodsCtrl extends Ctrl {

	/**
	 * Listed goods in the city sent (every city when none), narrowed by keywords (in the goods
	 * name or description, or the shop's name, type or tags), shopType (the shop's type) and
	 * distance (metres; "0" or none = any), ordered by order: viewCount (most viewed), createDate
	 * (newest), price (cheapest) or distance (nearest, also when none is sent). Paged.
	 */
	public Object find(Req r) {
		String city = r.p("city");
		String keywords = r.p("keywords").trim();
		String shopType = r.p("shopType");
		long within = ShopCtrl.num(r.p("distance"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> goods : db.find("goods")) {
			Map<String, String> shop = shopOf(goods);
			if (shop != null && !"1".equals(shop.get("status"))) {
				continue;
			}
			Map<String, String> row = listRow(goods, r.p("lat"), r.p("lng"));
			if (!city.isEmpty() && !city.equals(row.get("cityName"))) {
				continue;
			}
			if (!shopType.isEmpty() && (shop == null || !shopType.equals(shop.get("type")))) {
				continue;
			}
			if (within > 0 && (row.get("distance") == null || ShopCtrl.num(row.get("distance")) > within)) {
				continue;
			}
			if (!keywords.isEmpty() && !has(goods.get("goodsName"), keywords) && !has(goods.get("desc"), keywords)
					&& !(shop != null && (has(shop.get("shopName"), keywords) || has(shop.get("keywordName"), keywords)
							|| has(typeName(shop), keywords)))) {
				continue;
			}
			rows.add(row);
		}
		final String order = r.p("order");
		Collections.sort(rows, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				if (order.equals("viewCount")) {
					return Long.compare(ShopCtrl.num(b.get("viewCount")), ShopCtrl.num(a.get("viewCount")));
				} else if (order.equals("createDate")) {
					return Integer.compare(Integer.parseInt(b.get("id")), Integer.parseInt(a.get("id")));
				} else if (order.equals("price")) {
					return Double.compare(price(a), price(b));
				}
				return Double.compare(metres(a), metres(b));
			}
		});
		return page(r, rows);
	}

	/** A goods item for its detail page (see info); fails when there is no such goods. */
	public Object getInfo(Req r) {
		Map<String, String> goods = db.get("goods", r.p("goodsId"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		Map<String, String> out = listRow(goods, "", "");
		out.remove("distance");
		Map<String, String> shop = shopOf(goods);
		Map<String, String> owner = db.get("userInfo", goods.get("userId"));
		out.put("shopLogo", shop != null ? shop.get("logo") : owner != null ? owner.get("headFile") : "");
		out.put("shopStar", shop != null ? String.valueOf(ShopCtrl.star(db, db.find("goods", "shopId", shop.get("id")))) : "");
		out.put("userName", owner != null ? owner.get("userName") : "");
		out.put("userHeadFile", owner != null ? owner.get("headFile") : "");
		Map<String, String> promoted = db.first("roomGoods", "goodsId", goods.get("id"));
		Map<String, String> room = promoted == null ? null : db.get("room", promoted.get("roomId"));
		out.put("roomName", room != null ? room.get("name") : "");
		out.put("shareUrl", r.base() + "share.jsp?goodsId=" + goods.get("id"));
		return out;
	}

	/**
	 * The goods' buy options for the buy popup: buyOptionArr, buyOptionList, mapping (the goods
	 * row's fields as setGoodsBuyOption stores them), or "noBuyOption" when it has none.
	 */
	public Object getBuyOptionInfoForIndex(Req r) {
		Map<String, String> goods = db.get("goods", r.p("goodsId"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		if (goods.get("buyOptionArr") == null || goods.get("buyOptionArr").isEmpty()) {
			return "noBuyOption";
		}
		return row("buyOptionArr", goods.get("buyOptionArr"), "buyOptionList", goods.get("buyOptionList"), "mapping", goods.get("mapping"));
	}

	/** Counts a view of the goods detail page. */
	public Object addViewCount(Req r) {
		Map<String, String> goods = db.get("goods", r.p("goodsId"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		goods.put("viewCount", String.valueOf(ShopCtrl.num(goods.get("viewCount")) + 1));
		return goods.get("viewCount");
	}

	/**
	 * All goods of the shop, newest first, in one list (the shop page and the owner's goods list
	 * read no pages); without a shopId ("0" for a user without a shop) the session user's own goods.
	 */
	public Object findByShopId(Req r) {
		String shopId = r.p("shopId");
		List<Map<String, String>> goods = shopId.isEmpty() || shopId.equals("null") || shopId.equals("0")
				? db.find("goods", "userId", r.user().get("id")) : db.find("goods", "shopId", shopId);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> g : goods) {
			rows.add(0, listRow(g, "", ""));
		}
		return rows;
	}

	/** The session user's own goods (as the lists show them), newest first. */
	public Object findByCurrentUser(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> g : db.find("goods", "userId", r.user().get("id"))) {
			rows.add(0, listRow(g, "", ""));
		}
		return rows;
	}

	/** The goods fields as AddGoodsActivity and GoodsUpdateActivity send them. */
	private static final String[] FIELDS = { "goodsName", "price", "oldPrice", "goodsCount", "desc", "logo", "images",
			"extList", "sendType", "sendTypeFee", "sendTypePost", "podZpbz", "podAsfh", "podCjzx", "podQtth", "podJbdk",
			"podHpsjb", "podJbdkCount", "podHpsjbCount" };

	/**
	 * The session user posts goods, in their own shop (shopId) or as a private seller (shopId "0",
	 * "null" or none). Answers the goods id.
	 */
	public Object doAdd(Req r) {
		String userId = r.user().get("id");
		String shopId = r.p("shopId").isEmpty() || r.p("shopId").equals("null") ? "0" : r.p("shopId");
		if (!shopId.equals("0") && db.first("shop", "id", shopId, "managerUser", userId) == null) {
			throw fail("店铺不存在");
		}
		Map<String, String> goods = fields(r);
		goods.putAll(row("userId", userId, "shopId", shopId, "viewCount", "0"));
		return db.insert("goods", goods).get("id");
	}

	/** The seller changes their goods (goodsId). Answers the goods id. */
	public Object doUpdate(Req r) {
		Map<String, String> goods = own(r);
		goods.putAll(fields(r));
		return goods.get("id");
	}

	/** The seller deletes their goods (goodsId). */
	public Object doDelete(Req r) {
		db.delete("goods", own(r).get("id"));
		return "success";
	}

	/** The seller's goods (goodsId) for the edit form. */
	public Object getById(Req r) {
		return own(r);
	}

	/** The buy options of the seller's goods (goodsId); fails when it has none. */
	public Object getBuyOptionInfo(Req r) {
		Map<String, String> goods = own(r);
		if (goods.get("buyOptionArr") == null || goods.get("buyOptionArr").isEmpty()) {
			throw fail("暂未设置购买选项");
		}
		return row("buyOptionArr", goods.get("buyOptionArr"), "buyOptionList", goods.get("buyOptionList"), "mapping", goods.get("mapping"));
	}

	/**
	 * The seller sets the buy options of their goods (goodsId): buyOptionArr (comma list of option
	 * names), buyOptionList (JSON text, per option {"0": value, "1": value, ...}) and mapping (JSON
	 * text, "value,value" -> "price,stock,0"), kept on the goods row.
	 */
	public Object setGoodsBuyOption(Req r) {
		own(r).putAll(row("buyOptionArr", r.p("buyOptionArr"), "buyOptionList", r.p("buyOptionList"), "mapping", r.p("mapping")));
		return "success";
	}

	private Map<String, String> fields(Req r) {
		Map<String, String> goods = row("banner", r.p("banners"));
		for (String key : FIELDS) {
			goods.put(key, r.p(key));
		}
		return goods;
	}

	/** The session user's goods goodsId; fails when it is not theirs. */
	private Map<String, String> own(Req r) {
		Map<String, String> goods = db.first("goods", "id", r.p("goodsId"), "userId", r.user().get("id"));
		if (goods == null) {
			throw fail("商品不存在");
		}
		return goods;
	}

	/** The goods promoted in the room ("roomGoods" rows {roomId, goodsId}), narrowed by goodsName. Paged. */
	public Object findByRoomId(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> promoted : db.find("roomGoods", "roomId", r.p("roomId"))) {
			Map<String, String> goods = db.get("goods", promoted.get("goodsId"));
			if (goods != null && (r.p("goodsName").isEmpty() || has(goods.get("goodsName"), r.p("goodsName")))) {
				rows.add(listRow(goods, "", ""));
			}
		}
		return page(r, rows);
	}

	/**
	 * A goods row as the lists show it: its fields plus viewCount, shopName (the shop's, or the
	 * private seller's name), provinceName, cityName, disName (where it stands), comment (the
	 * newest review) and distance (metres from lat/lng; left out when unknown).
	 */
	Map<String, String> listRow(Map<String, String> goods, String lat, String lng) {
		Map<String, String> row = row();
		row.putAll(goods);
		row.put("viewCount", String.valueOf(ShopCtrl.num(goods.get("viewCount"))));
		Map<String, String> shop = shopOf(goods);
		Map<String, String> place = shop != null ? shop : db.get("userInfo", goods.get("userId"));
		if (place == null) {
			place = row();
		}
		row.put("shopName", shop != null ? shop.get("shopName") : place.get("userName"));
		row.put("provinceName", place.get("province"));
		row.put("cityName", place.get("city"));
		row.put("disName", place.get("dis"));
		List<Map<String, String>> pings = db.find("userPing", "goodsId", goods.get("id"));
		row.put("comment", pings.isEmpty() ? "" : pings.get(pings.size() - 1).get("comment"));
		String metres = ShopCtrl.distance(place, lat, lng);
		if (metres != null) {
			row.put("distance", metres);
		}
		return row;
	}

	private Map<String, String> shopOf(Map<String, String> goods) {
		return goods.get("shopId") == null ? null : db.get("shop", goods.get("shopId"));
	}

	private String typeName(Map<String, String> shop) {
		for (Map<String, String> type : server.dataList("shopType")) {
			if (type.get("id").equals(shop.get("type"))) {
				return type.get("name");
			}
		}
		return null;
	}

	private static boolean has(String text, String part) {
		return text != null && text.contains(part);
	}

	private static double price(Map<String, String> row) {
		try {
			return Double.parseDouble(row.get("price"));
		} catch (RuntimeException e) {
			return Double.MAX_VALUE;
		}
	}

	private static double metres(Map<String, String> row) {
		return row.get("distance") == null ? Double.MAX_VALUE : Double.parseDouble(row.get("distance"));
	}
}
