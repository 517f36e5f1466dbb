/*
 * Lists the users of the room whose roomId comes in the launching intent, and returns one of them.
 * onCreate sets up a SimpleAdapter over dataList and starts DataTask behind a wait dialog.
 * DataTask posts getRoomUserList2 and, on success, replaces dataList and refreshes the list. Each
 * row shows a head image, a sex icon and the age, plus a check mark on the row at selectIndex.
 * Tapping a row moves selectIndex and updates the confirm button label, and doSelect returns that
 * row's id and userName with RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoomUserActivity extends BaseActivity {

	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	SimpleAdapter adapter;
	AsyncLoader loader;
	ListView listView;
	/**
	 * Index of the selected row. Starting at 0 means the first user is preselected once the list
	 * loads.
	 */
	int selectIndex=0;
	
	public static final int RESULT_CODE_SELECT_OK = 1000057;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_room_user_list);
		
		loader=new AsyncLoader(this, R.drawable.default_image_01,false);
		
		listView=(ListView) findViewById(R.id.listView);
		
		adapter=new SimpleAdapter(this, dataList, R.layout.public_select_room_user_list_render,
				new String[] {"userName"},
				new int[] {R.id.txtUserName}
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view=super.getView(position, convertView, parent);
				final Map<String,String> map=dataList.get(position);
				
				//设置图片头像
				ImageView imgHead=(ImageView) view.findViewById(R.id.imgHead);
				// The head image is fetched by the row's headFile id through the server's
				// showImage address, built on SysConstant.serverUrl.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("headFile"), imgHead);
				
				//设置性别
				ImageView imgSex=(ImageView) view.findViewById(R.id.imgSex);
				// Any sex value other than "1", including a missing one, gets icon_nan.
				if(!"1".equals(map.get("sex"))){
					imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
				} else {
					imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
				}
				
				//设置年龄
				setTextView(R.id.txtAge, map.get("age")+"岁", view);
				
				ImageView imgGou=(ImageView) view.findViewById(R.id.imgGou);
				// Hidden first because rows are recycled; a reused view could otherwise keep the
				// check mark from another position.
				imgGou.setVisibility(View.GONE);
				if(selectIndex==position){
					imgGou.setVisibility(View.VISIBLE);
				}
				
				final int index=position;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// notifyDataSetChanged redraws every row so the check mark moves to the
						// new index; the button label then names the chosen user.
						selectIndex=index;
						adapter.notifyDataSetChanged();
						
						Map<String,String> map=dataList.get(selectIndex);
						setTextView(R.id.txtButton, "确定（"+map.get("userName")+"）");
					}
				});
				
				return view;
			}
		};
		
		listView.setAdapter(adapter);
		
		DataTask task=new DataTask();
		this.showWaitTranslate("正在加载用户信息...", task);
		task.execute();
	}
	
	public void doSelect(View v){
		// The range check also covers an empty list, where the default index 0 is out of range and
		// a tip is shown instead.
		if(selectIndex<0||selectIndex>=dataList.size()){
			showTip("请选择");
		} else {
			Map<String,String> map=dataList.get(selectIndex);
			Intent intent = new Intent();
			intent.putExtra("userId", map.get("id"));
			intent.putExtra("userName", map.get("userName"));
			setResult(RESULT_CODE_SELECT_OK, intent);
			finish();
		}
	}
	
	class DataTask extends AsyncTask {
		List<Map<String,String>> loaded;
		
		@Override
		public String doInBackground(String... args) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("roomId", getIntent().getStringExtra("roomId"));
				String resultStr = HttpUtil.doPost(SelectRoomUserActivity.this,"room.do?method=getRoomUserList2", params);
				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {
					// Copied here and handed to the adapter's list on the UI thread.
					loaded=new ArrayList<Map<String,String>>(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取用户列表失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				// dataList changes only here, on the UI thread, and the adapter is notified right
				// after.
				dataList.clear();
				dataList.addAll(loaded);
				adapter.notifyDataSetChanged();
				// An empty list also shows a tip.
				if(dataList.size()==0){
					showTip("没有找到用户信息");
				}
			} else {
				showTip(result);
			}
		}
	}
	
}
