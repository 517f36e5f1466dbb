/*
 * Builds one list row from a message map and wires its like and comment actions. The constructor
 * inflates the row layout and copies text fields from the map into it. It also sends the first
 * image id to an AsyncLoader for the head view, then hides the image strip. Tapping the comment
 * area opens a dialog and stores the dialog, its EditText and the row's count view in fields.
 * doComment and cancel read those fields, so they only work after that tap has run.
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

public class MessageJiaoyouRender {

	View view;
	BaseActivity baseActivity;
	Dialog dialog;
	EditText txtContent;
	Map<String, String> map;
	TextView txtPingCount;

	AsyncLoader loader;

	int selectIndex = 0;

	private View createTextView(String desc) {
		View line = baseActivity.getLayoutInflater().inflate(
				R.layout.public_list_render_keywords_text, null);
		baseActivity.setTextView(R.id.txtDesc, desc, line);
		return line;

	}

	/**
	 * All display text is read from the map once, here; afterwards the map is only read for "id"
	 * on each like or comment click.
	 */
	public MessageJiaoyouRender(BaseActivity activity, Map<String, String> data) {
		this.map = data;
		baseActivity = activity;
		this.loader = new AsyncLoader(baseActivity,
				R.drawable.default_image_01, false);

		view = baseActivity.getLayoutInflater().inflate(
				R.layout.app_message_list_jiaoyou_render, null);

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
		// The sex and age are joined by three spaces with the age suffix appended, e.g. "男" and
		// "25" give "男   25岁".
		baseActivity.setTextView(R.id.txtDesc,
				map.get("createUserSex") + "   " + map.get("createUserAge")
						+ "岁", view);

		// Keywords are shown as one plain string here, with no splitting into separate tags.
		baseActivity.setTextView(R.id.txtKeywords, map.get("keywords"), view);

		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
		// If "images" is absent, split throws and the empty catch leaves imgHead as inflated with
		// no load started; otherwise only the first comma-separated id is used, so "12,34" loads
		// id 12.
		try {
			String[] images = map.get("images").split(",");

			this.loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + images[0] , imgHead);

		} catch (Exception e) {
		}

		view.findViewById(R.id.contentZan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The like path passes no dialog and no text, only the row's like-count
						// view; the comment path reuses ZanTask with those filled in.
						ZanTask task = new ZanTask(
								MessageJiaoyouRender.this.baseActivity, null,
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
						// Each tap inflates a new dialog and overwrites txtContent, txtPingCount
						// and dialog, so doComment and cancel always act on the most recent
						// dialog.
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
										MessageJiaoyouRender.this.doComment(v);
									}
								});
						viewComment.findViewById(R.id.btnCancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										MessageJiaoyouRender.this.cancel(v);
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

		// This row shows no thumbnail strip; the first image goes to the head view instead.
		LinearLayout contentImage = (LinearLayout) view
				.findViewById(R.id.contentImage);
		contentImage.removeAllViews();
		contentImage.setVisibility(View.GONE);

	}

	/**
	 * Clearing the reference after dismissing makes the next comment tap create and store a fresh
	 * dialog.
	 */
	public void cancel(View view) {
		dialog.dismiss();
		dialog = null;
	}

	/**
	 * When StringUtil.stringNotNull rejects the typed text, only a tip is shown and the dialog
	 * stays open; otherwise the dialog, count view and text are passed to ZanTask, keyed by the
	 * message "id".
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
