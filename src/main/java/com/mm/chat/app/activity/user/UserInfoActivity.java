/*
 * Shows the logged-in user's profile (phone, name, age, sex, signature, avatar) and lets each
 * field be edited on a child screen, then sends that one changed field to the server.
 * onActivityResult snapshots the old values, writes the new value into the shared user object, and
 * runs UpdateFieldTask, which posts the fields/values pair; if the server rejects it, the snapshot
 * is written back. Avatar changes go through onSetSelectImage and UpdateLogoTask, which uploads
 * the image and then posts the returned file id as headFile. Any accepted change sets isHasUpdate,
 * and onDestroy then broadcasts a refresh action.
 */
package com.mm.chat.app.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.sys.MyCodeActivity;
import com.mm.chat.app.activity.user.money.MoneyListActivity;
import com.mm.chat.app.activity.user.score.ScoreListActivity;
import com.mm.chat.app.activity.util.SelectSexActivity;
import com.mm.chat.app.activity.util.UpdateOrgNameActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadUserMoneyTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.util.UploadUtil;
import com.mm.chat.app.view.RadioButtonView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends BaseActivity {
	// 绑定的UserInfo对象
	UserInfo user;
	ImageView imgHead;
	AsyncLoader loader = null;
	/**
	 * Each editable text field gets its own request code so onActivityResult can tell which value
	 * came back; sex is told apart by its result code instead.
	 */
	int REQUEST_CODE_USER_NAME = 101;
	int REQUEST_CODE_AGE = 102;
	int REQUEST_CODE_SEX = 103;
	int REQUEST_CODE_USER_TYPE = 104;
	int REQUEST_CODE_USER_DESC = 105;
	/**
	 * Set by onSetSelectImage just before UpdateLogoTask runs, which uploads this file.
	 */
	File fileHead = null;
	/**
	 * The single field name and new value that UpdateFieldTask posts; they are set before the task
	 * is started.
	 */
	String fields = "";
	String values = "";
	/**
	 * Set only when the server accepts an update, and read in onDestroy to decide whether to
	 * broadcast a refresh.
	 */
	boolean isHasUpdate = false;
	RadioButtonView selectSex;
	/**
	 * Snapshot of the editable fields, used to roll the user object back when an update is
	 * rejected.
	 */
	String oldUserName;
	String oldDesc;
	Integer oldAge;
	Integer oldSex;

	/**
	 * Must run before the new value is written into user, or a rollback would restore the new
	 * value.
	 */
	private void saveOldValues() {
		oldUserName = user.getUserName();
		oldDesc = user.getDesc();
		oldAge = user.getAge();
		oldSex = user.getSex();
	}

	/**
	 * The views are not redrawn here, since initView only runs on success and the screen still
	 * shows the old values.
	 */
	private void restoreOldValues() {
		user.setUserName(oldUserName);
		user.setDesc(oldDesc);
		user.setAge(oldAge);
		user.setSex(oldSex);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate reports true, setup stops before the layout is set.
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.user_info);
		imgHead = (ImageView) findViewById(R.id.imgHead);
		loader = new AsyncLoader(this, R.drawable.user_head_normal, false);
		user= this.getCurrentUser();
		if (user == null) {
			showTip("请先登录");
		} else {
			initView();
			LoadUserScoreTask task = new LoadUserScoreTask(UserInfoActivity.this,
					new LoadUserScoreTask.OnCompleteListener() {
						@Override
						public void OnComplete(int score, Double price) {
							
							// The money request starts only after the score request completes, so
							// the two calls run one after the other.
							new LoadUserMoneyTask(UserInfoActivity.this, new LoadUserMoneyTask.OnCompleteListener() {
								public void OnComplete(String money) {
									setTextView(R.id.txtMoney, "￥"+money);
								}
							}).execute();
							setTextView(R.id.txtScore, score+" EP");
						}
					});
			task.execute();
		}
	}
	
	public void toScoreList(View view){
		Intent intent = new Intent(this,ScoreListActivity.class);
		startActivity(intent);
	}
	
	public void toMoneyList(View view){
		Intent intent = new Intent(this,MoneyListActivity.class);
		startActivity(intent);
	}

	private void initView() {
		this.setTextView(R.id.txtPhone, user.getPhone());
		this.setTextView(R.id.txtUserName,user.getUserName());
		this.setTextView(R.id.txtAge, user.getAge()+"");
		// A sex value of 1 shows as female; any other value shows as male.
		this.setTextView(R.id.txtSex,user.getSex().equals(1)?"女":"男");
		this.setTextView(R.id.txtUserDesc,user.getDesc());
		// The avatar URL is the server base plus the user's head file id, requested at scale 1.
		loader.displayImage(
				SysConstant.serverUrl + "fileInfo.do?method=showImage"+ "&scale=1"+"&id=" + user.getHeadFile(), imgHead);
	}
	
	public void toUpdateUserName(View view){
		Intent intent = new Intent(this,UpdateOrgNameActivity.class);
		intent.putExtra("tip", "用户姓名");
		intent.putExtra("value", user.getUserName());
		startActivityForResult(intent, REQUEST_CODE_USER_NAME);
	}
	public void toMyCode(View view){
		Intent intent = new Intent(this,MyCodeActivity.class);
		startActivity(intent);
	}
	
	public void toUpdateUserAge(View view){
		Intent intent = new Intent(this,UpdateOrgNameActivity.class);
		intent.putExtra("tip", "年龄");
		// Age is passed as text, so 25 becomes "25" and comes back as a string to be parsed.
		intent.putExtra("value", user.getAge()+"");
		startActivityForResult(intent, REQUEST_CODE_AGE);
	}
	
	public void toUpdateUserDesc(View view){
		Intent intent = new Intent(this,UpdateOrgNameActivity.class);
		intent.putExtra("tip", "个性签名");
		intent.putExtra("value", user.getDesc());
		startActivityForResult(intent, REQUEST_CODE_USER_DESC);
	}
	
	public void toUpdateSex(View view){
		Intent intent = new Intent(this,SelectSexActivity.class);
		// The current sex is passed as text, for example 1 becomes "1".
		intent.putExtra("sex", user.getSex()+"");
		startActivityForResult(intent, REQUEST_CODE_SEX);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or other results skip the snapshot and leave the user object unchanged.
		if(resultCode==SelectSexActivity.RESULT_CODE_SELECT_OK||resultCode==UpdateOrgNameActivity.RESULT_CODE_WRITE_OK){
			saveOldValues();
		}
		if(resultCode==SelectSexActivity.RESULT_CODE_SELECT_OK){//修改性别
			// The returned extra is text, so "1" is parsed to 1 before being stored.
			this.user.setSex(Integer.parseInt(data.getStringExtra("sex")));
			this.fields="sex";
			this.values=data.getStringExtra("sex");
			this.user.setSex(Integer.parseInt(data.getStringExtra("sex")));
			 UpdateFieldTask task = new UpdateFieldTask();
				showWaitTranslate("正在修改用户信息...", task);
				task.execute();
		}else if(resultCode==UpdateOrgNameActivity.RESULT_CODE_WRITE_OK){
			// The same "value" extra carries the name, signature or age; the request code decides
			// which field it is.
			this.values=data.getStringExtra("value");
			if(requestCode==REQUEST_CODE_USER_NAME){
				fields="userName";
				 this.user.setUserName(values);
			}
			else if(requestCode==REQUEST_CODE_USER_DESC){
				fields="desc";
				 this.user.setDesc(values);
			}
			else if(requestCode==REQUEST_CODE_AGE){
				fields="age";
				// Input such as "abc" throws here, so a tip is shown and no request is sent; age
				// is left unchanged because setAge never ran.
				try {
					this.user.setAge(Integer.parseInt(values));
				} catch (NumberFormatException e) {
					showTip("请输入正确的年龄");
					return;
				}
			}
			 // The task posts whatever fields and values hold at this point.
			 UpdateFieldTask task = new UpdateFieldTask();
				showWaitTranslate("正在修改用户信息...", task);
				task.execute();
		}
	}

	class UpdateFieldTask extends AsyncTask {
		/**
		 * Returns "success" when the server accepts the change, otherwise the server's message or
		 * a generic failure text; onPostExecute shows it as a tip.
		 */
		public String doInBackground(String... params) {
			String status="" ;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fields", fields);
				map.put("values", values);
				map.put("id", user.getId()+"");
				String json = HttpUtil.doPost(UserInfoActivity.this, "userInfo.do?method=updateByField", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					isHasUpdate = true;
					status = "success";
				} else {
					status = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "修改失败";
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// On success initView redraws every field from the already updated user object;
			// otherwise the snapshot is restored.
			if (result.equals("success")) {
				initView();
				showTip("修改成功");
			} else {
				restoreOldValues();
				showTip(result);
			}
		}
	}
	
	// 显示选择图片
	public void showSelectImage(View v) {
		showSelectPic(v, true);
	}

	@Override
	public void onSetSelectImage(File file, Bitmap bitmap) {
		this.fileHead = file;
		UpdateLogoTask task = new UpdateLogoTask();
		showWaitTranslate("正在修改用户头像...", task);
		task.execute();
	}

	class UpdateLogoTask extends AsyncTask {
		/**
		 * Filled from the upload response and used afterwards to show the new avatar.
		 */
		String serverPath = "";

		@Override
		public String doInBackground(String... params) {
			String status = "";
			try {
				// Two steps: the image is uploaded first, and only the id it returns is written to
				// the profile as headFile.
				String jsonHead = UploadUtil.uploadFile(fileHead,
						SysConstant.serverUrl + "fileInfo.do?method=uploadImage");
				ActionResult resultHead = ToolUtil.parseResult(jsonHead);
				Map<String, String> map = new HashMap<String, String>();
				if (resultHead.isSuccess()) {
					serverPath = resultHead.getMapList().get(
							"serverPath");
					map.put("id", user.getId()+"");
					map.put("fields", "headFile");
					map.put("values", resultHead.getMapList().get("id"));
					String json = HttpUtil.doPost(UserInfoActivity.this, "userInfo.do?method=updateByField", map);
					ActionResult result = ToolUtil.parseResult(json);
					if (result.isSuccess()) {
						isHasUpdate = true;
						status = "success";
					} else {
						status = result.getMessage();
					}
				} else {
					// If the upload is rejected, no profile update is attempted.
					status = "上传图片失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "修改头像失败";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("头像修改成功");
				// The new avatar is loaded from the server base plus the path returned by the
				// upload.
				loader.displayImage(SysConstant.serverUrl + serverPath,imgHead);
			} else {
				showTip(result);
			}
		}
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The refresh broadcast goes out only if at least one update was accepted while this
		// screen was open.
		if(isHasUpdate){		
			Intent intent = new Intent("action.refresh.user_info");
			sendBroadcast(intent);
		}
	}
}
