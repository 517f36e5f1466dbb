/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "roomNotice.do" - notices the room's
 * owner posts. A "roomNotice" row {roomId, userId (the poster), content}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomNoticeCtrl extends Ctrl {

	/** The owner posts a notice in their room. */
	public Object doAdd(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> room = db.get("room", r.p("roomId"));
		if (room == null) {
			throw fail("该群不存在");
		}
		if (!user.get("id").equals(room.get("userId"))) {
			throw fail("只有群主才能发布公告");
		}
		if (r.p("content").trim().isEmpty()) {
			throw fail("请输入公告内容");
		}
		db.insert("roomNotice", row("roomId", room.get("id"), "userId", user.get("id"), "content", r.p("content")));
		return "success";
	}

	/** The room's notices, newest first. Paged. */
	public Object find(Req r) {
		return page(r, newestFirst(r.p("roomId")));
	}

	/** The room's newest notice, or an empty object when there is none. */
	public Object getLast(Req r) {
		List<Map<String, String>> notices = newestFirst(r.p("roomId"));
		return notices.isEmpty() ? row() : notices.get(0);
	}

	private List<Map<String, String>> newestFirst(String roomId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> notice : db.find("roomNotice", "roomId", roomId)) {
			rows.add(0, notice);
		}
		return rows;
	}
}
