/*
 * Shows one image from the intent extra "url", loading it as a local file when extra "type" is
 * "file" and as a network address when it is "http" or missing. After a successful load a
 * `PhotoViewAttacher` enables pinch zoom, and a failed load shows a tip saying the image does not
 * exist.
 */
package com.mm.chat.app.activity.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity {
	ImageView imgLogo;
	AsyncLoader loader;
	/**
	 * Overwritten in `onCreate` by the "type" extra, then put back to "http" when that extra is
	 * empty.
	 */
	String type = "http";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);

		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		loader = new AsyncLoader(this);
		type = getIntent().getStringExtra("type");

		if (!StringUtil.stringNotNull(type)) {
			type = "http";
		}

		// A type other than "file" or "http" starts no load, leaving the view empty.
		if (type.equals("file")) {
			loader.displayImageWithFile(getIntent().getStringExtra("url"), imgLogo, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					showTip("图片不存在");
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// Zoom is attached only once a bitmap is shown, so a failed load leaves a
					// plain, non-zoomable view.
					new PhotoViewAttacher(imgLogo);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		} else if (type.equals("http")) {
			loader.displayImage(getIntent().getStringExtra("url"), imgLogo, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					showTip("图片不存在");
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					new PhotoViewAttacher(imgLogo);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		}
	}
}
