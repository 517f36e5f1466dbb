/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "areaInfo.do" - the area tree the
 * area pickers walk (province, city, district, street), the lookup list data.json "areaInfo"
 * ({id, parentId, name}; parentId "0" = province).
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaInfoCtrl extends Ctrl {

	/** The areas directly under parentId: the provinces for "0". */
	public Object getAreaByParentId(Req r) {
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		for (Map<String, String> area : server.dataList("areaInfo")) {
			if (r.p("parentId").equals(area.get("parentId"))) {
				children.add(area);
			}
		}
		return children;
	}

	/** The name of the area with this id, or "" when there is none. */
	static String name(ApiServer server, String id) {
		for (Map<String, String> area : server.dataList("areaInfo")) {
			if (area.get("id").equals(id)) {
				return area.get("name");
			}
		}
		return "";
	}
}
