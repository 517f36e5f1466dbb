/*
 * Shows a swipeable pager of images from the static `imageList`, opening on the entry that matches
 * `currentImage`, so both must be set before this activity starts. `onCreate` binds the adapter to
 * the empty `views` list, then `initImageList` builds one `ImageView` per entry, loading it either
 * from the server by id or from a local file, and selects the start page. Each image that finishes
 * loading gets a `PhotoViewAttacher` in `tchList`. On every page change the counter text is
 * updated and all attachers are reset to unzoomed. `toLeft` and `toRight` step one page, clamped
 * to the list.
 */
package com.mm.chat.app.activity.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.entity.MyPagerAdapter;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageListActivity extends BaseActivity {
	private ViewPager viewPager;
	Button btnLeft;
	Button btnRight;
	private MyPagerAdapter adapter;
	private List<View> views = new ArrayList<View>();
	AsyncLoader loader;
	/**
	 * Read in `onCreate`, `onPageSelected` and `toRight` without a null check there, so it must be
	 * set before launch and kept while the activity runs.
	 */
	public static List<CustImageView> imageList = null;
	/**
	 * Only used to choose the opening page, matched by `serverId` first and otherwise by
	 * `filePath`.
	 */
	public static CustImageView currentImage = null;

	/**
	 * One attacher per image whose load completed, appended in completion order, so positions here
	 * do not follow page positions; used only to reset zoom.
	 */
	List<PhotoViewAttacher> tchList = new ArrayList<PhotoViewAttacher>();

	/**
	 * Stays 0 when no entry matches `currentImage`.
	 */
	int startIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);

		setContentView(R.layout.image_list);

		btnLeft = (Button) findViewById(R.id.btnToLeft);
		btnRight = (Button) findViewById(R.id.btnToRight);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		// The adapter holds the `views` list that `initImageList` fills later, which is why it
		// calls `notifyDataSetChanged` afterwards.
		adapter = new MyPagerAdapter(views);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// `index` is 0-based, so the first of five pages shows "1 / 5".
				setTextView(R.id.txtTemp, (index + 1) + " / " + imageList.size());

				// Every attacher is reset, not just the visible one, so a page swiped away and
				// back reopens unzoomed.
				for (PhotoViewAttacher tch : tchList) {
					tch.setScale(1, true);
				}
			}

		});
		initImageList();
	}

	public void toLeft(View view) {
		int index = viewPager.getCurrentItem() - 1;

		// On the first page the index would be -1 and clamps to 0, leaving the pager where it is.
		if (index < 0) {
			index = 0;
		}
		viewPager.setCurrentItem(index);
	}

	public void toRight(View view) {
		int index = viewPager.getCurrentItem() + 1;

		// With five images on page 4, index 5 clamps back to 4.
		if (index >= imageList.size()) {
			index = imageList.size() - 1;
		}
		viewPager.setCurrentItem(index);
	}

	private ImageView createImage(String url, boolean inFile) {
		ImageView img = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		img.setLayoutParams(params);

		if (inFile) {
			loader.displayImageWithFile(url, img, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// The attacher is created only after a bitmap is shown; a failed load leaves a
					// plain view with no zoom and no entry in `tchList`.
					PhotoViewAttacher tch = new PhotoViewAttacher(img);
					tchList.add(tch);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		} else {
			loader.displayImage(url, img, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					PhotoViewAttacher tch = new PhotoViewAttacher(img);
					tchList.add(tch);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		}
		return img;
	}

	private void initImageList() {
		if (imageList != null && imageList.size() > 0) {
			for (int i = 0; i < imageList.size(); i++) {
				CustImageView img = imageList.get(i);
				// A non-empty `serverId` builds a server URL from that id; otherwise the local
				// `filePath` is loaded.
				if (StringUtil.stringNotNull(img.serverId)) {
					views.add(createImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
							+ img.serverId, false));
				} else {
					views.add(createImage(img.filePath, true));
				}
			}
			setTextView(R.id.txtTemp, "1 / " + imageList.size());
		} else {
			setTextView(R.id.txtTemp, "0 / 0");
		}

		// Takes the first entry matching `currentImage`. For entries [A with server id 7, B with
		// file /x] and a `currentImage` with file /x, A fails both tests and `startIndex` becomes
		// 1.
		if (imageList != null && imageList.size() > 0) {
			for (int i = 0; i < imageList.size(); i++) {
				CustImageView img = imageList.get(i);
				if (StringUtil.stringNotNull(img.serverId) && img.serverId.equals(currentImage.serverId)) {
					startIndex = i;
					break;
				} else if (StringUtil.stringNotNull(img.filePath) && img.filePath.equals(currentImage.filePath)) {
					startIndex = i;
					break;
				}
			}
		}

		// Must run before `setCurrentItem` so the pager knows the page count and can select
		// `startIndex`.
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(startIndex);
	}
}
