/*
 * Runs the main group-chat screen. It picks a chat room from a room list queried by location,
 * shows that room's stored messages in a paged list, and sends new messages through the Hyphenate
 * chat client. On start it restores a remembered login and starts Baidu location updates; one
 * second later it runs LoadRoomTask, which waits briefly for a location fix, fetches the room list
 * and switches rooms through changeRoom. changeRoom resets paging and starts DataTask, which reads
 * message pages from MessageService and refreshes the room's user count and mute state from the
 * server. Broadcasts for incoming messages, room changes and login completion update curRoom,
 * roomList and dataList, which the custom SimpleAdapter draws as left, right or centered rows.
 */
package com.mm.chat.app.activity;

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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.room.RoomListActivity;
import com.mm.chat.app.activity.room.RoomNearActivity;
import com.mm.chat.app.activity.room.RoomNoticeListActivity;
import com.mm.chat.app.activity.room.RoomUserListActivity;
import com.mm.chat.app.activity.user.red.RedPacketGetActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseMoneyActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.LocationInfo;
import com.mm.chat.app.entity.MessageInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.UserLoginTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.BottomLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DefaultPageActivity extends BaseActivity {
	SimpleAdapter adapter;
	EditText txtMsg;
	BottomLoadListView listView;
	AsyncLoader loaderHead;
	AsyncLoader loaerTalking;
	MessageService messageService;
	/**
	 * Map for the selected room, read by the keys "roomId", "roomNo", "roomName" and "userCount".
	 * changeNoRoom sets it to null, so most handlers check for null before reading it.
	 */
	Map<String, String> curRoom=new HashMap<String, String>();
	Button btnSend;
	/**
	 * Rooms from the last successful getRoomList reply. changeRoom only switches to a room found
	 * in this list.
	 */
	List<Map<String, String>> roomList = new ArrayList<Map<String, String>>();
	/**
	 * Rows behind the adapter, oldest first. DataTask inserts older pages at index 0, and new or
	 * sent messages are appended at the end.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	UserInfo user = null;
	/**
	 * Texts of messages that arrived while the list was scrolled away from the bottom. Its size
	 * drives the unread badge, and toBottom clears it.
	 */
	List<String> noReadList = new ArrayList<String>();
	/**
	 * Handles "com.no.speak" mute notices and "action.room.message.receive" messages; onCreate
	 * registers this receiver for both actions.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if(intent.getAction().equals("com.no.speak")){
				if(curRoom!=null){
					// Only a notice for the shown room sets the mute flag, but the shown room is
					// reloaded in either case. That reload's first DataTask page re-reads the mute
					// state from the server and overwrites isNoSpeak.
					if(curRoom.get("roomId").equals(intent.getStringExtra("roomId"))){
						isNoSpeak=true;
						speakDesc=intent.getStringExtra("desc");
					}
					changeRoom(curRoom.get("roomId"));
				}
			}else{
				// The message arrives as JSON in the "json" extra. It is shown only when its
				// friendId equals the current room's roomNo, so messages for other rooms are
				// ignored here.
				Map<String, String> map=ToolUtil.jsonToMap(intent.getStringExtra("json"));
				if(curRoom!=null){
					if(map!=null){
						if(map.get("friendId")!=null){
							if(curRoom.get("roomNo")!=null){
								if(map.get("friendId").equals(curRoom.get("roomNo"))){
									String timeStr=ToolUtil.timeToStr(map.get("createDate"),"yyyy-MM-dd HH:mm:ss");
									map.put("createDateStr", timeStr);
									dataList.add(dataList.size(), map);
									adapter.notifyDataSetChanged();
									// Auto-scrolls only when the user is near the end. For
									// example, with 20 rows after the append, the last visible
									// position must be above 16; otherwise the text is counted as
									// unread.
									if(listView.getLastVisiblePosition()>dataList.size()-4){
										// The selection is posted 300 ms after
										// notifyDataSetChanged. The same posted step also empties
										// the unread list and hides the badge.
										new Handler(){
											public void handleMessage(android.os.Message msg) {
												listView.setSelection(dataList.size() - 1);
												noReadList.clear();
												findViewById(R.id.txtNoReadCount)
														.setVisibility(View.GONE);
											}
										}.sendEmptyMessageDelayed(0, 300);
									}else{
										// Each message that arrives out of view adds one entry, so
										// the badge shows the running count until toBottom or an
										// auto-scroll resets it.
										noReadList.add(map.get("msg"));
										setTextView(R.id.txtNoReadCount,
												noReadList.size() + "条未读消息");
										findViewById(R.id.txtNoReadCount)
												.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * An added room triggers a full room-list reload, which then switches to that room. A delete
	 * only clears the screen when deleteRoom reports that the current room (or, with no room
	 * selected, the given room) was removed.
	 */
	BroadcastReceiver receiverRoom = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String roomId=intent.getStringExtra("roomId");
			
			if(intent.getAction().equals("action.room.added")){
				LoadRoomTask task=new LoadRoomTask(roomId);
				showWaitTranslate("正在加载群聊信息...",task);
				task.execute();
			}else if(intent.getAction().equals("action.room.delete")){
				boolean b=deleteRoom(roomId);
				if(b){
					changeNoRoom();
				}
			}
		}
	};
	boolean isLoginHuanxin=false;
	/**
	 * Fired on "action.login.complete". It re-reads the user, shows the input, logs into the chat
	 * server and reloads the room list and the current room.
	 */
	BroadcastReceiver receiverLogin= new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			user = getCurrentUser();
			changeIsLogin();
			loginHuanxin();

			if(curRoom!=null){
				LoadRoomTask task=new LoadRoomTask(curRoom.get("roomId"));
				showWaitTranslate("正在加载群聊信息...",task);
				task.execute();
			}
		}
	};
	/**
	 * Login to the chat server runs at most once per activity: the flag is set on the first call with a user
	 * and not cleared in this class, even after onError. The login password argument is
	 * user.getPhone().
	 */
	private void loginHuanxin(){
		if(!isLoginHuanxin && user!=null){
			isLoginHuanxin=true;
			if(user!=null){
				if(StringUtil.stringNotNull(user.getId()+""))
					EMClient.getInstance().login(user.getId()+"",user.getPhone(),new EMCallBack() {
						@Override public void onSuccess() {
							// Work after a successful login is posted to the UI thread: it loads
							// the cached groups and conversations and starts PushIntentService.
							// The joined-groups fetch then runs on its own thread so that blocking
							// server call stays off the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									EMClient.getInstance().groupManager().loadAllGroups();
									EMClient.getInstance().chatManager().loadAllConversations();
									Log.d("main", "登陆聊天服务器成功！");
									Intent pushService=new Intent(DefaultPageActivity.this, PushIntentService.class);
									startService(pushService);
									new Thread(){
										@Override
										public void run() {
											try {
												List<EMGroup> grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
												System.out.println(grouplist);
											} catch (HyphenateException e) {
												e.printStackTrace();
											}
										}
									}.start();
								}
							});

						}   @Override   public void onProgress(int progress, String status) {  }
						@Override   public void onError(int code, String message) {
							Log.d("main", "登陆聊天服务器失败！");
						}
					});

			}
		}
	}
	
	/**
	 * Set by changeIsLogin and cleared by changeNoLogin. showMoreOper1 and showMoreOper2 do
	 * nothing while it is false.
	 */
	boolean isLogin=false;
	
	/**
	 * Removes roomId from roomList. Returns true only when the removed room is the current one or
	 * no room is selected. If another room is current, it is still removed but false is returned,
	 * so the caller keeps the current screen. Any exception yields false.
	 */
	private boolean deleteRoom(String roomId) {

		boolean b=false;
		try {
			if(curRoom!=null && !curRoom.get("roomId").equals(roomId)){
				// Breaking right after remove leaves the for-each loop before its iterator can
				// detect the change and throw ConcurrentModificationException.
				for(Map<String, String> map : roomList){
					if(roomId.equals(map.get("roomId"))){
						roomList.remove(map);
						break;
					}
				}
			}else{
				if(roomList!=null){
					if(roomList.size()>0){
						for(Map<String, String> map : roomList){
							
							if(roomId.equals(map.get("roomId"))){
								b=true;
								roomList.remove(map);
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			b=false;
		}
		
		return b;
	}
	/**
	 * Pull-to-refresh container around the list. Each pull runs DataTask, which loads the next
	 * older page; changeNoRoom hides it.
	 */
	private MaterialRefreshLayout materialRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_default_page);

		user = getCurrentUser();

		IntentFilter filter=new IntentFilter();
		filter.addAction("action.room.added");
		filter.addAction("action.room.delete");
		ToolUtil.registerAppReceiver(this, receiverRoom,filter);

		// Separate loaders, each built with its own default drawable, serve avatars and message or
		// goods images.
		loaderHead=new AsyncLoader(this, R.drawable.user_head_normal, true);
		loaerTalking=new AsyncLoader(this, R.drawable.default_image_01, false);
		messageService=new MessageService(this);
		
		btnSend = (Button)findViewById(R.id.btnSend);
		txtMsg = (EditText)findViewById(R.id.txtMsg);
        // The send button turns active only when the text is non-empty and a room is selected;
        // otherwise it is grayed and made unclickable.
        txtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s==null || s.toString().equals("")){
					btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
					btnSend.setClickable(false);
				}else{
					if(curRoom!=null && curRoom.size()>0){
						btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_normal));
						btnSend.setClickable(true);
					}else{
						btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
						btnSend.setClickable(false);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		IntentFilter intentFilter=new IntentFilter("action.room.message.receive");
		intentFilter.addAction("com.no.speak");
		ToolUtil.registerAppReceiver(this, receiver,intentFilter);
		
		// Empty from/to arrays make SimpleAdapter bind nothing itself; getView fills every row by
		// hand from dataList.
		adapter=new SimpleAdapter(this,dataList,R.layout.msg_friend_message_list_render,new String[]{},new int[]{}){
			public View getView(int position, View convertView,ViewGroup parent) {
				View view=super.getView(position, convertView, parent);
				final Map<String, String> map=dataList.get(position);
				
				// Row views are reused, so every section is hidden first and only the one for this
				// message is shown again. Without this, a reused view would keep the previous
				// row's visible sections.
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
				
				ImageView imgLeft=(ImageView)view.findViewById(R.id.imgLeft);
				ImageView imgRight=(ImageView)view.findViewById(R.id.imgRight);
				
				setTextView(R.id.txtCreateDateRight, map.get("createDateStr"), view);
				setTextView(R.id.txtCreateDateLeft, map.get("createDateStr"), view);
				// Rows split on sendReceive. "center" is drawn only for msgType "centerGoods", as
				// a goods card. "send" is drawn on the right with the user's own avatar. Any other
				// value, including null, is drawn as a received row on the left.
				if(map.get("sendReceive")!=null && map.get("sendReceive").equals("center")){
					if(map.get("msgType").equals("centerGoods")) {
						view.findViewById(R.id.contentGoods)
								.setVisibility(View.VISIBLE);
						ImageView imgGoods=(ImageView)view.findViewById(R.id.imgGoods);
						setTextView(R.id.txtGoodsName,map.get("friendName"),view);
						setTextView(R.id.txtDesc,map.get("msg"),view);
						// In goods rows, ext1 holds the image id, ext2 the price, friendName the
						// goods name, and fileName the goods id passed to GoodsInfoActivity.
						setTextView(R.id.txtPrice,map.get("ext2")+"金币",view);
						loaerTalking.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("ext1") , imgGoods);
						view.findViewById(R.id.contentGoodsClick).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(DefaultPageActivity.this, GoodsInfoActivity.class);
								intent.putExtra("goodsId",map.get("fileName"));
								intent.putExtra("goodsName",map.get("friendName"));
								startActivity(intent);
							}
						});
					}
				}else if(map.get("sendReceive")!=null && map.get("sendReceive").equals("send")){	
					view.findViewById(R.id.contentRight).setVisibility(View.VISIBLE);
					view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
					view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
					
					ImageView imgHeadRight=(ImageView)view.findViewById(R.id.imgHeadRight);
					// The own avatar loads showImage with the logged-in user's head file, while
					// received rows load showUserHead with the sender id held in ext2.
					loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.getHeadFile() , imgHeadRight);
					
					if(map.get("msgType").equals("normal")){
						view.findViewById(R.id.txtMsgRight).setVisibility(View.VISIBLE);
						view.findViewById(R.id.contentMessageRight).setVisibility(View.VISIBLE);
						imgRight.setVisibility(View.GONE);
						ToolUtil.showSimleText(DefaultPageActivity.this, map.get("msg") , (TextView)view.findViewById(R.id.txtMsgRight));
					}else if(map.get("msgType").equals("image")){	
						view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
						view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.GONE);
						
						view.findViewById(R.id.contentMessageRight).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
						
						imgRight.setVisibility(View.VISIBLE);
						// Image rows load from the local path in localUrl, which SendTask fills
						// from its path argument.
						loaerTalking.displayImageWithFile(map.get("localUrl"), imgRight);
					}else if(map.get("msgType").equals("groupRed")){						
						view.findViewById(R.id.contentRedPacketRight).setVisibility(View.VISIBLE);	
						setTextView(R.id.txtRedDescRight,map.get("msg"),view);
						view.findViewById(R.id.contentRedPacketRight).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {	
								// For an own red packet, the row's userId is passed both as userId
								// and as owerUserId; received packets pass ext2 as userId and no
								// owner.
								Intent intent = new Intent(DefaultPageActivity.this,RedPacketGetActivity.class);
								intent.putExtra("redId", map.get("ext1"));
								intent.putExtra("userId", map.get("userId"));
								intent.putExtra("desc", map.get("msg"));
								intent.putExtra("owerUserId", map.get("userId"));
								startActivity(intent);
							}
						});
					}
				}else{
					view.findViewById(R.id.contentLeft).setVisibility(View.VISIBLE);
					view.findViewById(R.id.contentVoiceLeft).setVisibility(View.GONE);
					view.findViewById(R.id.txtMsgLeft).setVisibility(View.GONE);
					
					ImageView imgHeadLeft=(ImageView)view.findViewById(R.id.imgHeadLeft);
					loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id=" +  map.get("ext2") , imgHeadLeft);
					
					if(map.get("msgType").equals("normal")){
						imgLeft.setVisibility(View.GONE);
						view.findViewById(R.id.contentMessageLeft).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtMsgLeft).setVisibility(View.VISIBLE);
						ToolUtil.showSimleText(DefaultPageActivity.this, map.get("msg") , (TextView)view.findViewById(R.id.txtMsgLeft));
					}else if(map.get("msgType").equals("image")){
						imgLeft.setVisibility(View.VISIBLE);
						view.findViewById(R.id.contentMessageLeft).setVisibility(View.VISIBLE);
						loaerTalking.displayImageWithFile(map.get("localUrl"), imgLeft);
					}else if(map.get("msgType").equals("groupRed")){						
						view.findViewById(R.id.contentRedPacketLeft).setVisibility(View.VISIBLE);
						setTextView(R.id.txtRedDescLeft,map.get("msg"),view);
						view.findViewById(R.id.contentRedPacketLeft).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {							
								Intent intent = new Intent(DefaultPageActivity.this,RedPacketGetActivity.class);
								intent.putExtra("redId", map.get("ext1"));
								intent.putExtra("userId", map.get("ext2"));
								intent.putExtra("desc", map.get("msg"));
								startActivity(intent);
							}
						});
					}
					setTextView(R.id.txtFriendName,map.get("friendName"), view);			
				}
				
				// Tapping either message side closes the extra-operations panel.
				view.findViewById(R.id.contentLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideOper(null);
					}
				});
				
				view.findViewById(R.id.contentRight).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideOper(null);
					}
				});
				return view;
			}
		};
		materialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.materialRefreshLayout);
		materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				//刷新数据
				DataTask task=new DataTask();
				task.execute();
			}
		});
		listView=(BottomLoadListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Touching the list closes the panel; returning false lets the list still scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				hideOper(null);
				return false;
			}
		});
		// When the list reports reaching the bottom, toBottom jumps to the last row and clears the
		// unread badge.
		listView.setOnScrollToBottomListener(new BottomLoadListView.OnScrollToBottomListener() {
			@Override
			public void scrollBottom() {
				toBottom(null);
			}
		});
		
		// Auto-login with remembered credentials. Its onComplete shows the input, broadcasts a
		// user-info refresh and logs into the chat server.
		String phone= DataUtil.getString(this,SysConstant.rememberPhoneKey);
		String password= DataUtil.getString(this,SysConstant.rememberLoginPwdKey);

		if(StringUtil.stringNotNull(phone) && StringUtil.stringNotNull(password)){
			UserLoginTask task=new UserLoginTask(this, phone,password,new UserLoginTask.OnLoginListener() {
				@Override
				public void onComplete(ActionResult result) {
					changeIsLogin();
					Intent intent=new Intent("action.refresh.user_info");
					sendBroadcast(intent);
					loginHuanxin();
				}
			});
			task.execute();
		}
		// Runs unconditionally after the task is started. The input reappears only through
		// changeIsLogin, called from the login listener or from receiverLogin.
		changeNoLogin();
		
		ChatApplication application=(ChatApplication)getApplication();
		// On each location fix: the province and city are cached as a one-element JSON array under
		// "dataKeyCustCity" and stored through setAddress for LoadRoomTask. isLocationed is then
		// set to end LoadRoomTask's wait, and the fix is uploaded.
		application.setLocationCallBack(new ChatApplication.LocationCallBack() {
			@Override
			public void onComplete(LocationInfo locationInfo) {
				//缓存所在城市
				Map<String, String> map = new HashMap<String, String>();
				map.put("province", locationInfo.getProvince());
				map.put("city", locationInfo.getCity());
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				list.add(map);
				JSONArray jsonArray = new JSONArray(list);
				DataUtil.putString(DefaultPageActivity.this, "dataKeyCustCity", jsonArray.toString());

				setAddress(locationInfo.getProvince(),locationInfo.getCity());
				isLocationed=true;

				UploadLocationTask task = new UploadLocationTask(locationInfo);
				task.execute();
			}
		});
		
		// The application's shared client. InitLocation sets its options before start is called.
		mLocationClient =application.mLocationClient;
		InitLocation();
		mLocationClient.start();
		
		filter=new IntentFilter("action.login.complete");
		ToolUtil.registerAppReceiver(this, receiverLogin, filter);
		
		// Room loading starts 1 s after creation with a null roomId, so LoadRoomTask switches to
		// the first room the server returns.
		new Handler(){
			public void handleMessage(android.os.Message msg) {
				LoadRoomTask task=new LoadRoomTask(null);
				showWaitTranslate("正在加载群聊信息...",task);
				task.execute();
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}

	private LocationClient mLocationClient;

	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode. Hight_Accuracy);//设置定位模式
		option.setOpenGps(true);
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度,默认值gcj02
		option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);	
		mLocationClient.setLocOption(option);
	}

	/**
	 * Stores the province and city under the keys LoadRoomTask reads, then broadcasts
	 * "action.area.change" 500 ms later.
	 */
	private void setAddress(String province,String city) {
		//缓存选择的省市
		DataUtil.putString(getApplicationContext(),SysConstant.cityKey,city);
		DataUtil.putString(getApplicationContext(),SysConstant.provinceKey,province);

		new Handler(){
			public void handleMessage(android.os.Message msg) {
				Intent intent=new Intent("action.area.change");
				sendBroadcast(intent);
			}
		}.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Written by the location callback and polled by the sleep loop in
	 * LoadRoomTask.doInBackground. volatile makes the write visible to that loop.
	 */
	volatile boolean isLocationed=false;
	
	private void changeIsLogin(){
		isLogin=true;
		txtMsg.setVisibility(View.VISIBLE);
		findViewById(R.id.txtNoMsg).setVisibility(View.GONE);
	}
	
	public void toNearRoom(View view){
		hideOper(null);
		Intent intent=new Intent(this,RoomNearActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The room picker answers through onActivityResult with RESULT_CODE_SELECT_OK and a "roomId"
	 * extra.
	 */
	public void toChangeRoom(View view){
		Intent intent=new Intent(this,RoomListActivity.class);
		intent.putExtra("select", true);
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked. Every screen here is started with request code 100, so the
		// result code alone tells the replies apart.
		if(resultCode == RoomListActivity.RESULT_CODE_SELECT_OK){
			String roomId=data.getStringExtra("roomId");
			changeRoom(roomId);
		}
		// A result carrying "redId" and "desc" becomes a "groupRed" row for the current room. The
		// row is saved and rebroadcast as "action.room.message.receive", so receiver appends it
		// like any incoming message, because its friendId is the current roomNo.
		if(resultCode == 10003211){
			MessageInfo msgInfo = new MessageInfo();
					 msgInfo.setExt1(data.getStringExtra("redId"));
					 msgInfo.setMsgType("groupRed");
					 msgInfo.setUserId(user.getId()+"");
					 msgInfo.setFriendId(curRoom.get("roomNo"));
					 msgInfo.setCreateDate(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
					 msgInfo.setFriendName(curRoom.get("roomName"));
					 msgInfo.setIsRead(1);
					 msgInfo.setSendReceive("send");
					 msgInfo.setFileName("");
					 msgInfo.setMsg(data.getStringExtra("desc"));
					 MessageService messageService=new MessageService(this);
					 messageService.saveMessage(msgInfo);
					 String json="";
				try {
					json=ToolUtil.mapToJson(msgInfo.toMap());
				} catch (Exception e) {
					e.printStackTrace();
				} 
				Intent intent=new Intent("action.room.message.receive");
				intent.putExtra("json", json);
				sendBroadcast(intent);
		}
	}
	
	/**
	 * Shows the empty-room panel, hides the list, sets the count label to zero and drops curRoom.
	 */
	private void changeNoRoom() {
		setTextView(R.id.txtUserCount, "（0人）");
		setTextView(R.id.txtTitle, "暂无群聊");
		
		findViewById(R.id.contentNoRoom).setVisibility(View.VISIBLE);
		materialRefreshLayout.setVisibility(View.GONE);

		curRoom=null;
	}
	
	/**
	 * Switches only if roomId is in roomList; an unknown id leaves everything unchanged. index
	 * returns to 0, so DataTask's increment loads page 1, which replaces dataList and refreshes
	 * the user count and mute state.
	 */
	private void changeRoom(String roomId){
		for(Map<String, String> map : roomList){	
			if(map.get("roomId").equals(roomId)){
				index=0;
				curRoom=map;
				setTextView(R.id.txtTitle, curRoom.get("roomName"));
				DataTask task=new DataTask();
				task.execute();
				
				materialRefreshLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.contentNoRoom).setVisibility(View.GONE);
				break;
			}
		}	
	}
	
	private void changeNoLogin(){
		isLogin=false;
		txtMsg.setVisibility(View.GONE);
		findViewById(R.id.txtNoMsg).setVisibility(View.VISIBLE);
	}
	
	public void toRoomNotice(View view){
		if(curRoom!=null){
			Intent intent=new Intent(this,RoomNoticeListActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivity(intent);
		}
	}
	
	/**
	 * Both red-packet screens are started for a result, so onActivityResult can add the sent
	 * packet to the list.
	 */
	public void toRedPacket(View view){
		if(curRoom!=null && curRoom.size()>0){
			hideOper(null);
			Intent intent=new Intent(this,RedPacketReleaseActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivityForResult(intent, 100);
		}
	}
	
	public void toRedPacketMoney(View view){
		if(curRoom!=null && curRoom.size()>0){
			hideOper(null);
			Intent intent=new Intent(this,RedPacketReleaseMoneyActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivityForResult(intent, 100);
		}
	}
	
	public void toRoomGoodsList(View view){
		if(curRoom!=null){
			hideOper(null);
			Intent intent=new Intent(this,RoomGoodsListNewActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivity(intent);
		}
	}
	
	public void toRoomUserList(View view){
		if(curRoom!=null){
			hideOper(null);
			Intent intent=new Intent(this,RoomUserListActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			// Every key of curRoom is copied as an extra, so the user-list screen also receives
			// the room's name, number and user count.
			for(String key : curRoom.keySet()){
				String value =curRoom.get(key);
				intent.putExtra(key, value);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Also called from the list's scroll-to-bottom listener. It jumps to the last row and resets
	 * the unread count and badge.
	 */
	public void toBottom(View view){
		listView.setSelection(dataList.size() - 1);
		
		noReadList.clear();
		findViewById(R.id.txtNoReadCount).setVisibility(View.GONE);
	}

	/**
	 * The clicked view's tag names both the drawable "ee_" plus tag, found by reflection on
	 * R.drawable, and the text code from ToolUtil.getSmile. The span covers that whole code, so it
	 * shows as the image while the field keeps the code text. Any failure, such as a tag with no
	 * matching drawable, is swallowed and nothing is appended.
	 */
	public void addSmile(View view){
		try {
		    int resourceId =(Integer)R.drawable.class.getDeclaredField("ee_"+view.getTag().toString()).get(null);
		    Bitmap bitmap =BitmapFactory.decodeResource(this.getResources(),resourceId);
			ImageSpan imageSpan = new ImageSpan(this,bitmap);
		    String  str = ToolUtil.getSmile(view.getTag().toString());
		    SpannableString spannableString = new SpannableString(str);
		    spannableString.setSpan(imageSpan,0,str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    txtMsg.append(spannableString);
		} catch (Exception e) { }
	}
	
	public void toInfo(View view){
		hideOper(null);
		if(curRoom!=null){
			Intent intent=new Intent(this,RoomInfoActivity.class);
			intent.putExtra("roomId", curRoom.get("roomId"));
			startActivity(intent);
		}
	}
	
	/**
	 * Muted users only get the mute reason. Otherwise the button stays unclickable until
	 * SendTask.onPostExecute re-enables it, so a second tap cannot start another send meanwhile.
	 */
	public void send(View view){
		hideOper(null);
		if(isNoSpeak){
			showTip("您已被" + speakDesc);
		}else{
			hideInput(txtMsg);
			SendTask task=new SendTask(txtMsg.getText().toString(), "", "normal");
			btnSend.setClickable(false);
			btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light_normal));
			task.execute();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unregistering here means the same call in onDestroy can fail, which is why that call
		// catches IllegalArgumentException.
		unregisterReceiver(receiver);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) { }
		unregisterReceiver(receiverRoom);
		unregisterReceiver(receiverLogin);
		super.onDestroy();
	}
	
	public void hideOper(View view) {
		((LinearLayout) findViewById(R.id.contentMore)).setVisibility(View.GONE);
	}

	/**
	 * contentMore holds two child panels. This button opens the panel on child 0, switches from
	 * child 1 to child 0, or closes the panel when child 0 is already showing. It is refused while
	 * muted.
	 */
	public void showMoreOper1(View view){
		if(isLogin){
			if(isNoSpeak){
				showTip("您已被" + speakDesc);
			}else{
				LinearLayout contentMore=(LinearLayout)findViewById(R.id.contentMore);
				if(contentMore.getVisibility()== View.GONE){
					contentMore.setVisibility(View.VISIBLE);
					contentMore.getChildAt(0).setVisibility(View.VISIBLE);
					contentMore.getChildAt(1).setVisibility(View.GONE);
				}else{
					if(contentMore.getChildAt(1).getVisibility()== View.VISIBLE){
						contentMore.getChildAt(0).setVisibility(View.VISIBLE);
						contentMore.getChildAt(1).setVisibility(View.GONE);
					}else{
						contentMore.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Mirror of showMoreOper1 for child 1, with no mute check.
	 */
	public void showMoreOper2(View view){
		if(isLogin){
			LinearLayout contentMore=(LinearLayout)findViewById(R.id.contentMore);
			if(contentMore.getVisibility()== View.GONE){
				contentMore.setVisibility(View.VISIBLE);
				contentMore.getChildAt(1).setVisibility(View.VISIBLE);
				contentMore.getChildAt(0).setVisibility(View.GONE);
			}else{
				if(contentMore.getChildAt(0).getVisibility()== View.VISIBLE){
					contentMore.getChildAt(1).setVisibility(View.VISIBLE);
					contentMore.getChildAt(0).setVisibility(View.GONE);
				}else{
					contentMore.setVisibility(View.GONE);
				}
			}
		}
	}

    /**
     * Number of the last loaded page. 0 means nothing is loaded yet, because DataTask increments
     * it before reading.
     */
    int index=0;
    /**
     * Message count for the room, set from countFindMessage when page 1 loads.
     */
    int total=0;
	boolean isLoading=false;
    /**
     * Size of the last loaded page, used to keep the reading position after older rows are
     * inserted above.
     */
    int lastIndex;
	/**
	 * Mute state, set by the page-1 server check and by "com.no.speak" notices. speakDesc holds
	 * the reason that send and showMoreOper1 show.
	 */
	boolean isNoSpeak=false;
	String speakDesc="";
	 /**
	  * Loads one page of stored messages for the current room. The first page also refreshes room
	  * data from the server.
	  */
	 class DataTask extends AsyncTask{
		 List<Map<String, String>> pageList=null;
		 boolean isFirstPage=false;
		 @Override
		public String doInBackground(String[] params) {
			String status="";
			try {
				isLoading=true;
				// Incremented first, so the first run after changeRoom reads page 1 and each later
				// pull reads the next older page.
				index++;

				List<Map<String, String>> list=new ArrayList<Map<String, String>>();
				if(user!=null){
					list=messageService.findMessage(user.getId()+"", curRoom.get("roomNo"), index);
				}
				// On page 1 only: userCount comes from getRoomUserCount, and the mute state from
				// the roomNoSpeak check, where success means muted and the message is the reason.
				// total comes from countFindMessage.
				if(index==1){ 
					isFirstPage=true;
					
					
					Map<String, String> map=new HashMap<String, String>();
					 map.put("roomId", curRoom.get("roomId"));

					 String json = HttpUtil.doPost(DefaultPageActivity.this, "room.do?method=getRoomUserCount", map);
					 ActionResult result = ToolUtil.parseResult(json);
					 if(result.isSuccess()){
					 	curRoom.put("userCount",result.getMessage());
					 }

					result = ToolUtil.parseResult(HttpUtil.doPost(DefaultPageActivity.this, "roomNoSpeak.do?method=check", map));
				 	if(result.isSuccess()){
						speakDesc=result.getMessage();
						isNoSpeak=true;
					}else {
						isNoSpeak = false;
						speakDesc = "";
					}

					 if(user!=null){
						total=messageService.countFindMessage(user.getId()+ "", curRoom.get("roomNo")); 
					}
				}else{
					Thread.sleep(1500);
					
				}
				if(list!=null){
					// An empty page lowers index again, so the next pull asks for the same page
					// number.
					if(list.size()==0){
						index--;
					}
				}
				for(Map<String, String> m : list){
					String timeStr=ToolUtil.timeToStr(m.get("createDate"),"yyyy-MM-dd HH:mm:ss");
					m.put("createDateStr", timeStr);
				}
				
				lastIndex=list.size();
				pageList=list;
				status="success";
			} catch (Exception e) {
				e.printStackTrace();
				status="error";
			}
			
			return status;
		}
		@Override
		protected void onPostExecute(String result) {
			isLoading=false;
			materialRefreshLayout.finishRefresh();
			setTextView(R.id.txtUserCount,"（" + curRoom.get("userCount")  + "人）");
			if(result.equals("success")){
				if(isFirstPage){
					// Page 1 replaces the list, and later pages are prepended. For example, 20
					// rows plus 10 older ones give 30 rows, and the former first row sits at
					// position 10, which equals lastIndex.
					dataList.clear();
				}
				if(pageList!=null){
					dataList.addAll(0, pageList);
				}
				adapter.notifyDataSetChanged();
				
				if(dataList.size()==0){
					System.out.println("没有找打好友消息");
				}else{
					adapter.notifyDataSetChanged();
				}
				// When page 1 comes back empty, index is already 0, so this takes the delayed
				// branch with lastIndex 0 instead of scrolling to the end.
				if(index==1){
					listView.setSelection(dataList.size() - 1);
				}else{
					new Handler(){
						public void handleMessage(android.os.Message msg) {
							listView.setSelection(lastIndex);
						}
					}.sendEmptyMessageDelayed(0, 200);
				}
			}else if(result.equals("error")){
				showTip("加载好友私信列表失败！");
			}else{
				showTip(result);
			}
		}
	}
	 
	 /**
	  * Fetches the room list and picks the room to show. A null roomId means the first room
	  * returned.
	  */
	 class LoadRoomTask extends AsyncTask{
		 
		 String roomId = null;
		 
		 public LoadRoomTask(String roomId) {
			 this.roomId = roomId;
		}

			@Override
			public String doInBackground(String[] params) {
				String status="";
				try {
					// wait up to 2s for a location fix before querying rooms
					long start=System.currentTimeMillis(); 
					while (!isLocationed) { 
						try { 
							Thread.sleep(100); 
						} catch (Exception e) { } 
						long end=System.currentTimeMillis(); 
						if ((end-start)>2000) { 
							break; 
						} 
					}

				   Map<String, String> map=new HashMap<String, String>();	
					// The request sends the selected province and city ids from SysConstant, the
					// cached province and city names, the current lat/lng and the roomId.
					map.put("provinceId", SysConstant.selectProvinceId);
					map.put("province", DataUtil.getString(DefaultPageActivity.this,SysConstant.provinceKey));
					map.put("city", DataUtil.getString(DefaultPageActivity.this,SysConstant.cityKey));
					map.put("cityId", SysConstant.selectCityId);

					map.put("lat",SysConstant.currentLat + "");
					map.put("lng",SysConstant.currentLng + "");

					 map.put("roomId", roomId);
					 
					 String json = HttpUtil.doPost(DefaultPageActivity.this, "room.do?method=getRoomList", map);
					 ActionResult result = ToolUtil.parseResult(json);
					 // On success roomList is replaced wholesale. An empty list with no roomId
					 // returns a hint that onPostExecute shows after changeNoRoom.
					 if(result.isSuccess()){
						 roomList.clear();
						 roomList.addAll(result.getResultList());
						 if(!StringUtil.stringNotNull(roomId)){
							 if(roomList.size()<=0){
								 return "未找到聊天群组， 请手动添加附近的群";
							 }else{
								 roomId = roomList.get(0).get("roomId");
							 }
						 }
						 return "success";
					 }else{
						 return result.getMessage();
					 }	
				} catch (Exception e) {
					e.printStackTrace();
					status= "加载群列表失败";
				}
				
				return status;
			}
			@Override
			protected void onPostExecute(String result) {
				hideWait();
					
				// roomId may have been chosen in doInBackground, when it started as null.
				if(result.equals("success")){
					changeRoom(roomId);
				}else{
					changeNoRoom();
					showTip(result);
				}
			}
		}
		
		/**
		 * Sends through the chat manager, then saves a local copy. "success" means the message was
		 * handed to the chat client and saved; the delivery outcome only reaches the status
		 * callback's log.
		 */
		class SendTask extends AsyncTask {
			String msg="";
			String path="";
			String type="";
			/**
			 * uploadPath is the file sent for images, path is the local path stored as localUrl
			 * for display, and recodeTime is saved as recordTime.
			 */
			String uploadPath="";
			MessageInfo m=new MessageInfo();
			int recodeTime=0;
			
			public SendTask(String msg, String path, String type) {
				this.msg=msg;
				this.path=path;
				this.type=type;
			}
			 
			public void setUploadPath(String uploadPath) {
				this.uploadPath = uploadPath;
			}

			public void setRecodeTime(int recodeTime) {
				this.recodeTime = recodeTime;
			}

			@Override
			public String doInBackground(String[] params) {
				String status = "";
				try {
					EMMessage message = null;
					
					// Only "normal" and "image" build a message.
					if (type.equals("normal")) {
						message = EMMessage.createTxtSendMessage(msg,curRoom.get("roomNo"));
					}else if(type.equals("image")){
						message = EMMessage.createImageSendMessage(uploadPath,true, curRoom.get("roomNo"));
					}

					message.setChatType(EMMessage.ChatType.GroupChat);
					EMClient.getInstance().groupManager().getGroup(curRoom.get("roomNo"));
					message.setAttribute("em_at_list", "ALL");  
					
					message.setMessageStatusCallback(new EMCallBack() {
						
						@Override
						public void onSuccess() {	
							Log.i("talk",msg + "，消息发送成功");
							try {
								List<EMGroup> grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
								System.out.println(grouplist);
							} catch (HyphenateException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onProgress(int arg0, String arg1) {
							System.out.println("发送中" + arg1);
						}
						
						@Override
						public void onError(int arg0, String arg1) {
							Log.e("talk",arg1);
						}
					});
					message.setAttribute("userTrueName", user.getUserName());
					 EMClient.getInstance().chatManager().sendMessage(message);
			
					m.setCreateDate(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
					m.setRecordTime(recodeTime + "");
					m.setLocalUrl(path);
					m.setUserId(user.getId() + "");
					m.setFriendId(curRoom.get("roomNo"));
					m.setFriendName(curRoom.get("roomName"));
					m.setIsRead(1);
					m.setMsg(msg);
					m.setMsgType(type);
					m.setSendReceive("send");
					
					// The value returned by saveMessage replaces m, and onPostExecute appends
					// m.toMap().
					m= messageService.saveMessage(m);				
					status = "success";
				} catch (Exception e) {
					e.printStackTrace();
					status = "error";
				}
				return status;
			}

			@Override
			protected void onPostExecute(String result) {
				hideWait();
				// The button is re-enabled whatever the result, restoring taps disabled by send.
				btnSend.setClickable(true);
				btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_normal));
				if (result.equals("success")) {
					String timeStr=ToolUtil.timeToStr(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"),"yyyy-MM-dd HH:mm:ss");
					Map<String, String> map=m.toMap();
					map.put("createDateStr", timeStr);
					dataList.add(dataList.size(), map);
					adapter.notifyDataSetChanged();
					listView.setSelection(dataList.size() - 1);
					txtMsg.setText("");
				} else if (result.equals("error")) {
					showTip("消息发送失败！");
				} else {
					showTip(result);
				}
			}
		}
		
		/**
		 * Posts the location's province, city, coordinates, district and street to uploadLocation.
		 * status stays null if an exception is thrown, and onPostExecute ignores the result.
		 */
		class UploadLocationTask extends AsyncTask {
			LocationInfo locationInfo;

			public UploadLocationTask(LocationInfo locationInfo) {
				this.locationInfo = locationInfo;
			}

			@Override
			public String doInBackground(String[] params) {
				String status = null;
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("province", locationInfo.getProvince());
					map.put("city", locationInfo.getCity());
					map.put("lat", locationInfo.getLat());
					map.put("lng", locationInfo.getLng());

					map.put("dis", locationInfo.getDis());
					map.put("street", locationInfo.getStreet());

					String json = HttpUtil.doPost(DefaultPageActivity.this, "userInfo.do?method=uploadLocation",map);
					ActionResult result = ToolUtil.parseResult(json);
					if (result.isSuccess()) {
						status = "success";
					} else {
						status = result.getMessage();
					}
				} catch (Exception e) {

				}
				return status;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}
			/**
			 * Time of the last back press that showed the exit toast.
			 */
			private long exitTime = 0;
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
			   // Two back presses within 2000 ms exit. For example, a press at 0 shows the toast,
			   // a press at 1500 ms finishes, and a press at 2500 ms shows the toast again and
			   // restarts the window. Returning true consumes the key here.
			   if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
				     exitTime = System.currentTimeMillis();
				} else {
    			     finish();
				}
				return true;
			}
				return super.onKeyDown(keyCode, event);
			  }
}
