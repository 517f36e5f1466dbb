/*
 * Shows the step after applying for a shop, where the user adds or manages goods and then sends
 * the shop for review. DataTask loads the current shop; when its goodsCount is above zero, it
 * relabels the main button and shows the review button. toAddGoods reads that button label to
 * choose between the goods manager and the add-goods screen. shenhe asks for confirmation and then
 * runs ShenHeTask, which posts the review request, broadcasts a user-info refresh and closes.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.AddGoodsActivity;
import com.mm.chat.app.activity.goods.GoodsManagerActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class ApplyShopAddGoodsPreActivity extends BaseActivity{

	/**
	 * Read once at creation; toAddGoods uses its shop id only when the intent has none.
	 */
	UserInfo user;
	
	/**
	 * Replaced with the current shop's fields each time DataTask succeeds.
	 */
	Map<String, String> data = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_apply_add_goods_pre);
		
		user = getCurrentUser();
		
		// The intent values fill the labels right away; DataTask overwrites them with server data
		// when it succeeds.
		setTextView(R.id.txtShopName, getIntent().getStringExtra("shopName"));
		setTextView(R.id.txtType, getIntent().getStringExtra("shopTypeName"));
		
		// Runs without a wait dialog, which is why its onPostExecute does not call hideWait.
		new DataTask().execute();
	}
	
	public void shenhe(View v){
		
		showDialog("提示", "确认填写完善所有信息，提交审核？", new onDialogClick(){

			@Override
			public void onClick() {
				
				ShenHeTask task = new ShenHeTask();
				
				showWaitTranslate("正在提交审核...", task);
				
				task.execute();
			}
			
		});
	}
	
	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			
			String result = null;
			
			try {
				
				Map<String, String> maps = new HashMap<String, String>();
				
				String url = "shop.do?method=getCurrentShop";
				
				String json = HttpUtil.doPost(ApplyShopAddGoodsPreActivity.this, url, maps);
				
				ActionResult ar = ToolUtil.parseResult(json);
				
				if(ar.isSuccess()){
					
					data.clear();
					data.putAll(ar.getMapList());
					
					result = "success";
					
				}else
					result = ar.getMessage();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				result = "获取店铺信息失败";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(result.equals("success")){
				
				setTextView(R.id.txtShopName, data.get("shopName"));
				setTextView(R.id.txtType, data.get("shopTypeName"));
				
				try {
					
					// A missing or non-numeric goodsCount throws, the exception is ignored, and
					// the default labels stay.
					int count = Integer.parseInt(data.get("goodsCount"));
					if(count > 0){
						
						setTextView(R.id.txtTipRed, "修改并确认您的商品信息，再提交给我们审核哦~");
						// This label is the signal toAddGoods checks to open the goods manager
						// instead of the add screen.
						setTextView(R.id.btnSubmit, "管理我的商品");
						
						findViewById(R.id.btnShenhe).setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					
				}
				
			}else
				showTip(result);
		}
		
	}
	
	class ShenHeTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			
			String result = null;
			
			try {
				
				Map<String, String> maps = new HashMap<String, String>();
				
				// Sends an empty parameter map, so the request carries no shop id of its own.
				String url = "shop.do?method=shenhe";
				
				String json = HttpUtil.doPost(ApplyShopAddGoodsPreActivity.this, url, maps);
				
				ActionResult ar = ToolUtil.parseResult(json);
				
				if(ar.isSuccess()){
					
					result = "success";
					
				}else
					result = ar.getMessage();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				// Any exception is reported with the same fixed message that the load task uses.
				result = "获取店铺信息失败";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			hideWait();
			
			if(result.equals("success")){
				
				// Asks listeners to reload user info before the screen closes.
				Intent intent = new Intent("action.refresh.user_info");
				sendBroadcast(intent);
				
				finish();
				
			}else
				showTip(result);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful add from AddGoodsActivity closes this screen; other results leave it
		// open.
		if(resultCode == AddGoodsActivity.RESULT_CODE_ADD_SUCCESS)
			finish();
	}
	
	public void toAddGoods(View v){
		
		Button btn = (Button) v;
		
		// ApplyShopActivity passes the new shop's id; the user cached at onCreate may not have it yet
		String shopId = getIntent().getStringExtra("shopId");
		if(!StringUtil.stringNotNull(shopId)){
			// Concatenating with "" turns the id into a string before it is passed as an extra.
			shopId = user.getShopId()+"";
		}
		
		// the button label switches once the shop already has goods
		if(btn.getText().toString().equals("管理我的商品")){
			
			Intent intent = new Intent(this, GoodsManagerActivity.class);
			intent.putExtra("shopId", shopId);
			startActivityForResult(intent, 100);
			
		}else{
			
			Intent intent = new Intent(this, AddGoodsActivity.class);
			intent.putExtra("shopId", shopId);
			startActivityForResult(intent, 100);
		}
		
	}
}
