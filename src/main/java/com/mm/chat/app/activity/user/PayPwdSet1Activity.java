/*
 * First step of setting a pay password. It collects six digits through a PayPwdPopView that opens
 * half a second after creation, keeps them in numList and mirrors them into six boxes with
 * refreshNum. Once six digits are typed, it passes them as pwd1 to PayPwdSet2Activity for
 * confirmation, together with the oldPwd extra it received, and finishes itself.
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
import com.mm.chat.app.view.PayPwdPopView;

import java.util.ArrayList;
import java.util.List;

public class PayPwdSet1Activity extends BaseActivity{

	
	List<Integer> numList=new ArrayList<Integer>();
	TextView txtNum1;
	TextView txtNum2;
	TextView txtNum3;
	TextView txtNum4;
	TextView txtNum5;
	TextView txtNum6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_pay_for_goods);
		setTextView(R.id.txtMoney, "输入支付密码");
		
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
				// A delete on an empty list is ignored, so removing the last entry never fails.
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
	
	/**
	 * Clears all six boxes first so that a deleted digit disappears, then writes entry i into box
	 * i+1; for example, a list of 4, 7 fills the first two boxes and leaves four empty.
	 */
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
			Intent intent=new Intent(this,PayPwdSet2Activity.class);
			intent.putExtra("pwd1", pwd);
			// Passes oldPwd through unchanged, because the confirmation step sends it to the
			// server together with the new password.
			intent.putExtra("oldPwd", this.getIntent().getStringExtra("oldPwd"));
			startActivity(intent);
			finish();
		}
	}
}
