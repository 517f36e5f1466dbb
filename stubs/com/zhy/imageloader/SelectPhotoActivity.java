/*
 * Working replacement for com.zhy.imageloader.SelectPhotoActivity (a multi-photo picker): opens the
 * system picker for several images, copies each picked image into the cache folder (at most the
 * "maxCount" extra) and returns result code 105456454 with the String[] "imageList" of their
 * absolute paths. Cancelling returns RESULT_CANCELED.
 */
package com.zhy.imageloader;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectPhotoActivity extends Activity {

	public static final int RESULT_SELECT = 105456454;
	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restart the picker is already open.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(intent, PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		int maxCount = getIntent().getIntExtra("maxCount", 100000);
		List<String> paths = new ArrayList<String>();
		long time = System.currentTimeMillis();
		for (int i = 0; i < uris.size() && paths.size() < maxCount; i++) {
			Uri uri = uris.get(i);
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
			File file = new File(getCacheDir(), "select_" + time + "_" + i + "." + (ext == null ? "jpg" : ext));
			try {
				copy(uri, file);
				paths.add(file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent();
		result.putExtra("imageList", paths.toArray(new String[paths.size()]));
		setResult(RESULT_SELECT, result);
		finish();
	}

	private void copy(Uri uri, File file) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
