/*
 * Runs in the background to keep a companion SafeService alive, sign the stored user into the
 * Hyphenate chat client, and turn each incoming chat message into a saved MessageInfo record plus
 * either a broadcast to an open chat screen or a system notification. onCreate reads the stored
 * user, starts a once-per-second watchdog thread and registers a receiver for
 * "action.login.huanxin" that rereads the user and calls loginHuanxin. onStartCommand attaches
 * msgListener to the chat manager once per instance, guarded by isRegister, and onDestroy detaches
 * it. The user field is shared by the login path and the listener, which takes every saved
 * record's userId from it.
 */
package com.mm.chat.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.friend.FriendRequestActivity;
import com.mm.chat.app.activity.friend.TalkingActivity;
import com.mm.chat.app.activity.room.RoomTalkingActivity;
import com.mm.chat.app.activity.sys.SystemMessageActivity;
import com.mm.chat.app.activity.util.TempActivity;
import com.mm.chat.app.entity.MessageInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.Notifier;
import com.mm.chat.app.util.PathUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.io.File;
import java.util.List;

public class PushIntentService extends Service {
	private static final String TAG = PushIntentService.class.getName();
	// 当前用户
	UserInfo user = null;

	// 获取当前登录用户
	public UserInfo getCurrentUser() {
		// Parses the JSON text stored under "userInfoJSON" with Gson. Any parse exception gives
		// null, and Gson also returns null for null input, so callers treat null as no logged-in
		// user.
		UserInfo user;
		String userStr = DataUtil.getString(this, "userInfoJSON");
		Gson gson = new Gson();
		try {
			user = gson.fromJson(userStr, UserInfo.class);
		} catch (Exception e) {
			user = null;
			e.printStackTrace();
		}
		return user;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The user is read here and again when "action.login.huanxin" arrives.
		user = getCurrentUser();
		// Watchdog for SafeService. The loop has no exit condition and catches every exception, so
		// one failed check or start does not end the polling.
		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						//每隔1秒检测SafeService是否在运行，没有则启动
						Thread.sleep(1000);
						// The service is matched by its fully qualified class name as a string, so
						// moving or renaming SafeService means changing this text as well.
						boolean isServiceWork = ToolUtil.isServiceWork(
								getApplicationContext(),
								"com.mm.chat.app.service.SafeService");
						if (!isServiceWork) {
							Intent intent = new Intent(
									getApplicationContext(),
									SafeService.class);
							startService(intent);
						}
					} catch (Exception e) {
						//暂无处理
					}
				}
			}

		}.start();

		// Starts SafeService at once instead of waiting for the first one-second tick of the
		// watchdog.
		Intent intent = new Intent(getApplicationContext(),
				SafeService.class);
		startService(intent);

		// With no stored user the login waits until an "action.login.huanxin" broadcast arrives.
		if (user != null) {
			loginHuanxin();
		}
		IntentFilter f = new IntentFilter();
		f.addAction("action.login.huanxin");
		ToolUtil.registerAppReceiver(this, receiver, f);
	}

	/**
	 * The user is refreshed on every broadcast, even when loginHuanxin then returns early, so the
	 * message listener always uses the latest stored user.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			user = getCurrentUser();
			loginHuanxin();
		}

	};

	public boolean isRegister = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs for every start request, so the flag keeps msgListener from being
		// added to the chat manager more than once per instance.
		if (!isRegister) {
			EMClient.getInstance().chatManager().addMessageListener(msgListener);
		}
		isRegister = true;
		// 启动服务
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag together with removing the listener keeps the two consistent.
		isRegister = false;
		EMClient.getInstance().chatManager().removeMessageListener(msgListener);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; the service is used only through start requests.
		return null;
	}

	// 只取文件名本身，去掉其中的目录部分
	private static String baseFileName(String name) {
		// Keeps only the last path segment, so "a/b/c.jpg" becomes "c.jpg" and a server-supplied
		// name cannot add folders under the temp path. A null name stays null, and the caller's
		// string concatenation then appends the text "null".
		if (name == null) {
			return null;
		}
		return new File(name).getName();
	}

	// 登陆环信
	boolean isLoginHuanxin = false;

	/**
	 * Runs at most once per service instance, once a user is stored. The flag is set before the
	 * login call and never cleared, so later "action.login.huanxin" broadcasts do nothing, even
	 * after a failed login. A first failure logs out and retries once with the same credentials.
	 * A second failure is only logged.
	 */
	private void loginHuanxin() {
		if (!isLoginHuanxin && user != null) {
			isLoginHuanxin = true;
		} else {
			return;
		}

		// The user id, turned into text by concatenation, is the chat account name and the phone
		// number is the password. A null id becomes the text "null".
		if ((user != null) && StringUtil.stringNotNull("" + user.getId())) {

			// 环信login
			EMClient.getInstance().login("" + user.getId(), user.getPhone(),
					new EMCallBack() {// 回调

						// Groups and conversations are loaded into the client right after sign-in,
						// before any screen asks for them.
						@Override
						public void onSuccess() {
							// 加载群组列表
							EMClient.getInstance().groupManager()
									.loadAllGroups();
							// 加载会话列表
							EMClient.getInstance().chatManager()
									.loadAllConversations();
							Log.d("main", "登陆聊天服务器成功！");

							// getJoinedGroupsFromServer is a blocking network call that can throw
							// HyphenateException, so it runs on its own thread. Its result is only
							// printed.
							new Thread() {
								@Override
								public void run() {
									try {
										List<EMGroup> grouplist = EMClient
												.getInstance().groupManager()
												.getJoinedGroupsFromServer();
										System.out.println(grouplist);
									} catch (HyphenateException e) {
										e.printStackTrace();
									}
								}
							}.start();

						}

						@Override
						public void onProgress(int progress, String status) {
						}

						@Override
						public void onError(int code, String message) {
							Log.d("main", "登陆聊天服务器失败！");

							// Logs out first so the retry starts from a signed-out client.
							EMClient.getInstance().logout(true);
							EMClient.getInstance().login(
									"" + user.getId(),
									user.getPhone(),
									new EMCallBack() {

										// The retry's success path loads groups and conversations
										// but does not fetch joined groups from the server.
										@Override
										public void onSuccess() {
											EMClient.getInstance()
													.groupManager()
													.loadAllGroups();
											EMClient.getInstance()
													.chatManager()
													.loadAllConversations();
											Log.d("main", "登陆聊天服务器成功！");

										}

										@Override
										public void onProgress(int arg0,
												String arg1) {
										}

										@Override
										public void onError(int arg0, String arg1) {
											Log.d("main", "登陆聊天服务器失败！");
										}
									});

						}
					});

		}
	}

	// 监听消息
	EMMessageListener msgListener = new EMMessageListener() {
		// Each message in the batch is handled on its own. Every continue skips to the next
		// message, so a branch that continues neither saves a normal record nor reaches the
		// routing at the end.
		@Override
		// 监听到消息onMessage
		public void onMessageReceived(List<EMMessage> msgList) {
			for (final EMMessage m : msgList) {
				Notifier notifier = null;
				String json = null;

				String notificationTitle = "";
				String notificationMessage = "";
				// clickIntent and notifier are created only on the private-chat path; group
				// messages keep both null.
				Intent clickIntent = null;
				MessageInfo msgInfo = new MessageInfo();


				String type = "";
				try {
					// If the "type" attribute is missing, the exception is logged and type stays
					// "", so the equals checks below compare against an empty string.
					type = m.getStringAttribute("type");
				} catch (HyphenateException e2) {
					e2.printStackTrace();
				}
				if(m.getChatType() == EMMessage.ChatType.GroupChat){
					// Only text messages carry a text body; image and voice go on to their own handling.
					EMTextMessageBody body = m.getBody() instanceof EMTextMessageBody ? (EMTextMessageBody) m.getBody() : null;// 取出内容加在messageinfo里
					notificationMessage = body == null ? "" : body.getMessage();
					String friendId = "";
					// A red packet keeps its id in ext1 and the type "groupRed". It then falls
					// through to the common path, where the text branch keeps this type instead of
					// replacing it with "normal".
					if (type != null&&type.equals("groupRed")) {
						// 如果是红包，设置红包ID
						String redId = "";
						try {
							redId = m.getStringAttribute("redId");
						} catch (Exception e) {
						}
						msgInfo.setExt1(redId);
						msgInfo.setMsgType("groupRed");

					}
					
					// Goods messages get a record of their own: marked read, sendReceive "center",
					// display name from "friendName", the "friendId" attribute kept in fileName,
					// the sender in ext1 and "redId" in ext2. The record is saved and broadcast to
					// the room screen, and no notification is shown.
					if (type != null && type.equals("centerGoods")) {
						msgInfo.setMsgType("centerGoods");
						msgInfo.setUserId("" + user.getId());
						if (m.getChatType() == EMMessage.ChatType.GroupChat) {// 如果是群消息，发送的目的地址是群id
							msgInfo.setFriendId(m.getTo());
						} else {
							msgInfo.setFriendId(m.getFrom());
						}
						msgInfo.setCreateDate(ToolUtil.getTime(m.getMsgTime() + "",
								"yyyy-MM-dd HH:mm:ss"));// 设置时间
						try {
							msgInfo.setFriendName(m.getStringAttribute("friendName"));// 设置昵称
						} catch (HyphenateException e) {
						}
						msgInfo.setIsRead(1);// 已读
						msgInfo.setSendReceive("center");
						msgInfo.setMsg(body.getMessage());// 设置内容

						try {
							msgInfo.setFileName(m.getStringAttribute("friendId"));// 文件名字段存friendId
						} catch (Exception e) {
						}
						try {
							msgInfo.setExt1(m.getFrom());// 发送者
						} catch (Exception e) {
						}						
						try {
							msgInfo.setExt2(m.getStringAttribute("redId"));// 红包ID
						} catch (Exception e) {
						}

						MessageService messageService = new MessageService(
								getApplicationContext());
						messageService.saveMessage(msgInfo);// 存本地

						try {
							json = ToolUtil.mapToJson(msgInfo.toMap());
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// The broadcast goes out whatever room is open; only receivers for
						// "action.room.message.receive" act on it.
						Intent intent = new Intent("action.room.message.receive");
						intent.putExtra("json", json);
						sendBroadcast(intent);	
						continue;
					}
					
					
					try {
						friendId = m.getFrom();
					} catch (Exception e1) {
					}
					// Any group message whose sender equals the current user's id is dropped here,
					// not only red packets, so nothing is saved or shown for it.
					if (StringUtil.stringNotNull(friendId)
							&& friendId.equals("" + user.getId())) {//查看是否是自己发送的红包。如果是自己发送的，就不存在这里。
						System.out.println("当前用户自己发送的红包");
						continue;
					}
					// 设置发红包人ID
					msgInfo.setExt2(friendId);

				}else{
					// A mute notice is not saved. Its text and the sender, passed as roomId, go
					// out on "com.no.speak".
					if (type.equals("noSpeak")) {
						EMTextMessageBody body = (EMTextMessageBody) m.getBody();
						Intent intent = new Intent("com.no.speak");
						intent.putExtra("desc", body.getMessage());// 验证信息
						intent.putExtra("roomId", m.getFrom() + "");
						sendBroadcast(intent);
						continue;
					} else if (type.equals("addFriend")) {
						Intent intent;
						Notifier noty;
						intent = new Intent(getApplicationContext(),
								FriendRequestActivity.class);
						noty = new Notifier(getApplicationContext(), intent);
						noty.setNotificationIcon(R.drawable.ic_launcher);
						try {
							notificationTitle = m
									.getStringAttribute("notifyTitle");
						} catch (HyphenateException e) {
							e.printStackTrace();
							notificationTitle = "系统消息";
						}
						notificationMessage = ((EMTextMessageBody) m.getBody())
								.getMessage();
						noty.notify(notificationTitle, notificationMessage);
						continue;
					} else if (type.equals("url") || type.equals("system")) {
						Intent intent;
						Notifier noty;
						intent = new Intent(getApplicationContext(),
								SystemMessageActivity.class);
						noty = new Notifier(getApplicationContext(), intent);
						noty.setNotificationIcon(R.drawable.ic_launcher);// 设置图标
						try {
							notificationTitle = m
									.getStringAttribute("notifyTitle");
						} catch (HyphenateException e) {
							e.printStackTrace();
							notificationTitle = "系统消息";
						}// 设置主题

						notificationMessage = ((EMTextMessageBody) m.getBody())
								.getMessage();
						noty.notify(notificationTitle, notificationMessage);
						continue;
					} 
					
					// Ordinary private messages use a notification that opens TalkingActivity. Its
					// extras are added below once the record is built.
					clickIntent = new Intent(getApplicationContext(),
							TalkingActivity.class);
					notifier = new Notifier(getApplicationContext(), clickIntent);
					notifier.setNotificationIcon(R.drawable.ic_launcher);// 设置图标
				}
				
				
				msgInfo.setUserId("" + user.getId());// 设置userId
				// For a group message the conversation key is the group id, taken from the
				// message's target; for a private message it is the sender. A message from user 42
				// to group G is stored with friendId G.
				if (m.getChatType() == EMMessage.ChatType.GroupChat) {// 如果是群消息，发送的目的地址是群id
					msgInfo.setFriendId(m.getTo());
				} else {
					msgInfo.setFriendId(m.getFrom());
				}

				// The millisecond timestamp is passed as text to ToolUtil.getTime with the pattern
				// "yyyy-MM-dd HH:mm:ss".
				msgInfo.setCreateDate(ToolUtil.getTime(m.getMsgTime() + "",
						"yyyy-MM-dd HH:mm:ss"));// 设置时间
				try {
					msgInfo.setFriendName(m.getStringAttribute("userTrueName"));// 设置昵称
				} catch (HyphenateException e) {
				}
				// Ordinary messages are stored unread with sendReceive "receive". Types other than
				// text, image and voice are not saved and leave json null, but still reach the
				// routing below.
				msgInfo.setIsRead(0);// 未读
				msgInfo.setSendReceive("receive");// 收

				if (m.getType() == EMMessage.Type.TXT) {
					EMTextMessageBody body = (EMTextMessageBody) m.getBody();// 取出内容加在messageinfo里
					msgInfo.setFileName("");// 设置文件名
					msgInfo.setMsg(body.getMessage());

					// Keeps a type set earlier, such as "groupRed", and falls back to "normal"
					// only when none was set.
					if(!StringUtil.stringNotNull(msgInfo.getMsgType())){
						msgInfo.setMsgType("normal");
					}

					MessageService messageService = new MessageService(
							getApplicationContext());
					messageService.saveMessage(msgInfo);// 存本地

					try {
						json = ToolUtil.mapToJson(msgInfo.toMap());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Only private messages have a clickIntent, so only they carry the record,
					// friend id and name to the chat screen.
					if (clickIntent != null) {
						clickIntent.putExtra("json", json);
						clickIntent.putExtra("friendId", msgInfo.getFriendId());
						clickIntent.putExtra("friendName",
								msgInfo.getFriendName());
					}
					notificationTitle = msgInfo.getFriendName();
					notificationMessage = msgInfo.getMsg();// 设置消息内容

				}else if (m.getType() == EMMessage.Type.IMAGE) {
					EMImageMessageBody body = (EMImageMessageBody) m.getBody();// 取出内容加在messageinfo里
					msgInfo.setThumbUrl(body.getThumbnailUrl());// 缩略图链接
					msgInfo.setRemoteUrl(body.getRemoteUrl());// 原图链接
					msgInfo.setLocalUrl(body.getLocalUrl());// 本地存储路径
					msgInfo.setFileName(body.getFileName());// 设置文件名
					msgInfo.setHeight(body.getHeight() + "");// 设置高
					msgInfo.setWidth(body.getWidth() + "");// 设置宽
					// If the download fails, the exception is logged and the local URL from the
					// message body stays in the record.
					try {
						// 下载原图到本地并存到localurl，名字用服务器返回的
						String filesavepath = PathUtil.getTempPath()
								+ baseFileName(body.getFileName());
						ToolUtil.downFile(body.getRemoteUrl(), filesavepath);
						msgInfo.setLocalUrl(filesavepath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The fixed text "图片" stands in for the missing body text and becomes the
					// notification message.
					msgInfo.setMsg("图片");
					msgInfo.setMsgType("image");

					MessageService messageService = new MessageService(
							getApplicationContext());
					messageService.saveMessage(msgInfo);// 存本地
					try {
						json = ToolUtil.mapToJson(msgInfo.toMap());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (clickIntent != null) {
						clickIntent.putExtra("json", json);
						clickIntent.putExtra("friendId", msgInfo.getFriendId());
						clickIntent.putExtra("friendName", msgInfo.getFriendName());
					}

					notificationTitle = msgInfo.getFriendName();
					notificationMessage = msgInfo.getMsg();

				}else if (m.getType() == EMMessage.Type.VOICE) {
					EMVoiceMessageBody body = (EMVoiceMessageBody) m.getBody();// 取出内容加在messageinfo里

					msgInfo.setRemoteUrl(body.getRemoteUrl());// 设置链接
					msgInfo.setMsg("语音消息");
					// The voice length is stored as text in recordTime.
					msgInfo.setRecordTime(body.getLength() + "");// 设置长度
					msgInfo.setLocalUrl(body.getLocalUrl());// 本地存储路径
					msgInfo.setRemoteUrl(body.getRemoteUrl());// 语音链接
					msgInfo.setFileName(body.getFileName());// 设置文件名
					msgInfo.setMsgType("voice");

					MessageService messageService = new MessageService(
							getApplicationContext());
					messageService.saveMessage(msgInfo);// 存本地

					try {
						json = ToolUtil.mapToJson(msgInfo.toMap());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (clickIntent != null) {
						clickIntent.putExtra("json", json);
						clickIntent.putExtra("friendId", msgInfo.getFriendId());
						clickIntent.putExtra("friendName", msgInfo.getFriendName());
					}

					notificationTitle = msgInfo.getFriendName();
					notificationMessage = msgInfo.getMsg();// 设置消息内容

				}
				
				// A private message goes to the open chat screen when TalkingActivity.friendId
				// matches the sender; that static field is shared with the activity. Otherwise it
				// becomes a notification.
				if (m.getChatType() != EMMessage.ChatType.GroupChat) {// 私聊
					if (TalkingActivity.friendId != null
							&& TalkingActivity.friendId.equals(msgInfo
									.getFriendId())) {
						// 如果是聊天界面道消息
						Intent in = new Intent("action.friend.message.receive");
						in.putExtra("json", json);
						sendBroadcast(in);
						continue;
					}
					// notifier is set here because every private message that reaches this point
					// passed the branch that creates it.
					notifier.notify(notificationTitle, notificationMessage);// 通知一下消息
					continue;
				}else{
					// 如果是群消息，收到消息后判断消息类型
					// 第一层
					String roomId = null;
					try {
						roomId = m.getStringAttribute("roomId");
					} catch (HyphenateException e) {
						e.printStackTrace();
					}
					// A group message without "roomId" still produces a notification, one that
					// opens TempActivity. The title is "roomName", or "群消息" if that attribute is
					// missing, and the text is "name：message".
					if (!StringUtil.stringNotNull(roomId)) {
						// 消息里没有roomId
						Intent intent1 = new Intent(getApplicationContext(),
								TempActivity.class);
						Notifier roomNotifier = new Notifier(getApplicationContext(), intent1);
						roomNotifier.setNotificationIcon(R.drawable.ic_launcher);
						try {
							notificationTitle = m.getStringAttribute("roomName");
						} catch (HyphenateException e) {
							e.printStackTrace();
							notificationTitle = "群消息";
						}
						notificationMessage = msgInfo.getFriendName() + "："
								+ msgInfo.getMsg();

						roomNotifier.notify(notificationTitle, notificationMessage);

					} else {
						// roomId 不为空
						// 要判断是否是在当前群里 如果是当前房间的消息
						// 第二层
						if (RoomTalkingActivity.currentRoomId != null
								&& RoomTalkingActivity.currentRoomId
										.equals(roomId)) {
							Intent in = new Intent("action.room.message.receive");
							in.putExtra("json", json);
							sendBroadcast(in);
						} else {
							// 不是当前房间消息
							Intent intent1 = new Intent(getApplicationContext(),
									RoomTalkingActivity.class);
							intent1.putExtra("roomId", roomId);
							Notifier roomNotifier = new Notifier(getApplicationContext(),
									intent1);
							roomNotifier.setNotificationIcon(R.drawable.ic_launcher);

							try {
								notificationTitle = m.getStringAttribute("roomName");
							} catch (HyphenateException e) {
								e.printStackTrace();
								notificationTitle = "群消息";
							}
							notificationMessage = msgInfo.getFriendName() + "："
									+ msgInfo.getMsg();

							// A null mute list means every other room notifies; otherwise rooms
							// whose id is in the list stay silent.
							List<String> notNotifyList = ToolUtil
									.getNotNotifyList(getApplicationContext());
							if (notNotifyList == null) {
								roomNotifier.notify(notificationTitle, notificationMessage);
							} else {
								if (!notNotifyList.contains(roomId)) {
									roomNotifier.notify(notificationTitle,
											notificationMessage);
								}
							}
						}
					}
				}
			}
		}


		// Command messages are not processed; the method only prints an empty line.
		@Override
		public void onCmdMessageReceived(List<com.hyphenate.chat.EMMessage> messages) {
			//透传消息
			System.out.println("");
		}

		// Status changes are ignored apart from printing an empty line.
		@Override
		public void onMessageChanged(com.hyphenate.chat.EMMessage message, Object change) {
			//消息的状态改变，在这里不做具体描述
			System.out.println("");
		}

		// Delivery receipts are not used.
		@Override
		public void onMessageDelivered(List<EMMessage> arg0) {

		}

		// Read receipts are not used.
		@Override
		public void onMessageRead(List<EMMessage> arg0) {

		}

	};
}
