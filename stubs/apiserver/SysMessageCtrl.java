/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "sysMessage.do" - the system messages
 * of a user. Other actions leave them as "sysMessage" rows {userId (who gets it), type ("addFriend",
 * "url" or "system"), title, userName (who it is from), content, refId (addFriend: the request id),
 * urlText and url (url: the link's text and page)}.
 */
package apiserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SysMessageCtrl extends Ctrl {

	/** The session user's messages, newest first, paged. */
	public Object findByUserId(Req r) {
		List<Map<String, String>> rows = db.find("sysMessage", "userId", r.user().get("id"));
		Collections.reverse(rows);
		return page(r, rows);
	}
}
