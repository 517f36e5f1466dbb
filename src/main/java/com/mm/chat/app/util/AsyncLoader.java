package com.mm.chat.app.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 异步加载图片(Universal-Image-Loader)
 */
public class AsyncLoader {

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public AsyncLoader(Context context) {
		imageLoader = getLoader(context);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * @param defaultResId
	 *            加载中、加载失败时显示的图片
	 * @param round
	 *            是否显示为圆形(头像)
	 */
	public AsyncLoader(Context context, int defaultResId, boolean round) {
		imageLoader = getLoader(context);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId).cacheInMemory(true)
				.cacheOnDisk(true);
		if (round) {
			// With a 1000-pixel corner radius, any square bitmap up to 2000 pixels wide gets
			// corners of at least half its side, so it is drawn as a circle.
			builder.displayer(new RoundedBitmapDisplayer(1000));
		}
		options = builder.build();
	}

	/**
	 * Synchronized so that two instances created on different threads cannot both see the loader
	 * uninitialized and both call init. The application context is passed so the singleton does
	 * not hold an Activity.
	 */
	private static synchronized ImageLoader getLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	public void displayImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, options);
	}

	public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
		imageLoader.displayImage(url, imageView, options, listener);
	}

	/**
	 * 显示本地文件
	 */
	public void displayImageWithFile(String path, ImageView imageView) {
		imageLoader.displayImage("file://" + path, imageView, options);
	}

	public void displayImageWithFile(String path, ImageView imageView, ImageLoadingListener listener) {
		imageLoader.displayImage("file://" + path, imageView, options, listener);
	}
}
