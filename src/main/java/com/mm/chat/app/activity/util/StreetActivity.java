/*
 * Shows the child areas of the area passed in as parentId and returns the one the user taps.
 * onCreate binds a SimpleAdapter to dataList and then starts DataTask2. The task posts parentId to
 * the area endpoint on a worker thread and collects the rows into its own list. In onPostExecute
 * it copies them into dataList and refreshes the adapter. A tapped row sends back its id and name
 * with RESULT_CODE_SELECT_SUCCESS and closes the screen.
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

public class StreetActivity extends BaseActivity{
	/**
	 * Result code the caller checks to know a street was picked; the data Intent carries streetId
	 * and streetName.
	 */
	public final static int RESULT_CODE_SELECT_SUCCESS=101010;
	ListView listView;
	/**
	 * Rows keyed by "id" and "name" as the server returns them; only the "name" value is bound to
	 * the row's text view.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView=null;
	
	String parentId;
	String parentName;
	String selectStreetId="";
	String selectStreetName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_province_select);
		
		parentId=this.getIntent().getStringExtra("parentId");
		parentName=this.getIntent().getStringExtra("parentName");
		
		setTextView(R.id.txtTitle, parentName);

		listView = (ListView) this.findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.public_province_select_render,
						new String[] {"name" },
						new int[] {R.id.txtDesc}) {
							@Override
							public View getView(final int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Map<String,String> selectM=dataList.get(position);
										
										// A missing level extra counts as 4; for any other level
										// the tap does nothing and the screen stays open.
										if(StreetActivity.this.getIntent().getIntExtra("level",4)==4){
											Intent intent = new Intent();
											intent.putExtra("streetId", selectM.get("id"));
											intent.putExtra("streetName", selectM.get("name"));
											StreetActivity.this.setResult(RESULT_CODE_SELECT_SUCCESS, intent);
											StreetActivity.this.finish();
										}
									}});
								return view;
							}
						};
		listView.setAdapter(adapter);
		
		loadAndResultView=(LoadAndResultView) this.findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载城市信息...", listView);
		DataTask2 myTask = new DataTask2();
		// The loading view is shown before the task starts, so the list is covered until
		// onPostExecute hides it.
		loadAndResultView.showAndStart();
		myTask.execute();
	}
	
	class DataTask2 extends AsyncTask<String, Integer, String> {
		/**
		 * Filled on the worker thread and only copied into dataList in onPostExecute, so the
		 * adapter's list is changed on the main thread alone.
		 */
		List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();
		@Override
		protected String doInBackground(String... args) {
			try {
				
				Map<String,String> parames=new HashMap<String,String>();
				parames.put("parentId", parentId);
				String post = HttpUtil.doPost(StreetActivity.this, "areaInfo.do?method=getAreaByParentId",parames);
				
				ActionResult resultBean=ToolUtil.parseResult(post);
				if(resultBean.isSuccess()){
					for(Map<String, String> m:resultBean.getResultList()){
					}
					loaded.addAll(resultBean.getResultList());
					return "success";
				}
				else{
					return resultBean.getMessage();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// The list is replaced even on failure; loaded is then empty, so the list is cleared.
			dataList.clear();
			dataList.addAll(loaded);
			adapter.notifyDataSetChanged();
			// Example: a successful reply with zero rows shows the empty-result text, while a
			// failed reply carrying the message "no data" shows that message as a tip.
			if(result.equals("success")){
				if(dataList.size()==0){
					loadAndResultView.showNoneResult("没有找到区域信息~");
				}
			}
			else if(result.equals("error")){
				loadAndResultView.showNoneResult("加载区域信息失败！");
			}
			else{
				showTip(result);
			}
		}
	}
}
