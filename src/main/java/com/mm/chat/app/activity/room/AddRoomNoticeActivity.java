/*
 * Lets a user type a notice for the room whose id arrives as the "roomId" intent extra and posts
 * it to the server. onCreate builds the form and raises the keyboard after a short delay. submit
 * rejects empty text, then runs SubmitTask, which posts content and roomId and reduces the reply
 * to "success" or a message. On success the screen hands RESULT_CODE_ADD_SUCCESS back to its
 * caller and closes.
 */
package com.mm.chat.app.activity.room;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class AddRoomNoticeActivity extends BaseActivity {

	/**
	 * Result code set just before finishing after a successful post, so the starting activity can
	 * tell this outcome from others.
	 */
	public static final int RESULT_CODE_ADD_SUCCESS = 1000051;
	
	EditText txtDesc;
	
	String roomId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			setContentView(R.layout.room_notice_add);
			txtDesc = (EditText) findViewById(R.id.txtDesc);
			roomId = getIntent().getStringExtra("roomId");
			// The Handler is created on the main thread during onCreate, so showInput runs there
			// 500 ms later, after the layout has been set.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					showInput(txtDesc);
				}
			}.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	public void submit(View view) {
		if (!StringUtil.stringNotNull(txtDesc.getText().toString())) {
			showTip("请输入公告内容");
			return;
		}
		SubmitTask task = new SubmitTask();
		showWaitTranslate("正在添加公告信息...", task);
		task.execute();
	}
	
	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			String result;
			try {
				Map<String , String> map = new HashMap<String, String>();
				map.put("content", txtDesc.getText().toString());
				map.put("roomId", roomId);
				String json = HttpUtil.doPost(AddRoomNoticeActivity.this, "roomNotice.do?method=doAdd", map);
				ActionResult ar = ToolUtil.parseResult(json);
				// Collapses the reply to the sentinel "success" or the server's message;
				// onPostExecute compares against that exact string, and exceptions become a fixed
				// failure tip instead.
				result = ar.isSuccess() ? "success" : ar.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				result = "添加公告失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("添加公告成功");
				hideInput(txtDesc);
				// The result is set and the screen finished 500 ms after the success tip and
				// keyboard hide, not at once.
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						setResult(RESULT_CODE_ADD_SUCCESS);
						finish();
					}
				}.sendEmptyMessageDelayed(0, 500);
			} else {
				showTip(result);
			}
		}
	}
}
