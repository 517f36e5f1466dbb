/*
 * Verifies the user's current six-digit payment password before moving on to the password-setting
 * screen. On create it opens a digit pad after a short delay and, at the same time, asks the
 * server whether a payment password exists; if none exists, a dialog offers to go straight to
 * PayPwdSet1Activity. Each key press on the pad edits numList, and refreshNum copies numList onto
 * the six digit boxes and sends the password for checking once the sixth digit arrives. On success
 * the verified password goes to PayPwdSet1Activity as the "oldPwd" extra and this screen finishes;
 * on failure the digits are cleared for another try.
 */
package com.mm.chat.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.PayPwdPopView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改支付密码时验证旧密码
 *
 */
public class PayPwdSetOldActivity extends BaseActivity {
	TextView txtNum1;
	TextView txtNum2;
	TextView txtNum3;
	TextView txtNum4;
	TextView txtNum5;
	TextView txtNum6;
	List<Integer> numList = new ArrayList<Integer>();
	PayPwdPopView payPwdPopView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, the pad and the check task are set up only when checkCreate returns false.
		if(!this.checkCreate()){
			setContentView(R.layout.public_pay_for_goods);
			
			this.setTextView(R.id.txtMoney, "输入原支付密码");
			
			txtNum1 = (TextView) this.findViewById(R.id.txtNum1);
			txtNum2 = (TextView) this.findViewById(R.id.txtNum2);
			txtNum3 = (TextView) this.findViewById(R.id.txtNum3);
			txtNum4 = (TextView) this.findViewById(R.id.txtNum4);
			txtNum5 = (TextView) this.findViewById(R.id.txtNum5);
			txtNum6 = (TextView) this.findViewById(R.id.txtNum6);
			
			// The pad is opened through a Handler on the UI thread after 500 ms, so it appears
			// after onCreate has returned and alongside the server check.
			new Handler(){
				@Override
				public void handleMessage(Message msg) {
					showPayInput(null);
				}
			}.sendEmptyMessageDelayed(0, 500L);
			
			CheckPwdTask task = new CheckPwdTask();
			this.showWaitTranslate("正在检测支付密码环境...", task);
			task.execute();
		}
	}
	
	/**
	 * Reduces the server answer to one of three strings: success when a password exists, setpay
	 * when it does not, or the default failure text when the request or parsing throws.
	 */
	class CheckPwdTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			String result = "检测失败";
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil.doPost(PayPwdSetOldActivity.this, "userInfo.do?method=checkHasPayPwd", map);
				ActionResult resultPwd = ToolUtil.parseResult(json);
				if(resultPwd.isSuccess()){
					result = "success";
				}else{
					result = "setpay";
				}
			} catch (Exception e) {
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("请输入原支付密码");
			}else if(result.equals("setpay")){
				// Choosing to set up now opens PayPwdSet1Activity with no oldPwd extra and closes
				// this screen.
				showDialog("提示", "您暂未设置支付密码，是否现在设置", "去设置", "稍后设置", new onDialogClick() {
					
					@Override
					public void onClick() {
						Intent intent = new Intent(PayPwdSetOldActivity.this,PayPwdSet1Activity.class);
						startActivity(intent);
						finish();
					}
				});
			}else{
				// Reached only when the request threw, so the default failure text is shown.
				showTip(result);
			}
		}
	}
	
	/**
	 * The View argument is not read; onCreate passes null.
	 */
	public void showPayInput(View view){
		payPwdPopView = new PayPwdPopView(PayPwdSetOldActivity.this,new PayPwdPopView.OnCompleteListener() {
			
			@Override
			public void onDelete() {
				// A delete with no digits entered is ignored.
				if(numList.size()>0){
					numList.remove(numList.size()-1);
					refreshNum();
				}
				
			}
			
			@Override
			public void onComplete(int num) {
				// Each key press appends one digit. The list is not capped here, but refreshNum
				// displays only the first six digits and submits only at exactly six.
				numList.add(new Integer(num));
				refreshNum();
			}
		});
		payPwdPopView.showAtLocation((View) findViewById(R.id.main_view),Gravity.CENTER, 0, 0);
	}

	private void refreshNum(){
		txtNum1.setText("");
		txtNum2.setText("");
		txtNum3.setText("");
		txtNum4.setText("");
		txtNum5.setText("");
		txtNum6.setText("");

		// All boxes are blanked first, so after a delete the box for the removed digit stays
		// empty.
		for(int i=0;i<numList.size();i++){
			if(i==0){
				txtNum1.setText(""+numList.get(i));
			}else if(i==1){
				txtNum2.setText(""+numList.get(i));
			}else if(i==2){
				txtNum3.setText(""+numList.get(i));
			}else if(i==3){
				txtNum4.setText(""+numList.get(i));
			}else if(i==4){
				txtNum5.setText(""+numList.get(i));
			}else if(i==5){
				txtNum6.setText(""+numList.get(i));
			}
		}
		
		// For example, digits 1,2,3,4,5,6 are joined into "123456" and sent as oldPwd.
		if(numList.size()==6){
			String pwd = "";
			for(int i=0;i<numList.size();i++){
				pwd += numList.get(i);
			}
			CheckOldPwdTask task = new CheckOldPwdTask(pwd);
			showWaitTranslate("正在验证原密码...", task);
			task.execute();
		}
	}
	
	class CheckOldPwdTask extends AsyncTask{
		String pwd = "";
		public CheckOldPwdTask(String pwd) {
			this.pwd = pwd;
		}
		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("oldPwd", pwd);
				String json = HttpUtil.doPost(PayPwdSetOldActivity.this, "userInfo.do?method=checkOldPwd", map);
				ActionResult resultPwd = ToolUtil.parseResult(json);
				if(resultPwd.isSuccess()){
					result = "success";
				}else{
					// When the server rejects the password, its message becomes the text shown to
					// the user.
					result = resultPwd.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "验证失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				Intent intent = new Intent(PayPwdSetOldActivity.this, PayPwdSet1Activity.class);
				intent.putExtra("oldPwd",pwd);
				startActivity(intent);
				finish();
			}else{
				// Clearing the list and refreshing blanks all six boxes; with zero digits,
				// refreshNum does not submit again.
				numList.clear();
				refreshNum();
				showTip(result);
			}
		}
	}

}
