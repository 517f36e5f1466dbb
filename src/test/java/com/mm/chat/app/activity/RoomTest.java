/*
 * Robolectric tests that drive the 首页 tab, the room screens and location upload against the
 * ApiServer returned by Host.server(). Helpers write rooms and memberships straight into the
 * server's store, open screens with roomId and isManager extras, and wait for rows to appear. Each
 * test then clicks through the UI and checks both view text and the store's rows. The `server`
 * field and the static SysConstant fields are shared state, so setUp resets the login flag before
 * each test. Data must be inserted before a screen is built, because the screens load from the
 * server when they are created.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmLatestDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.passResultBack;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.registerAndLogIn;
import static com.mm.chat.app.Host.rowContaining;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitFor;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.goods.RoomGoodsListNewActivity;
import com.mm.chat.app.activity.room.AddRoomNoticeActivity;
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.room.RoomListActivity;
import com.mm.chat.app.activity.room.RoomNearActivity;
import com.mm.chat.app.activity.room.RoomNoticeListActivity;
import com.mm.chat.app.activity.room.RoomSearchListActivity;
import com.mm.chat.app.activity.room.RoomSearchPreActivity;
import com.mm.chat.app.activity.room.RoomTalkingActivity;
import com.mm.chat.app.activity.room.RoomUserListActivity;
import com.mm.chat.app.activity.util.SelectRoomType2Activity;
import com.mm.chat.app.activity.util.UpdateOrgNameActivity;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.DrawableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;
import apiserver.Store;

/** The 首页 tab, rooms as a member (J16-J25) and my location (J77), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	/**
	 * The API server whose `db` the helpers write to and the assertions read back, bypassing the
	 * app.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// The login flag is static and would otherwise carry over from the previous test; tests
		// that need a user call registerAndLogIn after this.
		SysConstant.isLogin = false;
	}

	/** The intent of the activity a started next, checked against cls. */
	static Intent started(Activity a, Class<?> cls) {
		// getNextStartedActivity takes the next queued intent off the shadow, so each call checks
		// a different start; if nothing was started, getComponent fails on null.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** An open room at the configured position, stored as an operator would; the members join by id. */
	private String room(String name, String owner, String type, String tags, String... members) {
		// Every room gets the same description, province, city, district and coordinates, with
		// status "1"; only the owner, name, type and tags vary. J77 expects these same coordinates
		// and place names in the uploaded user location, and J22 expects the description "六号测试群"
		// to stay unchanged.
		String id = server.db.insert("room", Store.row("userId", owner, "name", name, "desc", "六号测试群", "logo", "0",
				"provinceName", "浙江省", "cityName", "杭州市", "disName", "西湖区", "lat", "30.274085", "lng", "120.155070",
				"type", type, "keywordName", tags, "status", "1")).get("id");
		// Each member id gets one roomUser row; the owner is not added, so J24 passes the owner
		// again as a member, and a call with no members leaves the room at zero members.
		for (String m : members) {
			server.db.insert("roomUser", Store.row("roomId", id, "userId", m));
		}
		return id;
	}

	private <T extends Activity> T open(Class<T> cls, String roomId, boolean isManager) {
		// isManager=true is what the owner-only tests pass (member list, notices); the member
		// tests pass false.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("roomId", roomId).putExtra("isManager", isManager);
		// setup() runs the activity through create, start and resume, so its loading requests have
		// been issued when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private RoomTalkingActivity chat(String roomId, int members) throws Exception {
		RoomTalkingActivity chat = open(RoomTalkingActivity.class, roomId, false);
		// The count text with full-width brackets, e.g. "（2人）" for two members, is the test's
		// signal that the room has finished loading.
		waitFor(() -> text(chat, R.id.txtUserCount).equals("（" + members + "人）"));
		return chat;
	}

	private static DefaultPageNewActivity home(String... rooms) throws Exception {
		// With no names, this returns right after setup; otherwise it waits for each named row in
		// turn.
		DefaultPageNewActivity home = Robolectric.buildActivity(DefaultPageNewActivity.class).setup().get();
		for (String name : rooms) {
			waitFor(() -> rowContaining(home, "name", name) != null);
		}
		return home;
	}

	private static Map<String, String> entry(DefaultPageNewActivity home, String roomId) {
		// Takes the first dataList entry whose "id" matches; Optional.get throws if the room is
		// not listed.
		return home.dataList.stream().filter(m -> roomId.equals(m.get("id"))).findFirst().get();
	}

	private static String isChat(DefaultPageNewActivity home, String roomId) {
		// The tests expect "1" for a room the user has joined and "0" after leaving it.
		return entry(home, roomId).get("isChat");
	}

	/** J16: 首页 lists nearby rooms and the hot categories; a joined row opens the chat, another the room info; a chat lists nearby rooms too. */
	@Test
	public void J16_browseNearbyRooms() throws Exception {
		// Only the first room lists this user as a member, so only its row should show the btnTik
		// mark.
		String me = registerAndLogIn("13700060016");
		String joined = room("六号茶友群", "0", "28", "喝茶,聊天", me);
		String other = room("六号跑步群", "0", "30", "");
		DefaultPageNewActivity home = home("六号茶友群", "六号跑步群");
		View row = rowContaining(home, "name", "六号茶友群");
		// City and district are joined with no separator: "杭州市" + "西湖区".
		assertEquals("杭州市西湖区", text(row, R.id.txtArea));
		assertEquals("1人", text(row, R.id.txtUserCount));
		// Stored tags "喝茶,聊天" are shown split on the comma and joined with " | ".
		assertEquals("喝茶 | 聊天", text(row, R.id.txtKeywords));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnTik).getVisibility());
		assertEquals(View.GONE, rowContaining(home, "name", "六号跑步群").findViewById(R.id.btnTik).getVisibility());
		// Passes the joined room's row as the convertView for the untagged room, so the adapter
		// must hide txtKeywords again on a recycled row rather than keep the old visibility.
		View reused = home.adapter.getView(home.dataList.indexOf(entry(home, other)), rowContaining(home, "name", "六号茶友群"), null);
		assertEquals(View.GONE, reused.findViewById(R.id.txtKeywords).getVisibility());
		ViewGroup grid = (ViewGroup) home.findViewById(R.id.contentRoomType);
		// The first cell of the first grid row is expected to be the "交友" category.
		waitFor(() -> text(((ViewGroup) grid.getChildAt(0)).getChildAt(0), R.id.txtDesc).equals("交友"));
		row.performClick();
		// A joined room's row opens the chat, while the room with no membership opens
		// RoomInfoActivity instead.
		assertEquals(joined, started(home, RoomTalkingActivity.class).getStringExtra("roomId"));
		rowContaining(home, "name", "六号跑步群").performClick();
		assertEquals(other, started(home, RoomInfoActivity.class).getStringExtra("roomId"));
		RoomTalkingActivity chat = open(RoomTalkingActivity.class, joined, false);
		// toNearRoom takes a View argument; null is passed because the click source is not read.
		chat.toNearRoom(null);
		RoomNearActivity near = Host.next(chat, RoomNearActivity.class);
		waitFor(() -> rowContaining(near, "name", "六号跑步群") != null);
	}

	/** J16 rule: with fewer than seven hot categories the first cells are filled and the rest stay empty. */
	@Test
	public void fewHotCategoriesFillTheFirstCells() throws Exception {
		List<JsonObject> cooled = new ArrayList<JsonObject>();
		// Reaches the server's private "data" object by reflection and marks four categories as
		// not hot, so the grid has fewer than seven to show.
		for (JsonElement type : ReflectionHelpers.<JsonObject>getField(server, "data").getAsJsonArray("roomType")) {
			String name = type.getAsJsonObject().get("name").getAsString();
			if (Arrays.asList("运动", "宠物", "购物", "旅游").contains(name)) {
				type.getAsJsonObject().addProperty("hot", "0");
				cooled.add(type.getAsJsonObject());
			}
		}
		// The categories are restored in finally so that later tests reading the same server data
		// still see them hot, even if an assertion fails.
		try {
			ViewGroup firstRow = (ViewGroup) ((ViewGroup) home().findViewById(R.id.contentRoomType)).getChildAt(0);
			// With four categories cooled, "美食" moves up to the third cell of the first row, and
			// the fourth cell stays blank.
			waitFor(() -> text(firstRow.getChildAt(2), R.id.txtDesc).equals("美食"));
			assertEquals("", text(firstRow.getChildAt(3), R.id.txtDesc));
		} finally {
			for (JsonObject type : cooled) {
				type.addProperty("hot", "1");
			}
		}
	}

	/** J17: a hot tag chip searches the rooms; the results say what was found. */
	@Test
	public void J17_searchRoomsByKeyword() throws Exception {
		// The first room matches on both its name and its tag, and the second only on its tag, so
		// "共2个群" shows that tags are searched.
		room("六号夜钓群", "0", "30", "六号夜钓");
		room("钱塘江边", "0", "30", "六号夜钓,野营");
		DefaultPageNewActivity home = home();
		home.toSearch(null);
		RoomSearchPreActivity pre = Host.next(home, RoomSearchPreActivity.class);
		ViewGroup chips = (ViewGroup) pre.findViewById(R.id.contentLineBreak);
		// The chips load asynchronously: the lambda returns false until the "六号夜钓" chip exists,
		// then clicks its content view once and returns true to end the wait.
		waitFor(() -> {
			for (int i = 0; i < chips.getChildCount(); i++) {
				if (text(chips.getChildAt(i), R.id.txtDesc).equals("六号夜钓")) {
					chips.getChildAt(i).findViewById(R.id.content).performClick();
					return true;
				}
			}
			return false;
		});
		// The pre-search screen finishes itself after starting the result list, so the next
		// started activity is read only after that.
		waitFor(() -> pre.isFinishing());
		RoomSearchListActivity list = Host.next(pre, RoomSearchListActivity.class);
		waitFor(() -> text(list, R.id.txtRightTip).equals("共2个群"));
		assertEquals("搜索到“六号夜钓”相关群", text(list, R.id.txtleftTip));
		assertNotNull(rowContaining(list, "name", "钱塘江边"));
	}

	/** Searching needs a keyword; a keyword nothing matches says so. */
	@Test
	public void searchNeedsAKeywordAndSaysWhenNothingIsFound() throws Exception {
		RoomSearchPreActivity pre = Robolectric.buildActivity(RoomSearchPreActivity.class).setup().get();
		// With an empty keyword, only the toast appears and no screen is started.
		pre.search(null);
		assertEquals("请输入搜索关键字", latestToast());
		type(pre, R.id.txtKeyword, "六号没有的群");
		pre.search(null);
		waitFor(() -> pre.isFinishing());
		RoomSearchListActivity list = Host.next(pre, RoomSearchListActivity.class);
		waitFor(() -> text(list, R.id.txtleftTip).equals("没有找到“六号没有的群”相关群"));
	}

	/** J18: a category icon lists its rooms; "more" picks any category (here one not on the grid). */
	@Test
	public void J18_browseRoomsByCategory() throws Exception {
		// The 美食 cell is expected to list the room of type "29" and not the room of type "34"; the
		// 二手 pick later lists the type "34" room.
		room("六号美食群", "0", "29", "");
		room("六号二手群", "0", "34", "");
		DefaultPageNewActivity home = home();
		ViewGroup grid = (ViewGroup) home.findViewById(R.id.contentRoomType);
		waitFor(() -> text(((ViewGroup) grid.getChildAt(0)).getChildAt(2), R.id.txtDesc).equals("美食"));
		((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
		RoomSearchListActivity food = Host.next(home, RoomSearchListActivity.class);
		waitFor(() -> text(food, R.id.txtleftTip).equals("搜索到“美食”相关群"));
		assertNotNull(rowContaining(food, "name", "六号美食群"));
		assertNull(rowContaining(food, "name", "六号二手群"));

		home.findViewById(R.id.contentMoreType).performClick();
		// The "more" tap only queues an intent; the test builds SelectRoomType2Activity from that
		// intent itself.
		Intent pick = shadowOf(home).getNextStartedActivity();
		SelectRoomType2Activity types = Robolectric.buildActivity(SelectRoomType2Activity.class, pick).setup().get();
		waitFor(() -> rowContaining(types, "name", "二手") != null);
		rowContaining(types, "name", "二手").performClick();
		// Returns the picker's result to home, which is expected to open the search list for the
		// picked category.
		passResultBack(home, types);
		RoomSearchListActivity used = Host.next(home, RoomSearchListActivity.class);
		waitFor(() -> rowContaining(used, "name", "六号二手群") != null);
	}

	/** J19: the room info shows the room, its last notice and goods; joining opens the chat and flips the 首页 row. */
	@Test
	public void J19_viewARoomAndJoinIt() throws Exception {
		String me = registerAndLogIn("13700060019");
		// The room already has one other member, so it shows "1人" before this user joins.
		String id = room("六号读书群", "0", "26", "", register("13700061019"));
		server.db.insert("roomNotice", Store.row("roomId", id, "content", "本周六读书会"));
		String goods = server.db.insert("goods", Store.row("userId", "0", "goodsName", "六号书签", "price", "5", "logo", "0")).get("id");
		// Goods reach the room only through a roomGoods link with status "normal".
		server.db.insert("roomGoods", Store.row("roomId", id, "goodsId", goods, "status", "normal"));
		DefaultPageNewActivity home = home("六号读书群");
		rowContaining(home, "name", "六号读书群").performClick();
		RoomInfoActivity info = Host.next(home, RoomInfoActivity.class);
		// The notice and the goods load separately, so both are waited for together.
		waitFor(() -> text(info, R.id.txtNotice).equals("本周六读书会") && text(info, R.id.txtGoodsName).equals("六号书签"));
		assertEquals("六号读书群", text(info, R.id.txtRoomName));
		assertEquals("1人", text(info, R.id.txtUserCount));
		info.findViewById(R.id.btnAddChat).performClick();
		waitFor(() -> info.isFinishing());
		assertEquals("加入群聊成功", latestToast());
		// Joining writes the roomUser row for this user, which the later home check depends on.
		assertNotNull(server.db.first("roomUser", "roomId", id, "userId", me));
		assertEquals(id, started(info, RoomTalkingActivity.class).getStringExtra("roomId"));
		// The already-open home screen is expected to flip the row's isChat to "1" without being
		// rebuilt.
		waitFor(() -> "1".equals(isChat(home, id)));
	}

	/** J20: the sent text (with an emoji) shows and is kept; other members' messages, a photo too, arrive through the chat service. */
	@Test
	public void J20_chatInARoom() throws Exception {
		String me = registerAndLogIn("13700060020");
		String other = register("13700061020");
		String id = room("六号闲聊群", "0", "26", "", me, other);
		// The push service is created and started so that its message listener exists before
		// messages arrive.
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		RoomTalkingActivity chat = chat(id, 2);
		assertEquals("六号闲聊群", text(chat, R.id.txtTitle));
		type(chat, R.id.txtMsg, "大家好");
		View smile = new View(chat);
		// addSmile reads the view's tag; tag "05" is expected to append "[ee_05]" to the typed
		// text, giving "大家好[ee_05]".
		smile.setTag("05");
		chat.addSmile(smile);
		chat.findViewById(R.id.btnSend).performClick();
		waitFor(() -> rowContaining(chat, "msg", "大家好[ee_05]") != null);
		// The user's own messages are laid out in contentRight.
		assertEquals(View.VISIBLE, rowContaining(chat, "msg", "大家好").findViewById(R.id.contentRight).getVisibility());

		EMMessage in = EMMessage.createTxtSendMessage("欢迎欢迎", id);
		in.setChatType(EMMessage.ChatType.GroupChat);
		in.setFrom(other);
		in.setAttribute("roomId", id);
		in.setAttribute("userTrueName", "老王");
		// An incoming message is made by sending it as the other member; the sender's display name
		// is taken from the userTrueName attribute.
		EMClient.getInstance().chatManager().sendMessage(in);
		waitFor(() -> rowContaining(chat, "msg", "欢迎欢迎") != null);
		assertEquals("老王", text(rowContaining(chat, "msg", "欢迎欢迎"), R.id.txtFriendName));
		EMMessage more = EMMessage.createTxtSendMessage("看照片", id);
		EMMessage photo = EMMessage.createImageSendMessage("photo.jpg", true, id);
		for (EMMessage m : new EMMessage[] { more, photo }) {
			m.setChatType(EMMessage.ChatType.GroupChat);
			m.setFrom(other);
			m.setAttribute("roomId", id);
		}
		// Hands two messages at once to the service's private msgListener by reflection, showing
		// that a batch is delivered and that an image message is shown as "图片".
		ReflectionHelpers.<EMMessageListener>getField(push.get(), "msgListener").onMessageReceived(Arrays.asList(more, photo));
		waitFor(() -> rowContaining(chat, "msg", "看照片") != null && rowContaining(chat, "msg", "图片") != null);
		// The service is destroyed and the chat finished before reopening, so the reopened chat
		// can only show messages that were kept.
		push.destroy();
		chat.finish(null);
		RoomTalkingActivity again = chat(id, 2);
		waitFor(() -> rowContaining(again, "msg", "大家好") != null && rowContaining(again, "msg", "欢迎欢迎") != null);
	}

	/** J23: the owner's mute reaches the member's open chat through the chat service; it then refuses to send and says until when. */
	@Test
	public void aMutedMemberCannotSend() throws Exception {
		// The owner is registered but not logged in; the logged-in user is the member who gets
		// muted.
		String owner = register("13700061120");
		String me = registerAndLogIn("13700060120");
		String id = room("六号禁言群", owner, "26", "", me);
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		RoomTalkingActivity chat = chat(id, 1);
		// Calls addNoSpeak as the owner from a second session with timeKey "1h".
		Host.onAnotherPhone("13700061120", "roomNoSpeak.do?method=addNoSpeak", Store.row("roomId", id, "userId", me, "timeKey", "1h"));
		// The private isNoSpeak flag only turns true once the mute is delivered to the open chat
		// through the push service.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(chat, "isNoSpeak"));
		push.destroy();
		type(chat, R.id.txtMsg, "我要说话");
		chat.send(null);
		// The toast quotes the first 16 characters of the endDate stored on the roomNoSpeak row.
		assertEquals("您已被禁言至" + server.db.first("roomNoSpeak", "userId", me).get("endDate").substring(0, 16), latestToast());
		assertNull(rowContaining(chat, "msg", "我要说话"));
	}

	/** J21: my rooms; leaving one empties the list and the 首页 row opens the room info again. */
	@Test
	public void J21_listMyRoomsAndLeaveOne() throws Exception {
		String me = registerAndLogIn("13700060021");
		String id = room("六号登山群", "0", "30", "", me);
		DefaultPageNewActivity home = home("六号登山群");
		home.toMyRoomList(null);
		RoomListActivity mine = Host.next(home, RoomListActivity.class);
		waitFor(() -> rowContaining(mine, "name", "六号登山群") != null);
		// btnDelete asks for confirmation first; nothing is removed until the dialog is confirmed.
		rowContaining(mine, "name", "六号登山群").findViewById(R.id.btnDelete).performClick();
		confirmLatestDialog();
		// After the only room is left, the list shows its empty-state text.
		waitFor(() -> "您暂时没有加入任何群~".equals(text(mine, R.id.txtDesc)));
		assertEquals("退出群聊成功", latestToast());
		assertNull(server.db.first("roomUser", "roomId", id, "userId", me));
		// The home row, still open, is expected to return to isChat "0", so a tap opens the room
		// info again.
		waitFor(() -> "0".equals(isChat(home, id)));
	}

	/** J21: leaving from the chat's room info closes the chat. */
	@Test
	public void J21_leaveFromTheChat() throws Exception {
		String id = room("六号骑行群", "0", "30", "", registerAndLogIn("13700060121"));
		RoomTalkingActivity chat = chat(id, 1);
		chat.toInfo(null);
		RoomInfoActivity info = Host.next(chat, RoomInfoActivity.class);
		// btnDeleteChat only appears once the info screen has loaded this user as a member.
		waitFor(() -> isVisible(info, R.id.btnDeleteChat));
		info.doDeleteChat(null);
		confirmLatestDialog();
		waitFor(() -> info.isFinishing());
		// Delivering the info screen's result back is what makes the chat finish.
		passResultBack(chat, info);
		assertTrue(chat.isFinishing());
		// The user was the only member, so leaving removes every roomUser row for the room.
		assertEquals(0, server.db.count("roomUser", "roomId", id));
	}

	/** J22: do-not-disturb is kept on the phone; the remark is kept for this member only. */
	@Test
	public void J22_doNotDisturbAndRemark() throws Exception {
		String me = registerAndLogIn("13700060022");
		String id = room("六号摄影群", "0", "26", "", me);
		RoomInfoActivity info = open(RoomInfoActivity.class, id, false);
		waitFor(() -> text(info, R.id.txtRoomName).equals("六号摄影群"));
		// Each tbCheck tap toggles do-not-disturb; the room id is kept in a list stored on the
		// phone, not on the server.
		info.findViewById(R.id.tbCheck).performClick();
		assertEquals("本群已开启免打扰模式", latestToast());
		assertTrue(ToolUtil.getNotNotifyList(info).contains(id));
		info.findViewById(R.id.tbCheck).performClick();
		assertEquals("已关闭免打扰模式", latestToast());
		// After the last id is removed, the list reads back as null rather than empty.
		assertNull(ToolUtil.getNotNotifyList(info));

		info.toUpdateRemark(null);
		// The remark is edited on UpdateOrgNameActivity, and its result is passed back to the info
		// screen, which saves it.
		UpdateOrgNameActivity edit = Host.next(info, UpdateOrgNameActivity.class);
		((DrawableEditText) edit.findViewById(R.id.txtName)).getEditText().setText("周末拍片");
		edit.submit(null);
		passResultBack(info, edit);
		waitForToast("备注修改成功");
		assertEquals("周末拍片", server.db.first("roomUser", "roomId", id, "userId", me).get("remark"));
		// The remark goes to this member's roomUser row, and the room's own description keeps the
		// value set by room().
		assertEquals("六号测试群", server.db.get("room", id).get("desc"));
	}

	/** J23: the owner sees the members, mutes one for an hour and lifts it. */
	@Test
	public void J23_membersMuteAndUnmute() throws Exception {
		String owner = registerAndLogIn("13700060023");
		String member = register("13700061023");
		String id = room("六号围棋群", owner, "26", "", member);
		RoomUserListActivity users = open(RoomUserListActivity.class, id, true);
		// Member rows are matched on their "m1" field, which holds the member's data as text.
		waitFor(() -> rowContaining(users, "m1", "用户1023") != null);
		rowContaining(users, "m1", "用户1023").findViewById(R.id.btnNoSpeak).performClick();
		ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Index 1 of the duration dialog's list is the choice that the assertion below expects to
		// store timeKey "1h".
		times.getAdapter().getView(1, null, times).performClick();
		waitForToast("禁言成功");
		assertEquals("1h", server.db.first("roomNoSpeak", "roomId", id, "userId", member).get("timeKey"));
		// The member row's data is expected to carry noSpeakKey "1h" after the list reloads.
		waitFor(() -> rowContaining(users, "m1", "\"noSpeakKey\":\"1h\"") != null);
		View unmute = rowContaining(users, "m1", "用户1023").findViewById(R.id.btnNoSpeak);
		// The same button now reads "取消禁言" and lifts the mute after confirmation.
		assertEquals("取消禁言", text(unmute, R.id.btnNoSpeak));
		unmute.performClick();
		confirmLatestDialog();
		waitForToast("已取消禁言");
		assertNull(server.db.first("roomNoSpeak", "roomId", id, "userId", member));
	}

	/** J24: the owner posts a notice (not an empty one); members read it from the chat. */
	@Test
	public void J24_roomNotices() throws Exception {
		String owner = registerAndLogIn("13700060024");
		// The owner is added as a member so that the chat opens with "（1人）".
		String id = room("六号合唱群", owner, "26", "", owner);
		RoomNoticeListActivity notices = open(RoomNoticeListActivity.class, id, true);
		notices.findViewById(R.id.btnAdd).performClick();
		AddRoomNoticeActivity add = Host.next(notices, AddRoomNoticeActivity.class);
		// Submitting with no content is refused with a toast and does not finish the screen.
		add.submit(null);
		assertEquals("请输入公告内容", latestToast());
		type(add, R.id.txtDesc, "周日下午排练");
		add.submit(null);
		waitFor(() -> add.isFinishing());
		assertEquals("添加公告成功", latestToast());
		// Passing the add screen's result back is what makes the notice list reload.
		passResultBack(notices, add);
		waitFor(() -> rowContaining(notices, "content", "周日下午排练") != null);

		RoomTalkingActivity chat = chat(id, 1);
		chat.toRoomNotice(null);
		RoomNoticeListActivity read = Host.next(chat, RoomNoticeListActivity.class);
		// Opened from the chat, the notice list has btnAdd hidden.
		assertEquals(View.GONE, read.findViewById(R.id.btnAdd).getVisibility());
		waitFor(() -> rowContaining(read, "content", "周日下午排练") != null);
	}

	/** J25: the goods shown in a room, from the chat; a row opens the goods. A room without goods says so. */
	@Test
	public void J25_goodsPromotedInARoom() throws Exception {
		String me = registerAndLogIn("13700060025");
		String id = room("六号母婴群", "0", "32", "", me);
		// With sendTypeFee "0" and sendTypePost "1", the row is expected to read "快递到付"; goods
		// owned by a user rather than a shop show "个人".
		String goods = server.db.insert("goods", Store.row("userId", me, "goodsName", "六号奶瓶", "price", "39", "oldPrice", "59",
				"logo", "0", "sendTypeFee", "0", "sendTypePost", "1")).get("id");
		server.db.insert("roomGoods", Store.row("roomId", id, "goodsId", goods, "status", "normal"));
		RoomTalkingActivity chat = chat(id, 1);
		chat.toRoomGoodsList(null);
		RoomGoodsListNewActivity list = Host.next(chat, RoomGoodsListNewActivity.class);
		waitFor(() -> rowContaining(list, "goodsName", "六号奶瓶") != null);
		View row = rowContaining(list, "goodsName", "六号奶瓶");
		// The price is prefixed with "￥"; oldPrice does not appear in this field.
		assertEquals("￥39", text(row, R.id.txtGoodsPrice));
		assertEquals("快递到付", text(row, R.id.txtSendTip));
		assertEquals("个人", text(row, R.id.txtType));
		row.performClick();
		assertEquals(goods, started(list, GoodsInfoNewActivity.class).getStringExtra("goodsId"));

		// A fresh room with no roomGoods rows shows contentNoResult.
		RoomGoodsListNewActivity none = open(RoomGoodsListNewActivity.class, room("六号空群", "0", "32", ""), false);
		waitFor(() -> isVisible(none, R.id.contentNoResult));
	}

	/** J77: 首页 takes the position, shows the city and uploads the place. */
	@Test
	public void J77_trackAndUploadMyLocation() throws Exception {
		String me = registerAndLogIn("13700060077");
		DefaultPageNewActivity home = home();
		// Creating home triggers the location upload; the city field is waited on, and the
		// latitude and district are checked after it.
		waitFor(() -> "杭州市".equals(server.db.get("userInfo", me).get("city")));
		assertEquals("30.274085", server.db.get("userInfo", me).get("lat"));
		assertEquals("西湖区", server.db.get("userInfo", me).get("dis"));
		// The longitude is kept in the static SysConstant.currentLng and compared within 1e-6 to
		// the room coordinates' 120.155070.
		assertEquals(120.15507, SysConstant.currentLng, 1e-6);
		// The province is also stored locally through DataUtil under provinceKey.
		assertEquals("浙江省", DataUtil.getString(home, SysConstant.provinceKey));
		waitFor(() -> text(home, R.id.txtCityName).equals("杭州市"));
	}
}
