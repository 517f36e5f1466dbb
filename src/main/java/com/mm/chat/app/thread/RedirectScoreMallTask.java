/*
 * Resolves the address of the score mall page and opens ScoreMainActivity on it. When dbredirect
 * is non-empty, doInBackground builds the URL locally and appends the current user's phone as uid
 * if a user is present. Otherwise it asks the server through the getScoreAutoLogin post. It stores
 * the URL in the url field and returns "success", or returns a message instead. onPostExecute
 * hides the wait indicator, then either starts the activity with request code 100 and installs a
 * static CreditsListener, or shows the message as a tip.
 */
package com.mm.chat.app.thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.user.score.ScoreMainActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class RedirectScoreMallTask extends AsyncTask implements IResultCode {
	BaseActivity baseActivity;
	/**
	 * When non-empty, this redirect skips the server call entirely; the constructor overwrites
	 * this default with whatever the caller passes.
	 */
	String dbredirect = "";
	String url;

	public RedirectScoreMallTask(BaseActivity baseActivity, String dbredirect) {
		super();
		this.baseActivity = baseActivity;
		this.dbredirect=dbredirect;
	}

	@Override
	public String doInBackground(String[] params) {
		String result = "error";
		try {
			if (StringUtil.stringNotNull(dbredirect)) {
				UserInfo userInfo = baseActivity.getCurrentUser();
				if(userInfo!=null){
					// Example: a dbredirect of "page?a=1" becomes "page?a=1&uid=" plus the phone;
					// the "&" joins correctly only when dbredirect already holds a query string.
					url = dbredirect+"&uid="+userInfo.getPhone();
				}else{
					url = dbredirect;
				}
				result = "success";
				return result;
			}
			Map<String, String> params1 = new HashMap<String, String>();
			String resultJSON = HttpUtil.doPost(baseActivity, "userInfo.do?method=getScoreAutoLogin", params1);
			ActionResult actionResult = ToolUtil.parseResult(resultJSON);
			// On success the message field carries the mall URL itself; on failure it carries the
			// text later shown as a tip.
			if (actionResult.isSuccess()) {
				url = actionResult.getMessage();
				result = "success";
			} else {
				result = actionResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result="获取金币商城地址失败";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		baseActivity.hideWait();
		if (result.equals("success")) {
			Intent intent = new Intent();
			intent.setClass(baseActivity, ScoreMainActivity.class);
			intent.putExtra("navColor", "#f35c4c");
			intent.putExtra("titleColor", "#ffffff");
			intent.putExtra("url", url);
			baseActivity.startActivityForResult(intent, 100);
			// This is a static field on ScoreMainActivity, so one listener is shared by every
			// instance and is replaced each time this task succeeds.
			ScoreMainActivity.creditsListener=new ScoreMainActivity.CreditsListener() {
				@Override
				public void onLocalRefresh(WebView mWebView, String url) {
				}
				@Override
				public void onLoginClick(WebView mWebView, String url,Activity mActivity) {
					// The login screen is started from the mall's activity, so the result with
					// code 100 returns there rather than to baseActivity.
					Intent intent = new Intent(baseActivity, UserLoginActivity.class);
					mActivity.startActivityForResult(intent, 100);
				}
			
				@Override
				public void onCopyCode(WebView mWebView, String text) {
					// Shows the code in a dialog whose two buttons both just close it.
					new AlertDialog.Builder(mWebView.getContext()).setTitle("复制券码").setMessage("已复制，券码为："+text).setPositiveButton("是", null).setNegativeButton("否", null).show();
				}
			
				@Override
				public void onShareClick(WebView mWebView, String url, String icon, String title, String content) {
					baseActivity.showShare(title, content, icon,url);
				}
			};
		} else {
			baseActivity.showTip(result);
		}
	}
}
