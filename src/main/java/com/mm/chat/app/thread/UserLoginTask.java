/*
 * Logs in with a phone and password and reports the outcome. doInBackground posts doLogin, and on
 * success remembers the phone and password through DataUtil. It then fetches and caches the
 * current user info and returns "success" even if that second call fails. onPostExecute turns the
 * result string into a new ActionResult. On success it broadcasts "action.login.complete"; on
 * failure it shows a tip. It then calls the listener.
 */
package com.mm.chat.app.thread;

import android.content.Intent;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UserLoginTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;
	String phone = null;
	String loginPwd = null;

	public static interface OnLoginListener {
		void onComplete(ActionResult actionResult);
	}

	OnLoginListener onLoginListener;

	public UserLoginTask(BaseActivity baseActivity, String phone, String loginPwd, OnLoginListener onLoginListener) {
		super();
		this.baseActivity = baseActivity;
		this.onLoginListener = onLoginListener;
		this.loginPwd = loginPwd;
		this.phone = phone;
	}

	@Override
	public String doInBackground(String[] arg) {
		String result = "error";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("loginPwd", loginPwd);
			params.put("phone", phone);
			String resultJSON = HttpUtil.doPost(baseActivity, "userInfo.do?method=doLogin", params);
			ActionResult actionResult = ToolUtil.parseResult(resultJSON);
			if (actionResult.isSuccess()) {
				DataUtil.putString(baseActivity, SysConstant.rememberPhoneKey, phone);
				DataUtil.putString(baseActivity, SysConstant.rememberLoginPwdKey, loginPwd);
				// Reuses params, which HttpUtil.doPost has already filled with sessionId and "ad",
				// so this second request also carries phone and loginPwd.
				ActionResult userActionResult = ToolUtil.parseResult(HttpUtil.doPost(baseActivity, "index.do?method=getCurrentUserInfo", params));
				// A failed profile fetch is not reported: login still counts as successful, and
				// onPostExecute sets isLogin regardless.
				if (userActionResult.isSuccess()) {
					SysConstant.isLogin = true;
					DataUtil.putString(baseActivity, "userInfoJSON", userActionResult.getMessage());
				}
				result="success";
			} else {
				result = actionResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The literal "error" is kept apart from server messages so onPostExecute can show a
			// generic login-failed tip instead of raw text.
			result="error";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		baseActivity.hideWait();
		// Built fresh here, so the listener never sees the server's ActionResult; on the "error"
		// path its message is just the string "error".
		ActionResult actionResult = new ActionResult();
		if (result.equals("success")) {
			SysConstant.isLogin = true;
			Intent broadcast = new Intent("action.login.complete");
			baseActivity.sendBroadcast(broadcast);
			actionResult.setSuccess(true);
		} else if (result.equals("error")) {
			actionResult.setSuccess(false);
			actionResult.setMessage(result);
			baseActivity.showTip("登录失败");
		} else {
			actionResult.setSuccess(false);
			actionResult.setMessage(result);
			baseActivity.showTip(actionResult.getMessage());
		}
		if (this.onLoginListener != null) {
			this.onLoginListener.onComplete(actionResult);
		}
	}
}
