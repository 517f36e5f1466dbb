/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "shopType.do" - shop categories and
 * their tags, the lookup list data.json "shopType" ({id, parentId, name, icon, hot}: categories
 * have parentId 0 and an icon, a drawable name of the app or an http URL; tags have their
 * category's id; hot 1 = offered as a search word).
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopTypeCtrl extends Ctrl {

	/** The categories (parentId 0) or the tags of one category. */
	public Object findByParentId(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> type : server.dataList("shopType")) {
			if (type.get("parentId").equals(r.p("parentId"))) {
				rows.add(type);
			}
		}
		return rows;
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
