/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "roomType.do" - room categories and
 * their tags, a 2-level tree: the lookup list data.json "roomType" ({id, parentId, name, icon, hot};
 * icon is a drawable name of the app or an http URL; parentId "0" = category, else the category
 * of a tag) plus tags users added, kept as "roomType" rows of the store with the same keys.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoomTypeCtrl extends Ctrl {

	/** The categories marked hot, for the home grid (the app needs at least 7). */
	public Object findByHotType(Req r) {
		List<Map<String, String>> hot = new ArrayList<Map<String, String>>();
		for (Map<String, String> type : server.dataList("roomType")) {
			if ("1".equals(type.get("hot"))) {
				hot.add(type);
			}
		}
		return hot;
	}

	/** The children of parentId: the categories for "0", else the category's tags. */
	public Object findByParentId(Req r) {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(server.dataList("roomType"));
		all.addAll(db.find("roomType"));
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		for (Map<String, String> type : all) {
			if (r.p("parentId").equals(type.get("parentId"))) {
				children.add(type);
			}
		}
		return children;
	}

	/** Adds the tag value under the category parentId; the reply is the new tag's id. */
	public Object save(Req r) {
		String name = r.p("value").trim();
		if (name.isEmpty()) {
			throw fail("请输入要添加的标签内容");
		}
		for (Object tag : (List<?>) findByParentId(r)) {
			if (name.equals(((Map<?, ?>) tag).get("name"))) {
				throw fail("该标签已存在");
			}
		}
		boolean category = false;
		for (Map<String, String> type : server.dataList("roomType")) {
			category |= "0".equals(type.get("parentId")) && type.get("id").equals(r.p("parentId"));
		}
		if (!category) {
			throw fail("群分类不存在");
		}
		return db.insert("roomType", row("parentId", r.p("parentId"), "name", name)).get("id");
	}

	/** The hot search words: the tags of the open rooms, the most used first (at most 10). */
	public Object findByHotKeyWords(Req r) {
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, String> room : db.find("room", "status", "1")) {
			String names = room.get("keywordName");
			if (names == null) {
				continue;
			}
			for (String name : names.split(",")) {
				if (!name.trim().isEmpty()) {
					Integer n = counts.get(name.trim());
					counts.put(name.trim(), n == null ? 1 : n + 1);
				}
			}
		}
		List<String> names = new ArrayList<String>(counts.keySet());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return counts.get(b) - counts.get(a);
			}
		});
		List<Map<String, String>> words = new ArrayList<Map<String, String>>();
		for (String name : names.subList(0, Math.min(10, names.size()))) {
			words.add(row("name", name));
		}
		return words;
	}
}
