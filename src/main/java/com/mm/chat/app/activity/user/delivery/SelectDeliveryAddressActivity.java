/*
 * Shows the user's delivery addresses so one can be picked, and returns that address to the
 * calling screen. onCreate binds dataList to a SimpleAdapter and starts a DataTask that loads the
 * addresses from delivery.do?method=find and adds a desc line to each one. Tapping a row copies
 * all of its fields into the result Intent, sets RESULT_CODE_SELECT_OK and finishes. toAdd opens
 * DeliveryAddressAddActivity, and its add-success result reloads the list.
 */
package com.mm.chat.app.activity.user.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDeliveryAddressActivity extends BaseActivity{
	/**
	 * The caller checks for this result code to know an address was chosen; the chosen fields
	 * travel as string extras.
	 */
	public static final int RESULT_CODE_SELECT_OK = 1055454;
	ListView listView = null; 
	SimpleAdapter adapter = null; 
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the address-list layout, and the title is replaced below with one for picking an
		// address.
		this.setContentView(R.layout.delivery_address_list);
		this.listView = (ListView) this.findViewById(R.id.listView);
		this.setTextView(R.id.txtTitle, "选择收货地址");
		
		adapter = new SimpleAdapter(this,dataList,R.layout.delivery_address_list_info_render,
				new String[]{"deliveryName","phone","desc"},
				new int[]{R.id.txtDeliveryName,R.id.txtPhone,R.id.txtDesc}){
			
			public View getView(final int position, View convertView, ViewGroup parent) {
				View item =  super.getView(position, convertView, parent);
				
				
				// The map is captured when the row is bound, and the click listener is set again
				// each time getView runs, so a recycled view always returns the row it currently
				// shows.
				final Map<String,String> map = dataList.get(position);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						// Each key becomes an extra, so the caller reads id, deliveryName, phone,
						// desc and the other fields by the same names the rows use.
						for (String key : map.keySet()) {
							String value = map.get(key);
							i.putExtra(key, value);
						}
						setResult(RESULT_CODE_SELECT_OK, i);
						finish();
					}
				});
				return item;
			};
		};
		
		this.listView.setAdapter(adapter);
		
		DataTask task = new DataTask();
		showWaitTranslate("正在加载收货地址...", task);
		task.execute();
		
	}
	public void toAdd(View v){
		Intent i = new Intent(this,DeliveryAddressAddActivity.class);
		i.putExtra("option", "add");
		this.startActivityForResult(i, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; the request code 100 set in toAdd is ignored.
		if(resultCode == DeliveryAddressAddActivity.RESULT_CODE_ADD_SUCCESS){
			//需要更新
			DataTask task = new DataTask();
			showWaitTranslate("正在更新收货地址...", task);
			task.execute();
		}
	}
	class DataTask extends AsyncTask{
		/**
		 * Holds the parsed rows until onPostExecute copies them into dataList, so the adapter
		 * keeps the same list object.
		 */
		List<Map<String,String>> loaded = null;

		@Override
		public String doInBackground(String... params) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				String json = HttpUtil.doPost(SelectDeliveryAddressActivity.this, "delivery.do?method=find", param);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					
					List<Map<String,String>> list = ToolUtil.jsonToList(actionResult.getMessage());
					for (Map<String,String> map : list) {
						// For example, "A", "B", "C" and "12 Road" give "ABC   12 Road", and any
						// missing key appears as "null".
						String desc = map.get("provinceName")+map.get("cityName")+map.get("disName")+"   "+map.get("address");
						map.put("desc", desc);
					}
					loaded = list;
					result = "success";
				}else{
					result = actionResult.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "查询收货地址失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Both views are hidden first: a failure shows only the tip, and a success shows
			// either the list or the no-result view.
			listView.setVisibility(View.GONE);
			findViewById(R.id.contentNoResult).setVisibility(View.GONE);
			if(result.equals("success")){
				dataList.clear();
				dataList.addAll(loaded);
				adapter.notifyDataSetChanged();
				
				if(dataList.size() > 0){
					listView.setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
				}
			}else{
				showTip(result);
			}
		}
	}
	
}
