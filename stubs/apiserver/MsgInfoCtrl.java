/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "msgInfo.do" - classified messages
 * (发现). A "msgInfo" row: userId (author), msgTypeId, dataJson (the posted form values), images
 * (comma file ids), lat, lng, address, areaDesc, province, city, dis, and msg, price, keywords,
 * phone copied out of the form values whose field has that name. The form values are also kept one
 * per "msgInfoExt" row {msgId, formId, formType, name, field, tip, value, group}. Comments are
 * "msgPing" rows {msgId, userId, comment}, likes "msgZan" rows {msgId, userId} (one per user).
 */
package apiserver;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MsgInfoCtrl extends Ctrl {

	private static final String[] COPIED = { "msg", "price", "keywords", "phone" };

	/** Messages of the type msgTypeId ("" = all) in the city sent (every city when none), newest first. Paged. */
	public Object findList(Req r) {
		String typeId = r.p("msgTypeId");
		String city = r.p("city");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> msg : newestFirst(db.find("msgInfo"))) {
			if (!typeId.isEmpty() && !typeId.equals(msg.get("msgTypeId"))) {
				continue;
			}
			if (!city.isEmpty() && !city.equals(msg.get("city"))) {
				continue;
			}
			rows.add(listRow(msg));
		}
		return page(r, rows);
	}

	/** The notice over the list (data.json "msgNotify"), url made absolute against this server. */
	public Object getMsgNotify(Req r) {
		Map<String, String> notify = server.dataMap("msgNotify");
		String url = notify.get("url");
		if (url != null && !url.startsWith("http")) {
			notify.put("url", r.base() + url);
		}
		return notify;
	}

	public Object getById(Req r) {
		return listRow(msg(r.p("msgId")));
	}

	/** The form values of the message, in form order. */
	public Object getMsgExtListById(Req r) {
		Map<String, String> msg = msg(r.p("msgId"));
		return db.find("msgInfoExt", "msgId", msg.get("id"));
	}

	/** The comments on the message, oldest first, with their authors. */
	public Object findPing(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> ping : db.find("msgPing", "msgId", msg(r.p("msgId")).get("id"))) {
			Map<String, String> row = author(ping.get("userId"));
			row.put("createDate", ping.get("createDate"));
			row.put("comment", ping.get("comment"));
			rows.add(row);
		}
		return rows;
	}

	/** Who liked the message. */
	public Object findZan(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> zan : db.find("msgZan", "msgId", msg(r.p("msgId")).get("id"))) {
			rows.add(author(zan.get("userId")));
		}
		return rows;
	}

	/** Likes the message once per user; answers the new number of likes. */
	public Object zan(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> msg = msg(r.p("msgId"));
		if (db.first("msgZan", "msgId", msg.get("id"), "userId", user.get("id")) != null) {
			throw fail("您已经赞过了");
		}
		db.insert("msgZan", row("msgId", msg.get("id"), "userId", user.get("id")));
		return db.count("msgZan", "msgId", msg.get("id"));
	}

	/** Adds a comment; answers the new number of comments. */
	public Object ping(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> msg = msg(r.p("msgId"));
		if (r.p("comment").trim().isEmpty()) {
			throw fail("请输入评论内容");
		}
		db.insert("msgPing", row("msgId", msg.get("id"), "userId", user.get("id"), "comment", r.p("comment")));
		return db.count("msgPing", "msgId", msg.get("id"));
	}

	/**
	 * Posts a message of the type msgTypeId from the form values in dataJson (each value's group is
	 * taken from its form field); answers the new id.
	 */
	public Object release(Req r) {
		Map<String, String> user = r.user();
		String typeId = r.p("msgTypeId");
		if (MsgTypeCtrl.type(server, typeId) == null) {
			throw fail("请选择信息分类");
		}
		List<Map<String, String>> values;
		try {
			values = ApiServer.GSON.fromJson(r.p("dataJson"), new TypeToken<List<Map<String, String>>>() {
			}.getType());
		} catch (RuntimeException e) {
			values = null;
		}
		if (values == null || values.isEmpty()) {
			throw fail("请填写信息内容");
		}
		Map<String, String> fields = row("userId", user.get("id"), "msgTypeId", typeId, "dataJson", r.p("dataJson"));
		for (String key : new String[] { "images", "lat", "lng", "address", "areaDesc", "province", "city", "dis" }) {
			fields.put(key, r.p(key));
		}
		for (Map<String, String> value : values) {
			for (String key : COPIED) {
				if (key.equals(value.get("field"))) {
					fields.put(key, text(value.get("value")));
				}
			}
		}
		Map<String, String> msg = db.insert("msgInfo", fields);
		List<Map<String, String>> forms = MsgTypeCtrl.forms(server, typeId);
		for (Map<String, String> value : values) {
			Map<String, String> form = null;
			for (Map<String, String> f : forms) {
				if (f.get("id").equals(value.get("formId"))) {
					form = f;
				}
			}
			db.insert("msgInfoExt", row("msgId", msg.get("id"), "formId", text(value.get("formId")),
					"formType", text(value.get("formType")), "name", text(value.get("name")), "field", text(value.get("field")),
					"tip", text(value.get("tip")), "value", text(value.get("value")), "group", form == null ? "" : form.get("group")));
		}
		return msg.get("id");
	}

	/** My messages, newest first. */
	public Object findMyRelease(Req r) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> msg : newestFirst(db.find("msgInfo", "userId", r.user().get("id")))) {
			rows.add(listRow(msg));
		}
		return rows;
	}

	/** My comments, newest first, each with the message it is on (text, images, author). */
	public Object findMyPing(Req r) {
		return mine("msgPing", r.user());
	}

	/** The messages I liked, newest like first (text, images, author). */
	public Object findMyZan(Req r) {
		return mine("msgZan", r.user());
	}

	/** Deletes my message with its form values, comments and likes. */
	public Object deleteMsg(Req r) {
		Map<String, String> user = r.user();
		Map<String, String> msg = msg(r.p("msgId"));
		if (!msg.get("userId").equals(user.get("id"))) {
			throw fail("只能删除自己发布的信息");
		}
		for (String table : new String[] { "msgInfoExt", "msgPing", "msgZan" }) {
			for (Map<String, String> row : db.find(table, "msgId", msg.get("id"))) {
				db.delete(table, row.get("id"));
			}
		}
		db.delete("msgInfo", msg.get("id"));
		return "删除成功";
	}

	private List<Map<String, String>> mine(String table, Map<String, String> user) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> mark : newestFirst(db.find(table, "userId", user.get("id")))) {
			Map<String, String> msg = db.get("msgInfo", mark.get("msgId"));
			Map<String, String> row = author(msg.get("userId"));
			row.put("msgId", msg.get("id"));
			row.put("msg", msg.get("msg"));
			row.put("msgImages", msg.get("images"));
			row.put("comment", mark.get("comment"));
			row.put("createDate", mark.get("createDate"));
			rows.add(row);
		}
		return rows;
	}

	private Map<String, String> msg(String id) {
		Map<String, String> msg = db.get("msgInfo", id);
		if (msg == null) {
			throw fail("该信息不存在或已被删除");
		}
		return msg;
	}

	/** A message as the lists and the detail show it: its fields, its type, counts and author. */
	private Map<String, String> listRow(Map<String, String> msg) {
		Map<String, String> row = row();
		row.putAll(msg);
		row.remove("dataJson");
		Map<String, String> type = MsgTypeCtrl.type(server, msg.get("msgTypeId"));
		row.put("type", type == null ? "1" : type.get("type"));
		row.put("typeName", type == null ? "" : type.get("name"));
		row.put("zanCount", String.valueOf(db.count("msgZan", "msgId", msg.get("id"))));
		row.put("pingCount", String.valueOf(db.count("msgPing", "msgId", msg.get("id"))));
		row.putAll(author(msg.get("userId")));
		Map<String, String> user = db.get("userInfo", msg.get("userId"));
		row.put("createUserLevel", user.get("level"));
		row.put("createUserSex", "1".equals(user.get("sex")) ? "女" : "男");
		row.put("createUserAge", user.get("age"));
		return row;
	}

	/** createUserId, createUserName, createUserHead (file id) of a user. */
	private Map<String, String> author(String userId) {
		Map<String, String> user = db.get("userInfo", userId);
		return row("createUserId", userId, "createUserName", user.get("userName"), "createUserHead", user.get("headFile"));
	}

	private static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
		Collections.reverse(rows);
		return rows;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
