/*
 * Lets the signed-in user bind an inviter by phone number. If the current user already has one,
 * onCreate shows it read-only and turns the button gray and unclickable. Otherwise submit starts
 * InvitationTask, which posts the typed number to the server on a background thread. On success
 * the task shows the coin count taken from the server message, broadcasts the
 * action.refresh.user_info intent and closes the screen; on failure it shows the server's or a
 * fallback error text.
 */
package com.mm.chat.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class InvitationCodeActivity extends BaseActivity{

	EditText txtCode;
	Button btnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate() returns true, onCreate stops here, so no layout is set and txtCode
		// and btnSubmit stay null.
		if(checkCreate()){return;}
		setContentView(R.layout.invitation_code);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		txtCode=(EditText)findViewById(R.id.txtCode);
		
		UserInfo u=getCurrentUser();
		if(u!=null&&StringUtil.stringNotNull(u.getInvitPhone())){
			setTextView(R.id.txtCode, u.getInvitPhone());
			txtCode.setEnabled(false);
			btnSubmit.setText("已绑定邀请人");
			btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_normal));
			btnSubmit.setClickable(false);
		}
	}
	
	
	public void submit(View view)
	{
		// Stops with a prompt, before any network call, when StringUtil.stringNotNull rejects the
		// typed number.
		if(!StringUtil.stringNotNull(txtCode.getText().toString()))
		{
			showTip("请输入邀请人手机号码");
			return;
		}
		
		InvitationTask task=new InvitationTask();
		showWaitTranslate("正在绑定邀请人信息...",task);
		task.execute();
	}
	
	
	
	class InvitationTask extends AsyncTask {
		
		/**
		 * On success doInBackground copies the server message into this field, and onPostExecute
		 * reads it to build the reward tip.
		 */
		String score="";

		@Override
		public String doInBackground(String[] params) {
			String result="";
			try
			{
				Map<String,String> paramMap=new HashMap<String,String>();
				paramMap.put("invitPhone",txtCode.getText().toString());
				String json = HttpUtil.doPost(InvitationCodeActivity.this,
						"userInfo.do?method=updateInvitPhone", paramMap);
				ActionResult ar=ToolUtil.parseResult(json);
				if(ar.isSuccess())
				{
					score=ar.getMessage();
					result="success";
				}else
					result=ar.getMessage();
			}catch(Exception e)
			{
				e.printStackTrace();
				result="填写邀请人失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("恭喜您，获得"+score+"个金币");
				Intent intent=new Intent("action.refresh.user_info");
				sendBroadcast(intent);
				finish();
			}else{
				showTip(result);
			}

		}
	}
}
