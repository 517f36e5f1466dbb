/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "room.do" - group chat rooms ("群").
 * A "room" row: userId (owner), name, logo (file id), desc, provinceId, cityId, disId with their
 * names provinceName, cityName, disName, lat, lng, type (room type id), keywordId and keywordName
 * (comma lists of tags), status ("1" open; 2 awaiting review, 3 rejected, 4 awaiting payment, as
 * the app reads roomStatus). Members are "roomUser" rows {roomId, userId}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RoomCtrl extends Ctrl {

	/**
	 * Open rooms in the city sent (every city when none is sent), nearest to lat/lng first; the
	 * search screen narrows them by roomType and keyword (in name, desc or tags). Paged.
	 */
	public Object getNearRoom(Req r) {
		String city = r.p("city");
		String type = r.p("roomType");
		String keyword = r.p("keyword");
		Map<String, String> viewer = r.userOrNull();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> room : db.find("room", "status", "1")) {
			if (!city.isEmpty() && !city.equals(room.get("cityName"))) {
				continue;
			}
			if (!type.isEmpty() && !type.equals(room.get("type"))) {
				continue;
			}
			if (!keyword.isEmpty() && !has(room, "name", keyword) && !has(room, "desc", keyword) && !has(room, "keywordName", keyword)) {
				continue;
			}
			rows.add(listRow(room, viewer, r.p("lat"), r.p("lng")));
		}
		Collections.sort(rows, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Double.compare(metres(a), metres(b));
			}
		});
		return page(r, rows);
	}

	/**
	 * A room as the room lists show it: its fields plus userCount (members), isChat and isChating
	 * ("1" when the viewer is a member) and distance (metres from lat/lng; left out when either
	 * place is unknown).
	 */
	Map<String, String> listRow(Map<String, String> room, Map<String, String> viewer, String lat, String lng) {
		Map<String, String> row = row();
		row.putAll(room);
		row.put("userCount", String.valueOf(db.count("roomUser", "roomId", room.get("id"))));
		boolean member = viewer != null && db.first("roomUser", "roomId", room.get("id"), "userId", viewer.get("id")) != null;
		row.put("isChat", member ? "1" : "0");
		row.put("isChating", member ? "1" : "0");
		try {
			row.put("distance", String.valueOf(Math.round(distance(Double.parseDouble(lat), Double.parseDouble(lng),
					Double.parseDouble(room.get("lat")), Double.parseDouble(room.get("lng"))))));
		} catch (RuntimeException e) {
			row.remove("distance");
		}
		return row;
	}

	private static boolean has(Map<String, String> room, String key, String text) {
		return room.get(key) != null && room.get(key).contains(text);
	}

	private static double metres(Map<String, String> row) {
		return row.get("distance") == null ? Double.MAX_VALUE : Double.parseDouble(row.get("distance"));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
