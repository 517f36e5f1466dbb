/*
 * Lets the user pick a city under a given parent area and returns the choice to the caller,
 * optionally going on to district selection. onCreate reads parentId and parentName from the
 * intent, titles the screen, and starts DataTask2, which posts parentId to getAreaByParentId and
 * fills dataList on the UI thread. When the level extra is 2, which is the default, a tap returns
 * the city's id and name at once. Otherwise the tap remembers the city and opens DisActivity, and
 * onActivityResult merges that city with the district and street extras that come back.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityActivity extends BaseActivity{
	/**
	 * Has the same value as DisActivity's result code, which is how onActivityResult recognises a
	 * completed district pick.
	 */
	public static final int RESULT_CODE_SELECT_SUCCESS=101010;
	ListView listView;
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	SimpleAdapter adapter=null;
	LoadAndResultView loadAndResultView=null;
	String parentId=null;
	String parentName=null;
	/**
	 * Set when a tap opens the district screen and read in onActivityResult, because only district
	 * and street fields are read from that screen's result.
	 */
	String selectCityId="";
	String selectCityName="";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_province_select);
        
        parentId=getIntent().getStringExtra("parentId");
        parentName=getIntent().getStringExtra("parentName");
        setTextView(R.id.txtTitle, parentName);
        listView=(ListView)findViewById(R.id.listView);
		adapter=new SimpleAdapter(this,dataList,R.layout.public_province_select_render,
				new String[]{"name"},
				new int[]{R.id.txtDesc}){

					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						View view=super.getView(position, convertView, parent);
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Map<String,String> dm=dataList.get(position);
								// level is forwarded unchanged to DisActivity, which finishes
								// there at level 3. So level 3 yields a city plus a district, and
								// any other level above 2 goes on to the street screen.
								if (getIntent().getIntExtra("level", 2)==2) {
									Intent data=new Intent();
									data.putExtra("cityId", dm.get("id"));
									data.putExtra("cityName", dm.get("name"));
									setResult(RESULT_CODE_SELECT_SUCCESS, data);
									finish();
								}else{
									Intent intent=new Intent(CityActivity.this,DisActivity.class);
									intent.putExtra("level", getIntent().getIntExtra("level", 2));
									intent.putExtra("parentId", dm.get("id"));
									intent.putExtra("parentName", dm.get("name"));
									selectCityId=dm.get("id");
									selectCityName=dm.get("name");
									startActivityForResult(intent, 100);
								}
							}
						});
						return view;
					}
					
				};
		listView.setAdapter(adapter);

		loadAndResultView=(LoadAndResultView)findViewById(R.id.loadAndResultView);
		// The loading state is shown before execute so it is visible while the request runs.
		loadAndResultView.init(this,"正在加载城市信息...", listView);
		DataTask2 task2=new DataTask2();
		loadAndResultView.showAndStart();
    	task2.execute();
	}

	
	class DataTask2 extends AsyncTask<String, Integer, String>{
		/**
		 * Filled on the background thread and copied into dataList only in onPostExecute, so the
		 * adapter's list changes only on the UI thread.
		 */
		List<Map<String,String>> loaded=new ArrayList<Map<String,String>>();

		@Override
		protected String doInBackground(String... params) {
			// "error" remains only if the request or parsing throws. onPostExecute shows it as a
			// load-failure message, and shows any server message as a tip.
			String result="error";
			try {
				Map<String,String> args=new HashMap<String,String>();
				args.put("parentId", parentId);
				String json=HttpUtil.doPost(CityActivity.this, "areaInfo.do?method=getAreaByParentId", args);
				ActionResult ar=ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					for (Map<String, String> map : ar.getResultList()) {
					}
					loaded.addAll(ar.getResultList());
					result="success";
				}else{
					result=ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// Runs for every result. On failure loaded is empty, so the list ends up cleared.
			dataList.clear();
			dataList.addAll(loaded);
			adapter.notifyDataSetChanged();
			if (result.equals("success")) {
				if (dataList.size()==0) {
					loadAndResultView.showNoneResult("没有找到区域信息~");
				}
			}else if (result.equals("error")){
				loadAndResultView.showNoneResult("加载区域信息失败！");
			}else{
				showTip(result);
			}
			
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A back press or any other result code leaves this screen open so the user can pick
		// again.
		if (resultCode==RESULT_CODE_SELECT_SUCCESS&&data!=null) {
			Intent result=new Intent();
			result.putExtra("cityId", selectCityId);
			result.putExtra("cityName", selectCityName);
			// The street extras are null when the district screen finished at level 3 without a
			// street.
			result.putExtra("disId", data.getStringExtra("disId"));
			result.putExtra("disName", data.getStringExtra("disName"));
			result.putExtra("streetId", data.getStringExtra("streetId"));
			result.putExtra("streetName", data.getStringExtra("streetName"));
			setResult(RESULT_CODE_SELECT_SUCCESS, result);
			finish();
		}
	}
}
