/*
 * Shows one chat room's details and lets the current user join or leave it, mute its
 * notifications, edit its remark and change its logo. On create it starts GetRoomInfoTask, which
 * fills the shared room map and then chains GetNoticeTask; a Handler starts GetGoodsTask 800 ms
 * later, apart from that chain. Each task posts to the server in doInBackground and writes into
 * the activity's shared fields (room, notice, goodsList), then onPostExecute renders them on the
 * UI thread. Tasks report back with the string "success", the server's message, or a fixed
 * fallback text shown as a tip.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.AddGoodsActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.goods.GoodsManagerActivity;
import com.mm.chat.app.activity.util.UpdateOrgNameActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.util.UploadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomInfoActivity extends BaseActivity {
	
	/**
	 * Read from the "roomId" extra in onCreate and sent as the roomId parameter of every request;
	 * it is parsed as an int only to compare with the user's own room.
	 */
	String roomId = "";
	UserInfo user;
	LinearLayout contentGoods;
	/**
	 * Written by GetGoodsTask in the background and read in its onPostExecute; it is cleared
	 * before each refill, so a reload replaces the list rather than appending to it.
	 */
	List<Map<String,String>> goodsList = new ArrayList<Map<String,String>>();
	AsyncLoader loader;
	
	/**
	 * Holds the latest notice from GetNoticeTask; an empty map hides the notice section.
	 */
	Map<String,String> notice = new HashMap<String,String>();
	/**
	 * Fields of the room from getRoomInfo; "desc" is also overwritten locally after the remark is
	 * edited, so later edits start from the new text.
	 */
	Map<String,String> room = new HashMap<String,String>();
	/**
	 * Lets the unchecked branch of the mute listener show its tip only after the listener has run
	 * at least once.
	 */
	boolean isTip = false;
	
	/**
	 * Set as the activity result by DeleteTask just before finishing, so the caller can tell that
	 * the user left the room.
	 */
	public final static int RESULT_CODE_ROOM_DELETE_OK = 212555;
	
	ToggleButton tbCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When checkCreate() returns true, onCreate stops here, before the layout, listeners or
		// tasks are set up.
		if(checkCreate()){
			return;
		}
		
		roomId = getIntent().getStringExtra("roomId");
		setContentView(R.layout.room_apply_manager);
		
		tbCheck = (ToggleButton) findViewById(R.id.tbCheck);
		// The listener saves the mute choice per roomId through ToolUtil, so other screens can
		// check it by room.
		tbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ToolUtil.putNotNotify(RoomInfoActivity.this, roomId);
					showTip("本群已开启免打扰模式");
				}else{
					ToolUtil.removeNotNofity(RoomInfoActivity.this, roomId);
					if(isTip){
						showTip("已关闭免打扰模式");
					}
				}
				// isTip stays false until the listener has run once, so an unchecked event
				// arriving first shows no tip. The checked branch always tips, including when the
				// setChecked(true) below restores a saved "on" state, because setChecked fires the
				// listener on a real state change.
				isTip = true;
			}
		});
		
		// Restores the saved mute state: the toggle is on only when the saved list exists and
		// contains this roomId; a null list counts as not muted.
		List<String> notNotifyList = ToolUtil.getNotNotifyList(this);
		if(notNotifyList != null&& notNotifyList.contains(roomId)){
			tbCheck.setChecked(true);
		}else{
			tbCheck.setChecked(false);
		}
		
		user=this.getCurrentUser();
		// The release area is shown only to a user whose goods count is above zero, and hidden
		// again when the user's own room is this room. Example: user roomId 12 and extra "12"
		// gives GONE. A roomId that does not parse throws, is caught, and leaves the area visible.
		if(user != null && user.getGoodsCount() != null && user.getGoodsCount().intValue() >0){
			findViewById(R.id.contentRelease).setVisibility(View.VISIBLE);
			try{
				if(user.getRoomId() != null && user.getRoomId().intValue() == Integer.parseInt(roomId)){
					findViewById(R.id.contentRelease).setVisibility(View.GONE);
				}
			}catch(Exception e){}
		}
		
		contentGoods = (LinearLayout) findViewById(R.id.contentGoods);
		// One loader serves the room logo and every goods image on this screen.
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		
		findViewById(R.id.contentOper).setVisibility(View.VISIBLE);
		
		// Room info loads first; its onPostExecute starts the notice load whether or not the room
		// info succeeded.
		GetRoomInfoTask task = new GetRoomInfoTask();
		task.execute();
		
		// Created on the main thread inside onCreate, so handleMessage and the goods task it
		// starts run from the main looper 800 ms after creation.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				new GetGoodsTask().execute();
			}
		};
		handler.sendEmptyMessageDelayed(0, 800);
	}
	
	/**
	 * 发布商品
	 * @param view
	 */
	public void release(View view){
		Intent intent = new Intent(this, RoomReleaseGoodsActivity.class);
		intent.putExtra("roomId", roomId);
		this.startActivity(intent);
	}
	
	public void toRoomUserList(View view){
		Intent intent = new Intent(this,RoomUserListActivity.class);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	/**
	 * Passes the current "desc" for editing; the new value comes back in onActivityResult with
	 * UpdateOrgNameActivity.RESULT_CODE_WRITE_OK.
	 */
	public void toUpdateRemark(View view){
		Intent intent = new Intent(this,UpdateOrgNameActivity.class);
		intent.putExtra("tip", "群备注");
		intent.putExtra("value", room.get("desc"));
		startActivityForResult(intent, 1000);
	}
	
	/**
	 * Request code 100 is shared with toAddGoods; onActivityResult tells the two apart by
	 * resultCode only.
	 */
	public void addNotice(View view){
		Intent intent = new Intent(this,AddRoomNoticeActivity.class);
		intent.putExtra("roomId", roomId);
		startActivityForResult(intent, 100);
	}
	
	public void toAddGoods(View view){
		Intent intent = new Intent(this,AddGoodsActivity.class);
		intent.putExtra("roomId", roomId);
		startActivityForResult(intent, 100);
	}
	
	public void getRoomNoticeList(View view){
		Intent intent = new Intent(this,RoomNoticeListActivity.class);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	public void toManagerGoods(View view){
		Intent intent = new Intent(this,GoodsManagerActivity.class);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	public void showSelectImage(View view){
	}
	
	/**
	 * Holds the chosen image file until UpdateLogoTask uploads it in the background.
	 */
	File fileHead = null;
	@Override
	public void onSetSelectImage(File fileUri,Bitmap bitmap) {
		fileHead = fileUri;
		UpdateLogoTask task = new UpdateLogoTask();
		showWaitTranslate("正在修改用户头像...", task);
		task.execute();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode alone, so each child screen must return its own distinct result
		// code; requestCode is ignored.
		if(resultCode==AddRoomNoticeActivity.RESULT_CODE_ADD_SUCCESS){
			GetNoticeTask task = new GetNoticeTask();
			task.execute();
		}
		else if(resultCode==AddGoodsActivity.RESULT_CODE_ADD_SUCCESS){
			GetGoodsTask task = new GetGoodsTask();
			task.execute();
		}
		else if(resultCode==UpdateOrgNameActivity.RESULT_CODE_WRITE_OK){
			// The new remark is shown at once and the server update follows; on failure only a tip
			// appears and the shown text stays.
			String desc = data.getStringExtra("value");
			room.put("desc", desc);
			setTextView(R.id.txtRemark, room.get("desc"));
			
			UpdateDescTask task = new UpdateDescTask(desc);
			showWaitTranslate("正在修改备注...", task);
			task.execute();
		}
	}
	
	/**
	 * 加入群聊
	 * @param view
	 */
	public void doAddChat(View view){
		AddTask task = new AddTask(roomId);
		showWaitTranslate("正在加入...", task);
		task.execute();
	}
	
	/**
	 * 退出群聊
	 * @param view
	 */
	public void doDeleteChat(View view){
		// The leave request starts only after the user confirms the dialog.
		showDialog("提示","确定要退出此群聊吗？",new onDialogClick(){
			@Override
			public void onClick() {
				DeleteTask task = new DeleteTask(roomId);
				showWaitTranslate("正在退出...", task);
				task.execute();
			};
		});
	}
	
	/**
	 * 获取群信息
	 */
	class GetRoomInfoTask extends AsyncTask{

		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				UserInfo user = getCurrentUser();
				Map<String,String> params = new HashMap<String,String>();
				params.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=getRoomInfo", params);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					// Clearing first means keys missing from a new response do not linger from an
					// earlier load.
					room.clear();
					room.putAll(ar.getMapList());
					
					if(user!=null){
						if(room.get("userId").equals(""+user.getId())){
						}else{
						}
					}
					
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "获取群信息失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				setTextView(R.id.txtCreateDate, room.get("desc"));
				setTextView(R.id.txtRemark, room.get("desc"));
				setTextView(R.id.txtRoomName, room.get("name"));
				// Joins province, city and district with two spaces between each part.
				setTextView(R.id.txtArea, room.get("provinceName")+"  "+room.get("cityName")+"  "+room.get("disName"));
				setTextView(R.id.txtUserCount, room.get("userCount")+"人");
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+room.get("logo"), (ImageView)findViewById(R.id.imgLogo));
				// Only the exact string "true" in "isAdded" shows the leave button; any other
				// value or a missing key shows the join button.
				if(room.get("isAdded") != null && room.get("isAdded").equals("true")){
					findViewById(R.id.btnAddChat).setVisibility(View.GONE);
					findViewById(R.id.btnDeleteChat).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.btnAddChat).setVisibility(View.VISIBLE);
					findViewById(R.id.btnDeleteChat).setVisibility(View.GONE);
				}
			}else{
				showTip(result);
			}
			
			// The operation area is shown and the notice loaded even when room info failed.
			findViewById(R.id.contentOper).setVisibility(View.VISIBLE);
			
			GetNoticeTask task = new GetNoticeTask();
			task.execute();
		}
	}
	
	/**
	 * 获取群商品信息
	 */
	class GetGoodsTask extends AsyncTask{
		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				Map<String,String> params = new HashMap<String,String>();
				params.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=findRoomGoods", params);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					goodsList.clear();
					goodsList.addAll(ar.getResultList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "获取商品信息失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				// Old rows are removed so a reload after adding goods does not duplicate them;
				// each row is followed by a divider, and an empty list shows a placeholder layout
				// instead.
				contentGoods.removeAllViews();
				if(goodsList!=null && goodsList.size() > 0){
					for(final Map<String,String> m:goodsList){
						View renderView = createGoodsView(m);
						contentGoods.addView(renderView);
						// 分隔线
						View v = new View(RoomInfoActivity.this);
						// A divider one pixel high across the full width.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
						v.setLayoutParams(params);
						v.setBackgroundColor(getResources().getColor(R.color.gray_split));
						contentGoods.addView(v);
					}
				}else{
					View renderView = getLayoutInflater().inflate(R.layout.room_apply_manager_goods_none_tip, null);
					contentGoods.addView(renderView);
				}
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * Inflates one goods row, fills its texts and image from the map, and makes a tap open the
	 * goods details with the map's "id".
	 */
	private View createGoodsView(final Map<String,String> map){
		View renderView = getLayoutInflater().inflate(R.layout.app_find_new_list_goods_render, null);
		
		setTextView(R.id.txtGoodsName, map.get("goodsName"), renderView);
		setTextView(R.id.txtCreateDate, map.get("createDateStr"), renderView);
		setTextView(R.id.txtComment, map.get("comment"), renderView);
		ImageView imgView = (ImageView)renderView.findViewById(R.id.imgGoods);
		// "logo" may hold several comma-separated ids; only the first is shown, e.g. "35,36" gives
		// id 35.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("logo").split(",")[0], imgView);
		setTextView(R.id.txtGoodsPrice, "￥"+map.get("price"),renderView);
		TextView txtGoodsOldPrice = (TextView)renderView.findViewById(R.id.txtGoodsOldPrice);
		txtGoodsOldPrice.setText("￥"+map.get("oldPrice"));
		// OR-ing in the strike-through flag keeps the paint's existing flags.
		txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		String sendType = getSendType(map);
		setTextView(R.id.txtSendTip, sendType, renderView);
		
		TextView txtType = (TextView)renderView.findViewById(R.id.txtType);
		try{
			// A missing or non-numeric shopId falls into the catch and gets the same personal
			// style as a shopId of zero or less.
			int shopId = Integer.parseInt(map.get("shopId"));
			if(shopId>0){
				txtType.setText("商家");
				txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_normal));
				txtType.setTextColor(getResources().getColor(R.color.white));
			}else{
				txtType.setText("个人");
				txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
				txtType.setTextColor(getResources().getColor(R.color.gray_text));
			}
		}catch(Exception err){
			txtType.setText("个人");
			txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
			txtType.setTextColor(getResources().getColor(R.color.gray_text));
		}
		
		setTextView(R.id.txtShopName, map.get("shopName"), renderView);
		setTextView(R.id.txtViewCount, "人气："+map.get("viewCount"), renderView);
		renderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RoomInfoActivity.this, GoodsInfoNewActivity.class);
				intent.putExtra("goodsId", map.get("id"));
				startActivity(intent);
			}
		});
		return renderView;
	}

	/**
	 * Missing or non-numeric fee values count as 0. Both 0 gives the free-delivery label; a
	 * positive fee wins over a positive post, e.g. fee 1 and post 1 gives the fee label. The last
	 * label is reached only when neither value is positive but one is not zero, e.g. fee -1 and
	 * post 0.
	 */
	private String getSendType(Map<String,String> goods){
		int sendTypeFee = 0;
		try{
			sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
		}catch(Exception err){}
		int sendTypePost = 0;
		try{
			sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
		}catch(Exception err){}
		String sendType = "";
		if(sendTypeFee == 0 && sendTypePost == 0){
			sendType = "免配送费";
		}else{
			if(sendTypeFee>0){
				sendType = "10元配送";
			}else if(sendTypePost>0){
				sendType = "快递到付";
			}else{
				sendType = "配送员专送";
			}
		}
		return sendType;
	}
	
	/**
	 * 获取群公告信息
	 */
	class GetNoticeTask extends AsyncTask{

		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				Map<String,String> params = new HashMap<String,String>();
				params.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "roomNotice.do?method=getLast", params);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					// The previous notice is replaced; an empty result leaves the map empty, and
					// onPostExecute then hides the notice section.
					notice.clear();
					notice.putAll(ar.getMapList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "获取公告失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				if(notice!=null&&notice.size()>0){
					findViewById(R.id.contentMoreNotice).setVisibility(View.VISIBLE);
					setTextView(R.id.txtNotice, notice.get("content"));
				}else{
					findViewById(R.id.contentMoreNotice).setVisibility(View.GONE);
				}
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * 添加群聊
	 */
	class AddTask extends AsyncTask{
		/**
		 * Shadows the activity's roomId with the value captured when the task is built.
		 */
		String roomId = "";
		public AddTask(String roomId){
			this.roomId = roomId;
		}
		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				param.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=appendRoom",param);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "退出群聊失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Closes the wait dialog opened in doAddChat before any result is shown.
			hideWait();
			if(result.equals("success")){
				showTip("加入群聊成功");

				//通知界面刷新
				Intent intent = new Intent("action.room.added");
				intent.putExtra("roomId", roomId);
				sendBroadcast(intent);
				
				Intent intentToRoom = new Intent(RoomInfoActivity.this,RoomTalkingActivity.class);
				intentToRoom.putExtra("roomId", roomId);
				startActivity(intentToRoom);
				
				finish();
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * 退出群聊
	 */
	class DeleteTask extends AsyncTask{
		String roomId = "";
		public DeleteTask(String roomId){
			this.roomId = roomId;
		}
		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				// Local messages for this room are deleted only after the server confirms and only
				// when a current user exists.
				UserInfo user = getCurrentUser();
				Map<String,String> param = new HashMap<String,String>();
				param.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=deleteRoomChat",param);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					if(user!=null){
						MessageService messageService = new MessageService(RoomInfoActivity.this);
						messageService.deleteByFriendId(user.getId()+"", roomId);
					}
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "退出群聊失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("退出群聊成功");
				//通知界面刷新
				Intent intent = new Intent("action.room.delete");
				intent.putExtra("roomId", roomId);
				sendBroadcast(intent);
				setResult(RESULT_CODE_ROOM_DELETE_OK);
				finish();
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * Sends the edited remark with roomId; the local room map was already updated before this task
	 * started.
	 */
	class UpdateDescTask extends AsyncTask{
		
		String desc = "";
		
		public UpdateDescTask(String desc){
			this.desc = desc;
		}

		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				param.put("roomId", roomId);
				param.put("desc", desc);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=updateRoomDesc", param);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "修改备注失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("备注修改成功");
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * Runs two requests in order: upload fileHead, then set the returned id as the room logo. A
	 * failed upload skips the second request.
	 */
	class UpdateLogoTask extends AsyncTask{
		String logo = "";
		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				String resHead = UploadUtil.uploadFile(fileHead, SysConstant.serverUrl + "fileInfo.do?method=uploadImage");
				ActionResult arHead = ToolUtil.parseResult(resHead);
				Map<String,String> params = new HashMap<String,String>();
				if(arHead.isSuccess()){
					// The id is kept in logo so onPostExecute can reload the image; it is
					// displayed only when both requests succeed.
					logo = arHead.getMapList().get("id");
					params.put("roomId", roomId);
					params.put("logo", arHead.getMapList().get("id"));

					String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=updateRoomHead",params);
					ActionResult ar = ToolUtil.parseResult(res);
					if(ar.isSuccess()){
						result = "success";
					}else{
						result = ar.getMessage();
					}
				}else{
					result = "上传图片失败";
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "修改LOGO失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("LOGO修改成功");
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+logo, (ImageView)findViewById(R.id.imgLogo));
			}else{
				showTip(result);
			}
		}
	}
	
	class GetShareUrlTask extends AsyncTask{
		String url = "";
		String title = "";
		String content = "";
		@Override
		public String doInBackground(String[] arg0) {
			String result = "";
			try{
				Map<String,String> param = new HashMap<String,String>();
				param.put("roomId", roomId);
				String res = HttpUtil.doPost(RoomInfoActivity.this, "room.do?method=getRoomShareUrl", param);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					title = ar.getMapList().get("title");
					content = ar.getMapList().get("content");
					url = ar.getMapList().get("url");
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception err){
				err.printStackTrace();
				result = "获取分享链接失败";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				String shareUrl = "";
				if(StringUtil.stringNotNull(url)){
					shareUrl = url;
				}
			}
		}
	}
}
