/*
 * Stand-in for the app's HTTP API server (not rebuilt here): one request as a handler sees it -
 * the form fields (query string, form body or multipart text parts), the uploaded file if any,
 * the server's own address as the client used it, and the session user.
 */
package apiserver;

import java.util.HashMap;
import java.util.Map;

public class Req {

	final ApiServer server;
	final Map<String, String> params = new HashMap<String, String>();
	byte[] file;
	String fileName;
	String base;

	Req(ApiServer server) {
		this.server = server;
	}

	/** The field's value; "" when missing or sent without a value. */
	public String p(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	/** The field as an int; def when missing or not a number. */
	public int pInt(String key, int def) {
		try {
			return Integer.parseInt(p(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** This server's address as the request reached it (Host header), e.g. "http://10.0.2.2:7003/". */
	public String base() {
		return base;
	}

	/** The bytes of the first uploaded file part, or null. */
	public byte[] file() {
		return file;
	}

	public String fileName() {
		return fileName;
	}

	/** The user row logged in with this request's sessionId, or null. */
	public Map<String, String> userOrNull() {
		return server.sessionUser(p("sessionId"));
	}

	/** The logged-in user row; fails with "请先登录" when there is none. */
	public Map<String, String> user() {
		Map<String, String> user = userOrNull();
		if (user == null) {
			throw new ApiServer.Fail("请先登录");
		}
		return user;
	}
}
