/*
 * Registers a new account by phone number in two steps. getCode validates the number and runs
 * GetCodeTask to request an SMS code, and register runs RegisterTask to submit the phone and code.
 * A successful code request starts countThread, which posts a countdown to textHandler once a
 * second; the handler locks the resend button and swaps the content1 panel for content2. After the
 * server accepts registration, the same phone and code are passed to UserLoginTask, and on success
 * the current user is also logged in to the EMClient chat service before the screen finishes.
 * onDestroy stops the countdown and clears pending handler messages.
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

public class UserRegisterActivity extends BaseActivity {

    EditText txtPhone;
    EditText txtCode;
    Button btncode;
    LinearLayout content1;
    LinearLayout content2;
    Thread countThread;
    /**
     * Receives the remaining seconds from countThread as msg.what. Values 60 down to 2 keep the
     * button disabled and gray and show the second panel, and the final message, 1, re-enables it
     * with the retry label. It is created in a field initializer, so it is bound to the main
     * thread and may touch views.
     */
    Handler textHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what <= 1) {
                btncode.setText("重新发送");
                btncode.setClickable(true);
                btncode.setTextColor(getResources().getColor(R.color.bg_title));
                btncode.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_border_normal));
            } else {
                btncode.setText(msg.what + "秒后可重发");
                btncode.setClickable(false);
                btncode.setTextColor(getResources().getColor(R.color.gray_text));
                btncode.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
                // The panel swap repeats on every tick but only changes anything on the first one,
                // about a second after the code was sent.
                content1.setVisibility(View.GONE);
                content2.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Interrupting the thread makes its sleep throw, so run returns instead of posting more
        // ticks.
        if (countThread != null) {
            countThread.interrupt();
        }
        // Dropping queued ticks keeps the handler from updating views of a destroyed activity.
        textHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view lookups happen only when checkCreate returns false; otherwise these
        // fields stay null.
        if (!checkCreate()) {
            setContentView(R.layout.user_register);
            txtPhone = (EditText) findViewById(R.id.txtPhone);
            txtCode = (EditText) findViewById(R.id.txtCode);
            btncode = (Button) findViewById(R.id.btncode);
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.getDeviceId();
            // The SIM's line number, when the device reports one, pre-fills the phone field.
            String number = tm.getLine1Number();// 取出MSISDN
            // 获得SIM卡的序号：
            tm.getSimSerialNumber();
            // 获得用户的唯一标识
            tm.getSubscriberId();
            if (StringUtil.stringNotNull(number)) {
                // Every "+86" is removed so the field holds the bare number, e.g. "+8613800000000"
                // becomes "13800000000".
                String tel = number.replaceAll("\\+86", "");
                setTextView(R.id.txtTip, "检测到您的手机号码");
                setTextView(R.id.txtPhone, tel);
            } else {
                setTextView(R.id.txtTip, "未检测到手机号码");
            }
            content1 = (LinearLayout) findViewById(R.id.content1);
            content2 = (LinearLayout) findViewById(R.id.content2);
            // The screen starts on the phone-entry panel; the countdown handler switches to the
            // code-entry panel.
            content1.setVisibility(View.VISIBLE);
            content2.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the register button; it only checks that some code was typed, not its
     * format.
     */
    public void register(View view) {
        String code = txtCode.getText().toString();
        if (!StringUtil.stringNotNull(code)) {
            showTip("请输入您收到的验证码");
        } else {
            // A one-off Handler hides the keyboard about 400 ms later, after the wait dialog below
            // has been shown.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    hideInput(txtCode);
                }
            }.sendEmptyMessageDelayed(0, 400);
            RegisterTask task = new RegisterTask();
            showWaitTranslate("正在注册，请稍后...", task);
            task.execute();
        }
    }

    /**
     * Click handler for the send-code button: it rejects an empty number, then one that fails
     * ToolUtil.checkMobileNumber, and only then sends the request.
     */
    public void getCode(View view) {
        String tel = txtPhone.getText().toString();
        if (!StringUtil.stringNotNull(tel)) {
            showTip("请输入手机号码");
        } else if (!ToolUtil.checkMobileNumber(tel)) {
            showTip("手机号码格式不正确");
        } else {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    hideInput(txtPhone);
                }
            }.sendEmptyMessageDelayed(0, 400);
            GetCodeTask task = new GetCodeTask();
            showWaitTranslate("正在发送短信，请稍后...", task);
            task.execute();
        }
    }


    /**
     * Requests an SMS registration code. The result string is "success", "error" for any exception
     * during the request or parsing, or the server's message when it reports failure.
     */
    class GetCodeTask extends AsyncTask {
        @Override
        public String doInBackground(String[] arg0) {
            String result;
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", txtPhone.getText().toString());
                String json = HttpUtil.doPost(UserRegisterActivity.this, "index.do?method=getRegisterCode", map);
                ActionResult actionResult = ToolUtil.parseResult(json);
                if (actionResult.isSuccess()) {
                    result = "success";
                } else {
                    result = actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "error";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                showTip("已向您的手机发送验证码，注意查收");
                // Counts down from 60, posting 60, 59, … 1 one second apart, so the resend button
                // becomes usable again about 60 s after the code was sent.
                countThread = new Thread() {
                    int count = 60;

                    public void run() {
                        while (count > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                // An interrupt from onDestroy ends the countdown here.
                                return;
                            }
                            textHandler.sendEmptyMessage(count);
                            count--;
                        }
                    }
                };
                countThread.start();
                setTextView(R.id.txtSendTip, "已发送验证码到：" + txtPhone.getText());
            } else if (result.equals("error")) {
                showTip("获取短信验证码失败");
            } else {
                showTip(result);
            }
        }
    }

    /**
     * Submits phone and code for registration. A server failure returns its message, and any
     * exception becomes a generic failure message.
     */
    class RegisterTask extends AsyncTask {
        @Override
        public String doInBackground(String[] arg0) {
            String result;
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", txtPhone.getText().toString());
                map.put("code", txtCode.getText().toString());
                String json = HttpUtil.doPost(UserRegisterActivity.this, "userInfo.do?method=doRegister", map);
                ActionResult actionResult = ToolUtil.parseResult(json);
                if (actionResult.isSuccess()) {
                    result = "success";
                } else {
                    result = actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "注册失败";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // On success the wait dialog is not hidden here; a new wait message is shown for the
            // login step, and hideWait runs in the login callback.
            if (result.equals("success")) {
                // The phone and the same SMS code the user typed are handed to UserLoginTask.
                UserLoginTask task = new UserLoginTask(UserRegisterActivity.this, txtPhone.getText().toString(), txtCode.getText().toString(), new UserLoginTask.OnLoginListener() {
                    @Override
                    public void onComplete(ActionResult result) {
                        hideWait();
                        // The broadcast tells other screens to reload user info.
                        Intent intent = new Intent("action.refresh.user_info");
                        sendBroadcast(intent);
                        showTip("注册并登录成功");
                        if (result.isSuccess()) {
                            // getCurrentUser is read only after a successful login; chat login is
                            // skipped when it returns null.
                            UserInfo user = getCurrentUser();
                            if (user != null) {
                                // Logs in to the chat service with the user id converted to a
                                // string and the user's phone.
                                EMClient.getInstance().login(user.getId() + "", user.getPhone(), new EMCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        // Loading groups and conversations is posted to the UI
                                        // thread instead of running inside the callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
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
                                        // A chat login failure is only logged; the registration
                                        // success dialog still appears.
                                        Log.d("main", "登陆聊天服务器失败！");
                                    }
                                });
                            }
                            // The success dialog is shown without waiting for chat login; its
                            // button sends the refresh broadcast again and closes the screen.
                            showDialogTip("提示", "恭喜您注册成功！",
                                    new onDialogClick() {
                                        public void onClick() {
                                            Intent intent = new Intent("action.refresh.user_info");
                                            sendBroadcast(intent);
                                            finish();
                                        }
                                    });
                        } else {
                            showTip("注册成功，但未能自动登录，请手动登录");
                        }
                    }
                });
                showWaitTranslate("正在登录，请稍后...", task);
                task.execute();
            } else {
                hideWait();
                showTip(result);
            }
        }
    }

}
