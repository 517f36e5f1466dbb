/*
 * Runs login by phone number and SMS code. The phone field is prefilled from the SIM line number;
 * getCode checks the number and runs GetCodeTask, and on success a countdown thread posts the
 * seconds left to textHandler once a second, which locks the resend button and swaps the first
 * panel for the code panel. register checks the code and runs UserLoginTask; on success it
 * broadcasts a refresh, logs into the chat service with the user's id and phone, returns
 * RESULT_CODE_LOGIN_SUCCESS and finishes. onDestroy stops the countdown and drops pending
 * messages.
 */
package com.mm.chat.app.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.UserLoginTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UserLoginActivity extends BaseActivity {
	EditText txtPhone;
	EditText txtCode;
	LinearLayout content1;
	LinearLayout content2;
	/**
	 * Result code returned to the caller after a successful login.
	 */
	public static final int RESULT_CODE_LOGIN_SUCCESS = 10002994;
	Button btncode;
	Thread countThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.user_login);
		txtPhone = (EditText) this.findViewById(R.id.txtPhone);
		txtCode = (EditText) this.findViewById(R.id.txtCode);
		btncode = (Button) this.findViewById(R.id.btncode);
		
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		tm.getDeviceId();  
		String line1Number = tm.getLine1Number();  
		tm.getSimSerialNumber();  
		tm.getSubscriberId();  
		
		if(StringUtil.stringNotNull(line1Number)){
			this.setTextView(R.id.txtTip, "检测到您的手机号码");
			// A leading country prefix is removed, so "+8612345678901" shows as "12345678901".
			this.setTextView(R.id.txtPhone, line1Number.replaceAll("\\+86", ""));
		}else{
			this.setTextView(R.id.txtTip, "未检测到手机号码");
		}
		
		content1 = (LinearLayout) this.findViewById(R.id.content1);
		content2 = (LinearLayout) this.findViewById(R.id.content2);
		// The screen starts on the phone panel; the code panel appears once the countdown starts.
		content1.setVisibility(View.VISIBLE);
		content2.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		if (countThread != null) {
			// Interrupting the sleep makes the countdown thread return.
			countThread.interrupt();
		}
		// Drops queued countdown messages so none reach the views after the screen is gone.
		textHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * msg.what is the seconds left: values 60 down to 2 keep the button locked, and the final
	 * message, 1, unlocks it as "resend".
	 */
	Handler textHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what <= 1) {
				btncode.setText("重新发送");
				btncode.setClickable(true);
				btncode.setTextColor(getResources().getColor(R.color.bg_title));
				btncode.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_blue_border_normal));
			} else {
				btncode.setText(msg.what + "秒后可重发");
				btncode.setClickable(false);
				btncode.setTextColor(getResources().getColor(
						R.color.gray_text));
				btncode.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_gray_border_normal));
				// This runs on every locked tick, so the code panel appears on the first tick,
				// about one second after the SMS request succeeds.
				content1.setVisibility(View.GONE);
				content2.setVisibility(View.VISIBLE);
			}
		}
	};

	// 跳转到注册页面
	public void toRegister(View view) {
		Intent intent = new Intent(this, UserRegisterActivity.class);
		startActivity(intent);
		// Finishing keeps the login screen out of the back stack.
		finish();
	}

	// 用户登陆
	public void register(View view) {
		if(!StringUtil.stringNotNull(txtCode.getText().toString())){
			this.showTip("请输入您收到的验证码");
		}else{
			Handler mHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					hideInput(txtCode);
				}
			};
			// The keyboard is hidden 400 ms later via a delayed message.
			mHandler.sendEmptyMessageDelayed(0, 400);// 0.4s隐藏键盘
			final UserLoginTask task =new UserLoginTask(this,txtPhone.getText().toString(), txtCode.getText().toString(),new UserLoginTask.OnLoginListener() {
						@Override
						public void onComplete(ActionResult result) {
							// Only success is handled here; a failed result leaves the screen
							// open.
							if(result.isSuccess()){
								Intent intent = new Intent("action.refresh.user_info");
								sendBroadcast(intent);
								UserInfo userInfo= getCurrentUser();
								// If no current user is found, the chat login is skipped but the
								// screen still reports success and finishes.
								if(userInfo!=null){
									// The chat login uses the user id as username and the phone as
									// password, and runs asynchronously.
									EMClient.getInstance().login(userInfo.getId()+"",userInfo.getPhone(),new EMCallBack() {
										
										@Override
										public void onSuccess() {
											 // Group and conversation loading is handed to the UI
											 // thread.
											 runOnUiThread(new Runnable() {
								                    public void run() {
								                    	EMClient.getInstance().groupManager().loadAllGroups();
														EMClient.getInstance().chatManager().loadAllConversations();
														Log.d("main", "登陆聊天服务器成功！");
								                    }
								                });
										}
										@Override
										public void onProgress(int progress, String status) {
										}
										@Override
										public void onError(int code, String message) {
											Log.d("main", "登陆聊天服务器失败！");
										}
									});
								}
								// This runs without waiting for the chat login, so a chat failure
								// is only logged.
								showTip("登录成功");
								setResult(RESULT_CODE_LOGIN_SUCCESS);
								finish();
							}
						}
					}); 
			showWaitTranslate("正在登录，请稍后...", task);
			task.execute();
		}
	}

	// 获取验证码
	public void getCode(View view) {
		String phone = txtPhone.getText().toString();
		if (!StringUtil.stringNotNull(phone)) {
			this.showTip("请输入手机号码");
		} else {
			if (!ToolUtil.checkMobileNumber(phone)) {
				this.showTip("手机号码格式不正确");
			} else {
				Handler mHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						hideInput(txtPhone);
					}
				};
				mHandler.sendEmptyMessageDelayed(0, 400);// 0.4s隐藏键盘
				GetCodeTask task = new GetCodeTask();
				showWaitTranslate("正在发送短信，请稍后...", task);
				task.execute();
			}
		}
	}

	class GetCodeTask extends AsyncTask {
		public String doInBackground(String... params) {
			// "error" is the default and the exception value; onPostExecute turns it into the
			// generic SMS failure tip.
			String status = "error";
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", txtPhone.getText().toString());
				String json = HttpUtil.doPost(UserLoginActivity.this,
						"index.do?method=getLoginCode", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					status = "success";
				} else {
					status = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "error";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("已向您的手机发送验证码，注意查收");
				countThread = new Thread() {
					// Each loop sleeps before sending, so the first message (60) arrives after one
					// second and the last (1) after sixty.
					int count = 60;
					public void run() {
						while (count > 0) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								return;
							}
							textHandler.sendEmptyMessage(count);
							count--;
						}
					};
				};
				countThread.start();
				// Shows which number the code was sent to.
				setTextView(R.id.txtSendTip, "已发送验证码到："
						+ txtPhone.getText().toString());
			} else if (result.equals("error")) {
				showTip("获取短信验证码失败");
			} else {
				showTip(result);
			}
		}
	}
}
