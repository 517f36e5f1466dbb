/*
 * Collects a shop's payment. On create it loads the amount owed for the shop id in the intent and
 * shows it. toPay, or a result returned with the result code checked in onActivityResult, starts
 * RechargeTask with an order id. That task sends the shop id, the loaded money and the order id to
 * the recharge endpoint. On success a user-info refresh is broadcast and the screen closes; on
 * failure the order id and amount go to a failure screen.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.RechargeFailActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class ShopPayActivity extends BaseActivity {
	
	/**
	 * Written by LoadMoneyTask and read by RechargeTask, so a recharge before the amount loads
	 * sends an empty string.
	 */
	String money = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate()) return ;
		setContentView(R.layout.shop_pay_tip);
		LoadMoneyTask task = new LoadMoneyTask();
		// The wait dialog is tied to the task and is hidden in onPostExecute on both success and
		// failure.
		showWaitTranslate("正在检测支付环境...", task);
		task.execute();
	}
	
	class LoadMoneyTask extends AsyncTask{

		@Override
		public String doInBackground(String... params) {
			try{
				Map<String,String> map = new HashMap<String,String>();
				map.put("shopId", getIntent().getStringExtra("shopId"));
				String json = HttpUtil.doPost(ShopPayActivity.this, "shop.do?method=getShopMoney", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// Only the money entry of the result map is kept.
					money = result.getMapList().get("money");
					return "success";
				}else{
					return result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached only after an exception, because both branches above return.
			return "获取金额失败，无法支付";
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				setTextView(R.id.txtPayMoney, money+"元");
			}else{
				showTip(result);
			}
		}
	}
	
	
	public void toPay(View view){
		// The order id is "PL" plus the current time in milliseconds, for example
		// "PL1234567890123".
		RechargeTask task  = new RechargeTask("PL"+System.currentTimeMillis());
		showWaitTranslate("正在确认支付信息...", task);
		task.execute();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 支付完成，向服务端确认
		if(resultCode==1000005154){
			// Here the order id comes from the returned intent instead of being generated.
			RechargeTask task  = new RechargeTask(data.getStringExtra("orderId"));
			showWaitTranslate("正在确认支付信息...", task);
			task.execute();
		}
	}
	
	
	
	class RechargeTask extends AsyncTask{
		String orderId = "";
		public RechargeTask(String orderId){
			this.orderId = orderId;
		}

		@Override
		public String doInBackground(String... params) {
			try{
				Map<String,String> map = new HashMap<String,String>();
				map.put("shopId", getIntent().getStringExtra("shopId"));
				map.put("money", money);
				map.put("orderId", orderId);
				String json = HttpUtil.doPost(ShopPayActivity.this, "shop.do?method=recharge", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					return "success";
				}else{
					return result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return "支付失败";
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("支付成功");
				
				// Other components listening for this action can refresh the user's data after
				// payment.
				Intent intent2 = new Intent("action.refresh.user_info");
				sendBroadcast(intent2);
				
				finish();
			}else{
				showTip("支付失败，请牢记订单号，联系管理员手动充值");
				// The failure screen gets the same order id and amount that were sent, so the
				// payment can be traced.
				Intent intent = new Intent(ShopPayActivity.this,RechargeFailActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("money", money);
				startActivity(intent);
			}
		}
	}
	
	
	

}
