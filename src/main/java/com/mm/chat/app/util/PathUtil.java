/*
 * Builds the CityPXB/temp directory under the external storage root, creates it if it is missing,
 * and returns its absolute path with a trailing slash so callers can append a file name directly.
 */
package com.mm.chat.app.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {

	/**
	 * 临时文件目录(SD卡CityPXB下的temp)，以"/"结尾
	 */
	public static String getTempPath() {
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "CityPXB" + File.separator + "temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}
}
