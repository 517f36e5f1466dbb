/*
 * Lets the user post a notice for a shop: the shop id comes from the launching intent, and the
 * title and content come from two text fields. submit checks that both fields are filled and then
 * runs SubmitTask in the background, which posts the three values to the server. On success the
 * activity hides the keyboard, returns RESULT_CODE_ADD_SUCCESS and closes after a short delay; on
 * failure it shows the server's message or a generic error.
 */
package com.mm.chat.app.activity.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class AddShopNoticeActivity extends BaseActivity{

	EditText txtTitle;
	EditText txtDesc;

	String shopId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, setup stops here, before any view is bound.
		if(checkCreate())
			return;
		setContentView(R.layout.shop_notice_add);
		
		txtTitle = (EditText) findViewById(R.id.txtTitle);
		txtDesc = (EditText) findViewById(R.id.txtDesc);

		// Stored as given, so a missing extra leaves shopId null, and that null is still sent in
		// the request.
		shopId = getIntent().getStringExtra("shopId");
		
		// show the keyboard once the layout has settled
		new Handler(){
			public void handleMessage(Message msg) {
				
				showInput(txtDesc);
			};
		}.sendEmptyMessageDelayed(0, 500);
	}
	
	public void submit(View v){
		
		// Each field is checked in turn and only the first empty one is reported, so the request
		// is sent only when both have text.
		if(!StringUtil.stringNotNull(txtTitle.getText().toString())){
			
			showTip("请输入公告标题");
			
			return ;
		}
		
		if(!StringUtil.stringNotNull(txtDesc.getText().toString())){
			
			showTip("请输入公告内容");
			
			return ;
		}
		
		SubmitTask task = new SubmitTask();
		
		showWaitTranslate("正在添加公告信息...", task);
		
		task.execute();
	}
	
	/**
	 * Returned to the caller on success so it can tell this result apart from others.
	 */
	public static final int RESULT_CODE_ADD_SUCCESS = 10040051;
	
	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			
			String result = null;
			
			try {
				
				Map<String, String> data = new HashMap<String, String>();
				data.put("content", txtDesc.getText().toString());
				data.put("title", txtTitle.getText().toString());
				data.put("shopId", shopId);
				
				String url = "shopNotice.do?method=doAdd";
				
				// Runs on the background thread; a network or parse failure lands in the catch
				// below.
				String json = HttpUtil.doPost(AddShopNoticeActivity.this, url, data);
				
				ActionResult ar = ToolUtil.parseResult(json);
				
				if(ar.isSuccess()){
					
					result = "success";
					
				}else
					result = ar.getMessage();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				// Any exception becomes a fixed error string, so onPostExecute always gets a
				// message to show.
				result = "添加公告失败";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			hideWait();
			
			// The literal "success" is the only value treated as success; any other string is
			// shown to the user as the error.
			if(result.equals("success")){
				
				showTip("添加公告成功");
				
				hideInput(txtDesc);
				
				// The result is set and the activity finishes 500 ms after the keyboard is hidden,
				// not at once.
				new Handler(){
					public void handleMessage(Message msg) {
						
						setResult(RESULT_CODE_ADD_SUCCESS);
						
						finish();
					};
				}.sendEmptyMessageDelayed(0, 500);
				
			}else{
				
				showTip(result);
			}
		}
		
	}
}
