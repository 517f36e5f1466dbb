/*
 * Wraps the SharedPreferences file named "data", opened in private mode 0. Each writer commits
 * synchronously and each reader supplies a fixed default. The tasks here use it to keep the
 * remembered login and the cached user JSON.
 */
package com.mm.chat.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DataUtil {
	
	public static void putString(Context context,String key,String value) {
		SharedPreferences.Editor sharedata = context.getSharedPreferences("data", 0).edit();
		sharedata.putString(key, value);
		// commit writes to disk on the calling thread before returning, so the next read sees the
		// value immediately.
		sharedata.commit();
	}
	
	public static String getString(Context context,String key) {
		SharedPreferences sharedata = context.getSharedPreferences("data", 0);
		// A missing key returns null, so callers must check before using the string.
		return sharedata.getString(key, null);
	}
	
	/**
	 * The boxed parameter is unboxed on the call, so a null Boolean, Float, Long or Integer throws
	 * NullPointerException and nothing is written.
	 */
	public static void putBoolean(Context context,String key,Boolean value) {
		SharedPreferences.Editor sharedata = context.getSharedPreferences("data", 0).edit();
		sharedata.putBoolean(key, value);
		sharedata.commit();
	}
	
	public static Boolean getBoolean(Context context,String key,boolean defaultValue) {
		SharedPreferences sharedata = context.getSharedPreferences("data", 0);
		// If the key was stored with a different type, SharedPreferences throws ClassCastException
		// rather than returning the default.
		return sharedata.getBoolean(key, defaultValue);
	}
	
	public static void putFloat(Context context,String key,Float value) {
		SharedPreferences.Editor sharedata = context.getSharedPreferences("data", 0).edit();
		sharedata.putFloat(key, value);
		sharedata.commit();
	}
	
	public static Float getFloat(Context context,String key) {
		SharedPreferences sharedata = context.getSharedPreferences("data", 0);
		// Missing keys read as 0, which cannot be told apart from a stored zero; getLong and
		// getInteger behave the same way.
		return sharedata.getFloat(key, 0);
	}
	
	public static void putLong(Context context,String key,Long value) {
		SharedPreferences.Editor sharedata = context.getSharedPreferences("data", 0).edit();
		sharedata.putLong(key, value);
		sharedata.commit();
	}
	
	public static Long getLong(Context context,String key) {
		SharedPreferences sharedata = context.getSharedPreferences("data", 0);
		return sharedata.getLong(key, 0);
	}
	
	public static void putInteger(Context context,String key,Integer value) {
		SharedPreferences.Editor sharedata = context.getSharedPreferences("data", 0).edit();
		sharedata.putInt(key, value);
		sharedata.commit();
	}
	
	public static Integer getInteger(Context context,String key) {
		SharedPreferences sharedata = context.getSharedPreferences("data", 0);
		return sharedata.getInt(key, 0);
	}
	

}
