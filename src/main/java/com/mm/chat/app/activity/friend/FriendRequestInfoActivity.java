/*
 * Shows one friend request, fetched by the "id" extra, and lets the user accept or refuse it.
 * DataTask posts that id to the getById action and merges the returned map into user. initView
 * then fills the screen, or shows the error panel if the map is empty. tongyi and jujue both run
 * AddFriendTask, sending status "1" or "2" with the request's "userId" as friendId. On success the
 * activity sets RESULT_CODE_DEAL_OK and finishes, so the calling list reloads.
 */
package com.mm.chat.app.activity.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加朋友请求详细
 */
public class FriendRequestInfoActivity extends BaseActivity{
	
	/**
	 * The result code that FriendRequestActivity.onActivityResult checks before refreshing.
	 */
	public static final int RESULT_CODE_DEAL_OK = 100030;
	
	/**
	 * Fields of the loaded request. It stays empty until DataTask succeeds, and initView treats an
	 * empty map as not found.
	 */
	Map<String,String> user = new HashMap<String,String>();
	AsyncLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate()){
			return; 
		}
		setContentView(R.layout.friend_request_info);
		
		loader =  new AsyncLoader(this, R.drawable.user_head_normal, true);
		DataTask task = new DataTask();
		showWaitTranslate("正在加载请求信息...", task);
		task.execute();
	}

	private void initView(){
		if(user != null && user.size()>0){
			findViewById(R.id.contentErrorMsg).setVisibility(View.GONE);
			findViewById(R.id.content).setVisibility(View.VISIBLE);
			
			TextView txtAlready = (TextView) findViewById(R.id.txtAlready);
			// Status "1" or "2" means the request was already handled, so both action buttons are
			// hidden; any other status keeps them.
			if(user.get("status").equals("1")){
				txtAlready.setText("已通过请求");
				txtAlready.setVisibility(View.VISIBLE);
				findViewById(R.id.btnJujue).setVisibility(View.GONE);
				findViewById(R.id.btnTongyi).setVisibility(View.GONE);
			}else if(user.get("status").equals("2")){
				txtAlready.setText("已拒绝请求");
				txtAlready.setVisibility(View.VISIBLE);
				findViewById(R.id.btnJujue).setVisibility(View.GONE);
				findViewById(R.id.btnTongyi).setVisibility(View.GONE);
			}
			
			// friendSex "1" shows as female; every other value, including a missing one, shows as
			// male.
			String s = "1".equals(user.get("friendSex"))? "女":"男";
			// Joins sex, age with the 岁 suffix, and friendTypeName, separated by four spaces.
			String desc = s + "    " + user.get("friendAge")+"岁    " + user.get("friendTypeName");
			setTextView(R.id.txtDesc, desc);
			
			setTextView(R.id.txtUserName, user.get("friendName"));
			ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.get("friendHeadFile"), imgHead);
			
		}else{
			findViewById(R.id.contentErrorMsg).setVisibility(View.VISIBLE);
			findViewById(R.id.content).setVisibility(View.GONE);
		}
	}
	
    class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", getIntent().getStringExtra("id"));
				String json=HttpUtil.doPost(FriendRequestInfoActivity.this,"userFriend.do?method=getById", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// The returned map's entries are merged into user, which initView reads back
					// on the UI thread.
					user.putAll(result.getMapList());
					return  "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "success";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				initView();
			}else{
				showTip(result);
			}
		}
	}
    
    public void tongyi(View view){
    	AddFriendTask task = new AddFriendTask();
		showWaitTranslate("正在处理请求...", task);
		// The argument becomes params[0] in AddFriendTask and is sent as status; "1" accepts.
		task.execute("1");
    }
    
	public void jujue(View view){
		AddFriendTask task = new AddFriendTask();
		showWaitTranslate("正在拒绝请求...", task);
		// Status "2" refuses the request.
		task.execute("2");
	}
	
	class AddFriendTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// friendId comes from the loaded request's "userId", so it is null if this runs
				// before DataTask has filled user.
				map.put("friendId", user.get("userId"));
				map.put("status", params[0]);
				String json=HttpUtil.doPost(FriendRequestInfoActivity.this,"userFriend.do?method=addFriend", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "处理请求失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("处理请求成功");
				// The caller reloads only on this exact code; leaving the screen without handling
				// the request returns no such result.
				setResult(RESULT_CODE_DEAL_OK);
				finish();
			}else{
				showTip(result);
			}
		}
	}


}
