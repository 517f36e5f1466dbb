/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "msgType.do" - the types of classified
 * messages (发现) and their forms, the lookup lists data.json "msgType" ({id, name, type, icon}; type
 * is the row style the app draws) and "msgTypeForm" (the fields of each type's form).
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgTypeCtrl extends Ctrl {

	/** Every type, icon made absolute against this server. */
	public Object findAll(Req r) {
		List<Map<String, String>> types = server.dataList("msgType");
		for (Map<String, String> type : types) {
			String icon = type.get("icon");
			if (icon != null && !icon.startsWith("http")) {
				type.put("icon", r.base() + icon);
			}
		}
		return types;
	}

	/** The form fields of the type msgTypeId, in page order (empty for an unknown type). */
	public Object findMsgTypeForm(Req r) {
		return forms(server, r.p("msgTypeId"));
	}

	/** The type row with this id, or null. */
	static Map<String, String> type(ApiServer server, String id) {
		for (Map<String, String> type : server.dataList("msgType")) {
			if (type.get("id").equals(id)) {
				return type;
			}
		}
		return null;
	}

	static List<Map<String, String>> forms(ApiServer server, String msgTypeId) {
		List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
		for (Map<String, String> form : server.dataList("msgTypeForm")) {
			if (form.get("msgTypeId").equals(msgTypeId)) {
				forms.add(form);
			}
		}
		return forms;
	}
}
