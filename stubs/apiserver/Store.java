/*
 * Stand-in for the app's HTTP API server (not rebuilt here): its in-memory tables. A table is a
 * list of rows (field name -> text value) in insertion order; every row gets an "id" from the
 * table's own counter (1, 2, ...) and a "createDate" (yyyy-MM-dd HH:mm:ss). Returned rows are the
 * stored ones: handlers change them in place with put() (they run one at a time, see ApiServer).
 * Table names follow the API prefixes ("userInfo", "room", "shop", "goods", ...).
 */
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	/** A row from key, value, key, value, ... */
	public static Map<String, String> row(String... keyValues) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, String>>();
			tables.put(name, t);
		}
		return t;
	}

	/** Stores a copy of the fields with a new id and createDate; returns the stored row. */
	public synchronized Map<String, String> insert(String tableName, Map<String, String> fields) {
		Integer last = lastIds.get(tableName);
		int id = last == null ? 1 : last + 1;
		lastIds.put(tableName, id);
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("id", String.valueOf(id));
		row.put("createDate", now());
		row.putAll(fields);
		table(tableName).add(row);
		return row;
	}

	/** The row with this id, or null. */
	public synchronized Map<String, String> get(String tableName, String id) {
		for (Map<String, String> row : table(tableName)) {
			if (row.get("id").equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** The rows whose fields equal the given key, value, key, value, ... (all rows when none given). */
	public synchronized List<Map<String, String>> find(String tableName, String... keyValues) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table(tableName)) {
			if (matches(row, keyValues)) {
				found.add(row);
			}
		}
		return found;
	}

	/** The first row matching (as find), or null. */
	public synchronized Map<String, String> first(String tableName, String... keyValues) {
		List<Map<String, String>> found = find(tableName, keyValues);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized int count(String tableName, String... keyValues) {
		return find(tableName, keyValues).size();
	}

	/** Removes the row with this id; false when there was none. */
	public synchronized boolean delete(String tableName, String id) {
		for (Iterator<Map<String, String>> it = table(tableName).iterator(); it.hasNext(); ) {
			if (it.next().get("id").equals(id)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private static boolean matches(Map<String, String> row, String... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			String v = row.get(keyValues[i]);
			if (v == null ? keyValues[i + 1] != null : !v.equals(keyValues[i + 1])) {
				return false;
			}
		}
		return true;
	}
}
