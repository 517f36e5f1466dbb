/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userPing.do" - reviews of goods. A
 * "userPing" row: userId (the author), refId (the reviewed order; the goods itself from the old
 * goods screen), goodsId, comment, star ("a|b|c", three scores 1..5), imageList (comma file ids),
 * buyOption.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserPingCtrl extends Ctrl {

	/** The reviews of the goods, newest first, with the author's userName and userHeadFile. Paged. */
	public Object findByGoods(Req r) {
		return page(r, reviews(r.p("goodsId")));
	}

	/** The newest review of the goods with pingCount (all its reviews); an empty object when it has none. */
	public Object getLastByGoodsId(Req r) {
		List<Map<String, String>> rows = reviews(r.p("goodsId"));
		if (rows.isEmpty()) {
			return row();
		}
		Map<String, String> last = rows.get(0);
		last.put("pingCount", String.valueOf(rows.size()));
		return last;
	}

	/**
	 * The session user reviews goods: refId with goodsId (an order review), or refId alone (the
	 * old goods screen, where refId is the goods).
	 */
	public Object saveGoods(Req r) {
		Map<String, String> user = r.user();
		String goodsId = r.p("goodsId").isEmpty() ? r.p("refId") : r.p("goodsId");
		if (db.get("goods", goodsId) == null) {
			throw fail("商品不存在");
		}
		db.insert("userPing", row("userId", user.get("id"), "refId", r.p("refId"), "goodsId", goodsId,
				"comment", r.p("comment"), "star", r.p("star"), "imageList", r.p("imageList"), "buyOption", r.p("buyOption")));
		return "评论成功";
	}

	private List<Map<String, String>> reviews(String goodsId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> ping : db.find("userPing", "goodsId", goodsId)) {
			Map<String, String> row = row();
			row.putAll(ping);
			Map<String, String> author = db.get("userInfo", ping.get("userId"));
			row.put("userName", author == null ? "" : author.get("userName"));
			row.put("userHeadFile", author == null ? "" : author.get("headFile"));
			rows.add(0, row);
		}
		return rows;
	}
}
