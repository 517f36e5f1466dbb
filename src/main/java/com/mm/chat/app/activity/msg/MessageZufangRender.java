/*
 * Builds one list row from a message map: the constructor inflates its row layout, copies fixed
 * map keys into text views, loads the first listed image into imgHead, adds keyword labels, hides
 * the image strip and wires the like and comment controls, and getView returns the row. Opening
 * the comment dialog stores its input box, the row's count label and the Dialog in fields that
 * doComment and cancel read, so both need that dialog opened first.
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

public class MessageZufangRender {

	BaseActivity baseActivity;
	View view;
	Map<String, String> map;

	AsyncLoader loader;

	LinearLayout contentKeyWords;

	/**
	 * Inflates a keyword label with no parent; the caller adds it to contentKeyWords.
	 */
	private View createTextView(String text) {
		View v = baseActivity.getLayoutInflater().inflate(
				R.layout.public_list_render_keywords_text, null);
		baseActivity.setTextView(R.id.txtDesc, text, v);
		return v;
	}

	public MessageZufangRender(BaseActivity baseActivity,
			Map<String, String> map) {
		this.map = map;
		this.baseActivity = baseActivity;

		// 异步图片加载器
		loader = new AsyncLoader(this.baseActivity,
				R.drawable.default_image_01,false);

		view = baseActivity.getLayoutInflater().inflate(
				R.layout.app_message_list_zufang_render, null);

		// Each id is looked up inside this row, so the row layout must contain every id set below.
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
		// Unlike the plain price in the other renders, this row appends a fixed suffix to the
		// price value by string concatenation.
		baseActivity.setTextView(R.id.txtPrice,
				map.get("price")+"元", view);
		
		// imgHead
		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
		
		contentKeyWords = (LinearLayout) view
				.findViewById(R.id.contentKeyWords);
		
		// Only the first comma-separated id is requested, e.g. images "5,8" loads id 5; a missing
		// images key throws inside this try and imgHead keeps its inflated state.
		try {
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
					+ map.get(("images")).split(",")[0], imgHead);
		} catch (Exception ex) {

		}

		contentKeyWords.removeAllViews();
		try {
			// The bar is escaped since split takes a regex; "a||b|c|d|e" yields a, an empty entry,
			// b, c, d and e, the empty entry goes to the stringNotNull check, and e is cut by the
			// four-label limit.
			String[] keywords = map.get("keywords").split("\\|");

			for (int i = 0; i < keywords.length; i++) {
				if (StringUtil.stringNotNull(keywords[i])) {
					View keywordView = createTextView(keywords[i]);
					contentKeyWords.addView(keywordView);
					// The check counts shown keywords, so at most four are added.
					if (contentKeyWords.getChildCount() == 4) {
						break;
					}
				}
			}
		} catch (Exception ex) {

		}

		// Each tap builds a new ZanTask with a null dialog and null text, passing this row's
		// txtZanCount label, and runs it with the message id.
		view.findViewById(R.id.contentZan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 点赞
						ZanTask zanTask = new ZanTask(
								MessageZufangRender.this.baseActivity, null,
								(TextView) view.findViewById(R.id.txtZanCount),
								null);

						zanTask.execute(MessageZufangRender.this.map.get("id"));
					}
				});

		baseActivity.setTextView(R.id.txtLocation, map.get("areaDesc"), view);

		view.findViewById(R.id.contentPing).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 弹出评论框
						View viewComment = baseActivity.getLayoutInflater()
								.inflate(R.layout.task_info_comment_dialog,
										null);

						// Kept in fields because doComment runs later from the confirm button and
						// reads them there.
						txtContent = (EditText) viewComment
								.findViewById(R.id.txtContent);
						txtPingCount = (TextView) view
								.findViewById(R.id.txtPingCount);

						// 确定事件
						viewComment.findViewById(R.id.btnConfirm)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// 留言
										doComment(v);
									}
								});

						// 取消事件
						viewComment.findViewById(R.id.btnCancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// 取消操作
										cancel(v);
									}
								});

						// Stored after both buttons are wired; cancel dismisses this Dialog and
						// doComment hands it to ZanTask.
						dialog = baseActivity.showDialog(viewComment);
					}
				});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		
		// 不显示图片
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.contentImage);
		ll.removeAllViews();
		ll.setVisibility(View.GONE);
	}
	
	/**
	 * Clearing the field after dismissing leaves the next contentPing click to store a fresh
	 * dialog.
	 */
	public void cancel(View view) {
		dialog.dismiss();
		dialog = null;
	}
	
	public View getView() {
		return view;
	}

	int selectIndex = 0;

	Dialog dialog;
	EditText txtContent;
	TextView txtPingCount;

	public void doComment(View view) {
		String content = txtContent.getText().toString();

		// Text rejected by stringNotNull only shows a tip and does not dismiss the dialog;
		// otherwise the dialog, count label and text go to a new ZanTask run with the message id.
		if (!StringUtil.stringNotNull(content)) {
			baseActivity.showTip("请输入评论内容");
			return;
		}

		// 提交评论
		ZanTask zanTask = new ZanTask(baseActivity, dialog, txtPingCount,
				txtContent.getText().toString());
		zanTask.execute(map.get("id"));
	}
}
