/*
 * Drives the friend, private chat and service screens end to end under Robolectric. Each test
 * registers users in the server's store through Host and logs one in, then opens activities and
 * clicks their views. It checks both what the screens show and the rows left in server.db. The
 * helpers write coins and friend rows straight into the store, and Gallery answers the media query
 * behind the photo pick. Static state that outlives a test (the login flag,
 * TalkingActivity.friendId, the default time zone) is reset in setUp or restored in finally
 * blocks.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInFromMineTab;
import static com.mm.chat.app.Host.open;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.waitForDialogAfter;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.friend.FriendActivity;
import com.mm.chat.app.activity.friend.FriendRequestActivity;
import com.mm.chat.app.activity.friend.FriendRequestInfoActivity;
import com.mm.chat.app.activity.friend.TalkingActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.service.BootReceiver;
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.service.SafeService;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import apiserver.ApiServer;
import apiserver.Store;

/** Friends, private chat and the message service (J10-J15), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	/**
	 * The server Host.server returns; tests read and write its db tables directly to seed data and
	 * to check what the screens caused.
	 */
	ApiServer server;
	Application app;

	/**
	 * Runs before each test, so no test depends on the login flag or chat friend id left by an
	 * earlier one.
	 */
	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		SysConstant.isLogin = false;
		TalkingActivity.friendId = null;
	}

	/** Row pos of a list as its adapter draws it now. */
	private static View row(ListView list, int pos) {
		// Builds a new row view with no view to reuse, so it shows the adapter's data at the time
		// of the call. Tests call row again after a change instead of keeping an old view, which
		// would still show the earlier text.
		return list.getAdapter().getView(pos, null, list);
	}

	/**
	 * Coins are a userScore row of type "jia". For example, giveCoins(me, 3) stores score "3". J10
	 * later counts the "jian" row written when a coin is spent.
	 */
	private void giveCoins(String userId, int coins) {
		server.db.insert("userScore", Store.row("userId", userId, "score", String.valueOf(coins), "type", "jia"));
	}

	/**
	 * Writes one row from a to b with status "1" and groupId "1". In the tests below, "0" is a
	 * request still waiting, "1" is agreed and "2" is refused.
	 */
	private void makeFriends(String a, String b) {
		server.db.insert("userFriend", Store.row("userId", a, "friendId", b, "status", "1", "groupId", "1"));
	}

	/** J10: from a user's page, "加为好友" costs a coin after the confirm; the request is stored. */
	@Test
	public void J10_sendAFriendRequest() throws Exception {
		String other = register("13700051001", "userName", "小红");
		String me = register("13700051002", "userName", "小明");
		giveCoins(me, 3);
		logInFromMineTab("13700051002");
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> isVisible(page, R.id.btnPhone));
		assertEquals("加为好友", text(page, R.id.txtAddText));
		page.addFriend(null);
		// With null, any dialog that appears counts; the later calls pass the dialog already seen,
		// so an old confirm is not mistaken for a new one.
		AlertDialog confirm = waitForDialogAfter(null);
		assertTrue(text(confirm, R.id.txtContent).contains("添加对方为好友需要扣除1个金币"));
		confirm.findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> page.isFinishing());
		assertEquals("您的好友请求已发送", latestToast());
		// The request row from me to other stays at status "0" until other answers it.
		assertEquals("0", server.db.first("userFriend", "userId", me, "friendId", other).get("status"));
		assertEquals(1, server.db.count("userScore", "userId", me, "type", "jian"));
		assertEquals("小明请求加您为好友", server.db.first("sysMessage", "userId", other, "type", "addFriend").get("content"));
	}

	/** A request needs the coin, and a waiting request is not sent twice. */
	@Test
	public void aRequestNeedsCoinsAndIsNotSentTwice() throws Exception {
		String other = register("13700051011", "userName", "小红");
		String me = register("13700051012", "userName", "小明");
		logInFromMineTab("13700051012");
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> isVisible(page, R.id.btnPhone));
		// me has no coins yet, so this first confirm must end in the coin refusal and leave the
		// page open.
		page.addFriend(null);
		waitForDialogAfter(null).findViewById(R.id.btnLeft).performClick();
		waitForToast("您的金币不足1个");
		assertFalse(page.isFinishing());

		giveCoins(me, 5);
		// Taken before the second addFriend, so waitForDialogAfter waits for the new confirm, not
		// the one already answered.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		page.addFriend(null);
		waitForDialogAfter(last).findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> page.isFinishing());
		UserDefaultPageActivity again = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> isVisible(again, R.id.btnPhone));
		// The latest dialog is noted again before the third attempt, for the same reason as above.
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		again.addFriend(null);
		waitForDialogAfter(sent).findViewById(R.id.btnLeft).performClick();
		waitForToast("您已发送过好友请求，请等待对方处理");
		// Only one request row from me exists, which shows the repeated request was refused before
		// anything new was stored.
		assertEquals(1, server.db.count("userFriend", "userId", me));
	}

	/** J11: the request comes to the logged-in user as a notice that opens the requests; 我 → 好友 → 好友请求 → the waiting request → 同意; the list then shows it agreed. */
	@Test
	public void J11_answerAFriendRequest() throws Exception {
		String me = register("13700051101", "userName", "小明");
		String other = register("13700051102", "userName", "小红");
		giveCoins(other, 1);
		Host.logInWithFreshCode("13700051101");
		// Started after login; startCommand passes flags 0 and start id 1.
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		// The other user's addFriend call goes through Host.onAnotherPhone, not through this app's
		// screens; the push service must turn it into the notice checked below.
		Host.onAnotherPhone("13700051102", "userFriend.do?method=addFriend", Store.row("friendId", me));
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(notes).size() == 1);
		// Once the notice is seen the service is no longer needed; the rest of the test goes
		// through the screens.
		push.destroy();
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("好友请求", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("小红请求加您为好友", note.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notice would open the request list, which the test then reaches the long way
		// through 我 → 好友.
		assertEquals(FriendRequestActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.toMyFriend(null);
		FriendActivity friends = Host.next(mine, FriendActivity.class);
		friends.toFriendRequest(null);
		FriendRequestActivity requests = Host.next(friends, FriendRequestActivity.class);
		ListView list = (ListView) requests.findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals("小红", text(row, R.id.txtUserName));
		// The row's button opens the request's detail screen, checked through Host.next.
		row.findViewById(R.id.btnOper).performClick();
		FriendRequestInfoActivity info = Host.next(requests, FriendRequestInfoActivity.class);
		Host.waitFor(() -> isVisible(info, R.id.content));
		assertEquals("小红", text(info, R.id.txtUserName));
		assertEquals("男    0岁    我的好友", text(info, R.id.txtDesc));
		info.tongyi(null);
		Host.waitFor(() -> info.isFinishing());
		assertEquals("处理请求成功", latestToast());
		// Robolectric does not pass a finished activity's result back on its own. Here the result
		// code the detail screen set is handed to the list by hand, and then the list shows the
		// request as agreed.
		shadowOf(requests).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
		Host.waitFor(() -> "已同意".equals(text(row(list, 0), R.id.txtStatus)));
		assertEquals("请求加您为好友", text(row(list, 0), R.id.txtDesc));
		// Agreeing changes the stored request row from other to me to status "1".
		assertEquals("1", server.db.first("userFriend", "userId", other, "friendId", me).get("status"));
	}

	/** A refused request (opened by its id, as the system messages do) leaves the two strangers. */
	@Test
	public void aRefusedRequestLeavesThemStrangers() throws Exception {
		String me = register("13700051111", "userName", "小明");
		String other = register("13700051112", "userName", "小红");
		giveCoins(other, 1);
		Host.onAnotherPhone("13700051112", "userFriend.do?method=addFriend", Store.row("friendId", me));
		logInFromMineTab("13700051111");
		// The id of the request row from other to me, given to the detail screen as the "id"
		// extra, the way the system messages open it.
		String id = server.db.first("userFriend", "userId", other).get("id");
		FriendRequestInfoActivity info = Robolectric.buildActivity(FriendRequestInfoActivity.class,
				new Intent(app, FriendRequestInfoActivity.class).putExtra("id", id)).setup().get();
		Host.waitFor(() -> isVisible(info, R.id.content));
		info.jujue(null);
		Host.waitFor(() -> info.isFinishing());
		// Refusing sets the same row to status "2", and the user page below still offers 加为好友.
		assertEquals("2", server.db.get("userFriend", id).get("status"));
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> isVisible(page, R.id.btnPhone));
		assertEquals("加为好友", text(page, R.id.txtAddText));
	}

	/** J12: 我 → 好友: the group opens with its friends; a friend opens the chat. */
	@Test
	public void J12_browseMyFriends() throws Exception {
		String me = register("13700051201", "userName", "小明");
		makeFriends(register("13700051202", "userName", "小红"), me);
		MineActivity mine = logInFromMineTab("13700051201");
		mine.toMyFriend(null);
		FriendActivity friends = Host.next(mine, FriendActivity.class);
		ListView list = (ListView) friends.findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		View group = row(list, 0);
		assertEquals("我的好友", text(group, R.id.txtName));
		// Clicking the group header fills its contentFriend container; the waits then read the
		// rebuilt row until one friend view is inside.
		group.findViewById(R.id.contentType).performClick();
		Host.waitFor(() -> ((ViewGroup) row(list, 0).findViewById(R.id.contentFriend)).getChildCount() == 1);
		View friend = ((ViewGroup) row(list, 0).findViewById(R.id.contentFriend)).getChildAt(0);
		assertEquals("小红", text(friend, R.id.txtName));
		friend.performClick();
		TalkingActivity talk = Host.next(friends, TalkingActivity.class);
		assertEquals("小红", text(talk, R.id.txtTitle));
	}

	/** Plays the photo gallery's store: every picked image is the file in path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Must be set before the provider is queried. query ignores the uri, projection and
		 * selection, and always returns one row whose DATA column is this path.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A one-column cursor is enough for the pick result, which only needs the image file's
			// path from the DATA column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** J13: from a friend's page, "发送消息" opens the chat: text with a smiley, a voice message and a photo. */
	@Test
	public void J13_chatWithAFriend() throws Exception {
		String me = register("13700051301", "userName", "小明");
		String other = register("13700051302", "userName", "小红");
		makeFriends(me, other);
		logInFromMineTab("13700051301");
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> "发送消息".equals(text(page, R.id.txtAddText)));
		assertEquals("13700051302", text(page, R.id.txtPhone));
		page.addFriend(null);
		TalkingActivity talk = Host.next(page, TalkingActivity.class);
		ListView list = (ListView) talk.findViewById(R.id.listView);
		EditText input = (EditText) talk.findViewById(R.id.txtMsg);

		input.setText("你好");
		// The view tagged "01" is the smiley, and it appends "[ee_01]" to the input, as the
		// assertion on the sent text shows.
		talk.addSmile(talk.getWindow().getDecorView().findViewWithTag("01"));
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is 15 o'clock now: sent then, the message is 刚刚 (not 03:xx)
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - OffsetDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
		try {
			talk.send(null);
			Host.waitFor(() -> list.getAdapter().getCount() == 2);
			assertEquals("刚刚", text(row(list, 1), R.id.txtCreateDateRight));
		} finally {
			// Restored in finally, so a failed assertion cannot leave later tests in the shifted
			// zone.
			TimeZone.setDefault(zone);
		}
		assertEquals("你好[ee_01]", text(row(list, 1), R.id.txtMsgRight));
		assertEquals("", input.getText().toString());

		// The voice button needs this folder; the next test deletes it to see the refusal.
		new File(Environment.getExternalStorageDirectory(), "CityPXB").mkdirs();
		// The first child of the input's parent is the text/voice toggle, which shows btnRecord.
		talk.changeVoice(((ViewGroup) input.getParent()).getChildAt(0));
		View record = talk.findViewById(R.id.btnRecord);
		assertEquals(View.VISIBLE, record.getVisibility());
		// Down at time 0, then a real 1.3 s wait and up at 1300 ms; the recorded message is shown
		// as "1''".
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("1''", text(row(list, 2), R.id.txtVoiceMillsRight));

		// A real 40×40 PNG is written to the cache, so the picked path points at a readable image.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		File photo = new File(app.getCacheDir(), "gallery.png");
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = photo.getPath();
		Robolectric.buildContentProvider(Gallery.class).create("media");
		talk.selectPhoto(null);
		// The photo button must start an ACTION_PICK for a result; the reply is delivered by hand
		// with RESULT_OK and the gallery uri.
		Intent pick = shadowOf(talk).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(talk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Host.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imgRight).getVisibility());

		// The stored history has three entries: the text, then the voice, then the image, matching
		// the order they were sent.
		List<Map<String, String>> stored = new MessageService(talk).findMessage(me, other, 1);
		assertEquals(3, stored.size());
		assertEquals("voice", stored.get(1).get("msgType"));
		assertEquals("image", stored.get(2).get("msgType"));
	}

	/** An empty message is not sent, and voice needs the writable CityPXB folder. */
	@Test
	public void emptyTextAndVoiceWithoutStorageAreRefused() throws Exception {
		register("13700051311", "userName", "小明");
		logInFromMineTab("13700051311");
		// Friend id "999" belongs to no registered user; both refusals below happen before
		// anything is sent.
		Intent intent = new Intent(app, TalkingActivity.class).putExtra("friendId", "999").putExtra("friendName", "小红");
		TalkingActivity talk = Robolectric.buildActivity(TalkingActivity.class, intent).setup().get();
		talk.send(null);
		assertEquals("请输入消息内容", latestToast());
		new File(Environment.getExternalStorageDirectory(), "CityPXB").delete();
		talk.changeVoice(((ViewGroup) talk.findViewById(R.id.txtMsg).getParent()).getChildAt(0));
		assertEquals("文件读写权限不足，无法发送语音", latestToast());
		assertEquals(View.GONE, talk.findViewById(R.id.btnRecord).getVisibility());
	}

	/** The other user's phone sends a message to the logged-in user through the chat service. */
	private static void sendFrom(String from, String to, String text) {
		// The message is addressed to `to`, and setFrom makes it arrive as sent by `from`. The
		// "userTrueName" attribute carries the name that J14 expects as the notice title.
		EMMessage message = EMMessage.createTxtSendMessage(text, to);
		message.setFrom(from);
		message.setAttribute("userTrueName", "小红");
		EMClient.getInstance().chatManager().sendMessage(message);
	}

	/**
	 * J14: after login the push service signs in to the chat service; a message from a closed chat
	 * becomes a notification that opens it, with the chat open it shows there.
	 */
	@Test
	public void J14_receiveMessagesAndNotifications() throws Exception {
		String me = register("13700051401", "userName", "小明");
		String other = register("13700051402", "userName", "小红");
		logInFromMineTab("13700051401");
		// An array, so the anonymous listener can set the flag while the local itself stays
		// effectively final.
		boolean[] connected = { false };
		EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
			public void onConnected() {
				connected[0] = true;
			}

			public void onDisconnected(int error) {
			}
		});
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		try {
			Host.waitFor(() -> connected[0]);
			// Once connected, the push service has also started SafeService, the first service the
			// application saw started.
			assertEquals(SafeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

			sendFrom(other, me, "在吗？");
			Host.waitFor(() -> shadowOf(notes).size() == 1);
			Notification note = shadowOf(notes).getAllNotifications().get(0);
			assertEquals("小红", note.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("在吗？", note.extras.getString(Notification.EXTRA_TEXT));
			Intent open = shadowOf(note.contentIntent).getSavedIntent();
			assertEquals(TalkingActivity.class.getName(), open.getComponent().getClassName());

			// Built from the notice's own intent, so the chat opened here is exactly the one a tap
			// on the notice would open.
			TalkingActivity talk = Robolectric.buildActivity(TalkingActivity.class, open).setup().get();
			assertEquals("小红", text(talk, R.id.txtTitle));
			ListView list = (ListView) talk.findViewById(R.id.listView);
			Host.waitFor(() -> list.getAdapter().getCount() == 2);
			assertEquals("在吗？", text(row(list, 1), R.id.txtMsgLeft));
			sendFrom(other, me, "晚上见");
			Host.waitFor(() -> list.getAdapter().getCount() == 3);
			assertEquals("晚上见", text(row(list, 2), R.id.txtMsgLeft));
			// With the chat open, the second message only joins the list; the notice count stays
			// at the single one from before.
			assertEquals(1, shadowOf(notes).size());
		} finally {
			push.destroy();
		}
	}

	/** J14 rule: a push service that started with nobody logged in serves the user named by a later login broadcast. */
	@Test
	public void aPushServiceStartedBeforeLoginServesTheUserWhoLogsIn() throws Exception {
		// Started before anyone logs in, so the service has no user until the login broadcast
		// below.
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		try {
			String me = register("13700051411", "userName", "小明");
			String other = register("13700051412", "userName", "小红");
			logInFromMineTab("13700051411");
			app.sendBroadcast(new Intent("action.login.huanxin"));
			// The broadcast's receiver runs on the main looper, so idling is what lets the service
			// sign in before the message is sent.
			shadowOf(Looper.getMainLooper()).idle();
			sendFrom(other, me, "在吗？");
			NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Host.waitFor(() -> shadowOf(notes).size() == 1);
		} finally {
			push.destroy();
		}
	}

	/** J15: boot and unlock start the keep-alive service unless it runs; it asks to be restarted. */
	@Test
	public void J15_keepThePushServiceAlive() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		// Records each startService intent instead of starting anything, so the test can count
		// what BootReceiver asks for.
		ContextWrapper device = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				started.add(service);
				return service.getComponent();
			}
		};
		new BootReceiver().onReceive(device, new Intent(Intent.ACTION_BOOT_COMPLETED));
		new BootReceiver().onReceive(device, new Intent(Intent.ACTION_USER_PRESENT));
		// Both boot and unlock led to a start while no service was listed as running; the second
		// start is SafeService.
		assertEquals(2, started.size());
		assertEquals(SafeService.class.getName(), started.get(1).getComponent().getClassName());

		// The ActivityManager now lists SafeService as running, so a further unlock must start
		// nothing and the count stays at 2.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SafeService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		new BootReceiver().onReceive(device, new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(2, started.size());

		// START_STICKY asks the system to recreate the service after it is killed.
		assertEquals(Service.START_STICKY, Robolectric.buildService(SafeService.class).create().get().onStartCommand(null, 0, 1));
	}
}
