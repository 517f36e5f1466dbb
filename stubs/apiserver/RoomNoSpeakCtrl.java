/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "roomNoSpeak.do" - members muted by
 * the room's owner. A "roomNoSpeak" row {roomId, userId, timeKey, endDate (yyyy-MM-dd HH:mm:ss)}
 * mutes the user in the room until endDate. The durations are the lookup list data.json
 * "noSpeakTime" ({key, desc, minutes}).
 */
package apiserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RoomNoSpeakCtrl extends Ctrl {

	/** Succeeds when the session user is muted in the room; the message says until when. */
	public Object check(Req r) {
		Map<String, String> user = r.userOrNull();
		Map<String, String> mute = user == null ? null : activeMute(db, r.p("roomId"), user.get("id"));
		if (mute == null) {
			throw fail("未被禁言");
		}
		return "禁言至" + mute.get("endDate").substring(0, 16);
	}

	/** The mute durations: key (sent back as timeKey) and desc. */
	public Object getNoSpeakTimeList(Req r) {
		List<Map<String, String>> list = server.dataList("noSpeakTime");
		for (Map<String, String> time : list) {
			time.remove("minutes");
		}
		return list;
	}

	/**
	 * The owner mutes a member for the duration of timeKey (a new mute replaces the old one); the
	 * member gets a "noSpeak" chat message from the room saying until when (Ctrl.push).
	 */
	public Object addNoSpeak(Req r) {
		Map<String, String> room = ownRoom(r);
		String minutes = null;
		for (Map<String, String> time : server.dataList("noSpeakTime")) {
			if (time.get("key").equals(r.p("timeKey"))) {
				minutes = time.get("minutes");
			}
		}
		if (minutes == null) {
			throw fail("请选择禁言时间");
		}
		if (db.first("roomUser", "roomId", room.get("id"), "userId", r.p("userId")) == null) {
			throw fail("该用户不是本群成员");
		}
		unmute(room.get("id"), r.p("userId"));
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() + Long.parseLong(minutes) * 60000L));
		db.insert("roomNoSpeak", row("roomId", room.get("id"), "userId", r.p("userId"), "timeKey", r.p("timeKey"), "endDate", end));
		push(room.get("id"), r.p("userId"), false, "禁言至" + end.substring(0, 16), "type", "noSpeak");
		return "success";
	}

	/** The owner lifts a member's mute. */
	public Object removeNoSpeak(Req r) {
		Map<String, String> room = ownRoom(r);
		unmute(room.get("id"), r.p("userId"));
		return "success";
	}

	/** The room of roomId when the session user owns it. */
	private Map<String, String> ownRoom(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> room = db.get("room", r.p("roomId"));
		if (room == null) {
			throw fail("该群不存在");
		}
		if (!user.get("id").equals(room.get("userId"))) {
			throw fail("只有群主才能禁言");
		}
		return room;
	}

	private void unmute(String roomId, String userId) {
		for (Map<String, String> mute : db.find("roomNoSpeak", "roomId", roomId, "userId", userId)) {
			db.delete("roomNoSpeak", mute.get("id"));
		}
	}

	/** The user's mute in the room that has not ended yet, or null. */
	static Map<String, String> activeMute(Store db, String roomId, String userId) {
		String now = Store.now();
		for (Map<String, String> mute : db.find("roomNoSpeak", "roomId", roomId, "userId", userId)) {
			if (mute.get("endDate").compareTo(now) > 0) {
				return mute;
			}
		}
		return null;
	}
}
