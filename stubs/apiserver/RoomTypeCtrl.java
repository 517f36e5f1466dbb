/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "roomType.do" - room categories, the
 * lookup list data.json "roomType" ({id, parentId, name, icon, hot}; icon is a drawable name of
 * the app or an http URL).
 */
package apiserver;

import java.util.ArrayList;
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
}
