/*
 * Builds one list row for a message map and wires its actions. The constructor does all the work.
 * It fills the text fields and a price with a currency suffix. It loads the first id in "images"
 * as the picture, adds up to four keyword chips and attaches ZanTask to the zan and ping areas.
 * Tapping ping opens a comment dialog and stores it, its input and the count label in fields.
 * doComment and cancel read those fields, so they only work after that tap. getView returns the
 * finished row.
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

public class MessageErShouRender {

	BaseActivity baseActivity;
	Map<String, String> map;
	View view;
	LinearLayout contentKeyWords;
	AsyncLoader loader;
	/**
	 * Set when the ping area is tapped and cleared by cancel; cancel assumes the dialog is open.
	 */
	Dialog dialog;
	int selectIndex = 0;
	EditText txtContent;
	TextView txtPingCount;

	public MessageErShouRender(BaseActivity activity, Map<String, String> m) {
		this.map = m;
		baseActivity = activity;
		this.loader = new AsyncLoader(baseActivity, R.drawable.default_image_01, false);
		view = baseActivity.getLayoutInflater().inflate(R.layout.app_message_list_ershou_render, null);
		baseActivity.setTextView(R.id.txtContent, map.get("msg"), view);
		baseActivity.setTextView(R.id.txtNickName, map.get("createUserName"), view);
		baseActivity.setTextView(R.id.txtLevel, map.get("createUserLevel"), view);
		baseActivity.setTextView(R.id.txtCreateDateStr, map.get("createDateStr"), view);

		baseActivity.setTextView(R.id.txtZanCount, map.get("zanCountStr"), view);
		baseActivity.setTextView(R.id.txtPingCount, map.get("pingCountStr"), view);

		baseActivity.setTextView(R.id.txtPrice, map.get("price") + "元", view);

		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
		contentKeyWords = (LinearLayout) view.findViewById(R.id.contentKeyWords);

		String headImage = "";
		try {
			// Only the first id of the comma-separated "images" value is used, so "12,34" loads
			// image 12; if the key is missing, split throws, the catch ignores it, and the loader
			// is never asked for an image.
			String imageUrl = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=";
			headImage = imageUrl + map.get("images").split(",")[0];

			loader.displayImage(headImage,imgHead);

		} catch (Exception ex) {

		}

		contentKeyWords.removeAllViews();
		// A missing "keywords" key throws in split, the catch ignores it, and the row then has no
		// chips.
		try {
			// The pattern escapes '|' because split takes a regex. Empty segments are skipped, and
			// the loop stops once four segments are shown. For example, "a|b|c|d|e"
			// shows a–d.
			String dataText[] = map.get("keywords").split("\\|");
			for (int i = 0; i < dataText.length; i++) {
				if (StringUtil.stringNotNull(dataText[i])) {
					View textView = createTextView(dataText[i]);
					contentKeyWords.addView(textView);
					if (contentKeyWords.getChildCount() == 4) {
						break;
					}
				}
			}

		} catch (Exception ex) {

		}

		view.findViewById(R.id.contentZan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zan uses the same task class with null dialog and null content, updating only
				// the zan count label for this message's id.
				ZanTask task = new ZanTask(baseActivity, null, (TextView) view.findViewById(R.id.txtZanCount), null);
				task.execute(map.get("id"));
			}
		});

		baseActivity.setTextView(R.id.txtLocation, map.get("areaDesc"), view);

		view.findViewById(R.id.contentPing).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View viewDialog = baseActivity.getLayoutInflater().inflate(R.layout.task_info_comment_dialog, null);
				txtContent = (EditText) viewDialog.findViewById(R.id.txtContent);
				// The count label comes from the row, not the dialog, so a posted comment can
				// update the row's count.
				txtPingCount = (TextView) view.findViewById(R.id.txtPingCount);

				viewDialog.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doComment(v);
					}
				});
				viewDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel(v);
					}
				});
				// The dialog is kept so cancel can dismiss it and doComment can hand it to
				// ZanTask.
				dialog = baseActivity.showDialog(viewDialog);
			}
		});

		// The listener does nothing, but setting it makes the row view clickable.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// The picture strip is emptied and hidden, so the head image is the only picture this row
		// shows.
		LinearLayout contentImage = (LinearLayout) view.findViewById(R.id.contentImage);
		contentImage.removeAllViews();
		contentImage.setVisibility(View.GONE);
	}

	public void cancel(View v) {
		dialog.dismiss();
		dialog = null;
	}

	public void doComment(View v) {
		// When StringUtil.stringNotNull rejects the text, only a tip is shown; no request is sent
		// and the dialog stays open.
		if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
			baseActivity.showTip("请输入评论内容");
			return;
		}

		// The task receives the dialog, the row's count label and the comment text, plus this
		// message's id as its argument.
		ZanTask task = new ZanTask(baseActivity, dialog, txtPingCount, txtContent.getText().toString());
		task.execute(map.get("id"));

	}

	/**
	 * Each chip is a freshly inflated view whose txtDesc shows the keyword.
	 */
	private View createTextView(String keyWords) {
		View view2 = baseActivity.getLayoutInflater().inflate(R.layout.public_list_render_keywords_text, null);
		baseActivity.setTextView(R.id.txtDesc, keyWords, view2);
		return view2;
	}

	public View getView() {
		return view;
	}
}
