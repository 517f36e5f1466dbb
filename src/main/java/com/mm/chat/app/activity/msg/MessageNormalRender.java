/*
 * Builds one list row for a plain message: text fields, the author's head image, up to four image
 * thumbnails, and like and comment actions. Two AsyncLoaders are kept, one with a user-head
 * placeholder for the avatar and one for thumbnails. A comment tap creates a dialog and stores it,
 * with its EditText and the row's count view, in fields. doComment and cancel, called from the
 * dialog's buttons, depend on those fields being set.
 */
package com.mm.chat.app.activity.msg;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.thread.ZanTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.Map;

public class MessageNormalRender {

	View view;
	BaseActivity baseActivity;
	Dialog dialog;
	EditText txtContent;
	Map<String, String> map;
	TextView txtPingCount;

	AsyncLoader loader;
	AsyncLoader userLoader;

	int selectIndex = 0;

	/**
	 * Everything shown is read from data during construction; later, clicks read only "id" from
	 * the map.
	 */
	public MessageNormalRender(BaseActivity activity, Map<String, String> data) {
		this.map = data;
		baseActivity = activity;
		this.loader = new AsyncLoader(baseActivity,
				R.drawable.default_image_01, false);

		this.userLoader = new AsyncLoader(baseActivity,
				R.drawable.user_head_normal, true);

		view = baseActivity.getLayoutInflater().inflate(
				R.layout.app_message_list_render, null);

		baseActivity.setTextView(R.id.txtContent, map.get("msg"), view);
		baseActivity.setTextView(R.id.txtNickName, map.get("createUserName"),
				view);
		baseActivity.setTextView(R.id.txtLevel, map.get("createUserLevel"),
				view);

		baseActivity.setTextView(R.id.txtCreateDateStr,
				map.get("createDateStr"), view);
		baseActivity.setTextView(R.id.txtZanCount, map.get("zanCountStr"), view);
		baseActivity.setTextView(R.id.txtPingCount, map.get("pingCountStr"),
				view);

		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
		// The avatar id comes from "createUserHead", not from "images", and is loaded through
		// userLoader so its placeholder differs from the thumbnails'.
		this.userLoader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("createUserHead") , imgHead);

		view.findViewById(R.id.contentZan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Liking passes no dialog and no text, only the like-count view of this
						// row.
						ZanTask task = new ZanTask(
								MessageNormalRender.this.baseActivity, null,
								(TextView) view.findViewById(R.id.txtZanCount),
								null);
						task.execute(map.get("id"));
					}
				});

		baseActivity.setTextView(R.id.txtLocation, map.get("areaDesc"), view);

		view.findViewById(R.id.contentPing).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap replaces the stored dialog, EditText and count view, so the
						// confirm and cancel buttons act on the newest dialog.
						View viewComment = baseActivity.getLayoutInflater()
								.inflate(R.layout.task_info_comment_dialog,
										null);
						txtContent = ((EditText) viewComment
								.findViewById(R.id.txtContent));

						txtPingCount = ((TextView) view
								.findViewById(R.id.txtPingCount));

						viewComment.findViewById(R.id.btnConfirm)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										MessageNormalRender.this.doComment(v);
									}
								});
						viewComment.findViewById(R.id.btnCancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										MessageNormalRender.this.cancel(v);
									}
								});

						dialog = baseActivity.showDialog(viewComment);
					}
				});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		LinearLayout contentImage = (LinearLayout) view
				.findViewById(R.id.contentImage);

		// The strip is shown only when StringUtil.stringNotNull accepts "images"; otherwise it is
		// emptied and hidden.
		if (StringUtil.stringNotNull(map.get("images"))) {
			contentImage.setVisibility(View.VISIBLE);
			contentImage.removeAllViews();

			// Each thumbnail is a 60dp square with a 10dp right margin, converted to pixels for
			// this device.
			int m = ToolUtil.dip2px(baseActivity, 10);
			int w = ToolUtil.dip2px(baseActivity, 60);
			String[] images = map.get("images").split(",");
			for (int i = 0; i < images.length; i++) {
				ImageView img = new ImageView(baseActivity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						w, w);
				params.rightMargin = m;
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setLayoutParams(params);
				this.loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + images[i], img);
				contentImage.addView(img);
				// The break runs after the image at index 3 is added, so at most four thumbnails
				// appear; "a,b,c,d,e" shows a to d and drops e.
				if (i == 3)
					break;
			}

		} else {
			contentImage.removeAllViews();
			contentImage.setVisibility(View.GONE);
		}

	}

	/**
	 * The dialog reference is cleared after dismissal, so a later comment tap must create a new
	 * one.
	 */
	public void cancel(View view) {
		dialog.dismiss();
		dialog = null;
	}

	/**
	 * Blank text, as judged by StringUtil.stringNotNull, only shows a tip and leaves the dialog
	 * open; otherwise ZanTask gets the dialog, count view and text, and runs with the message
	 * "id".
	 */
	public void doComment(View view) {

		if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
			baseActivity.showTip("请输入评论内容");
		} else {
			ZanTask task = new ZanTask(baseActivity, dialog, txtPingCount,
					txtContent.getText().toString());
			task.execute(map.get("id"));

		}
	}

	public View getView() {
		return view;
	}
}
