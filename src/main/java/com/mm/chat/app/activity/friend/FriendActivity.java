/*
 * Shows the user's friend groups as an expandable list and loads each group's friends on demand.
 * DataTask fetches the group list into typeList on create and whenever an "action.refresh.group"
 * broadcast arrives. Tapping a group header toggles its friend panel and, the first time, runs
 * LoadFriendTask, which appends that group's friends to dataList. getView rebuilds each group's
 * friend rows from dataList by matching groupId, so the notifyDataSetChanged after either task is
 * what makes new data appear. alreadyGroup stops a group from being fetched twice, and a failed
 * fetch removes the group from it again.
 */
package com.mm.chat.app.activity.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * 好友主页面
 */
public class FriendActivity extends BaseActivity{
	
	ListView listView = null;
	/**
	 * Group rows from the server, each with at least "id" and "groupName". It backs the adapter,
	 * so it is changed only in DataTask.onPostExecute, just before notifyDataSetChanged.
	 */
	List<Map<String, String>> typeList = new ArrayList<Map<String,String>>();
	/**
	 * Friends of every group loaded so far, in one flat list. Each entry's "groupId" is matched
	 * against a group's "id" in getView to decide which panel it goes in.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	// 已加载过好友的分组id
	List<String> alreadyGroup = new ArrayList<String>();
	SimpleAdapter adapter;
	AsyncLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, the activity stops here without inflating a layout or
		// registering the receiver.
		if(checkCreate()){
			return; 
		}
		setContentView(R.layout.app_friend);
		
		loader =  new AsyncLoader(this, R.drawable.user_head_normal, true);
		listView = (ListView) findViewById(R.id.listView);
		
		
		// Only "groupName" is bound to txtName automatically; the header click handling and the
		// friend panel are built by hand in getView.
		adapter = new SimpleAdapter(this, typeList, R.layout.friend_list_render, new String[]{"groupName"}, new int[]{R.id.txtName}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				RelativeLayout contentType = (RelativeLayout) view.findViewById(R.id.contentType);
				final LinearLayout contentFriend = (LinearLayout) view.findViewById(R.id.contentFriend);
				
				// Captured as final so the header click below knows which group to load for this
				// position.
				final String groupId = typeList.get(position).get("id");
				contentType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ImageView imgJiantou = (ImageView) arg0.findViewById(R.id.imgJiantou);
						// The panel is looked up from the clicked header's parent, not from the
						// captured contentFriend, so it is the panel of the row that was actually
						// clicked.
						LinearLayout c = (LinearLayout) ((LinearLayout) arg0.getParent()).findViewById(R.id.contentFriend);
						
						// The expanded state lives only in the view's visibility; nothing in
						// typeList records it.
						if(c.getVisibility() == View.VISIBLE){
							c.setVisibility(View.GONE);
							imgJiantou.setImageDrawable(getResources().getDrawable(R.drawable.icon_sanjiao_right));
						}else{
							imgJiantou.setImageDrawable(getResources().getDrawable(R.drawable.icon_sanjiao_bottom));
							c.setVisibility(View.VISIBLE);
							
							// The group is marked before the request starts so that repeated taps
							// send no second fetch. LoadFriendTask removes the id again on
							// failure, so the next expand retries.
							if(!alreadyGroup.contains(groupId)){
								alreadyGroup.add(groupId);
								LoadFriendTask task = new LoadFriendTask(groupId);
								task.execute();
							}
						}
					}
				});
				
				// Old rows are cleared first because getView runs again on every
				// notifyDataSetChanged and on recycled views; without this, friends would be added
				// twice. The loop scans all of dataList for each group, so 3 groups and 30 friends
				// cost 90 checks per full redraw.
				contentFriend.removeAllViews();
				for(int i=0; i<dataList.size(); i++){
					final Map<String, String> m = dataList.get(i);
					if(m.get("groupId").equals(groupId)){
						View v=getLayoutInflater().inflate(R.layout.friend_list_child_render, null);
						setTextView(R.id.txtName, m.get("friendName"), v);
						
						ImageView imageView = (ImageView) v.findViewById(R.id.imgHead);
						// The head image is requested from the server's image endpoint using the
						// friend's "friendHeadFile" id.
						loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + m.get("friendHeadFile"), imageView);
						
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Only friendId and friendName are passed to the chat screen.
								Intent intent = new Intent(FriendActivity.this, TalkingActivity.class);
								intent.putExtra("friendId", m.get("friendId"));
								intent.putExtra("friendName", m.get("friendName"));
								startActivity(intent);
							}
						});
						contentFriend.addView(v);
						
					}
				}
				
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		DataTask task = new DataTask();
		showWaitTranslate("正在加载好友信息...", task);
		task.execute();
		
		// On this broadcast the receiver reruns DataTask, which replaces typeList but leaves
		// dataList and alreadyGroup as they are.
		IntentFilter filter = new IntentFilter("action.refresh.group");  
		ToolUtil.registerAppReceiver(this, receiver, filter);  
	}
	// 收到分组刷新广播时重新加载分组
	BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	DataTask task = new DataTask();
    		showWaitTranslate("正在加载好友信息...", task);
    		task.execute();
        }  
    };

	@Override
	protected void onResume() {
		super.onResume();
		// getCurrentFocus returns null when no view has focus. The empty catch swallows that and
		// any other failure, so hiding the keyboard is best effort.
		try {  
	         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	         imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
	    } catch (Exception e) {  
	    }
	}

	@Override
	protected void onDestroy() {
		// The exception is caught so that destroying an activity whose receiver is not registered
		// with this context, as when onCreate returned early, does not fail.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}



    class DataTask extends AsyncTask {
		/**
		 * Filled on the background thread and copied into typeList only on the UI thread, in
		 * onPostExecute.
		 */
		List<Map<String, String>> loaded = new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json=HttpUtil.doPost(FriendActivity.this,"userFriend.do?method=findGroup", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					loaded.addAll(result.getResultList());
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "获取好友分组异常";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// The string "success" marks a good load; any other value is a message to show.
			if (result.equals("success")) {
				typeList.clear();
				typeList.addAll(loaded);
				adapter.notifyDataSetChanged();
			}else{
				showTip(result);
			}
		}
	}
    class LoadFriendTask extends AsyncTask {
    	String groupId = "";
    	List<Map<String, String>> loaded = new ArrayList<Map<String,String>>();
    	
    	public LoadFriendTask(String groupId){
    		this.groupId = groupId;
    	}
    	
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("groupId", groupId);
				String json=HttpUtil.doPost(FriendActivity.this,"userFriend.do?method=findByGroupId", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					loaded.addAll(result.getResultList());
					return "success";
				}else{
					// Removing the id lets the next expand of this group try again.
					alreadyGroup.remove(groupId);
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				alreadyGroup.remove(groupId);
				return "获取好友信息失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				// Appended rather than replaced, because each task adds one group's friends and
				// getView filters them by groupId.
				dataList.addAll(loaded);
				adapter.notifyDataSetChanged();
			}else{
				showTip(result);
			}
		}
	}
    
    public void toFriendRequest(View view){
		Intent intent = new Intent(this, FriendRequestActivity.class);
		startActivity(intent);
	}
    
    public void toSearch(View view){
    	
	}
}
