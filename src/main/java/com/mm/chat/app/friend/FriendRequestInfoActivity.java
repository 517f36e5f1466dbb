/*
 * Shows one incoming friend request and lets the user accept or refuse it. onCreate runs DataTask,
 * which posts the "id" intent extra to the server and copies the returned fields into the shared
 * user map; initView then renders that map. The tongyi and jujue handlers run AddFriendTask with
 * status "1" or "2", and on success the activity sets RESULT_CODE_DEAL_OK and finishes.
 */
package com.mm.chat.app.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/*
 * 好友添加请求页面
 */
public class FriendRequestInfoActivity extends BaseActivity {
	/**
	 * Result code returned to the starting activity after a request is accepted or refused
	 * successfully.
	 */
	public static final int RESULT_CODE_DEAL_OK = 100030;

	AsyncLoader loader;
	/**
	 * Filled once by DataTask and read by initView and AddFriendTask; until the load succeeds it
	 * stays empty.
	 */
	Map<String, String> user = new HashMap<String, String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkCreate reports true, onCreate returns before setting the layout or starting
		// the load.
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.friend_request_info);
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		DataTask task = new DataTask();
		// The wait message is registered with the task before execute, and onPostExecute calls
		// hideWait to dismiss it.
		showWaitTranslate("正在加载请求信息...", task);
		task.execute();
	}

	private void initView() {
		// user is never null here, so an empty map, as after a failed load, is what selects the
		// error panel.
		if (user != null && user.size() > 0) {
			findViewById(R.id.contentErrorMsg).setVisibility(View.GONE);
			findViewById(R.id.content).setVisibility(View.VISIBLE);
			TextView txtAlready = (TextView) findViewById(R.id.txtAlready);
			// Status "1" means accepted and "2" refused, the same codes tongyi and jujue send; any
			// other status leaves both buttons visible.
			if (user.get("status").equals("1")) {
				txtAlready.setText("已通过请求");
				txtAlready.setVisibility(View.VISIBLE);
				findViewById(R.id.btnJujue).setVisibility(View.GONE);
				findViewById(R.id.btnTongyi).setVisibility(View.GONE);
			} else if (user.get("status").equals("2")) {
				txtAlready.setText("已拒绝请求");
				txtAlready.setVisibility(View.VISIBLE);
				findViewById(R.id.btnJujue).setVisibility(View.GONE);
				findViewById(R.id.btnTongyi).setVisibility(View.GONE);
			}
			// Sex "1" reads as female and anything else as male; for example sex "2", age "25" and
			// type "A" give "男    25岁    A".
			String s = user.get("friendSex").equals("1") ? "女" : "男";
			String desc = s + "    " + user.get("friendAge") + "岁    " + user.get("friendTypeName");
			setTextView(R.id.txtDesc, desc);
			setTextView(R.id.txtUserName, user.get("friendName"));
			ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.get("friendHeadFile"),
					imgHead);
		} else {
			findViewById(R.id.contentErrorMsg).setVisibility(View.VISIBLE);
			findViewById(R.id.content).setVisibility(View.GONE);
		}
	}

	public void tongyi(View v) {
		AddFriendTask task = new AddFriendTask();
		showWaitTranslate("正在处理请求...", task);
		task.execute("1");
	}

	public void jujue(View v) {
		AddFriendTask task = new AddFriendTask();
		showWaitTranslate("正在拒绝请求...", task);
		task.execute("2");
	}

	class AddFriendTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String s;
			try {
				Map<String, String> param = new HashMap<String, String>();
				// friendId is the requester's userId from the loaded record, so this relies on
				// DataTask having filled user.
				param.put("friendId", user.get("userId"));
				param.put("status", params[0]);
				s = HttpUtil.doPost(FriendRequestInfoActivity.this, "userFriend.do?method=addFriend", param);
				ActionResult result = ToolUtil.parseResult(s);
				if (result.isSuccess()) {
					s = "success";
				} else {
					s = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				s = "处理请求失败";
			}
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			hideWait();
			// Only the literal "success" closes the screen; any other string is a server message
			// or the failure text and is shown as a tip.
			if (s.equals("success")) {
				showTip("处理请求成功");
				setResult(RESULT_CODE_DEAL_OK);
				finish();
			} else {
				showTip(s);
			}
		}
	}

	class DataTask extends AsyncTask {
		public String doInBackground(String[] params) {
			String s;
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", getIntent().getStringExtra("id"));
				s = HttpUtil.doPost(FriendRequestInfoActivity.this, "userFriend.do?method=getById", param);
				ActionResult result = ToolUtil.parseResult(s);
				if (result.isSuccess()) {
					user.putAll(result.getMapList());
					s = "success";
				} else {
					s = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception is reported as "success" too, so initView runs and, with user still
				// empty, shows the error panel instead of a tip.
				s = "success";
			}
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			hideWait();
			if (s.equals("success")) {
				initView();
			} else {
				showTip(s);
			}
		}
	}
}
