/*
 * Shows an amount to pay and collects a six-digit pay password. The amount is in coins when the
 * score extra is a positive number, and in money from the money extra otherwise. A PayPwdPopView
 * opens half a second after creation, and each key press appends a digit to numList or removes the
 * last one. refreshNum mirrors the list into six digit boxes. When the sixth digit arrives it
 * returns the digits as the password extra with RESULT_CODE_INPUT_OK and finishes, leaving any
 * checking to the caller.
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
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.view.PayPwdPopView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PayForGoodsActivity extends BaseActivity{

	/**
	 * The caller compares the result code with this value to know that the password extra was
	 * filled.
	 */
	public static final int RESULT_CODE_INPUT_OK=105224545;
	
	Double totalMoney;
	/**
	 * Holds the digits typed so far, in order; refreshNum treats it as the source of the six boxes
	 * and a size of 6 as complete.
	 */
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
		
		int score=0;
		try{
			// A missing or non-numeric score leaves score at 0, which sends control to the money
			// branch below.
			score=Integer.parseInt(this.getIntent().getStringExtra("score"));
		}catch(Exception e){
			// no score given: the amount is paid in money
		}
		
		String tip=this.getIntent().getStringExtra("tip");
		if(score>0){
			setTextView(R.id.txtMoney, "待支付金币："+score+" EP");
		}else{
			// Reached only when score is 0 or less, so the money extra must then be present and
			// numeric; for example 12.5 is shown as 12.50 through the 0.00 pattern.
			totalMoney=Double.parseDouble(this.getIntent().getStringExtra("money"));
			
			DecimalFormat df=new DecimalFormat("0.00");
			
			// The 提现 tip shows the bare amount without the 待支付 prefix.
			if(tip!=null&&tip.equals("提现")){
				setTextView(R.id.txtMoney, "￥"+df.format(totalMoney));
			}else{
				setTextView(R.id.txtMoney, "待支付：￥"+df.format(totalMoney));
			}
		}
		if(StringUtil.stringNotNull(tip)){
			setTextView(R.id.txtTip, tip);
			findViewById(R.id.txtTip).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.txtTip).setVisibility(View.GONE);
		}
		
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
			Intent intent=new Intent();
			intent.putExtra("password", pwd);
			setResult(RESULT_CODE_INPUT_OK, intent);
			finish();
		}
	}
}
