/*
 * Fetches the current user's profile from the server and caches it. doInBackground posts
 * getCurrentUserInfo with an empty map, which HttpUtil fills with the session id. On success it
 * sets SysConstant.isLogin and stores the returned JSON under "userInfoJSON". onPostExecute hides
 * the wait indicator and hands the parsed ActionResult to the listener.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class RefreshUserTask extends AsyncTask implements IResultCode {
	BaseActivity baseActivity;
	private OnRefreshListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute; it stays null if an exception occurred
	 * before the assignment, so listeners must handle null.
	 */
	ActionResult actionResult;

	public static interface OnRefreshListener {

		public void onComplete(ActionResult actionResult);
	}

	public RefreshUserTask(BaseActivity ctx, OnRefreshListener listener) {
		super();
		this.baseActivity = ctx;
		this.listener = listener;
	}

	@Override
	public String doInBackground(String[] params) {
		String result = "error";
		try {
			Map<String, String> params1 = new HashMap<String, String>();
			String resultJSON = HttpUtil.doPost(baseActivity, "index.do?method=getCurrentUserInfo", params1);
			actionResult = ToolUtil.parseResult(resultJSON);
			if (actionResult.isSuccess()) {
				SysConstant.isLogin=true;
				DataUtil.putString(baseActivity, "userInfoJSON", actionResult.getMessage());
				result = "success";
			} else {
				result = "登录成功，但获取用户信息失败！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "更新用户信息失败";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		baseActivity.hideWait();
		if (this.listener != null) {
			// The listener receives the raw ActionResult, not the result string, so the failure
			// texts built in doInBackground never reach it.
			this.listener.onComplete(actionResult);
		}
	}
}
