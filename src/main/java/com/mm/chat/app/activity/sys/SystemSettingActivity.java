/*
 * Hub for account and app settings. It toggles a stored message-enable flag, opens the password,
 * version check, contact, feedback and about screens, and logs out. Logout is confirmed in a
 * dialog, then LoginOutTask posts to the server. On success the task clears the stored user JSON
 * and remembered password and sets SysConstant.isLogin to false. onPostExecute then logs out of
 * EMClient on a new thread, broadcasts action.refresh.user_info and closes the screen.
 */
package com.mm.chat.app.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayPwdSetOldActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class SystemSettingActivity extends BaseActivity{
	
	ToggleButton tbCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate())return;
		setContentView(R.layout.system_setting);
		// The logout button is visible only while SysConstant.isLogin is true.
		if(SysConstant.isLogin){
			findViewById(R.id.btnLoginOut).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.btnLoginOut).setVisibility(View.GONE);
		}
		tbCheck = (ToggleButton) findViewById(R.id.tbCheck);
		// The stored flag defaults to true, meaning messages are enabled, so the toggle starts
		// unchecked when the key has never been written.
		tbCheck.setChecked(!DataUtil.getBoolean(this, "data.key.message.enable", true));
		// checked means do-not-disturb, so message notifications get disabled
		tbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) {
				if(isChecked){
					// Writes the same key that onCreate reads, so reopening the screen shows the
					// saved state.
					DataUtil.putBoolean(SystemSettingActivity.this, "data.key.message.enable", false);
					showTip("已开启免打扰模式");
				}else{
					showTip("已关闭免打扰模式");
					DataUtil.putBoolean(SystemSettingActivity.this, "data.key.message.enable", true);
				}
			}
		});
	}
	
	public void setPwd(View v){
		Intent intent = new Intent(this, PayPwdSetOldActivity.class);
		startActivity(intent);
	}
	
	public void checkVersion(View v){
		Intent intent = new Intent(this,CheckVersionActivity.class);
		startActivity(intent);
	}
	
	public void loginOut(View v){
		// Nothing happens unless the user confirms the dialog.
		showDialog("提示","确认要退出当前账号？",new onDialogClick(){
			@Override
			public void onClick() {
				LoginOutTask task = new LoginOutTask();
		    	showWaitTranslate("正在退出，请稍后...", task);
		    	task.execute();
			}
		});
	}
	
	public void toLianxiOur(View v){
		Intent intent = new Intent(this,WebViewActivity.class);
		intent.putExtra("title","联系我们");
		// The contact page is loaded from serverUrl plus contact.jsp and shown in the web view.
		intent.putExtra("url", SysConstant.serverUrl + "contact.jsp");
		startActivity(intent);
	}
	
	public void toFeedBack(View v){
		Intent intent = new Intent(this,FeedBackActivity.class);
		startActivity(intent);
	}
	
	public void toAbout(View v){
		Intent intent = new Intent(this,AboutActivity.class);
		startActivity(intent);
	}
	
	class LoginOutTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				// Posts with an empty parameter map.
				String rs = HttpUtil.doPost(SystemSettingActivity.this, "userInfo.do?method=doLoginOut", map);
				ActionResult rt = ToolUtil.parseResult(rs);
				if (rt.isSuccess()) {
					// clear the stored user info and remembered login
					DataUtil.putString(SystemSettingActivity.this, "userInfoJSON","");
					DataUtil.putString(SystemSettingActivity.this, SysConstant.rememberLoginPwdKey,"");
					// With isLogin false, the next time this screen is created it hides the logout
					// button.
					SysConstant.isLogin = false;
					result = "success";  
				} else {
					result = rt.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "操作失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// result is never null here, because every path in doInBackground assigns a string.
			if (result.equals("success")) {
				showTip("退出成功");
				// EMClient logout runs on its own thread, and its callbacks only write log lines,
				// so the screen finishes without waiting for it.
				new Thread() {
					@Override
					public void run() {
						EMClient.getInstance().logout(true, new EMCallBack() {
							@Override
							public void onSuccess() {
								Log.i("d", "退出成功");
							}
							@Override
							public void onProgress(int progress, String status) {
								Log.i("d", "退出中");
							}
							@Override
							public void onError(int code, String message) {
								Log.i("d", "退出失败");
							}
						});
					}
				}.start();
				// Other components that listen for this action can refresh their user info after
				// logout.
				Intent intent = new Intent("action.refresh.user_info");
				SystemSettingActivity.this.sendBroadcast(intent);
				SystemSettingActivity.this.finish();
				
			} else {
				showTip(result);
			}
		}
	}
	
}
