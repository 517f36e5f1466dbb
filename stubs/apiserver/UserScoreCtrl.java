/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userScore.do" - the user's coins
 * (金币), kept as a ledger of "userScore" rows (see Ctrl).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserScoreCtrl extends Ctrl {

	/** The coins of the session user (an integer). */
	public Object getScore(Req r) {
		return scoreOf(r.user().get("id"));
	}

	/** The session user's ledger rows, newest first. Paged. */
	public Object find(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(db.find("userScore", "userId", r.user().get("id")));
		Collections.reverse(rows);
		return page(r, rows);
	}

	/** The ways to earn coins (data.json "scoreItem": title, desc, icon, url), icon and url made absolute on this server. */
	public Object getScoreItem(Req r) {
		List<Map<String, String>> rows = server.dataList("scoreItem");
		for (Map<String, String> item : rows) {
			for (String key : new String[] { "icon", "url" }) {
				if (!item.get(key).isEmpty() && !item.get(key).startsWith("http")) {
					item.put(key, r.base() + item.get(key));
				}
			}
		}
		return rows;
	}
}
