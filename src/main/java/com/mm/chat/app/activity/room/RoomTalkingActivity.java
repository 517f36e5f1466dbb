/*
 * Runs a group chat screen: it loads the user's room list from the server, opens one room, shows
 * its stored messages and sends new ones through the Hyphenate chat client. LoadRoomTask runs
 * first and chooses the room. changeRoom then stores it in curRoom and starts a DataTask, which
 * fills dataList page by page from MessageService. Each pull-to-refresh loads another, older page.
 * Outgoing messages go through SendTask. Incoming ones and mute notices arrive through the
 * broadcast receiver, which appends rows or reloads the room. The static currentRoomId shows which
 * room is open and is cleared on every exit path.
 */
package com.mm.chat.app.activity.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoActivity;
import com.mm.chat.app.activity.goods.RoomGoodsListNewActivity;
import com.mm.chat.app.activity.user.red.RedPacketGetActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseMoneyActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.MessageInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.BottomLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 群讨论
 *
 */
public class RoomTalkingActivity extends BaseActivity {

	/**
	 * The adapter has empty from/to arrays, so super.getView only inflates or recycles the row
	 * layout, and the getView override does all the binding.
	 */
	SimpleAdapter adapter;
	BottomLoadListView listView;
	AsyncLoader loaderHead;
	AsyncLoader loaerTalking;
	MessageService messageService;
	Button btnSend;
	EditText txtMsg;
	/**
	 * Static, so it can be read without an instance. changeRoom sets it, and finish(View),
	 * onBackPressed and the room-deletion result set it back to null. SendTask sends it as the
	 * roomId attribute.
	 */
	public static String currentRoomId = null;
	/**
	 * Holds one room's fields from roomList, such as roomId, roomNo, roomName and userCount. It
	 * starts empty, changeRoom replaces it and changeNoRoom sets it to null, which is why callers
	 * check for null or size. roomNo is the chat group id and matches messages' friendId; roomId
	 * is used for server requests.
	 */
	Map<String, String> curRoom = new HashMap<String, String>();
	List<Map<String, String>> roomList = new ArrayList<Map<String, String>>();
	/**
	 * Rows behind the adapter, oldest first. DataTask inserts older pages at index 0, while
	 * SendTask and the receiver append at the end.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	UserInfo user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_talking);
		user = getCurrentUser();
		loaderHead = new AsyncLoader(this, R.drawable.user_head_normal, true);
		loaerTalking = new AsyncLoader(this, R.drawable.default_image_01, false);

		messageService = new MessageService(this);
		btnSend = (Button)findViewById(R.id.btnSend);
		txtMsg = (EditText)findViewById(R.id.txtMsg);
		// The send button is enabled only when the box has text and a room is open. This state is
		// checked only on text changes, so opening a room later has no effect until the text
		// changes again.
		txtMsg.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s == null || s.toString().equals("")){
					btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
					btnSend.setClickable(false);
				}else{
					if(curRoom != null && curRoom.size() > 0){
						btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_normal));
						btnSend.setClickable(true);
					}else{
						btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
						btnSend.setClickable(false);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Listens for two broadcasts: new room messages carrying a "json" extra, and mute notices
		// ("com.no.speak") carrying roomId and desc. onDestroy unregisters the receiver.
		IntentFilter intentFilter = new IntentFilter("action.room.message.receive");
		intentFilter.addAction("com.no.speak");
		ToolUtil.registerAppReceiver(this, receiver, intentFilter);
		adapter = new SimpleAdapter(this, dataList
				, R.layout.msg_friend_message_list_render
			, new String[]{}
			, new int[]{}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every section is hidden first and only the ones this
				// message needs are shown again. Without this reset, a reused view would keep
				// sections from an earlier message.
				View view=super.getView(position, convertView, parent);
				Map<String, String> map = dataList.get(position);
				view.findViewById(R.id.contentGoods).setVisibility(View.GONE);
				view.findViewById(R.id.contentLeft).setVisibility(View.GONE);
				view.findViewById(R.id.contentRight).setVisibility(View.GONE);
				view.findViewById(R.id.contentVoiceLeft).setVisibility(View.GONE);
				view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
				view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.GONE);
				view.findViewById(R.id.txtVoiceMillsLeft).setVisibility(View.GONE);
				view.findViewById(R.id.contentRedPacketLeft).setVisibility(View.GONE);
				view.findViewById(R.id.contentRedPacketRight).setVisibility(View.GONE);
				view.findViewById(R.id.contentMessageLeft).setVisibility(View.GONE);
				view.findViewById(R.id.contentMessageRight).setVisibility(View.GONE);
				ImageView imgLeft = (ImageView)view.findViewById(R.id.imgLeft);
				ImageView imgRight = (ImageView)view.findViewById(R.id.imgRight);
				setTextView(R.id.txtCreateDateRight, map.get("createDateStr"),view);
				setTextView(R.id.txtCreateDateLeft, map.get("createDateStr"),view);
				// sendReceive picks the layout. "center" is a goods card, "send" puts the bubble
				// on the right with the current user's head, and any other value, including null,
				// puts it on the left with the sender's head. msgType then picks normal text,
				// image or group red packet.
				if(map.get("sendReceive") != null && map.get("sendReceive").equals("center")){
					// Goods rows reuse the message fields. friendName is the goods name, msg the
					// description, ext2 the price, ext1 the image file id, and fileName the goods
					// id passed to GoodsInfoActivity.
					if(map.get("msgType").equals("centerGoods")){
						view.findViewById(R.id.contentGoods).setVisibility(View.VISIBLE);
						ImageView imgGoods = (ImageView)view.findViewById(R.id.imgGoods);
						setTextView(R.id.txtGoodsName,map.get("friendName"),view);
						setTextView(R.id.txtDesc,map.get("msg"),view);
						setTextView(R.id.txtPrice,map.get("ext2")+"金币",view);
						loaerTalking.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("ext1"), imgGoods);
						view.findViewById(R.id.contentGoodsClick).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(RoomTalkingActivity.this, GoodsInfoActivity.class);
								intent.putExtra("goodsId", map.get("fileName"));
								intent.putExtra("goodsName", map.get("friendName"));
								startActivity(intent);
							}
						});
					}
				}else if(map.get("sendReceive") != null && map.get("sendReceive").equals("send")){
					view.findViewById(R.id.contentRight).setVisibility(View.VISIBLE);
					view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
					view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
					ImageView imgHeadRight = (ImageView)view.findViewById(R.id.imgHeadRight);
					// Own rows always show the logged-in user's head file, not a value from the
					// row.
					loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.getHeadFile(), imgHeadRight);
					if(map.get("msgType").equals("normal")){
						view.findViewById(R.id.txtMsgRight).setVisibility(View.VISIBLE);
						view.findViewById(R.id.contentMessageRight).setVisibility(View.VISIBLE);
						imgRight.setVisibility(View.GONE);
						ToolUtil.showSimleText(RoomTalkingActivity.this, map.get("msg"), (TextView)view.findViewById(R.id.txtMsgRight));
					}else if(map.get("msgType").equals("image")){
						view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
						view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.GONE);
						view.findViewById(R.id.contentMessageRight).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
						imgRight.setVisibility(View.VISIBLE);
						// Image bubbles are drawn from the local file in localUrl, for sent and
						// received rows alike.
						loaerTalking.displayImageWithFile(map.get("localUrl"), imgRight);
					}else if(map.get("msgType").equals("groupRed")){
						view.findViewById(R.id.contentRedPacketRight).setVisibility(View.VISIBLE);
						setTextView(R.id.txtRedDescRight,map.get("msg"),view);
						// For the user's own red packet, both userId and owerUserId are set to the
						// row's userId.
						view.findViewById(R.id.contentRedPacketRight).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(RoomTalkingActivity.this, RedPacketGetActivity.class);
								intent.putExtra("redId", map.get("ext1"));
								intent.putExtra("userId", map.get("userId"));
								intent.putExtra("desc", map.get("msg"));
								intent.putExtra("owerUserId", map.get("userId"));
								intent.putExtra("packetType", "room");
								intent.putExtra("packetTypeName", "群内红包");
								startActivity(intent);
							}
						});
					}
				}else{
					view.findViewById(R.id.contentLeft).setVisibility(View.VISIBLE);
					view.findViewById(R.id.contentVoiceLeft).setVisibility(View.GONE);
					view.findViewById(R.id.txtMsgLeft).setVisibility(View.GONE);
					ImageView imgHeadLeft = (ImageView)view.findViewById(R.id.imgHeadLeft);
					// For other senders, ext2 is used as the user id for their head image, and the
					// red-packet click below also passes it as userId.
					loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id=" + map.get("ext2"), imgHeadLeft);
					if(map.get("msgType").equals("normal")){
						imgLeft.setVisibility(View.GONE);
						view.findViewById(R.id.contentMessageLeft).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtMsgLeft).setVisibility(View.VISIBLE);
						ToolUtil.showSimleText(RoomTalkingActivity.this, map.get("msg"), (TextView)view.findViewById(R.id.txtMsgLeft));
					}else if(map.get("msgType").equals("image")){
						imgLeft.setVisibility(View.VISIBLE);
						view.findViewById(R.id.contentMessageLeft).setVisibility(View.VISIBLE);
						loaerTalking.displayImageWithFile(map.get("localUrl"), imgLeft);
					}else if(map.get("msgType").equals("groupRed")){
						view.findViewById(R.id.contentRedPacketLeft).setVisibility(View.VISIBLE);
						setTextView(R.id.txtRedDescLeft,map.get("msg"),view);
						view.findViewById(R.id.contentRedPacketLeft).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(RoomTalkingActivity.this, RedPacketGetActivity.class);
								intent.putExtra("redId", map.get("ext1"));
								intent.putExtra("userId", map.get("ext2"));
								intent.putExtra("desc", map.get("msg"));
								intent.putExtra("packetType", "room");
								intent.putExtra("packetTypeName", "群内红包");
								startActivity(intent);
							}
						});
					}
					setTextView(R.id.txtFriendName,map.get("friendName"),view);
				}
				// Tapping either bubble column closes the more-options panel.
				view.findViewById(R.id.contentLeft).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						hideOper(null);
					}
				});
				view.findViewById(R.id.contentRight).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						hideOper(null);
					}
				});
				return view;
			}
		};
		materialRefreshLayout = (MaterialRefreshLayout)findViewById(R.id.materialRefreshLayout);
		materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				// Each refresh starts a new DataTask, which raises index and so loads the next
				// older page.
				DataTask task = new DataTask();
				task.execute();
			}
		});
		listView = (BottomLoadListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the list still handles the touch and scrolls; the panel is only
				// hidden as a side effect.
				hideOper(null);
				return false;
			}
			
		});
		listView.setOnScrollToBottomListener(new BottomLoadListView.OnScrollToBottomListener(){
			@Override
			public void scrollBottom() {
				// Reaching the bottom of the list clears the unread counter, just like tapping it.
				toBottom(null);
			}
			
		});
		// The roomId extra may be missing; LoadRoomTask then picks the first room the server
		// returns. The wait dialog is tied to this task.
		final LoadRoomTask task = new LoadRoomTask(getIntent().getStringExtra("roomId"));
		showWaitTranslate("正在加载群聊信息...", task);
		task.execute();
	}
	
	public void toNearRoom(View v){
		hideOper(null);
		Intent intent = new Intent(RoomTalkingActivity.this, RoomNearActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void finish(View v) {
		// Clears the static room id before closing, so nothing keeps treating this room as open.
		currentRoomId = null;
		super.finish(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RoomInfoActivity reports that the room was deleted, so the screen closes.
		if(resultCode == RoomInfoActivity.RESULT_CODE_ROOM_DELETE_OK){
			currentRoomId = null;
			finish();
		}
		// A result code of 10003211 with redId and desc extras becomes an outgoing groupRed
		// message. It is saved locally and rebroadcast as a room message. Its friendId equals the
		// room's roomNo, so the receiver appends it like any incoming message.
		if(resultCode == 10003211){
			MessageInfo msgInfo = new MessageInfo();
			msgInfo.setExt1(data.getStringExtra("redId"));
			msgInfo.setMsgType("groupRed");
			msgInfo.setUserId(""+user.getId());
			msgInfo.setFriendId(curRoom.get("roomNo"));
			msgInfo.setCreateDate(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
			msgInfo.setFriendName(curRoom.get("roomName"));
			msgInfo.setIsRead(1);
			msgInfo.setSendReceive("send");
			msgInfo.setFileName("");
			msgInfo.setMsg(data.getStringExtra("desc"));
			MessageService messageService = new MessageService(this);
			messageService.saveMessage(msgInfo);
			String json = "";
			try{
				json = ToolUtil.mapToJson(msgInfo.toMap());
			}catch(Exception e){
				e.printStackTrace();
			}
			Intent intent = new Intent("action.room.message.receive");
			intent.putExtra("json", json);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Looks up roomId in roomList; if no entry matches, nothing changes. Resetting index to 0
	 * makes the DataTask load page 1, which clears the list and refreshes the member count and
	 * mute status.
	 */
	private void changeRoom(String roomId){
		for(Map<String, String> map : roomList){
			if(map.get("roomId").equals(roomId)){
				index = 0;
				curRoom = map;
				currentRoomId = curRoom.get("roomId");
				setTextView(R.id.txtTitle, curRoom.get("roomName"));
				DataTask task = new DataTask();
				task.execute();
				materialRefreshLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.contentNoRoom).setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Shows the empty state. Setting curRoom to null turns most of the buttons into no-ops through
	 * their null checks.
	 */
	private void changeNoRoom() {
		setTextView(R.id.txtUserCount, "（0人）");
		setTextView(R.id.txtTitle, "暂无群聊");
		findViewById(R.id.contentNoRoom).setVisibility(View.VISIBLE);
		materialRefreshLayout.setVisibility(View.GONE);
		curRoom = null;
	}
	
	public void toRoomNotice(View v){
		if(curRoom != null){
			Intent intent = new Intent(RoomTalkingActivity.this, RoomNoticeListActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivity(intent);
		}
	}
	
	public void toRedPacket(View v){
		if(curRoom != null && curRoom.size() > 0){
			hideOper(null);
			Intent intent = new Intent(RoomTalkingActivity.this,RedPacketReleaseActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivityForResult(intent, 100);
		}
	}
	
	public void toRedPacketMoney(View v){
		if(curRoom != null && curRoom.size() > 0){
			hideOper(null);
			Intent intent = new Intent(RoomTalkingActivity.this,RedPacketReleaseMoneyActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivityForResult(intent, 100);
		}
	}
	
	public void toRoomGoodsList(View v){
		if(curRoom != null){
			hideOper(null);
			Intent intent = new Intent(RoomTalkingActivity.this, RoomGoodsListNewActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivity(intent);
		}
	}
	
	/**
	 * Passes roomId and also copies every curRoom entry as a string extra, so the member list
	 * receives all of the room's fields.
	 */
	public void toRoomUserList(View v){
		if(curRoom != null){
			hideOper(null);
			Intent intent = new Intent(RoomTalkingActivity.this, RoomUserListActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			Iterator<String> it = curRoom.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				String value = curRoom.get(key);
				intent.putExtra(key, value);
			}
			startActivity(intent);
		}
	}
	
	public void toBottom(View v){
		listView.setSelection(dataList.size()-1);
		noReadList.clear();
		findViewById(R.id.txtNoReadCount).setVisibility(View.GONE);
	}
	
	/**
	 * The button's tag names a drawable "ee_<tag>", found by reflection on R.drawable. The text
	 * from ToolUtil.getSmile is appended with an ImageSpan over its whole length, so the box shows
	 * the icon while the text keeps the code. Any failure, such as a missing field or a null tag,
	 * is silently ignored.
	 */
	public void addSmile(View v){
		try{
			int resId = Integer.parseInt(R.drawable.class.getDeclaredField("ee_"+v.getTag().toString()).get(null).toString());
			Bitmap bitmaps = BitmapFactory.decodeResource(getResources(), resId);
			ImageSpan imgSpan = new ImageSpan(this, bitmaps);
			String smile = ToolUtil.getSmile(v.getTag().toString());
			SpannableString spanStr = new SpannableString(smile);
			spanStr.setSpan(imgSpan, 0, smile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtMsg.append(spanStr);
		}catch(Exception e){
		}
	}
	
	public void toInfo(View v){
		hideOper(null);
		if(curRoom != null){
			Intent intent = new Intent(RoomTalkingActivity.this, RoomInfoActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * When muted, only the reason is shown. Otherwise the button is disabled until
	 * SendTask.onPostExecute turns it back on, which blocks a second tap while the send is
	 * running.
	 */
	public void send(View v){
		hideOper(null);
		if(isNoSpeak){
			showTip("您已被"+speakDesc);
		}else{
			hideInput(txtMsg);
			SendTask task = new SendTask(txtMsg.getText().toString(), "", "normal");
			btnSend.setClickable(false);
			btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
			task.execute();
		}
	}
	
	private void changeIsLogin(){
		txtMsg.setVisibility(View.VISIBLE);
		findViewById(R.id.txtNoMsg).setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		currentRoomId = null;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Text of messages that arrived while the user was scrolled away. Only its size is shown;
	 * toBottom and the auto-scroll clear it.
	 */
	List<String> noReadList = new ArrayList<String>();
	
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A mute notice sets the flag only if it is for the open room, but the open room is
			// reloaded either way. That reload's page-1 DataTask asks the server again and
			// overwrites isNoSpeak and speakDesc.
			if(intent.getAction().equals("com.no.speak")){
				if(curRoom != null){
					if(curRoom.get("roomId").equals(intent.getStringExtra("roomId"))){
						isNoSpeak = true;
						speakDesc =intent.getStringExtra("desc");
					}
					changeRoom(curRoom.get("roomId"));
				}
			}else{
				// A message is kept only when its friendId matches the open room's roomNo;
				// messages for other rooms are dropped.
				Map<String, String> map = ToolUtil.jsonToMap(intent.getStringExtra("json"));
				if(curRoom != null && map != null && map.get("friendId") != null && curRoom.get("roomNo") != null
						&& map.get("friendId").equals(curRoom.get("roomNo"))){
					String timeStr = ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
					map.put("createDateStr", timeStr);
					dataList.add(dataList.size(), map);
					adapter.notifyDataSetChanged();
					// Auto-scrolls only if one of the last three rows is visible. For example,
					// after appending, size 20 gives a threshold of 16, so a last visible position
					// of 17 to 19 scrolls and 15 adds to the unread count. The 300 ms delay lets
					// the list lay out the new row before selecting it.
					if(listView.getLastVisiblePosition() > dataList.size() - 4){
						new Handler(){
							public void handleMessage(android.os.Message msg) {
								listView.setSelection(dataList.size()-1);
								noReadList.clear();
								findViewById(R.id.txtNoReadCount).setVisibility(View.GONE);
							};
						}.sendEmptyMessageDelayed(0, 300);
					}else{
						noReadList.add(map.get("msg"));
						setTextView(R.id.txtNoReadCount, noReadList.size()+"条未读消息");
						findViewById(R.id.txtNoReadCount).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	
	/**
	 * Hides the more-options panel; every navigation and touch handler calls this first.
	 */
	public void hideOper(View v){
		((LinearLayout)findViewById(R.id.contentMore)).setVisibility(View.GONE);
	}

	/**
	 * contentMore holds two panels, children 0 and 1. If the panel is closed, it opens showing
	 * child 0. If child 1 is showing, it switches to child 0. If child 0 is already showing, it
	 * closes. This is blocked while muted.
	 */
	public void showMoreOper1(View v) {
		if(isNoSpeak){
			showTip("您已被"+speakDesc);
		}else{
			LinearLayout content = (LinearLayout)findViewById(R.id.contentMore);
			if(content.getVisibility()==View.GONE){
				content.setVisibility(View.VISIBLE);
				content.getChildAt(0).setVisibility(View.VISIBLE);
				content.getChildAt(1).setVisibility(View.GONE);
			}else{
				if(content.getChildAt(1).getVisibility()==View.VISIBLE){
					content.getChildAt(0).setVisibility(View.VISIBLE);
					content.getChildAt(1).setVisibility(View.GONE);
				}else{
					content.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Mirror of showMoreOper1 for child 1, with no mute check.
	 */
	public void showMoreOper2(View v) {
		LinearLayout content = (LinearLayout)findViewById(R.id.contentMore);
		if(content.getVisibility()==View.GONE){
			content.setVisibility(View.VISIBLE);
			content.getChildAt(1).setVisibility(View.VISIBLE);
			content.getChildAt(0).setVisibility(View.GONE);
		}else{
			if(content.getChildAt(0).getVisibility()==View.VISIBLE){
				content.getChildAt(1).setVisibility(View.VISIBLE);
				content.getChildAt(0).setVisibility(View.GONE);
			}else{
				content.setVisibility(View.GONE);
			}
		}
	}
	
	private MaterialRefreshLayout materialRefreshLayout;
	/**
	 * 加载群聊消息
	 *
	 */
	class DataTask extends AsyncTask{
		boolean clearList = false;
		List<Map<String, String>> loadedList = null;
		@Override
		public String doInBackground(String[] params) {
			try {
				isLoading = true;
				index ++;
				List<Map<String, String>> list = new ArrayList<Map<String,String>>();
				if(user != null){
					// If user is null, list stays empty, and the rollback below undoes the index
					// increase.
					list = messageService.findMessage(""+user.getId(), curRoom.get("roomNo"), index);
				}
				// clearList is set before the network calls, so an exception here still clears the
				// list in onPostExecute before the error tip is shown.
				if(index == 1){
					clearList = true;
					Map<String, String> param = new HashMap<String, String>();
					param.put("roomId", curRoom.get("roomId"));
					String json = HttpUtil.doPost(RoomTalkingActivity.this, "room.do?method=getRoomUserCount", param);
					ActionResult result = ToolUtil.parseResult(json);
					if(result.isSuccess()){
						curRoom.put("userCount", result.getMessage());
					}
					ActionResult noSpeakResult = ToolUtil.parseResult(HttpUtil.doPost(RoomTalkingActivity.this, "roomNoSpeak.do?method=check",param));
					if(noSpeakResult.isSuccess()){
						speakDesc = noSpeakResult.getMessage();
						isNoSpeak =true;
					}else{
						speakDesc = "";
						isNoSpeak =false;
					}
					
					if(user != null)
					total = messageService.countFindMessage(""+user.getId(), curRoom.get("roomNo"));
				}else{
					Thread.sleep(1500);
				}
				// An empty page undoes the increase, so the next refresh asks for the same page
				// again. For example, if index 3 comes back empty, index returns to 2.
				if(list != null && list.size() == 0){
					index --;
				}
				for(Map<String, String> m : list){
					String timeStr = ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
					m.put("createDateStr", timeStr);
				}
				// The size of the page just loaded. Because that many rows are prepended,
				// selecting position lastIndex keeps the previously top row in view.
				lastIndex = list.size();
				loadedList = list;
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			isLoading = false;
			materialRefreshLayout.finishRefresh();
			setTextView(R.id.txtUserCount,"（"+curRoom.get("userCount")+"人）");
			if(clearList){
				dataList.clear();
				adapter.notifyDataSetChanged();
			}
			if(result.equals("success")){
				if(loadedList != null){
					dataList.addAll(0, loadedList);
				}
				if(dataList.size() == 0){
					System.out.println("没有找打好友消息");
				}else{
					adapter.notifyDataSetChanged();
				}
				// Page 1 jumps to the newest message. Older pages restore the position after 200
				// ms, once the prepended rows are laid out.
				if(index == 1){
					listView.setSelection(dataList.size()-1);
				}else{
					new Handler(){
						public void handleMessage(android.os.Message msg) {
							listView.setSelection(lastIndex);
						};
					}.sendEmptyMessageDelayed(0, 200);
				}
				// The input box is shown only when the global login flag is set and the user has a
				// positive id.
				if(SysConstant.isLogin){
					if(user != null && user.getId() != null && user.getId() > 0){
						//说明已登录
						changeIsLogin();
					}
				}
			}else if(result.equals("error")){
				showTip("加载好友私信列表失败！");
			}else{
				showTip(result);
			}
		}
	}

	/**
	 * LoadRoomTask polls this flag before asking for the room list.
	 */
	boolean isLocationed = false;
	/**
	 * The number of the last loaded page; 0 means none. changeRoom resets it, DataTask raises it
	 * and rolls it back on an empty page.
	 */
	int index = 0;
	int total = 0;
	int lastIndex;
	boolean isLoading = false;
	boolean isNoSpeak = false;
	String speakDesc = "";
	
	/**
	 * Resolves which room to open and fills roomList. It returns "success", the server's message,
	 * or a local error text, which onPostExecute shows as a tip.
	 */
	class LoadRoomTask extends AsyncTask{
		String roomId = null;
		public LoadRoomTask(String id){
			this.roomId = id;
		}
		@Override
		public String doInBackground(String[] params) {
			try {
				long start = System.currentTimeMillis();
				// Checks isLocationed every 100 ms and stops waiting after more than 2000 ms. The
				// request then goes ahead either way.
				while(!isLocationed){
					try{
						Thread.sleep(100);
					}catch(Exception e){
					}
					long end = System.currentTimeMillis();
					if((end - start) > 2000){
						break;
					}
				}
				Map<String, String> param = new HashMap<String, String>();
				param.put("roomId", roomId);
				// The tikRoom response is ignored. The same param map is then extended, so
				// getRoomList also receives roomId along with the province, city and coordinates.
				HttpUtil.doPost(RoomTalkingActivity.this, "room.do?method=tikRoom", param);
				param.put("provinceId", SysConstant.selectProvinceId);
				param.put("province", DataUtil.getString(RoomTalkingActivity.this, SysConstant.provinceKey));
				param.put("city", DataUtil.getString(RoomTalkingActivity.this, SysConstant.cityKey));
				param.put("cityId", SysConstant.selectCityId);
				param.put("lat", SysConstant.currentLat+"");
				param.put("lng", SysConstant.currentLng+"");
				String json = HttpUtil.doPost(RoomTalkingActivity.this
						, "room.do?method=getRoomList",param);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					roomList.clear();
					roomList.addAll(result.getResultList());
					// With no roomId given, the first listed room is used. An empty list returns a
					// message, which leads to changeNoRoom.
					if(!StringUtil.stringNotNull(roomId)){
						if(roomList.size() > 0){
							roomId = roomList.get(0).get("roomId");
						}else{
							return "未找到聊天群组， 请手动添加附近的群";
						}
					}
				}else{
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "加载群列表失败";
			}
			return "success";
		}
		@Override
		protected void onPostExecute(String result) {
			// Success opens the chosen room; anything else shows the empty state plus the returned
			// text.
			hideWait();
			if(result.equals("success")){
				changeRoom(roomId);
			}else{
				changeNoRoom();
				showTip(result);
			}
		}
	}
	
	/**
	 * Sends one message to the open room as a Hyphenate group chat message. It then stores a
	 * matching MessageInfo through MessageService, and onPostExecute appends it as a row. path
	 * becomes the local file of the row, uploadPath the file sent for images; setUploadPath and
	 * setRecodeTime must be called before execute.
	 */
	class SendTask extends AsyncTask{
		String msg = "";
		String path = "";
		String type = "";
		String uploadPath = "";
		MessageInfo m = new MessageInfo();
		int recodeTime = 0;
		
		public SendTask(String msg, String path, String type){
			this.msg = msg;
			this.path = path;
			this.type = type;
		}
		
		public void setUploadPath(String param){
			uploadPath = param;
		}
		
		public void setRecodeTime(int recodeTime){
			this.recodeTime = recodeTime;
		}

		@Override
		public String doInBackground(String[] params) {
			try {
				EMMessage message = null;
				// Only "normal" and "image" create a message. Any other type leaves message null,
				// and the next call throws, so the task returns "error".
				if(type.equals("normal")){
					message = EMMessage.createTxtSendMessage(msg, curRoom.get("roomNo"));
				}else if(type.equals("image")){
					message = EMMessage.createImageSendMessage(uploadPath, true, curRoom.get("roomNo"));
				}
				message.setChatType(EMMessage.ChatType.GroupChat);
				EMClient.getInstance().groupManager().getGroup(curRoom.get("roomNo"));
				// The "em_at_list" attribute is set to "ALL" on every message, and roomName,
				// userTrueName and roomId are also attached below.
				message.setAttribute("em_at_list", "ALL");
				// The callback only logs, and on success it also fetches the joined groups and
				// prints them. The row is added in onPostExecute once sendMessage returns,
				// whatever this callback later reports.
				message.setMessageStatusCallback(new EMCallBack(){
					@Override
					public void onSuccess() {
						Log.i("talk", msg+"，消息发送成功");
						List<EMGroup> grouplist;
						try {
							grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
							System.out.println(grouplist);
						} catch (HyphenateException e) {
							e.printStackTrace();
						}

					}
					@Override
					public void onProgress(int arg0, String arg1) {
						System.out.println("发送中"+arg1);
					}
					@Override
					public void onError(int arg0, String arg1) {
						Log.e("talk", arg1);
					}
					
				});
				message.setAttribute("roomName", curRoom.get("roomName"));
				message.setAttribute("userTrueName", user.getUserName());
				message.setAttribute("roomId", currentRoomId);
				EMClient.getInstance().chatManager().sendMessage(message);
				m.setCreateDate(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
				m.setRecordTime(recodeTime+"");
				m.setLocalUrl(path);
				m.setUserId(""+user.getId());
				m.setFriendId(curRoom.get("roomNo"));
				m.setFriendName(curRoom.get("roomName"));
				m.setIsRead(1);
				m.setMsg(msg);
				m.setMsgType(type);
				m.setSendReceive("send");
				// The returned MessageInfo replaces m, and its toMap provides the row shown in
				// onPostExecute.
				m = messageService.saveMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			btnSend.setClickable(true);
			btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_normal));
			if(result.equals("success")){
		        // The row's display time is built from the current time again, not from m's stored
		        // createDate.
		        String timeStr = ToolUtil.timeToStr(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
		        Map<String, String> map = m.toMap();
		        map.put("createDateStr", timeStr);
				dataList.add(dataList.size(), map);
				adapter.notifyDataSetChanged();
				listView.setSelection(dataList.size()-1);
				txtMsg.setText("");
			}else if(result.equals("error")){
				showTip("消息发送失败！");
			}else{
				showTip(result);
			}
		}
	}
}
