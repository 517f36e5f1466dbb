/*
 * Lists the user's delivery addresses and lets each one be edited, deleted or made the default.
 * onCreate binds dataList to a SimpleAdapter and starts a DataTask, which posts to
 * delivery.do?method=find, fills dataList and shows either the list or the no-result view. Row
 * buttons start a DeleteTask or a SetDefaultTask: a successful delete reloads the whole list, and
 * a successful set-default only redraws it. Adding and editing go through
 * DeliveryAddressAddActivity, and its add-success result code triggers a fresh load.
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

public class DeliveryAddressListActivity extends BaseActivity{
	
	ListView listView = null; 
	SimpleAdapter adapter = null; 
	/**
	 * The adapter holds this list object by reference, so it is only changed in place
	 * (clear/addAll or edits to its maps), with notifyDataSetChanged called afterwards.
	 */
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, setup stops here, before the layout, adapter or load task
		// exist.
		if(this.checkCreate())
			return;
		this.setContentView(R.layout.delivery_address_list);
		this.listView = (ListView) this.findViewById(R.id.listView);
		
		// Each row shows deliveryName, phone and desc; desc is not in the server data but is added
		// by DataTask.
		adapter = new SimpleAdapter(this,dataList,R.layout.delivery_address_list_render,
				new String[]{"deliveryName","phone","desc"},
				new int[]{R.id.txtDeliveryName,R.id.txtPhone,R.id.txtDesc}){
			
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The listeners below capture this index, and getView sets them again each time a
				// recycled view is rebound, so they always match the row currently shown.
				final int index = position;
				View item =  super.getView(position, convertView, parent);
				
				item.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toDeliveryEdit(index);
					}
				});
				item.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog("提示","确定要删除此地址吗？" , new onDialogClick() {
							
							@Override
							public void onClick() {
								// The id is read only when the dialog is confirmed, by index into
								// the current dataList.
								Map<String,String> map = dataList.get(index);
								DeleteTask task = new DeleteTask(map.get("id"));
								showWaitTranslate("正在删除收货地址...", task);
								task.execute();
							}
						});
					}
				});
				// This control makes an address the default; the block below makes it visible only
				// on rows whose isDefault is not "1".
				item.findViewById(R.id.contentNoDefault).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SetDefaultTask task = new SetDefaultTask(dataList.get(index).get("id"));
						showWaitTranslate("正在设置默认地址...", task);
						task.execute();
					}
				});
				
				Map<String,String> map = dataList.get(index);
				// isDefault is compared as the string "1", so any other value, such as "0", shows
				// the set-default control instead of the default marker.
				if(map.get("isDefault").equals("1")){
					item.findViewById(R.id.contentDefault).setVisibility(View.VISIBLE);
					item.findViewById(R.id.contentNoDefault).setVisibility(View.GONE);
				}else{
					item.findViewById(R.id.contentDefault).setVisibility(View.GONE);
					item.findViewById(R.id.contentNoDefault).setVisibility(View.VISIBLE);
				}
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
		// Request code 100 is not checked in onActivityResult, which reacts only to
		// RESULT_CODE_ADD_SUCCESS, so add and edit both reload the list on that code.
		this.startActivityForResult(i, 100);
	}
	public void toDeliveryEdit(int index){
		Intent i = new Intent(this,DeliveryAddressAddActivity.class);
		i.putExtra("option", "edit");
		// Every field of the row, including id and isDefault, is copied as a string extra so the
		// edit screen starts filled in; a row key named "option" would overwrite the value set
		// above.
		Map<String,String> map = dataList.get(index);
		for (String key : map.keySet()) {
			String value = map.get(key);
			i.putExtra(key, value);
		}
		this.startActivityForResult(i, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == DeliveryAddressAddActivity.RESULT_CODE_ADD_SUCCESS){
			//需要更新
			DataTask task = new DataTask();
			showWaitTranslate("正在更新收货地址...", task);
			task.execute();
		}
	}
	class DataTask extends AsyncTask{
		private List<Map<String,String>> loaded = null;

		@Override
		public String doInBackground(String... params) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				// No parameters are sent; the address list is whatever this request returns.
				String json = HttpUtil.doPost(DeliveryAddressListActivity.this, "delivery.do?method=find", param);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					
					List<Map<String,String>> list = ToolUtil.jsonToList(actionResult.getMessage());
					for (Map<String,String> map : list) {
						// For example, provinceName "A", cityName "B", disName "C" and address "12
						// Road" give "ABC   12 Road", with three spaces before the street; a
						// missing key appears as "null".
						String desc = map.get("provinceName")+map.get("cityName")+map.get("disName")+"   "+map.get("address");
						map.put("desc", desc);
					}
					// Kept here and copied into dataList on the UI thread, so the adapter keeps the same list.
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
			// The list and the no-result view are both hidden first. On failure only the tip is
			// shown, and on success exactly one of the two views is made visible.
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
	class DeleteTask extends AsyncTask{
		private String deliveryId = "";
		public DeleteTask(String deliveryId){
			this.deliveryId = deliveryId;
		}
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				param.put("deliverId", deliveryId);
				String json = HttpUtil.doPost(DeliveryAddressListActivity.this, "delivery.do?method=deleteById", param);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					result = "success";
				}else{
					result = actionResult.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "删除失败";
			}
			return result; 
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result != null && result.equals("success")){
				showTip("删除成功！");
				// After a delete the list is loaded again from the server instead of removing the
				// row locally.
				DataTask task = new DataTask();
				showWaitTranslate("正在更新收货地址...", task);
				task.execute();
			}else{
				showTip(result);
			}
		}
	}
	class SetDefaultTask extends AsyncTask{
		private String deliveryId = "";
		public SetDefaultTask(String deliveryId){
			this.deliveryId = deliveryId;
		}
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				param.put("deliveryId", deliveryId);
				String json = HttpUtil.doPost(DeliveryAddressListActivity.this, "delivery.do?method=setDefault", param);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					//需要更新
					for(int i=0;i<dataList.size();i++){
						Map<String,String> map = dataList.get(i);
						map.put("isDefault", "0");
						if(map.get("id").equals(deliveryId)){
							map.put("isDefault", "1");
						}
					}
					result = "success";
				}else{
					result = actionResult.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "设置失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("默认地址设置成功");
				adapter.notifyDataSetChanged();
			}else{
				// Every failure, whatever its server message, gets this same fixed tip.
				showTip("默认地址设置失败");
			}
		}
	}
}
