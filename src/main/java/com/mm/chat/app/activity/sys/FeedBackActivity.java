/*
 * Collects free-text feedback and sends it to the server. doFeed checks the text box, shows a wait
 * dialog tied to a DataTask and runs it. The task posts the text, plus the current user's id when
 * there is one. On success the screen closes; otherwise the server's message or a fallback message
 * is shown.
 */
package com.mm.chat.app.activity.sys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedBackActivity extends BaseActivity{
	
	EditText txtFeed;
	UserInfo user = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Must run before setContentView, as Android requires for window features.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Setup stops here when checkCreate returns true, so the layout and fields stay unset in
    	// that case.
    	if(checkCreate())return;
		setContentView(R.layout.feed_back);
		user = getCurrentUser();
		txtFeed = (EditText) findViewById(R.id.txtFeed);
		// An optional "desc" extra prefills the text box, so a caller can open the screen with a
		// draft.
		String desc = getIntent().getStringExtra("desc");
		if(StringUtil.stringNotNull(desc))txtFeed.setText(desc);
	}
	
	public void doFeed(View view){
		// Empty text stops here with a tip, and no request is made.
		if(!StringUtil.stringNotNull(txtFeed.getText().toString())){
			showTip("请输入反馈意见");
			return ;
		}
		DataTask task = new DataTask();
		showWaitTranslate("正在反馈，请稍后...", task);
		task.execute(txtFeed.getText().toString());
	}
	
	@SuppressLint("NewApi")
	class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try {
				// Sleeps three seconds before posting, so the wait dialog stays up at least that
				// long, because hideWait only runs in onPostExecute.
				Thread.sleep(3000);
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("desc", txtFeed.getText().toString());
				// userId is added only when a current user exists; otherwise only "desc" is sent.
				if(user!=null)map.put("userId", user.getId()+"");
				
				String rs = HttpUtil.doPost(FeedBackActivity.this, "userInfo.do?method=feedBack", map);
				ActionResult rt = ToolUtil.parseResult(rs);
				if (rt.isSuccess()) {
					result = "success";
				} else {
					result = rt.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "反馈信息失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Only the exact string "success" closes the screen. Any other value is shown as the
			// message.
			if("success".equals(result)){
				showTip("反馈成功！我们会及时查看您反馈的意见！赠送金币到您的账户");
				FeedBackActivity.this.finish();
			}else{
				showTip(result);
			}
		}
	}
	
}
