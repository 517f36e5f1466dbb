/*
 * Shows another user's profile, or your own, and offers phone viewing, chatting and friend
 * requests. DataTask loads the profile by the id and phone extras into the user map and reads the
 * coin costs addScore and phoneScore. On success it fills the views and runs CheckFriendTask,
 * which sets the add button's label. addFriend later reads that label to choose between opening a
 * chat and sending a request. Viewing the phone goes CheckPhoneTask → optional cost dialog →
 * GetPhoneTask, and adding a friend goes cost or plain dialog → AddFriendTask. Every later action
 * reads ids from the user map, so the map must be filled before they are used.
 */
package com.mm.chat.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.friend.TalkingActivity;
import com.mm.chat.app.activity.sys.MyCodeActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.CheckFriendTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UserDefaultPageActivity extends BaseActivity {

	
	/**
	 * Image loader with the default head drawable as its placeholder.
	 */
	AsyncLoader loader ;
	/**
	 * Filled once by DataTask and read by every later action. It stays empty if loading fails.
	 */
	Map<String, String> user = new HashMap<>() ;
	/**
	 * Coin costs for adding a friend and viewing the phone. They stay 0 when missing or not
	 * numeric, and at 0 the cost dialogs are skipped.
	 */
	int addScore = 0 ;
	int phoneScore = 0 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			setContentView(R.layout.user_default_page);
			
			loader = new AsyncLoader(this, R.drawable.user_head_normal, true) ;
			
			DataTask task = new DataTask() ;
			showWaitTranslate("正在加载用户信息...", task) ;
			task.execute() ;
			
		}
	}



	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map = new HashMap<>() ;
				// Both extras are sent as they are; either one may be absent.
				map.put("id", getIntent().getStringExtra("id")) ;
				map.put("phone", getIntent().getStringExtra("phone")) ;
				String json = HttpUtil.doPost(UserDefaultPageActivity.this, "userInfo.do?method=getUser", map) ;
				ActionResult result = ToolUtil.parseResult(json) ;
				if(result.isSuccess()){
					user.putAll(result.getMapList()) ;
				}else {
					return result.getMessage() ;
				}
			}catch(Exception ex){
				ex.printStackTrace() ;
				return "获取用户信息失败" ;
			}
			
			// Parsed in a separate try so a bad cost does not fail the load. If addScore fails to
			// parse, phoneScore is never reached and stays 0 too.
			try{
				addScore = Integer.parseInt(user.get("addScore")) ;
				phoneScore = Integer.parseInt(user.get("phoneScore")) ;
			}catch(Exception ex1){
				
			}
			return "success" ;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				initView() ;
				
				// Runs only after initView, so its visibility changes override the defaults set
				// there.
				CheckFriendTask task = new CheckFriendTask(UserDefaultPageActivity.this, user.get("id"), new CheckFriendTask.OnCompleteListener() {
					
					@Override
					public void onComplete(boolean isFriend, String result) {
						// A friend gets the "send message" label, which addFriend tests for, and
						// sees the phone number directly instead of the phone button.
						if(isFriend){
							setTextView(R.id.txtAddText, "发送消息") ;
							
							findViewById(R.id.btnPhone).setVisibility(View.GONE) ;
							findViewById(R.id.txtPhone).setVisibility(View.VISIBLE) ;
						}else {
							setTextView(R.id.txtAddText, "加为好友") ;
							
							findViewById(R.id.btnPhone).setVisibility(View.VISIBLE) ;
							findViewById(R.id.txtPhone).setVisibility(View.GONE) ;
						} 
						
						// When the profile is your own, these changes apply whatever the
						// friendship result. The local user hides the field, which is why the
						// field is reached through UserDefaultPageActivity.this.
						UserInfo user = getCurrentUser();
						if(user!=null && (user.getId()+"").equals(UserDefaultPageActivity.this.user.get("id"))){
							findViewById(R.id.btnPhone).setVisibility(View.GONE) ;
							findViewById(R.id.txtPhone).setVisibility(View.VISIBLE) ;
	
							findViewById(R.id.contentAddUser).setVisibility(View.GONE) ;
						}
					}
				}) ;
				task.execute() ;
				
			} else {
				showTip(result);
			}
		}
	}

	
	private void initView(){
		UserInfo user = getCurrentUser();
		// Your own id is turned into a string so it can be compared with the map's string id.
		if(user!=null && (user.getId()+"").equals(this.user.get("id"))){
			findViewById(R.id.contentAddUser).setVisibility(View.GONE) ;
		}else {
			findViewById(R.id.contentAddUser).setVisibility(View.VISIBLE) ;
		}
		
		ImageView imgHead = (ImageView) findViewById(R.id.imgHead) ;

		// The image id is the profile's headFile value appended to the server's image URL.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + this.user.get("headFile"), imgHead);
		
		setTextView(R.id.txtUserDesc, this.user.get("desc")) ;
		setTextView(R.id.txtUserName, this.user.get("userName")) ;
		setTextView(R.id.txtPhone, this.user.get("phone")) ;
		setTextView(R.id.txtAge, this.user.get("age")+"岁") ;
		// A sex of "1" shows one label and every other value shows the other.
		setTextView(R.id.txtSex, this.user.get("sex").equals("1")?"女":"男") ;
	}
	
	public void viewPhone(View v){
		// With a cost above 0 the server decides whether the number is already unlocked. With no
		// cost the number from the loaded profile is shown directly.
		if(phoneScore>0){
			CheckPhoneTask task = new CheckPhoneTask() ;
			showWaitTranslate("正在获取对方联系方式...", task) ;
			task.execute() ;
			return ;
		}else {
			showDialogPhone(user.get("phone")) ;
		}
		
	}
	
	class CheckPhoneTask extends AsyncTask {

		String isShow = "" ;
		String phone = "" ;
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map = new HashMap<>() ;
				map.put("userId", user.get("id")) ;
				String json = HttpUtil.doPost(UserDefaultPageActivity.this, "userFriend.do?method=checkPhone", map) ;
				ActionResult result = ToolUtil.parseResult(json) ;
				if(result.isSuccess()){
					isShow = result.getMapList().get("isShow") ;
					phone = result.getMapList().get("phone") ;
					return "success" ;
				}else {
					return result.getMessage() ;
				}
			}catch(Exception ex){
				ex.printStackTrace() ;
				return "请求失败" ;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				// "true" means the number is already visible to this user, so no coins are asked
				// for.
				if(isShow.equals("true")){
					showDialogPhone(phone) ;
				}else {
					// Only after the user accepts the stated phoneScore cost does GetPhoneTask
					// request the number.
					showDialog("提示", "本平台为了保证用户不被骚扰，查看对方联系方式需要扣除" + phoneScore + "个金币，确定要查看吗？",  new onDialogClick() {
						
						@Override
						public void onClick() {
							GetPhoneTask task = new GetPhoneTask() ;
							showWaitTranslate("正在获取联系方式...", task) ;
							task.execute() ;
						}
					});
				}
			} else {
				showTip(result);
			}
		}
	}
	
	class GetPhoneTask extends AsyncTask {

		String phone = "" ;
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map = new HashMap<>() ;
				map.put("userId", user.get("id")) ;
				String json = HttpUtil.doPost(UserDefaultPageActivity.this, "userFriend.do?method=getPhone", map) ;
				ActionResult result = ToolUtil.parseResult(json) ;
				if(result.isSuccess()){
					phone = result.getMapList().get("phone") ;
					return "success" ;
				}else {
					return result.getMessage() ;
				}
			}catch(Exception ex){
				ex.printStackTrace() ;
				return "请求失败" ;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait() ;
			if (result.equals("success")) {
				showDialogPhone(phone) ;
			} else {
				showTip(result);
			}
		}
	}
	
	public void toMyCode(View v){
		if(user==null || user.size()<=0){
			showTip("用户不存在") ;
			return ;
		}
		Intent toMyCode = new Intent(this,MyCodeActivity.class) ;
		toMyCode.putExtra("phone", user.get("phone")) ;
		toMyCode.putExtra("headFile", user.get("headFile")) ;
		toMyCode.putExtra("userName", user.get("userName")) ;
		startActivity(toMyCode) ;
	}
	
	public void addFriend(View v){
		// The label set by CheckFriendTask serves as the friendship state: the "send message" text
		// opens a chat, and any other text starts a friend request.
		if(getTextView(R.id.txtAddText).getText().toString().equals("发送消息")){
			Intent intent = new Intent(this, TalkingActivity.class) ;
			intent.putExtra("friendId", user.get("id")) ;
			intent.putExtra("friendName",  user.get("userName")) ;
			startActivity(intent) ;
			
		}else {
			// Both branches start the same AddFriendTask; only the dialog text differs, naming the
			// coin cost when addScore is above 0.
			if(addScore>0){
				showDialog("提示", "本平台为了保证用户不被骚扰，添加对方为好友需要扣除" + addScore + "个金币，确定要加对方为好友吗？",  new onDialogClick() {
					@Override
					public void onClick() {
						AddFriendTask task = new AddFriendTask() ;
						showWaitTranslate("正在发送添加好友请求...",task) ;
						task.execute() ;
					}
				});
			}else {
				showDialog("提示", "确定要加对方为好友吗？",  new onDialogClick() {
					@Override
					public void onClick() {
						AddFriendTask task = new AddFriendTask() ;
						showWaitTranslate("正在发送添加好友请求...",task) ;
						task.execute() ;
					}
				});
			}
			
		}
	}
	
	class AddFriendTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("friendId",user.get("id")) ;
				String json = HttpUtil.doPost(UserDefaultPageActivity.this,"userFriend.do?method=addFriend", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					return "success";
				}else {
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "请求失败";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("您的好友请求已发送");
				// The page closes once the request has been sent.
				finish() ;
			} else {
				showTip(result);
			}
		}
	}

}
