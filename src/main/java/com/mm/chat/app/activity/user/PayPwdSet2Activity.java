/*
 * Second step of setting a pay password. It collects six confirmation digits in the same way as
 * the first step, with numList driving six boxes through refreshNum. When six digits are typed it
 * compares them with pwd1 from the intent. A match starts SubmitTask, which posts oldPwd and the
 * new password to the server in the background and closes the screen on success. A mismatch shows
 * a dialog and clears the input so the digits can be typed again.
 */
package com.mm.chat.app.activity.user;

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

public class PayPwdSet2Activity extends BaseActivity{

	List<Integer> numList=new ArrayList<Integer>();
	TextView txtNum1;
	TextView txtNum2;
	TextView txtNum3;
	TextView txtNum4;
	TextView txtNum5;
	TextView txtNum6;
	
	/**
	 * pwd1 and oldPwd come from the intent built by PayPwdSet1Activity; pwd2 is set only once six
	 * digits have been typed.
	 */
	String pwd1="";
	String oldPwd="";
	String pwd2="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_pay_for_goods);
		
		pwd1=this.getIntent().getStringExtra("pwd1");
		oldPwd=this.getIntent().getStringExtra("oldPwd");
		
		setTextView(R.id.txtMoney, "输入确认密码");
		txtNum1=(TextView)findViewById(R.id.txtNum1);
		txtNum2=(TextView)findViewById(R.id.txtNum2);
		txtNum3=(TextView)findViewById(R.id.txtNum3);
		txtNum4=(TextView)findViewById(R.id.txtNum4);
		txtNum5=(TextView)findViewById(R.id.txtNum5);
		txtNum6=(TextView)findViewById(R.id.txtNum6);
		
		Handler han=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				showPayInput(null);
			}
		};
		han.sendEmptyMessageDelayed(0, 500);//延时弹框
	}
	
	public void showPayInput(View view)
	{
		PayPwdPopView ppvp=new PayPwdPopView(this,new PayPwdPopView.OnCompleteListener(){
			@Override
			public void onDelete() {
				if(numList.size()>0){
					numList.remove(numList.size()-1);
					refreshNum();
				}
			}

			@Override
			public void onComplete(int num) {
				numList.add(new Integer(num));
				
				refreshNum();
			}
		});
		ppvp.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
	}
	
	private void refreshNum(){
		txtNum1.setText("");
		txtNum2.setText("");
		txtNum3.setText("");
		txtNum4.setText("");
		txtNum5.setText("");
		txtNum6.setText("");
		for(int i=0;i<numList.size();i++){
			if(i==0){
				txtNum1.setText(numList.get(i)+"");
			}else if(i==1){
				txtNum2.setText(numList.get(i)+"");
			}else if(i==2){
				txtNum3.setText(numList.get(i)+"");
			}else if(i==3){
				txtNum4.setText(numList.get(i)+"");
			}else if(i==4){
				txtNum5.setText(numList.get(i)+"");
			}else if(i==5){
				txtNum6.setText(numList.get(i)+"");
			}
		}
		
		if(numList.size()==6){
			String pwd="";
			for(int i=0;i<numList.size();i++){
				pwd=pwd+numList.get(i);
			}
			this.pwd2=pwd;
			
			// pwd1 must be non-null here; for example, 123456 compared with 123465 fails and takes
			// the retry branch.
			if(pwd1.equals(pwd2)){
				SubmitTask task=new SubmitTask();
				showWaitTranslate("正在设置密码...",task);
				task.execute();
			}else{
				showDialog("提示", "两次输入的密码不一致，请重新输入");
				// Clearing the list and redrawing empties all six boxes, so the user types the
				// confirmation again from the start while this screen stays open.
				this.numList.clear();
				refreshNum();
			}
		}
	}
	
	class SubmitTask extends AsyncTask {
		
		@Override
		public String doInBackground(String[] params) {
			String result="";
			try
			{
				Map<String,String> paramMap=new HashMap<String,String>();
				paramMap.put("oldPwd",PayPwdSet2Activity.this.oldPwd);
				// Sends pwd1 as the new password; pwd2 equals it at this point, because the task
				// starts only after the match.
				paramMap.put("newPwd",PayPwdSet2Activity.this.pwd1);
				String json = HttpUtil.doPost(PayPwdSet2Activity.this,
						"userInfo.do?method=updatePayPwd", paramMap);
				ActionResult ar=ToolUtil.parseResult(json);
				if(ar.isSuccess())
				{
					result="success";
				}else
					result=ar.getMessage();
			}catch(Exception e)
			{
				e.printStackTrace();
				result="修改支付密码失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Any other result is either the server message or the fallback text, and it is shown
			// as a tip while the screen stays open.
			if(result.equals("success")){
				showTip("支付密码设置成功");
				PayPwdSet2Activity.this.finish();
			}else{
				showTip(result);
			}

		}
	}
}
