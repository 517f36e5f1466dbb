/*
 * Lists the messages the current user has released and lets them delete one. onCreate sets up a
 * SimpleAdapter whose getView picks a render class by the map's type value and turns the row into
 * a delete row, then starts DataTask1, which posts to findMyRelease, adds display strings to each
 * map and swaps them into dataList. The delete button asks for confirmation and runs DeleteTask
 * with the message id; a successful delete runs DataTask1 again. Tapping a row opens
 * MessageInfoActivity with the row's map as extras.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgActivity extends BaseActivity {

	ListView listView;

	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;

	LoadAndResultView loadAndResultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkCreate returns true, onCreate stops here, before any layout, adapter or task
		// is set up.
		if (checkCreate())
			return;

		setContentView(R.layout.msg_my_list);

		setTextView(R.id.txtTitle, "我发布的信息");

		listView = (ListView) findViewById(R.id.listView);
		// The empty from and to arrays mean SimpleAdapter binds nothing itself; getView ignores
		// convertView and builds a fresh render for every row.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.app_message_list_render, new String[] {},
				new int[] {}) {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {

				final Map<String, String> map = dataList.get(position);
				View view;

				// Types "1", "2" and any value not listed below fall to MessageNormalRender; "4"
				// and "5" share one render.
				if (map.get("type").equals("1") || map.get("type").equals("2")) {
					// 普通的消息
					MessageNormalRender render = new MessageNormalRender(
							MyMsgActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("3")) {
					// 二手 的消息
					MessageErShouRender render = new MessageErShouRender(
							MyMsgActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("4")
						|| map.get("type").equals("5")) {
					// 求购 的消息
					MessageQiuGouRender render = new MessageQiuGouRender(
							MyMsgActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("6")) {
					// 交友的消息
					MessageJiaoyouRender render = new MessageJiaoyouRender(
							MyMsgActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("7")) {
					// 招聘的消息
					MessageZhaopinRender render = new MessageZhaopinRender(
							MyMsgActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("8")) {
					// 求职的消息
					MessageQiuzhiRender render = new MessageQiuzhiRender(
							MyMsgActivity.this, map);
					view = render.getView();

				} else if (map.get("type").equals("9")) {
					// 租房的消息
					MessageZufangRender render = new MessageZufangRender(
							MyMsgActivity.this, map);
					view = render.getView();

				} else {
					MessageNormalRender render = new MessageNormalRender(
							MyMsgActivity.this, map);
					view = render.getView();
				}

				
				// Every render layout must hold contentDelete, contentPing and contentZan, since
				// the findViewById results are used directly; here delete is shown and the like
				// and comment controls are hidden.
				view.findViewById(R.id.contentDelete).setVisibility(View.VISIBLE);
				view.findViewById(R.id.contentPing).setVisibility(View.GONE);
				view.findViewById(R.id.contentZan).setVisibility(View.GONE);

				// 删除信息
				view.findViewById(R.id.contentDelete).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDialog("提示", "确定要删除此条信息吗？",
										new onDialogClick() {
											@Override
											public void onClick() {
												// The task is handed to showWaitTranslate before
												// execute, and DeleteTask.onPostExecute calls
												// hideWait before anything else.
												DeleteTask deleteTask = new DeleteTask(
														map.get("id"));
												showWaitTranslate(
														"正在删除信息...",
														deleteTask);
												deleteTask.execute();
											}
										});
							}
						});

				view.setClickable(true);
				// This replaces any click listener the render set on its row view.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 查看信息详情
						toMsgInfo(map);
					}
				});

				return view;
			}
		};
		listView.setAdapter(adapter);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载动态信息...", listView);

		DataTask1 dataTask = new DataTask1();
		loadAndResultView.showAndStart();
		dataTask.execute();

	}

	private void toMsgInfo(Map<String, String> map) {
		Intent intent = new Intent(MyMsgActivity.this, MessageInfoActivity.class);
		
		// Every key is copied as a String extra, including createDateStr, pingCountStr and
		// zanCountStr added by DataTask1.
		for(String key : map.keySet()) {
			String value = map.get(key);
			intent.putExtra(key, value);
		}
		
		startActivity(intent);
	}

	class DataTask1 extends AsyncTask {
		/**
		 * Filled in the background step; dataList itself is changed only in onPostExecute.
		 */
		List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();

		@Override
		public String doInBackground(String... params) {

			try {

				Map<String, String> p = new HashMap<String, String>();

				String result = HttpUtil.doPost(MyMsgActivity.this,
						"msgInfo.do?method=findMyRelease", p);

				ActionResult actionResult = ToolUtil.parseResult(result);

				if (actionResult.isSuccess()) {

					// 格式化发布时间
					for (Map<String, String> map : actionResult.getResultList()) {
						// Adds the three display keys the renders read, e.g. pingCount 3 becomes
						// 评论(3) and zanCount 5 becomes 赞(5).
						String dataStr = ToolUtil.timeToStr(map
								.get("createDate"), "yyyy-MM-dd HH:mm:ss");
						map.put("createDateStr", dataStr);
						map.put("pingCountStr",
								"评论(" + map.get("pingCount") + ")");
						map.put("zanCountStr", "赞(" + map.get("zanCount") + ")");
					}

					loaded.addAll(actionResult.getResultList());

					// The result is "success", "error" after an exception, or otherwise the
					// server's message; onPostExecute branches on these three cases.
					return "success";
				} else {
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// The list is cleared whatever the outcome, so any failure leaves it empty.
			dataList.clear();
			dataList.addAll(loaded);
			adapter.notifyDataSetChanged();

			if (result.equals("success")) {
				// An empty result shows the none-result text.
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("您还没有动态信息哦~");
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载已发布动态信息失败！");
			} else {
				// A server failure message is shown as a tip instead of the none-result text.
				showTip(result);
			}
		}
	}

	class DeleteTask extends AsyncTask {

		String msgId = "";

		public DeleteTask(String msgId) {
			this.msgId = msgId;
		}

		@Override
		public String doInBackground(String... params) {

			try {

				Map<String, String> p = new HashMap<String, String>();
				p.put("msgId", msgId);

				String result = HttpUtil.doPost(MyMsgActivity.this,
						"msgInfo.do?method=deleteMsg", p);

				ActionResult actionResult = ToolUtil.parseResult(result);

				if (actionResult.isSuccess()) {
					return "success";
				} else {
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This fixed string reaches onPostExecute and is shown as a tip like a server
				// message.
				return "删除异常";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();

			if (result.equals("success")) {
				showTip("删除成功");
				
				// A new DataTask1 is created because each instance keeps its own loaded list,
				// which is copied into dataList when it finishes.
				DataTask1 dataTask = new DataTask1();
				
				loadAndResultView.showAndStart();
				dataTask.execute();
			} else {
				// 异常情况下
				showTip(result);
			}
		}
	}
}
