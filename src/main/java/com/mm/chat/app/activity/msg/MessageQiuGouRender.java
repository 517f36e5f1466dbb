/*
 * Builds one list row for a purchase-request message: price, author details, a head image taken
 * from the first listed image, up to four keyword tags, and like and comment actions. The keyword
 * string is split on "|" and each non-empty piece is inflated as its own tag view. A comment tap
 * opens a dialog and stores it, its EditText and the row's count view in fields. doComment and
 * cancel, attached to its buttons, read those fields afterwards.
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

import java.util.Map;

public class MessageQiuGouRender {

	View view;
	BaseActivity baseActivity;
	Dialog dialog;
	EditText txtContent;
	Map<String, String> map;
	TextView txtPingCount;

	/**
	 * Holds the tag views built from "keywords"; it is cleared before tags are added.
	 */
	LinearLayout contentKeyWords;
	AsyncLoader loader;

	int selectIndex = 0;

	/**
	 * Inflates one keyword tag layout and sets its text; it does not attach the tag to a parent.
	 */
	private View createTextView(String desc) {
		View line = baseActivity.getLayoutInflater().inflate(
				R.layout.public_list_render_keywords_text, null);
		baseActivity.setTextView(R.id.txtDesc, desc, line);
		return line;

	}

	public MessageQiuGouRender(BaseActivity activity, Map<String, String> data) {
		this.map = data;
		baseActivity = activity;
		this.loader = new AsyncLoader(baseActivity,
				R.drawable.default_image_01, false);

		view = baseActivity.getLayoutInflater().inflate(
				R.layout.app_message_list_qiugou_render, null);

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
		baseActivity.setTextView(R.id.txtPrice, map.get("price") + "元", view);

		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
		this.contentKeyWords = (LinearLayout) view
				.findViewById(R.id.contentKeyWords);

		// A missing "images" key makes split throw, and the empty catch leaves imgHead as
		// inflated; otherwise only the first id is loaded, e.g. "7,8" loads 7.
		try {
			String[] images = map.get("images").split(",");

			this.loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + images[0] , imgHead);
		} catch (Exception e) {
		}

		this.contentKeyWords.removeAllViews();
		try {
			// The pipe is escaped because split takes a regex, where a bare "|" would split
			// between every character.
			String[] keywords = map.get("keywords").split("\\|");
			for (int i = 0; i < keywords.length; i++) {
				// Empty pieces produce no tag, e.g. "a||b" gives tags a and b only.
				if (StringUtil.stringNotNull(keywords[i])) {
					View txt = this.createTextView(keywords[i]);
					this.contentKeyWords.addView(txt);
					// The cap counts the tags shown, so at most four are added.
					if (this.contentKeyWords.getChildCount() == 4)
						break;
				}
			}
		} catch (Exception e) {
		}

		view.findViewById(R.id.contentZan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The like call passes no dialog and no text, just this row's like-count
						// view.
						ZanTask task = new ZanTask(
								MessageQiuGouRender.this.baseActivity, null,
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
						// Each tap overwrites the stored dialog, EditText and count view, so the
						// buttons always act on the latest dialog.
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
										MessageQiuGouRender.this.doComment(v);
									}
								});
						viewComment.findViewById(R.id.btnCancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										MessageQiuGouRender.this.cancel(v);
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

		// The thumbnail strip is always emptied and hidden for this row type.
		LinearLayout contentImage = (LinearLayout) view
				.findViewById(R.id.contentImage);
		contentImage.removeAllViews();
		contentImage.setVisibility(View.GONE);

	}

	/**
	 * Clearing the field after dismissal leaves the next comment tap to store a new dialog.
	 */
	public void cancel(View view) {
		dialog.dismiss();
		dialog = null;
	}

	/**
	 * Text that StringUtil.stringNotNull rejects only triggers a tip, and the dialog stays open;
	 * accepted text is sent through ZanTask with the dialog and count view, keyed by "id".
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
