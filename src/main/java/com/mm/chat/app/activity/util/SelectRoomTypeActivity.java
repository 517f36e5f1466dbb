/*
 * Lets the user choose a room type and then keywords under it, returning both in one result. If
 * the launching intent carries a roomType, the list is skipped and SelectRoomKeywordActivity opens
 * at once with that type as parentId. Otherwise, top-level types load through DataTask into a
 * list, and a row tap records the type and opens the same keyword screen. onActivityResult
 * forwards the keyword ids and names together with roomType and roomTypeName, then finishes.
 * roomType and roomTypeName must be set before the keyword screen returns, since they are read
 * only at that point.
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
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoomTypeActivity extends BaseActivity {

	/**
	 * Returned to the caller along with ids, names, roomType and roomTypeName.
	 */
	public static final int RESULT_CODE_SELECT_OK = 100302121;
	String roomType="";
	String roomTypeName="";
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	ListView listView;
	SimpleAdapter adapter=null;
	LoadAndResultView loadAndResultView=null;
	AsyncLoader loader=null;
	/**
	 * Comma-separated ids and names, copied from the keyword screen's result before being
	 * forwarded.
	 */
	String ids="";
	String names="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_room_type);
		
		// a preset room type skips the type list and goes straight to keyword selection
		if(StringUtil.stringNotNull(this.getIntent().getStringExtra("roomType"))){
			this.roomType=this.getIntent().getStringExtra("roomType");
			this.roomTypeName=this.getIntent().getStringExtra("roomTypeName");
			Intent intent = new Intent(this, SelectRoomKeywordActivity.class);
			intent.putExtra("parentId", roomType);
			startActivityForResult(intent, 100);
		} else {
			// Only this branch creates loader, adapter and loadAndResultView; in the preset branch
			// they stay null.
			loader=new AsyncLoader(this);
			adapter=new SimpleAdapter(this, dataList, R.layout.public_select_room_type_list_render,
					new String[] {"name"},
					new int[] {R.id.txtName}
			){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					ImageView imgIcon=(ImageView) view.findViewById(R.id.imgIcon);
					
					final Map<String,String> map=dataList.get(position);
						
					// icons are either remote URLs or local drawable names
					if(map.get("icon").startsWith("http")){
						loader.displayImage(map.get("icon"), imgIcon);
					} else {
						imgIcon.setImageDrawable(getResources().getDrawable(getResource(map.get("icon"))));
					}
						
					
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Kept here rather than sent to the keyword screen, so
							// onActivityResult can attach them to the final result.
							roomType=map.get("id");
							roomTypeName=map.get("name");
							
							Intent intent = new Intent(SelectRoomTypeActivity.this, SelectRoomKeywordActivity.class);
							intent.putExtra("parentId", map.get("id"));
							startActivityForResult(intent, 100);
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
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the keyword screen's confirm code completes the selection; request code 100 is not
		// checked.
		if(resultCode==SelectRoomKeywordActivity.RESULT_CODE_SELECT_OK){
			this.ids=data.getStringExtra("ids");
			this.names=data.getStringExtra("names");
			
			Intent intent = new Intent();
			intent.putExtra("ids", ids);
			intent.putExtra("names", names);
			intent.putExtra("roomType", this.roomType);
			intent.putExtra("roomTypeName", this.roomTypeName);
			setResult(RESULT_CODE_SELECT_OK, intent);
			finish();
		} else if(StringUtil.stringNotNull(this.getIntent().getStringExtra("roomType"))){
			finish();
		}
	}



	/**
	 * Maps a drawable name to its id in this package, or to 0 when there is none.
	 */
	public int getResource(String imageName) {
		Context ctx = this.getBaseContext();
		int resId = getResources().getIdentifier(imageName, "drawable",
				ctx.getPackageName());
		return resId;
	}



	class DataTask extends AsyncTask {
		List<Map<String,String>> loaded=new ArrayList<Map<String,String>>();

		@Override
		public String doInBackground(String... args) {
			try {
				//查询顶级群分类
				Map<String, String> params = new HashMap<String, String>();
				params.put("parentId", "0");
				String resultStr = HttpUtil.doPost(SelectRoomTypeActivity.this, "roomType.do?method=findByParentId", params);
				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {
					loaded.addAll(result.getResultList());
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
			// Hidden before the outcome is examined, so failures and empty results both replace
			// the loading state.
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				dataList.addAll(loaded);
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
