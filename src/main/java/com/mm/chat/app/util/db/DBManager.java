/*
 * Keeps a single SQLite helper per process over chat.db, whose one table, messageInfo, stores chat
 * messages, and runs raw SQL for callers. getInstance builds the helper on its first call.
 * SQLiteOpenHelper creates the file and table lazily, on the first getWritableDatabase call, which
 * every query and execute method makes. Query rows come back as maps from column name to string,
 * so callers read every column, numeric ones included, as text.
 */
package com.mm.chat.app.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库(聊天记录)
 */
public class DBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "chat.db";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by all callers and assigned only inside the synchronized getInstance, so concurrent
	 * first calls still build one helper.
	 */
	private static DBManager instance = null;

	private DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBManager getInstance(Context context) {
		if (instance == null) {
			// The application context is stored instead of the one passed in, so the singleton
			// holds no reference to an Activity.
			instance = new DBManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 列的顺序和 MessageService.saveMessage 的insert一致
		db.execSQL("create table messageInfo(id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, friendId TEXT, "
				+ "friendName TEXT, msg TEXT, msgType TEXT, sendReceive TEXT, createDate TEXT, recordTime TEXT, "
				+ "fileName TEXT, localUrl TEXT, remoteUrl TEXT, thumbUrl TEXT, width TEXT, height TEXT, "
				+ "isRead INTEGER, ext1 TEXT, ext2 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询，每行为 列名 -> 值
	 */
	public List<Map<String, String>> queryForSql(String sql, String[] args) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = getWritableDatabase().rawQuery(sql, args);
		try {
			String[] columns = cursor.getColumnNames();
			// A query that matches nothing returns an empty list, not null.
			while (cursor.moveToNext()) {
				Map<String, String> m = new HashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					// getString gives null for SQL NULL and the number as text for INTEGER
					// columns, for example "0" for isRead.
					m.put(columns[i], cursor.getString(i));
				}
				list.add(m);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 查询第一行第一列的整数(没有记录时为0)
	 */
	public int queryForInt(String sql, String[] args) {
		Cursor cursor = getWritableDatabase().rawQuery(sql, args);
		try {
			// With no rows the result is 0, so a COUNT query and an empty result read the same.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 执行insert/update/delete
	 */
	public void executeForSql(String sql, Object[] args) {
		// Without args the one-argument execSQL is used; otherwise each value binds to a ?
		// placeholder in order.
		if (args == null) {
			getWritableDatabase().execSQL(sql);
		} else {
			getWritableDatabase().execSQL(sql, args);
		}
	}
}
