/*
 * Has no layout. It first asks for any missing camera or storage permission, then creates an empty
 * MediaStore image row and asks the camera app to write into it. When the camera returns,
 * onActivityResult copies the row's bytes to a new file in the temp folder, deletes the row and
 * finishes with the file path or with RESULT_CANCELED. photoUri is saved in onSaveInstanceState so
 * that a recreated activity still finds the row, and permission and camera failures also finish
 * the screen.
 */
package com.mm.chat.app.activity.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.PathUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照：用系统相机拍一张照片，复制到临时目录，以 RESULT_OK 返回 "image_path"；取消返回 RESULT_CANCELED
 */
public class UseCameraActivity extends BaseActivity {

	/**
	 * These only tag the requests; the two callbacks act on whatever code they receive.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PERMISSION = 2;

	/**
	 * MediaStore row the camera app writes the photo into (a file:// target would need a file
	 * provider); it is copied to the temp folder and removed afterwards.
	 */
	Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated while the camera was open: wait for its result instead of opening it again.
		if (savedInstanceState != null) {
			String uri = savedInstanceState.getString("photoUri");
			if (uri != null) photoUri = Uri.parse(uri);
			return;
		}
		// Runtime permissions start at API 23; below that they are granted at install, so the
		// camera opens at once.
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> missing = new ArrayList<String>();
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				missing.add(Manifest.permission.CAMERA);
			}
			// Before Android 10 a new MediaStore row needs the storage permission.
			if (Build.VERSION.SDK_INT < 29
					&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// The screen stays open and waits, and onRequestPermissionsResult continues the flow.
			if (missing.size() > 0) {
				requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSION);
				return;
			}
		}
		openCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// One denial ends the screen: camera granted but storage denied still cancels. An empty
		// grantResults array goes on to openCamera.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				showTip("未获得拍照权限");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		openCamera();
	}

	void openCamera() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// From this point the row exists, so every exit path must delete it.
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// If no app can take the intent, the exception lands in the catch below.
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception ex) {
			ex.printStackTrace();
			showTip("无法打开相机");
			deletePhotoRow();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		if (photoUri != null) outState.putString("photoUri", photoUri.toString());
	}

	/**
	 * BaseActivity's handler is not called: it is meant for the screens that start this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		if (resultCode == RESULT_OK && photoUri != null) {
			// Named by the millisecond count, so each photo gets its own file in the temp folder.
			path = PathUtil.getTempPath() + System.currentTimeMillis() + ".jpg";
			InputStream in = null;
			OutputStream out = null;
			try {
				in = getContentResolver().openInputStream(photoUri);
				out = new FileOutputStream(path);
				byte[] buffer = new byte[8192];
				int len;
				// read returns -1 at the end of the stream, which stops the loop.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				// Closed again in finally; Closeable allows a second close with no effect.
				out.close();
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				showTip("保存照片失败");
				// Clearing the path turns a failed copy into RESULT_CANCELED.
				path = null;
			} finally {
				try {
					if (out != null) out.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					if (in != null) in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Runs for every camera result, cancelled ones included, so a discarded shot leaves no
		// empty row.
		deletePhotoRow();
		if (path != null) {
			Intent intent = new Intent();
			intent.putExtra("image_path", path);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	void deletePhotoRow() {
		try {
			// Failures are only logged so that cleanup cannot keep the screen from finishing.
			if (photoUri != null) getContentResolver().delete(photoUri, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
