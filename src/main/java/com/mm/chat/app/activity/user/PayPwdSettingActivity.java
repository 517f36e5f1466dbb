/*
 * Changes the payment password through a form with old, new and confirmation fields. The
 * old-password section starts hidden, and CheckTask reveals it only when the server reports that a
 * payment password already exists. submit uses that visibility to decide whether the old password
 * is required. After local checks and a confirm dialog, SubmitTask posts the old and new passwords
 * to updatePayPwd and closes the screen on success.
 */
package com.mm.chat.app.activity.user;

import android.os.Bundle;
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

/**
 * 用户支付密码修改
 *
 */
public class PayPwdSettingActivity extends BaseActivity {
	EditText txtOldPwd;
	EditText txtNewPwd;
	EditText txtNewPwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_pay_pwd_setting);
		
		txtOldPwd=(EditText) this.findViewById(R.id.txtOldPwd);
		txtNewPwd=(EditText) this.findViewById(R.id.txtNewPwd);
		txtNewPwd2=(EditText) this.findViewById(R.id.txtNewPwd2);
		
		// Stays hidden until CheckTask reports success, so a user without a payment password is
		// never asked for an old one.
		this.findViewById(R.id.contentOld).setVisibility(View.GONE);
		new CheckTask().execute();
	}
	
	class CheckTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil.doPost(PayPwdSettingActivity.this, "userInfo.do?method=checkHasPayPwd", map);
				ActionResult resultPwd = ToolUtil.parseResult(json);
				if(resultPwd.isSuccess()){
					result = "success";
				}else{
					result = resultPwd.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "检测支付密码失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// This task shows no wait dialog. On any other result the message is shown and the old
			// section stays hidden.
			if(result.equals("success")){
				findViewById(R.id.contentOld).setVisibility(View.VISIBLE);
			}else{
				showTip(result);
			}
		}
	}
	
	public void submit(View view){
		// The checks run in order (old only when visible, then new, then confirmation, then
		// equality), and only the first failing check shows a tip.
		if( findViewById(R.id.contentOld).getVisibility()==View.VISIBLE && !StringUtil.stringNotNull(txtOldPwd.getText().toString())){
			showTip("请输入旧密码");
		}else if(!StringUtil.stringNotNull(txtNewPwd.getText().toString())){
			showTip("请输入新密码");
		}else if(!StringUtil.stringNotNull(txtNewPwd2.getText().toString())){
			showTip("请输入确认密码");
		}else if(!txtNewPwd.getText().toString().equals(txtNewPwd2.getText().toString())){
			showTip("两次输入的密码不一致");
		}else{
			showDialog("提示", "确认修改密码？", new onDialogClick() {
				
				@Override
				public void onClick() {
					SubmitTask task = new SubmitTask();
					showWaitTranslate("正在修改支付密码...", task);
					task.execute();
				}
			});
		}
	}
	
	class SubmitTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				// The old field's text is sent even when its section is hidden.
				map.put("oldPwd", txtOldPwd.getText().toString());
				map.put("newPwd", txtNewPwd.getText().toString());
				String json = HttpUtil.doPost(PayPwdSettingActivity.this, "userInfo.do?method=updatePayPwd", map);
				ActionResult resultPwd = ToolUtil.parseResult(json);
				if(resultPwd.isSuccess()){
					result = "success";
				}else{
					result = resultPwd.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "修改支付密码失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("支付密码设置成功");
				// The screen closes only after a successful update; on failure it stays open with
				// the fields intact.
				finish();
			}else{
				showTip(result);
			}
		}
	}
	
	
}
