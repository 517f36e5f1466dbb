/*
 * Shows the top-level room types (parentId "0") in a list and returns the one tapped. onCreate
 * builds a SimpleAdapter over dataList that binds "name" to txtName and sets each row's icon, then
 * shows the loading view and starts DataTask. DataTask posts findByParentId in the background.
 * Back on the UI thread, it appends the results and either refreshes the list or shows an
 * empty-result message. A row tap sets roomType and roomTypeName and finishes with them as extras
 * under RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoomType2Activity extends BaseActivity {

	/**
	 * Result code the caller compares against before it reads roomType and roomTypeName.
	 */
	public static final int RESULT_CODE_SELECT_OK = 1030212521;
	String roomType="";
	String roomTypeName="";
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	ListView listView;
	SimpleAdapter adapter=null;
	LoadAndResultView loadAndResultView=null;
	AsyncLoader loader=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_room_type);
		
		loader=new AsyncLoader(this);
		adapter=new SimpleAdapter(this, dataList, R.layout.public_select_room_type_list_render,
				new String[] {"name"},
				new int[] {R.id.txtName}
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=super.getView(position, convertView, parent);
				ImageView imgIcon=(ImageView) view.findViewById(R.id.imgIcon);
				
				// dataList is the same list given to the adapter, so position indexes it directly.
				final Map<String,String> map=dataList.get(position);
					
				// icons are either remote URLs or local drawable names
				if(map.get("icon").startsWith("http")){
					loader.displayImage(map.get("icon"), imgIcon);
				} else {
					imgIcon.setImageDrawable(getResources().getDrawable(getResource(map.get("icon"))));
				}
					
				
				// The listener is set on every bind, so a recycled row always captures the map of
				// the position it now shows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						roomType=map.get("id");
						roomTypeName=map.get("name");
						
						Intent intent = new Intent();
						intent.putExtra("roomType", roomType);
						intent.putExtra("roomTypeName", roomTypeName);
						setResult(RESULT_CODE_SELECT_OK, intent);
						finish();
					}
				});
				
				return view;
			}
		};
		listView=(ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		loadAndResultView=(LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载群分类信息...", listView);
		DataTask task=new DataTask();
		loadAndResultView.showAndStart();
		task.execute();
		
	}
	
	
	
	/**
	 * Looks up a drawable by name in this package; Resources.getIdentifier gives 0 when no such
	 * name exists.
	 */
	public int getResource(String imageName) {
		Context ctx = this.getBaseContext();
		int resId = getResources().getIdentifier(imageName, "drawable",
				ctx.getPackageName());
		return resId;
	}



	class DataTask extends AsyncTask {
		List<Map<String,String>> loadedList=new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String... args) {
			try {
				//查询顶级群分类
				Map<String, String> params = new HashMap<String, String>();
				params.put("parentId", "0");
				String resultStr = HttpUtil.doPost(SelectRoomType2Activity.this, "roomType.do?method=findByParentId", params);
				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {
					loadedList.addAll(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "查询分类信息失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The loading view is hidden first on every outcome, so a failure leaves only the tip.
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				dataList.addAll(loadedList);
				// A successful but empty response shows the none-result message instead of
				// refreshing the adapter.
				if(dataList.size()==0){
					loadAndResultView.showNoneResult("没有找到类型信息~");
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				showTip(result);
			}
		}
	}
	
}
