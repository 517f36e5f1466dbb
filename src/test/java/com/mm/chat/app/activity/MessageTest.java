/*
 * Drives the discovery tab's screens under Robolectric against the in-process ApiServer from
 * Host.server(), first seeding messages, likes and comments through HttpUtil calls made in a
 * chosen phone's server session, then checking both what the views show and what rows the server's
 * db holds. as() switches only the server session, while logIn() also runs the app's own
 * UserLoginTask and waits for the static SysConstant.isLogin flag. post() builds a message from
 * the type's form definitions. find() and edits() walk view trees so screens can be driven by
 * visible text and box order.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmDialog;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.passResultBack;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.msg.AddMessageActivity;
import com.mm.chat.app.activity.msg.AddMessageConfirmActivity;
import com.mm.chat.app.activity.msg.AddMessageFormActivity;
import com.mm.chat.app.activity.msg.MessageInfoActivity;
import com.mm.chat.app.activity.msg.MessageListActivity;
import com.mm.chat.app.activity.msg.MyMsgActivity;
import com.mm.chat.app.activity.msg.MyPingMsgActivity;
import com.mm.chat.app.activity.msg.MyZanMsgActivity;
import com.mm.chat.app.activity.util.ImageViewActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.thread.UserLoginTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.ImageContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** The 发现 tab: classified messages (J67-J71), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	ApiServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		// SysConstant.isLogin is static and outlives each test; logIn waits for it to turn true,
		// so a leftover true would let that wait pass before the login task has run.
		SysConstant.isLogin = false;
		// The form pages keep their answers in this static list, and formPagesCheckTheirFields
		// reads it by index, so values from an earlier test must not remain.
		AddMessageFormActivity.valueList.clear();
	}

	/** Registers phone if new and makes it the server's session user, as that phone would. */
	private void as(String phone) throws Exception {
		register(phone);
		// The login password sent is the last code the server issued for this phone, so the
		// session becomes that user without any app screen; the app's own login flag is left
		// untouched.
		HttpUtil.doPost(app, "userInfo.do?method=doLogin", Store.row("phone", phone, "loginPwd", server.lastCode(phone)));
	}

	/** Logs the app in as phone with its own login task. */
	private void logIn(BaseActivity on, String phone) throws Exception {
		as(phone);
		// The task gets the same server code; waiting on the static flag makes every later step
		// see a logged-in app.
		new UserLoginTask(on, phone, server.lastCode(phone), null).execute();
		Host.waitFor(() -> SysConstant.isLogin);
	}

	/** Posts a message of the type as phone, filling its form (form id, value, ...); returns its id. */
	private String post(String phone, String typeId, String images, String... values) throws Exception {
		// The session is switched first so the release call below is recorded as this phone's
		// message.
		as(phone);
		List<String> given = Arrays.asList(values);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		String forms = HttpUtil.doPost(app, "msgType.do?method=findMsgTypeForm", Store.row("msgTypeId", typeId));
		for (Map<String, String> f : ToolUtil.parseResult(forms).getResultList()) {
			// values alternates form id and value, so a found id at index i has its value at i +
			// 1; for post(.., "101", "text") the id "101" is at 0 and its value is values[1]. Form
			// fields whose id is not given are sent with an empty value.
			int i = given.indexOf(f.get("id"));
			data.add(Store.row("formId", f.get("id"), "formType", f.get("fType"), "name", f.get("fName"), "field", f.get("field"),
					"tip", f.get("tip"), "value", i < 0 ? "" : values[i + 1]));
		}
		// The release reply's message field is taken as the new message's id, which the tests then
		// look up in rows and in server.db.
		return ToolUtil.parseResult(HttpUtil.doPost(app, "msgInfo.do?method=release", Store.row("msgTypeId", typeId,
				"dataJson", ToolUtil.listToJson(data), "images", images, "city", "杭州市", "areaDesc", "杭州市西湖区"))).getMessage();
	}

	private static View find(View v, String text) {
		// Depth-first and in child order, the first view whose whole text equals text wins;
		// buttons and edit boxes are TextViews too, so they can match. Null comes back when
		// nothing matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Putting the ViewGroup check in the loop condition gives leaf views zero passes.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(Activity a, String text) {
		// Only the activity's own window is searched, so popups and dialogs need the other
		// overload on their content view.
		return find(a.getWindow().getDecorView(), text);
	}

	/** The text boxes of a form page, in order. */
	private static List<EditText> edits(View v, List<EditText> out) {
		// Boxes are collected parent first, then children in order, which is the order the tests
		// index them by.
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			edits(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	private static List<EditText> edits(Activity page) {
		// The walk starts at the app's R.id.content view, so only boxes inside the page's content
		// are counted.
		return edits(page.findViewById(R.id.content), new ArrayList<EditText>());
	}

	/** Opens a menu entry of the 发现 tab's popup. */
	private static void menu(MessageActivity tab, String entry) {
		tab.showPop(null);
		// The popup is looked up as the latest one the application shadow knows of; an entry that
		// is not found gives null and the click then throws.
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry).performClick();
	}

	/** The row of the message id, as the list draws it. */
	private static View row(MessageActivity tab, String id) throws Exception {
		// The list fills from a background load, so this waits until the id shows up in dataList.
		// The adapter then builds a fresh view for that position with no recycled view, so its
		// texts reflect the data at this moment.
		Host.waitFor(() -> position(tab, id) >= 0);
		return tab.adapter.getView(position(tab, id), null, tab.listView);
	}

	private static int position(MessageActivity tab, String id) {
		// A linear scan by the id field; -1 means not loaded yet.
		for (int i = 0; i < tab.dataList.size(); i++) {
			if (id.equals(tab.dataList.get(i).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	/** The screen from starts once its task is done, as the host would start it. */
	private static <T extends Activity> T nextWhenStarted(Activity from, Class<T> cls) throws Exception {
		// The start comes after a background task, so this waits for it; peeking leaves the intent
		// in place for Host.next to consume.
		Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Host.next(from, cls);
	}

	/** J67: rows drawn by type with their counts, the notice and banners; category tabs and type entries narrow the list. */
	@Test
	public void J67_browseMessages() throws Exception {
		String plain = post("13700120671", "1", "", "101", "西湖边的荷花开了");
		String bike = post("13700120672", "2", "", "201", "九成新自行车", "202", "300", "203", "九成新", "204", "13700120672");
		// Backdating by one day at 12:01:00 makes the row show the day word plus hour and minute;
		// using today's date keeps the check true on any day.
		server.db.get("msgInfo", plain).put("createDate", LocalDate.now().minusDays(1) + " 12:01:00");
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		View row = row(tab, bike);
		assertEquals("昨天 12:01", text(row(tab, plain), R.id.txtCreateDateStr));
		assertEquals("九成新自行车", text(row, R.id.txtContent));
		assertEquals("300元", text(row, R.id.txtPrice));
		assertEquals("九成新", text(row, R.id.txtDesc));
		assertEquals("赞(0)", text(row, R.id.txtZanCount));
		assertEquals("评论(0)", text(row, R.id.txtPingCount));
		assertEquals("西湖边的荷花开了", text(row(tab, plain), R.id.txtContent));
		// Both the notice text and two banners must be in place before the first banner's image is
		// tapped; that tap opens the add screen.
		Host.waitFor(() -> Host.show(tab).contains("发布信息请遵守社区规范") && tab.scrollLayout.getChildCount() == 2);
		tab.scrollLayout.getChildAt(0).findViewById(R.id.imageView).performClick();
		Host.next(tab, AddMessageActivity.class);

		find(tab.contentTabList, "二手").performClick();
		Host.waitFor(() -> !tab.dataList.isEmpty());
		// Once the category tab is tapped, every loaded row must carry that type name.
		for (Map<String, String> m : tab.dataList) {
			assertEquals("二手", m.get("typeName"));
		}

		// Head view entries are tagged with the type id, so tag "2" opens the list for that type
		// alone, which must not show the type 1 message.
		tab.headView.findViewWithTag("2").performClick();
		MessageListActivity list = Host.next(tab, MessageListActivity.class);
		Host.waitFor(() -> Host.show(list).contains("九成新自行车"));
		assertFalse(Host.show(list).contains("西湖边的荷花开了"));
		Host.rowWith(list, "id", bike).performClick();
		Host.next(list, MessageInfoActivity.class);
	}

	/** J68: like and comment from a row; comment from the detail. */
	@Test
	public void J68_likeAndComment() throws Exception {
		String id = post("13700120681", "1", "", "101", "周末一起爬山");
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		logIn(tab, "13700120682");
		View row = row(tab, id);
		row.findViewById(R.id.contentZan).performClick();
		Host.waitFor(() -> "赞(1)".equals(text(row, R.id.txtZanCount)));
		row.findViewById(R.id.contentPing).performClick();
		// The comment box opens as the latest AlertDialog, and a successful send must close it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		type(d, R.id.txtContent, "算我一个");
		d.findViewById(R.id.btnConfirm).performClick();
		Host.waitFor(() -> "评论(1)".equals(text(row, R.id.txtPingCount)));
		assertFalse(d.isShowing());

		row.performClick();
		MessageInfoActivity info = Host.next(tab, MessageInfoActivity.class);
		type(info, R.id.txtPingContent, "几点出发？");
		info.findViewById(R.id.btnPing).performClick();
		waitForToast("评论成功");
		assertEquals("", text(info, R.id.txtPingContent));
		// One comment from the row and one from the detail give 2; the single like gives 1.
		assertEquals(2, server.db.count("msgPing", "msgId", id));
		assertEquals(1, server.db.count("msgZan", "msgId", id));
	}

	/** J69: the detail shows text, type, form values, photos (full screen on tap), phone (dialer), likers and comments. */
	@Test
	public void J69_viewDetails() throws Exception {
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		File png = new File(app.getFilesDir(), "j69.png");
		// A small file is written and uploaded through the upload endpoint; the returned map's id
		// is what post() sends as the message's images.
		new FileOutputStream(png).write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Map<String, Object> file = new HashMap<String, Object>();
		file.put("file", png);
		String image = ToolUtil.parseResult(HttpUtil.doPostFile(tab, "fileInfo.do?method=uploadMsgImage", file)).getMapList().get("id");
		// Type 5's form fields are given in order; 502 joins tags with |, and 503 holds a JSON
		// key-value list, each shown as its own piece in the detail.
		String id = post("13700120691", "5", image, "501", "招聘店员", "502", "包吃住|双休", "503", "[{\"key\":\"学历\",\"value\":\"高中\"}]",
				"504", "5000-8000元", "505", "13700120691");
		// A second user likes and comments, so the detail has a liker and a comment count to show.
		as("13700120692");
		HttpUtil.doPost(app, "msgInfo.do?method=zan", Store.row("msgId", id));
		HttpUtil.doPost(app, "msgInfo.do?method=ping", Store.row("msgId", id, "comment", "我想应聘"));

		// The tab was built before these posts, so the list is reloaded to pick up the new
		// message.
		tab.listView.reload();
		row(tab, id).performClick();
		MessageInfoActivity info = Host.next(tab, MessageInfoActivity.class);
		Host.waitFor(() -> Host.show(info).contains("我想应聘"));
		String shown = Host.show(info);
		for (String s : new String[] { "[招聘]", "[招聘店员]", "[月薪]", "[5000-8000元]", "[学历]", "[高中]", "[包吃住]", "[双休]",
				"[13700120691]", "[用户0692]", "[共1条评论]" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		((ViewGroup) ((ViewGroup) info.findViewById(R.id.ScrollLayout)).getChildAt(0)).getChildAt(0).performClick();
		Host.next(info, ImageViewActivity.class);
		info.findViewById(R.id.contentPhone).performClick();
		// Tapping the phone area starts a dial intent, not a call, carrying the posted phone as a
		// tel: URI.
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700120691", dial.getDataString());
	}

	/** J70: post a 租房 message through the form pages (text, tags with an own tag, key-values), a photo and a map point. */
	@Test
	public void J70_postAMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		logIn(tab, "13700120701");
		menu(tab, "发布信息");
		AddMessageActivity add = Host.next(tab, AddMessageActivity.class);
		GridView grid = (GridView) add.findViewById(R.id.gridView);
		// The grid is ready once it shows 7 types; position 6 is the one whose form title is
		// checked below.
		Host.waitFor(() -> grid.getAdapter().getCount() == 7);
		grid.getAdapter().getView(6, null, grid).performClick();

		AddMessageFormActivity p1 = nextWhenStarted(add, AddMessageFormActivity.class);
		assertEquals("租房", text(p1, R.id.txtTitle));
		assertEquals("01", text(p1, R.id.txtFormNo));
		edits(p1).get(0).setText("两室一厅近地铁");
		edits(p1).get(1).setText("2500");
		((View) find(p1, "空调").getParent()).performClick();
		edits(p1).get(2).setText("阳台");
		// The own tag typed in box 2 is added as a new tag item, which is then selected the same
		// way, giving the two tags joined by |.
		p1.findViewById(R.id.btnAddKey).performClick();
		((View) find(p1, "阳台").getParent()).performClick();
		p1.submit(null);
		AddMessageFormActivity p2 = Host.next(p1, AddMessageFormActivity.class);
		// btnAdd adds one key-value row, whose two boxes become edits 0 and 1 of this page.
		p2.findViewById(R.id.btnAdd).performClick();
		edits(p2).get(0).setText("面积");
		edits(p2).get(1).setText("80平");
		p2.submit(null);
		AddMessageFormActivity p3 = Host.next(p2, AddMessageFormActivity.class);
		edits(p3).get(0).setText("13700120701");
		p3.submit(null);

		AddMessageConfirmActivity confirm = Host.next(p3, AddMessageConfirmActivity.class);
		Host.waitFor(() -> "杭州市西湖区".equals(text(confirm, R.id.txtLocation)));
		assertTrue(Host.show(confirm).contains("[月租] [2500元] [房屋配置] [空调|阳台] [房屋参数] [面积：80平]"));
		ImageContainer photos = (ImageContainer) confirm.findViewById(R.id.imageContainerList);
		((ViewGroup) photos.getChildAt(0)).getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File png = new File(app.getFilesDir(), "j70.png");
		new FileOutputStream(png).write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		shadowOf(confirm).receiveResult(shadowOf(confirm).getNextStartedActivity(), 105456454,
				new Intent().putExtra("imageList", new String[] { png.getPath() }));
		assertEquals(1, photos.getImageList().size());
		((View) confirm.findViewById(R.id.txtLocation).getParent()).performClick();
		UpdateLatLngActivity map = Host.next(confirm, UpdateLatLngActivity.class);
		Host.waitFor(() -> "文三路90号".equals(text(map, R.id.txtAddress)));
		map.submit(null);
		passResultBack(confirm, map);
		assertEquals("文三路90号", text(confirm, R.id.txtLocation));

		confirm.submit(null);
		confirmDialog("确定填写完成并发布？");
		// The confirm page finishes only after the release succeeds, so waiting on it also waits
		// for the toast.
		Host.waitFor(() -> confirm.isFinishing());
		assertEquals("发布成功", latestToast());
		// Results go back along the chain from confirm to p3, p2 and p1, which closes every form
		// page but leaves the type grid open.
		passResultBack(p3, confirm);
		passResultBack(p2, p3);
		passResultBack(p1, p2);
		assertTrue(p1.isFinishing());
		assertFalse(add.isFinishing());
		Map<String, String> msg = server.db.first("msgInfo", "msg", "两室一厅近地铁");
		assertEquals("2500", msg.get("price"));
		assertEquals("空调|阳台", msg.get("keywords"));
		assertEquals("13700120701", msg.get("phone"));
		// The map address is stored as areaDesc while city keeps the value from the location
		// lookup.
		assertEquals("文三路90号", msg.get("areaDesc"));
		assertEquals("杭州市", msg.get("city"));
		assertTrue(server.db.get("fileInfo", msg.get("images")) != null);
		assertEquals("房屋参数", server.db.first("msgInfoExt", "msgId", msg.get("id"), "field", "params").get("group"));
	}

	/** J71: my posts (delete one), the messages I commented on and the ones I liked. */
	@Test
	public void J71_myPostsCommentsAndLikes() throws Exception {
		String cat = post("13700120711", "1", "", "101", "谁家丢了猫");
		post("13700120712", "1", "", "101", "我的第一条");
		post("13700120712", "1", "", "101", "我的第二条");
		// post() left the second poster's session active, so this like and comment on the first
		// user's message are that poster's.
		HttpUtil.doPost(app, "msgInfo.do?method=zan", Store.row("msgId", cat));
		HttpUtil.doPost(app, "msgInfo.do?method=ping", Store.row("msgId", cat, "comment", "是只橘猫吗"));
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		logIn(tab, "13700120712");

		menu(tab, "我发布的信息");
		MyMsgActivity mine = Host.next(tab, MyMsgActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		// Only the two posts of the logged-in user are listed; the newest comes first, and liking
		// one's own post is hidden.
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("我的第二条", text(row, R.id.txtContent));
		assertEquals(View.GONE, row.findViewById(R.id.contentZan).getVisibility());
		row.findViewById(R.id.contentDelete).performClick();
		confirmDialog("确定要删除此条信息吗？");
		Host.waitFor(() -> "删除成功".equals(latestToast()) && list.getAdapter().getCount() == 1);
		// After the confirmed delete, the message is gone from the server, not just from the list.
		assertNull(server.db.first("msgInfo", "msg", "我的第二条"));

		menu(tab, "我评论的信息");
		MyPingMsgActivity pings = Host.next(tab, MyPingMsgActivity.class);
		Host.waitFor(() -> Host.show(pings).contains("[是只橘猫吗]"));
		assertTrue(Host.show(pings).contains("[谁家丢了猫]"));
		menu(tab, "我赞过的信息");
		MyZanMsgActivity zans = Host.next(tab, MyZanMsgActivity.class);
		Host.waitFor(() -> Host.show(zans).contains("[赞了这条信息]"));
		assertTrue(Host.show(zans).contains("[谁家丢了猫]"));
	}

	/** The form pages ask for required fields, cap multiple choices, go on at a one-tap choice. */
	@Test
	public void formPagesCheckTheirFields() throws Exception {
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		logIn(tab, "13700120001");
		// The add entry is opened directly instead of through the popup, ending at the same type
		// grid.
		tab.addMessage(null);
		AddMessageActivity add = Host.next(tab, AddMessageActivity.class);
		GridView grid = (GridView) add.findViewById(R.id.gridView);
		Host.waitFor(() -> grid.getAdapter().getCount() == 7);
		// Position 5 opens a form whose first page has a required text and a capped multiple
		// choice.
		grid.getAdapter().getView(5, null, grid).performClick();
		AddMessageFormActivity p1 = nextWhenStarted(add, AddMessageFormActivity.class);
		p1.submit(null);
		assertEquals("请输入自我介绍", latestToast());
		edits(p1).get(0).setText("做过三年厨师");
		p1.submit(null);
		assertEquals("请选择意向岗位", latestToast());
		for (String job : new String[] { "销售", "厨师", "司机" }) {
			((View) find(p1, job).getParent().getParent()).performClick();
		}
		assertEquals("最多只能选择2项", latestToast());
		assertNull(shadowOf(p1).getNextStartedActivity());
		p1.submit(null);
		AddMessageFormActivity p2 = Host.next(p1, AddMessageFormActivity.class);
		// A page with only a single choice hides its submit button and moves on as soon as one
		// choice is tapped.
		assertEquals(View.GONE, p2.findViewById(R.id.btnSubmit).getVisibility());
		((View) find(p2, "5000-8000元").getParent().getParent()).performClick();
		Host.next(p2, AddMessageFormActivity.class);
		// valueList holds one entry per form field in order, so entries 1 and 2 are the job choice
		// and the pay choice.
		assertEquals("销售|厨师", AddMessageFormActivity.valueList.get(1).getValue());
		assertEquals("5000-8000元", AddMessageFormActivity.valueList.get(2).getValue());
	}

	/** A like needs a logged-in user and counts once per user; a new user's lists are empty. */
	@Test
	public void serverRulesAndEmptyLists() throws Exception {
		String id = post("13700120002", "1", "", "101", "只能赞一次");
		// post() leaves its user logged in on the server; logging out makes the first like fail
		// with the login prompt.
		HttpUtil.doPost(app, "userInfo.do?method=doLoginOut", Store.row());
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
		View row = row(tab, id);
		row.findViewById(R.id.contentZan).performClick();
		waitForToast("请先登录");
		logIn(tab, "13700120003");
		row.findViewById(R.id.contentZan).performClick();
		Host.waitFor(() -> "赞(1)".equals(text(row, R.id.txtZanCount)));
		// A second like by the same user is refused with a toast, and the server count stays 1.
		row.findViewById(R.id.contentZan).performClick();
		waitForToast("您已经赞过了");
		assertEquals(1, server.db.count("msgZan", "msgId", id));

		menu(tab, "我发布的信息");
		MyMsgActivity mine = Host.next(tab, MyMsgActivity.class);
		Host.waitFor(() -> Host.show(mine).contains("[您还没有动态信息哦~]"));
	}
}
