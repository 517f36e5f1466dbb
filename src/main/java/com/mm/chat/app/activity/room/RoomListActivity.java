/*
 * Shows the rooms the current user belongs to. A background DataTask posts to getMyRoomList and
 * fills dataList, which a SimpleAdapter renders. When the activity starts with the "select" extra
 * set to true, each row shows an add button that returns the room id to the caller with
 * RESULT_CODE_SELECT_OK. Otherwise each row shows a delete button; after confirmation it runs
 * DeleteTask, which on success reloads the list and broadcasts the removal. Tapping a row's
 * content area opens RoomTalkingActivity for that room.
 */
package com.mm.chat.app.activity.room;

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
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomListActivity extends BaseActivity{

	
	ListView listView;
	SimpleAdapter adapter=null;
	AsyncLoader loader;
	/**
	 * Result code sent back by the add button, with the chosen room id in the "roomId" extra.
	 */
	public static final int RESULT_CODE_SELECT_OK=100055;
	
	
	/**
	 * The adapter's backing list. DataTask refills it in place, so the adapter keeps the same list
	 * reference, and getView reads each row from it by position.
	 */
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	
	LoadAndResultView loadAndResultView=null;
	/**
	 * Selects the row mode: true shows only the add button, false shows only the delete button.
	 */
	boolean isEnterRoom=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base check returns true, setup stops here and no views, adapter or task are
		// created.
		if(checkCreate()) return;
		isEnterRoom=getIntent().getBooleanExtra("select",false);
		loader=new AsyncLoader(RoomListActivity.this, R.drawable.default_image_01,false);
		setContentView(R.layout.room_list);
		listView=(ListView) findViewById(R.id.listView);

	 
		
		// The from/to arrays bind four keys to the four text views; DataTask derives three of them
		// for each row. The logo and desc fields are bound by hand in getView.
		adapter=new SimpleAdapter(RoomListActivity.this, dataList, R.layout.room_list_render, new String[]{"name","area","userCountStr","distanceStr"},new int[]{
				R.id.txtRoomName,R.id.txtArea,R.id.txtUserCount,R.id.txtDistance
		}){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows may be recycled views, so button visibility and every listener are set
				// again on each call rather than once.
				View v = super.getView(position, convertView, parent);
				if(isEnterRoom){
					v.findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
					v.findViewById(R.id.btnDelete).setVisibility(View.GONE);
				}else{
					v.findViewById(R.id.btnAdd).setVisibility(View.GONE);
					v.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
				}
				ImageView imgLogo=(ImageView) v.findViewById(R.id.imgLogo);
				// Captured as final so the click handlers below act on the room at the position
				// this view was bound to.
				final Map<String,String> map=dataList.get(position);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("logo"), imgLogo);
				setTextView(R.id.txtDesc, map.get("desc"), v);
				
				v.findViewById(R.id.contentQun).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(RoomListActivity.this,RoomTalkingActivity.class);
						intent.putExtra("roomId", map.get("id"));
						startActivity(intent);
					}
					
				});
				
				v.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// The delete task starts only from the dialog's confirm callback.
						showDialog("提示", "确定要退出此群吗？", new onDialogClick(){

							@Override
							public void onClick() {
								DeleteTask task=new DeleteTask(map.get("id"));
								// The wait overlay is tied to the task, and
								// DeleteTask.onPostExecute hides it again.
								showWaitTranslate("正在退出...", task);
								task.execute();
							}
							
						});
					}
					
				});
				
				v.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent data=new Intent();
						data.putExtra("roomId", map.get("id"));
						// The caller gets the room id through onActivityResult once finish closes
						// this screen.
						setResult(RESULT_CODE_SELECT_OK, data);
						finish();
					}
					
				});
				
				return v;
			}
			
		};
		listView.setAdapter(adapter);
		
		loadAndResultView=(LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载群列表信息...", listView);
		
		DataTask task=new DataTask();
		// The loading state is shown before the task starts, and DataTask.onPostExecute ends it
		// with hideAndStop.
		loadAndResultView.showAndStart();
		task.execute();
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this one result code triggers a reload; any other returned result leaves the list
		// as it is.
		if(resultCode==212555){
			DataTask task=new DataTask();
			loadAndResultView.showAndStart();
			task.execute();
		}
	}
	
	
	/**
	 * Leaves one room on the server; the room id is fixed when the task is built. doInBackground
	 * returns "success" or an error text, which onPostExecute shows as a tip.
	 */
	class DeleteTask extends AsyncTask{
		String roomId="";
		
		public DeleteTask(String roomId){
			this.roomId=roomId;
		}
		
		
		@Override
		public String doInBackground(String[] arg0) {
			try {
				// Read before the request. With no current user the server call still runs, but
				// the local MessageService step is skipped.
				UserInfo userInfo=getCurrentUser();
			
				Map<String,String> map=new HashMap<String, String>();
				map.put("roomId", roomId);
				String result=HttpUtil.doPost(RoomListActivity.this, "room.do?method=deleteRoomChat", map);
				ActionResult actionResult=ToolUtil.parseResult(result);
				if(actionResult.isSuccess()){
					if(userInfo!=null){
						MessageService service=new MessageService(RoomListActivity.this);
						// The user id is turned into a string, then passed with the room id to
						// MessageService.deleteByFriendId.
						service.deleteByFriendId(userInfo.getId()+"", roomId);
					}
					return "success";
				}else{
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "退出群聊失败";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("退出群聊成功");
				
				
				
				// Reloads the list so the room just left no longer appears.
				DataTask task=new DataTask();
				loadAndResultView.showAndStart();
				task.execute();
				
				
				// Other receivers registered for "action.room.delete" get the id of the room that
				// was left.
				Intent intent = new Intent("action.room.delete");
				intent.putExtra("roomId", roomId);
				RoomListActivity.this.sendBroadcast(intent);
				
				
			}else{
				showTip(result);
			}
		}
		
		
	}
	
	/**
	 * Fetches the user's rooms on a background thread and holds them in resultList. dataList
	 * itself changes only in onPostExecute.
	 */
	class DataTask extends AsyncTask{
		List<Map<String,String>> resultList=null;

		@Override
		public String doInBackground(String[] arg0) {
		
			try {
				Map<String,String> map=new HashMap<String, String>();
				String result=HttpUtil.doPost(RoomListActivity.this, "room.do?method=getMyRoomList", map);
				ActionResult actionResult=ToolUtil.parseResult(result);
				if(actionResult.isSuccess()){
					// Adds display keys for the adapter. For example, userCount "12" gives
					// userCountStr "12人", and area joins cityName and disName with no separator. A
					// missing distance gives an empty distanceStr.
					for(Map<String,String> m:actionResult.getResultList()){
						m.put("userCountStr", m.get("userCount")+"人");
						m.put("distanceStr", m.get("distance")==null?"":ToolUtil.countDistance(m.get("distance")));
						m.put("area", m.get("cityName")+m.get("disName"));
						m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"),"yyyy-MM-dd HH:mm:ss"));
					}
					resultList=actionResult.getResultList();
					return "success";
				}else{
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "加载群聊失败";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if(result.equals("success")){
				// Clear followed by addAll replaces the rows rather than appending to them.
				dataList.clear();
				dataList.addAll(resultList);
				adapter.notifyDataSetChanged();
				// An empty result shows the no-result view.
				if(dataList.size()==0){
					loadAndResultView.showNoneResult("您暂时没有加入任何群~");
				}
			}else{
				// On failure the previous rows stay on screen and only a tip is shown.
				showTip(result);
			}
		}
		
		
	}
	
	

}
