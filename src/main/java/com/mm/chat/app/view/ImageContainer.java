/*
 * Grid of image thumbnails laid out in rows of itemCount cells, plus an optional add tile. init
 * must run first: it works out how many cells fit across the screen and the gap between them, then
 * draws the add tile. Each add, remove or clear edits imageList and calls refreshImage, which
 * rebuilds every row from scratch with new CustImageView copies and then appends the add tile. A
 * tap on a thumbnail goes to OnItemClickListener.onClick with the live list. A tap on the add tile
 * goes to onAddClick unless maxSelected images are already held.
 */
package com.mm.chat.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.ImageListActivity;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ImageContainer extends LinearLayout {
	BaseActivity context;

	AsyncLoader loader;

	private OnItemClickListener onItemClickListener;

	/**
	 * Row layouts currently added, in order; refreshAddImage checks the last one's child count to
	 * place the add tile.
	 */
	List<LinearLayout> itemList = new ArrayList<LinearLayout>();

	/**
	 * Source entries; the views on screen are copies made in refreshImage, so this list is what
	 * getImageList and listeners see.
	 */
	List<CustImageView> imageList = new ArrayList<CustImageView>();

	boolean isShowAdd = false;

	int maxSelected = Integer.MAX_VALUE;

	int itemCount = 0;

	int margin = 0;

	int itemWidth = 0;

	public ImageContainer(Context context) {
		super(context);
	}

	public ImageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(BaseActivity context, int itemWidth, int maxSelected,
			boolean isShowAdd, OnItemClickListener onItemClickListener) {
		this.maxSelected = maxSelected;
		int screenWidth = ToolUtil.getScreentWidth(context);
		int fullWidth = screenWidth - ToolUtil.dip2px(context, 30);

		this.isShowAdd = isShowAdd;
		this.onItemClickListener = onItemClickListener;

		// Cells per row: screen width minus 50dp, divided by itemWidth and rounded down. Example:
		// 1080px at 3x density gives 930 / 250 = 3.
		itemCount = (screenWidth - ToolUtil.dip2px(context, 50)) / itemWidth;
		this.itemWidth = itemWidth;
		// Gap between cells: 30dp is taken off for fullWidth and again here, and the rest is split
		// over itemCount-1 gaps. Same example: (990 - 90 - 750) / 2 = 75.
		margin = (fullWidth - ToolUtil.dip2px(context, 30)
				- (itemCount * itemWidth))
				/ (itemCount - 1);

		this.context = context;
		this.loader = new AsyncLoader(context, R.drawable.default_image_01,
				false);
		// Passes the selection limit on to the activity as well.
		this.context.setMaxPhotoSelectCount(maxSelected);
		// On a first call itemList is empty, so the add tile starts its own row.
		refreshAddImage();
	}

	public void addRemoteImage(String remoteUrl, String serverId) {
		CustImageView image = new CustImageView(context);
		image.imageUrl = remoteUrl;
		image.serverId = serverId;
		imageList.add(image);
		refreshImage();
	}

	public void addRemoteImage(String title, String remoteUrl, String serverId) {
		CustImageView image = new CustImageView(context);
		image.imageUrl = remoteUrl;
		image.serverId = serverId;
		image.title = title;
		imageList.add(image);
		refreshImage();
	}

	public void addFileImage(String filePath) {
		CustImageView image = new CustImageView(context);
		image.filePath = filePath;
		imageList.add(image);
		refreshImage();
	}

	public void addFileImage(String title, String filePath) {
		CustImageView image = new CustImageView(context);
		image.filePath = filePath;
		image.title = title;
		imageList.add(image);
		refreshImage();
	}

	/**
	 * Checks each entry in order: first imageUrl, then filePath, then serverId, and removes only
	 * the first match. With no match the list is unchanged, but the grid is still rebuilt.
	 */
	public void remove(CustImageView image) {
		for (int i = 0; i < imageList.size(); i++) {
			if (StringUtil.stringNotNull(image.imageUrl)
					&& image.imageUrl.equals(imageList.get(i).imageUrl)) {
				imageList.remove(i);
				break;
			} else if (StringUtil.stringNotNull(image.filePath)
					&& image.filePath.equals(imageList.get(i).filePath)) {
				imageList.remove(i);
				break;
			} else if (StringUtil.stringNotNull(image.serverId)
					&& image.serverId.equals(imageList.get(i).serverId)) {
				imageList.remove(i);
				break;
			}
		}
		refreshImage();
	}

	public void viewImage(CustImageView imageView) {
		// ImageListActivity gets its data through static fields, so they must be set before the
		// activity starts.
		ImageListActivity.imageList = getImageList();
		ImageListActivity.currentImage = imageView;
		Intent intent = new Intent(context, ImageListActivity.class);
		context.startActivity(intent);
	}

	public List<CustImageView> getImageList() {
		// Returns the live list, not a copy, so a caller's changes appear on the next refresh.
		return imageList;
	}

	private void refreshImage() {
		// All row views and itemList are dropped first; the grid is rebuilt from nothing.
		removeAllViews();
		itemList.clear();

		// Steps by itemCount so each pass fills one row; 7 images with itemCount 3 give rows of 3,
		// 3 and 1.
		for (int i = 0; i < imageList.size(); i += itemCount) {
			LinearLayout item = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.public_image_container_render, null);
			itemList.add(item);
			addView(item);

			for (int j = 0; j < itemCount; j++) {
				CustImageView imageTemp = null;
				// Reading past the end throws and is caught, leaving imageTemp null so the row
				// ends early.
				try {
					imageTemp = imageList.get(i + j);
				} catch (Exception e) {
				}
				if (imageTemp == null) {
					break;
				}

				// Titled images get a vertical cell with a smaller square and a caption below; the
				// cell height is itemWidth + 40 to fit the text.
				if (StringUtil.stringNotNull(imageTemp.title)) {
					LinearLayout imageContent = new LinearLayout(context);
					LayoutParams params = new LayoutParams(itemWidth + margin,
							itemWidth + 40);
					imageContent.setLayoutParams(params);
					imageContent.setOrientation(VERTICAL);

					final CustImageView image = new CustImageView(context);
					// A fresh view is built for each entry and the stored entry is never attached;
					// clicks pass this copy to the listener.
					image.drawable = imageTemp.drawable;
					image.filePath = imageTemp.filePath;
					image.imageUrl = imageTemp.imageUrl;
					image.serverId = imageTemp.serverId;
					image.title = imageTemp.title;
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					LayoutParams paramsImage = new LayoutParams(itemWidth - 20,
							itemWidth - 20);
					paramsImage.rightMargin = margin;
					image.setLayoutParams(paramsImage);
					// Source priority is the remote URL, then the local file, then the drawable
					// resource id.
					if (StringUtil.stringNotNull(image.imageUrl)) {
						loader.displayImage(image.imageUrl, image);
					} else if (StringUtil.stringNotNull(image.filePath)) {
						loader.displayImageWithFile(image.filePath, image);
					} else {
						image.setImageDrawable(context.getResources()
								.getDrawable(image.drawable));
					}
					image.setClickable(true);
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClickListener.onClick(imageList,
									(CustImageView) v);
						}
					});
					imageContent.addView(image);

					TextView text = new TextView(context);
					LayoutParams paramsText = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsText.topMargin = 10;
					text.setLayoutParams(paramsText);
					text.setText(imageTemp.title);
					text.setTextColor(getResources().getColor(
							R.color.black_text));
					text.setTextSize(10);
					imageContent.addView(text);

					item.addView(imageContent);
				} else {
					final CustImageView image = new CustImageView(context);
					image.drawable = imageTemp.drawable;
					image.filePath = imageTemp.filePath;
					image.imageUrl = imageTemp.imageUrl;
					image.serverId = imageTemp.serverId;
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					LayoutParams params = new LayoutParams(itemWidth, itemWidth);
					params.rightMargin = margin;
					image.setLayoutParams(params);
					if (StringUtil.stringNotNull(image.imageUrl)) {
						loader.displayImage(image.imageUrl, image);
					} else if (StringUtil.stringNotNull(image.filePath)) {
						loader.displayImageWithFile(image.filePath, image);
					} else {
						image.setImageDrawable(context.getResources()
								.getDrawable(image.drawable));
					}
					image.setClickable(true);
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClickListener.onClick(imageList,
									(CustImageView) v);
						}
					});
					item.addView(image);
				}
			}
		}
		refreshAddImage();
	}

	private void refreshAddImage() {
		if (isShowAdd) {
			CustImageView addImage = new CustImageView(context);
			LayoutParams params = new LayoutParams(itemWidth, itemWidth);
			addImage.setLayoutParams(params);
			addImage.setImageDrawable(getResources().getDrawable(
					R.drawable.add_image));
			// The add tile goes into the last row if it has room, otherwise into a new row; with
			// no rows at all it also starts a new one.
			if (itemList.size() == 0) {
				LinearLayout item = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.public_image_container_render, null);
				itemList.add(item);
				item.addView(addImage);
				addView(item);
			} else {
				if (itemList.get(itemList.size() - 1).getChildCount() >= itemCount) {
					LinearLayout item = (LinearLayout) LayoutInflater.from(
							context).inflate(
							R.layout.public_image_container_render, null);
					itemList.add(item);
					item.addView(addImage);
					addView(item);
				} else {
					itemList.get(itemList.size() - 1).addView(addImage);
				}
			}

			addImage.setClickable(true);
			addImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The limit is checked against the size of imageList at tap time.
					if (imageList.size() >= maxSelected)
						context.showTip("最多只能选择" + maxSelected + "张图片");
					else
						onItemClickListener.onAddClick();
				}
			});
		}
	}

	public interface OnItemClickListener {
		public void onClick(List<CustImageView> imageList,
				CustImageView imageView);

		public void onAddClick();
	}

	/**
	 * Empties the list and redraws, leaving only the add tile if it is enabled.
	 */
	public void clear() {
		imageList.clear();
		refreshImage();
	}
}
