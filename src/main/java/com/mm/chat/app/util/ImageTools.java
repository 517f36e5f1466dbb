/*
 * Static helpers for external storage: one reports whether it is mounted, the other writes a
 * bitmap to a PNG file after creating the target directory.
 */
package com.mm.chat.app.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ImageTools {

	/**
	 * SD卡是否可用
	 */
	public static boolean checkSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 把图片保存为 path + photoName (png)
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File photoFile = new File(path, photoName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photoFile);
			// PNG is lossless, so the quality argument 100 does not change the output.
			photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On a write failure the partly written file is deleted; the stream is still closed in
			// finally.
			photoFile.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
