/*
 * Holds the blank check used by the other helpers: " \t" counts as empty because trim removes the
 * whitespace.
 */
package com.mm.chat.app.util;

public class StringUtil {

	/**
	 * 不为null且去掉首尾空格后不为空
	 */
	public static boolean stringNotNull(String str) {
		return str != null && str.trim().length() > 0;
	}
}
