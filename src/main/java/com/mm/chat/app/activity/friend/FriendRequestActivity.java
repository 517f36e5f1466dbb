/*
 * Lists friend requests that involve the current user and lets the user open a pending one to
 * accept or refuse it. DataTask posts to the findByUserId action and adds a formatted
 * "createDateStr" to each row. It then swaps the result into dataList and shows either the list or
 * the no-result panel. getView picks each row's status text and description from its "status" and
 * from whether its "friendId" equals the current user's id. Pending rows open
 * FriendRequestInfoActivity for a result, and the list reloads when that screen reports
 * RESULT_CODE_DEAL_OK.
 */
package com.mm.chat.app.activity.friend;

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
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 朋友请求列表
 */
public class FriendRequestActivity extends BaseActivity{
	
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	SimpleAdapter adapter;
	AsyncLoader loader;
	/**
	 * The current user, read once in onCreate; getView compares its id with each row's friendId.
	 */
	UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate()){
			return; 
		}
		setContentView(R.layout.friend_request);
		
		user = getCurrentUser();
		loader =  new AsyncLoader(this, R.drawable.user_head_normal, true);
		
		listView = (ListView) findViewById(R.id.listView);
		
		adapter = new SimpleAdapter(this, dataList, R.layout.friend_request_list_render, new String[]{"friendName"}, new int[]{R.id.txtUserName}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);
				
				ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("friendHeadFile"), imgHead);
				
				// Both optional views are hidden first because row views are recycled; each status
				// branch then shows only what it needs.
				view.findViewById(R.id.btnOper).setVisibility(View.GONE);
				view.findViewById(R.id.txtStatus).setVisibility(View.GONE);
				
				// Status "1" means accepted, "2" refused and "0" pending. Any other value leaves
				// the row with neither status text nor button.
				if(map.get("status").equals("1")){
					view.findViewById(R.id.txtStatus).setVisibility(View.VISIBLE);
					setTextView(R.id.txtStatus, "已同意", view);
					// The id is compared as a string, so user 42 matches friendId "42". A match
					// picks the wording for a request this user sent; otherwise the wording for
					// one the user received is used.
					if(map.get("friendId").equals(user.getId() + "")){
						setTextView(R.id.txtDesc, "已同意您的请求", view);
					}else{
						setTextView(R.id.txtDesc, "请求加您为好友", view);
					}
				}else if(map.get("status").equals("2")){
					view.findViewById(R.id.txtStatus).setVisibility(View.VISIBLE);
					setTextView(R.id.txtStatus, "已拒绝", view);
					if(map.get("friendId").equals(user.getId() + "")){
						setTextView(R.id.txtDesc, "拒绝您的请求", view);
					}else{
						setTextView(R.id.txtDesc, "拒绝加您为好友", view);
					}
				}else if(map.get("status").equals("0")){
					setTextView(R.id.txtDesc, "请求加您为好友", view);
					view.findViewById(R.id.btnOper).setVisibility(View.VISIBLE);
					view.findViewById(R.id.btnOper).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(FriendRequestActivity.this, FriendRequestInfoActivity.class);
							// Every key of the row is copied as a string extra, so the detail
							// screen can read the row's "id" extra.
							Iterator<String> it = map.keySet().iterator();
							while(it.hasNext()){
								String key = it.next();
								String value = map.get(key);
								intent.putExtra(key, value);
							}
							// The request code 100 is never checked in onActivityResult; only the
							// result code decides whether to reload.
							startActivityForResult(intent, 100);
						}
					});
				}
				
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		DataTask task = new DataTask();
		showWaitTranslate("正在加载好友请求...", task);
		task.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == FriendRequestInfoActivity.RESULT_CODE_DEAL_OK){
			DataTask task = new DataTask();
			showWaitTranslate("正在刷新好友请求...", task);
			task.execute();
		}
	}
	
    class DataTask extends AsyncTask {
		/**
		 * Stays null until a load succeeds; onPostExecute reads it only on the "success" path.
		 */
		List<Map<String, String>> loaded;
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json=HttpUtil.doPost(FriendRequestActivity.this,"userFriend.do?method=findByUserId", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					if(result.getResultList()!=null && result.getResultList().size()>0){
						for(Map<String,String> m : result.getResultList()){
							// createDate is reformatted as yyyy-MM-dd HH:mm:ss and stored in the
							// same map beside the original value.
							String timeStr=ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
							m.put("createDateStr", timeStr);
						}
					}
					
					// A null result list makes the copy throw, which ends in the catch and reports
					// the load failure.
					loaded = new ArrayList<Map<String, String>>(result.getResultList());
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "加载数据失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				// Cleared and refilled in place because the adapter holds this same list instance.
				dataList.clear();
				dataList.addAll(loaded);
				adapter.notifyDataSetChanged();
				// An empty result shows the contentNoResult panel instead of the list.
				if(dataList != null && dataList.size()>0){
					listView.setVisibility(View.VISIBLE);
					findViewById(R.id.contentNoResult).setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.GONE);
					findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
				}
			}else{
				showTip(result);
			}
		}
	}
}
