/*
 * Shows the result of a shop application. The shop name and type passed in the intent appear at
 * once. DataTask then asks the server for the current shop and, on success, overwrites both fields
 * with the server's values. No wait message is shown, and a failure keeps the intent values and
 * shows a tip.
 */
package com.mm.chat.app.activity.shop;

import android.os.Bundle;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 作用：商铺申请完成
 * 
 */
public class ShopCompleteInfoActivity extends BaseActivity{
	
	Map<String,String> data = new HashMap<String, String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_apply_complete);
		setTextView(R.id.txtShopName, getIntent().getStringExtra("shopName"));
		setTextView(R.id.txtType, getIntent().getStringExtra("shopTypeName"));
		DataTask task = new DataTask();
		task.execute();
	}
	/**
	 * 加载数据
	 *
	 */
	class DataTask extends AsyncTask{
		
		public String doInBackground(String... params) {
			String result;
			try {
				Map<String,String> map = new HashMap<String, String>();
				String res = HttpUtil.doPost(ShopCompleteInfoActivity.this, "shop.do?method=getCurrentShop", map);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					data.clear();
					// Calling putAll after clear keeps the same map instance, so onPostExecute
					// reads only the keys from this response.
					data.putAll(ar.getMapList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取店铺信息失败";
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				setTextView(R.id.txtShopName, data.get("shopName"));
				setTextView(R.id.txtType, data.get("shopTypeName"));
			}else{
				showTip(result);
			}
		}
	}
	

	
}
