package com.mm.chat.app.util;

import android.app.Application;

import java.io.File;

public class PathUtil {

	/**
	 * 临时文件目录(应用自己的外部文件目录下的temp)，以"/"结尾
	 */
	public static String getTempPath() {
		Application app = currentApplication();
		File root = app.getExternalFilesDir(null);
		if (root == null) {
			root = app.getFilesDir();
		}
		File dir = new File(root, "temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	// 当前进程的Application，调用方没有传Context
	private static Application currentApplication() {
		try {
			Class<?> cls = Class.forName("android.app.ActivityThread");
			return (Application) cls.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
