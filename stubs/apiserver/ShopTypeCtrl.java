/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "shopType.do" - shop categories and
 * their tags, the lookup list data.json "shopType" ({id, parentId, name, icon, hot}: categories
 * have parentId 0 and an icon, a drawable name of the app or an http URL; tags have their
 * category's id; hot 1 = offered as a search word), plus the tags users added, "shopType" rows of
 * the store {parentId, name, userId}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopTypeCtrl extends Ctrl {

	/** The categories (parentId 0) or the tags of one category, the added ones last. */
	public Object findByParentId(Req r) {
		List<Map<String, String>> all = server.dataList("shopType");
		all.addAll(db.find("shopType"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> type : all) {
			if (type.get("parentId").equals(r.p("parentId"))) {
				rows.add(type);
			}
		}
		return rows;
	}

	/** The session user adds a tag (value) to the category parentId. Answers the tag's id. */
	public Object save(Req r) {
		return db.insert("shopType", row("parentId", r.p("parentId"), "name", r.p("value"), "userId", r.user().get("id"))).get("id");
	}

	/** The hot search words of the goods search screen. */
	public Object findByHotKeyWords(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> type : server.dataList("shopType")) {
			if ("1".equals(type.get("hot"))) {
				rows.add(row("id", type.get("id"), "name", type.get("name")));
			}
		}
		return rows;
	}
}
