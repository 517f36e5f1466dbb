/*
 * Runs screen flows against the in-process ApiServer from Host.server(): the version check at
 * start and from settings, the system message list, settings pages, feedback, the courier
 * application and the web view's JavaScript bridge. Tests that log in register their own phone
 * number, so the rows they read from server.db belong only to that user. Assertions cover both
 * what the screens show and the rows the server stored. The version record is reset after every
 * test because J02 raises it and a MainActivity built later would react to it.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmLatestDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInFromMineTab;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.expresser.ApplyExpresserActivity;
import com.mm.chat.app.activity.friend.FriendRequestInfoActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.sys.AboutActivity;
import com.mm.chat.app.activity.sys.CheckVersionActivity;
import com.mm.chat.app.activity.sys.FeedBackActivity;
import com.mm.chat.app.activity.sys.MustUpdateActivity;
import com.mm.chat.app.activity.sys.SystemMessageActivity;
import com.mm.chat.app.activity.sys.SystemSettingActivity;
import com.mm.chat.app.activity.util.SelectSexActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.JavaScriptInterface;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** Version check, system messages, settings, feedback, courier application and web pages (J02, J72-J76). */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	/**
	 * Assigned fresh in setUp before each test; idOf and the row checks read its db directly.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// The login flag is static, so it is cleared here to keep a login from an earlier test in
		// the same run out of this one.
		SysConstant.isLogin = false;
	}

	@After
	public void resetVersion() {
		// Puts back code 1, name 1.0 and no forced update, the values the same-version test
		// expects.
		server.setData("version", "versionCode", "1");
		server.setData("version", "versionName", "1.0");
		server.setData("version", "isMustUpdate", "false");
	}

	/** Registers the phone on the server and logs in through the login screen; returns the 我 tab. */
	private MineActivity logIn(String phone) throws Exception {
		register(phone);
		return logInFromMineTab(phone);
	}

	private String idOf(String phone) {
		// db.first returns null when nothing matches (J73 waits on that), so calling this before
		// register fails with a null dereference.
		return server.db.first("userInfo", "phone", phone).get("id");
	}

	/** J02: a newer version on the server brings the update dialog at start (its button opens the check screen); a forced one closes the tabs. */
	@Test
	public void J02_newVersionAtStart() throws Exception {
		// Version 2 on the server is above the client's version 1. isMustUpdate is still "false"
		// from resetVersion, so the optional dialog appears instead of the forced screen.
		server.setData("version", "versionCode", "2");
		server.setData("version", "versionName", "2.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.0", text(dialog.findViewById(R.id.contentDialog), R.id.txtVersionName));
		// btnLeft is the dialog button that leads to CheckVersionActivity.
		dialog.findViewById(R.id.btnLeft).performClick();
		CheckVersionActivity check = Host.next(main, CheckVersionActivity.class);
		Host.waitFor(() -> isVisible(check, R.id.btnUpdate));
		assertEquals("发现新版本", text(check, R.id.txtTip));
		assertEquals("最新版本：2.0", text(check, R.id.txtVersionName));
		// doUpdate is called with a null view. The started intent's data must end with /share.jsp,
		// the download link the server returns.
		check.doUpdate(null);
		assertTrue(shadowOf(check).getNextStartedActivity().getDataString().endsWith("/share.jsp"));

		// With the forced flag set, a fresh MainActivity finishes itself and MustUpdateActivity
		// comes next.
		server.setData("version", "isMustUpdate", "true");
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(() -> main2.isFinishing());
		MustUpdateActivity must = Host.next(main2, MustUpdateActivity.class);
		assertEquals("最新版本：2.0", text(must, R.id.txtVersionName));
	}

	/** J02 rule: the same version shows nothing at start, and the check from the settings says it is the newest. */
	@Test
	public void J02_sameVersionShowsNoDialog_andTheManualCheckSaysSo() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting until "false" is stored for isMustUpdate shows the version response was handled,
		// so the null dialog check below cannot pass only because the check had not run yet.
		Host.waitFor(() -> "false".equals(DataUtil.getString(main, "isMustUpdate")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MineActivity mine = logIn("13700130002");
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		settings.checkVersion(null);
		CheckVersionActivity check = Host.next(settings, CheckVersionActivity.class);
		Host.waitFor(() -> "当前已是最新版本".equals(text(check, R.id.txtTip)));
		assertEquals("当前版本：1.0", text(check, R.id.about_version_code));
		assertEquals(View.GONE, check.findViewById(R.id.btnUpdate).getVisibility());
	}

	/** J72: the user's messages, newest first; a friend request opens the request, a link opens the page. */
	@Test
	public void J72_readSystemMessages() throws Exception {
		MineActivity mine = logIn("13700130072");
		String me = idOf("13700130072");
		// Four rows are inserted and three carry this user's id. The row with userId "0" must be
		// left out, which gives the count of 3 waited for below.
		server.db.insert("sysMessage", Store.row("userId", me, "type", "system", "title", "欢迎", "userName", "系统", "content", "欢迎使用"));
		server.db.insert("sysMessage", Store.row("userId", me, "type", "addFriend", "title", "好友请求", "userName", "小红", "content", "小红请求加您为好友", "refId", "9"));
		server.db.insert("sysMessage", Store.row("userId", me, "type", "url", "title", "活动", "userName", "系统", "content", "新活动上线", "urlText", "点击查看", "url", SysConstant.serverUrl + "contact.jsp"));
		server.db.insert("sysMessage", Store.row("userId", "0", "type", "system", "title", "别人的", "content", "x"));
		mine.toSysMsg(null);
		SystemMessageActivity msgs = Host.next(mine, SystemMessageActivity.class);
		ListView list = (ListView) msgs.findViewById(R.id.listView);
		// The ListView wraps its adapter for headers or footers, so the inner adapter is used to
		// index the messages from 0.
		android.widget.ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Host.waitFor(() -> rows.getCount() == 3);
		// Positions come back in reverse insertion order (url, addFriend, system), which is newest
		// first. Each type fills its own set of views.
		View url = rows.getView(0, null, list);
		View friend = rows.getView(1, null, list);
		View system = rows.getView(2, null, list);
		assertEquals("活动", text(url, R.id.txtTitle));
		assertEquals("点击查看", text(url, R.id.txtUrlText));
		assertEquals("小红请求加您为好友", text(friend, R.id.txtContentAddFriend));
		assertEquals("小红", text(friend, R.id.txtUserName));
		assertEquals("欢迎使用", text(system, R.id.txtContentSystem));
		assertEquals(View.VISIBLE, system.findViewById(R.id.contentSystem).getVisibility());

		// The friend request row opens FriendRequestInfoActivity, passing the message's refId "9"
		// as the "id" extra.
		friend.findViewById(R.id.btnView).performClick();
		Intent request = shadowOf(msgs).getNextStartedActivity();
		assertEquals(FriendRequestInfoActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("9", request.getStringExtra("id"));
		// The link row opens a WebViewActivity titled with the message title rather than its link
		// text.
		url.findViewById(R.id.btnUrl).performClick();
		WebViewActivity web = Host.next(msgs, WebViewActivity.class);
		assertEquals("活动", text(web, R.id.txtTitle));
	}

	/** J73: the do-not-disturb toggle, the contact page and the About screen with its share link from the server. */
	@Test
	public void J73_settingsContactAndAbout() throws Exception {
		MineActivity mine = logIn("13700130073");
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		((ToggleButton) settings.findViewById(R.id.tbCheck)).setChecked(true);
		assertEquals("已开启免打扰模式", latestToast());
		assertEquals(false, DataUtil.getBoolean(settings, "data.key.message.enable", true));
		// A newly opened settings screen must restore the toggle from the stored value.
		mine.toSystemSetting(null);
		assertTrue(((ToggleButton) Host.next(mine, SystemSettingActivity.class).findViewById(R.id.tbCheck)).isChecked());

		settings.toLianxiOur(null);
		WebViewActivity contact = Host.next(settings, WebViewActivity.class);
		assertEquals("联系我们", text(contact, R.id.txtTitle));
		WebView page = (WebView) contact.findViewById(R.id.webView);
		Host.waitFor(() -> (SysConstant.serverUrl + "contact.jsp").equals(shadowOf(page).getLastLoadedUrl()));

		settings.toAbout(null);
		AboutActivity about = Host.next(settings, AboutActivity.class);
		// shareUrl is private and is read by reflection. Waiting until it ends with /share.jsp
		// makes sure the server's answer arrived before showShare uses it.
		java.lang.reflect.Field shareUrl = AboutActivity.class.getDeclaredField("shareUrl");
		shareUrl.setAccessible(true);
		Host.waitFor(() -> ((String) shareUrl.get(about)).endsWith("/share.jsp"));
		about.showShare(null);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Confirming the share dialog must record a shareList row for this user carrying the share
		// URL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> server.db.first("shareList", "userId", idOf("13700130073")) != null);
		assertTrue(server.db.first("shareList", "userId", idOf("13700130073")).get("url").endsWith("/share.jsp"));
	}

	/** J74: feedback is stored with its sender, who gets the coins; empty feedback is not sent. */
	@Test
	public void J74_sendFeedback_andEmptyFeedbackIsNotSent() throws Exception {
		MineActivity mine = logIn("13700130074");
		String me = idOf("13700130074");
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		settings.toFeedBack(null);
		FeedBackActivity feed = Host.next(settings, FeedBackActivity.class);
		// With the field empty, the toast asks for input and nothing is sent. The per-user count
		// of 1 below confirms that only the typed text was stored.
		feed.doFeed(null);
		assertEquals("请输入反馈意见", latestToast());
		type(feed, R.id.txtFeed, "希望增加夜间模式");
		feed.doFeed(null);
		Host.waitFor(() -> feed.isFinishing());
		assertEquals("反馈成功！我们会及时查看您反馈的意见！赠送金币到您的账户", latestToast());
		assertEquals(1, server.db.count("feedBack", "userId", me, "desc", "希望增加夜间模式"));
		assertEquals(1, server.db.count("feedBack", "userId", me));
		// The coins show up as a userScore row of 5 with the feedback description.
		assertEquals("5", server.db.first("userScore", "userId", me, "desc", "意见反馈").get("score"));
	}

	/** J75: apply as a courier; on reopening the screen shows the review state, and once approved the download. */
	@Test
	public void J75_applyAsCourier() throws Exception {
		MineActivity mine = logIn("13700130075");
		mine.toExpresserEnter(null);
		ApplyExpresserActivity apply = Host.next(mine, ApplyExpresserActivity.class);
		// The no-application section appears once the status load returns, with the phone filled
		// in from the logged-in account.
		Host.waitFor(() -> isVisible(apply, R.id.contentShenqingNo));
		assertEquals("13700130075", text(apply, R.id.txtPhone));
		type(apply, R.id.txtTrueName, "张三");
		type(apply, R.id.txtAge, "30");
		// Name and age alone are rejected until a sex is chosen.
		apply.submit(null);
		assertEquals("请选择性别", latestToast());

		apply.selectSex(null);
		SelectSexActivity sex = Host.next(apply, SelectSexActivity.class);
		// Submitting the picker untouched yields its default. Host.passResultBack hands that
		// result to apply, which shows "男" here and stores sex "0".
		sex.submit(null);
		Host.passResultBack(apply, sex);
		apply.selectArea(null);
		// The area picker's result is delivered directly with request code 101010 and six extras.
		// The txtArea assertion shows the activity took them and joined the names with " - ".
		shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivity(), 101010, new Intent()
				.putExtra("provinceId", "33").putExtra("cityId", "3301").putExtra("disId", "330106")
				.putExtra("provinceName", "浙江省").putExtra("cityName", "杭州市").putExtra("disName", "西湖区"));
		assertEquals("男", text(apply, R.id.txtSex));
		assertEquals("浙江省 - 杭州市 - 西湖区", text(apply, R.id.txtArea));
		apply.submit(null);
		// Submitting with every field filled asks for confirmation first, and the request is sent
		// only after it is accepted.
		confirmLatestDialog();
		Host.waitFor(() -> apply.isFinishing());
		assertEquals("配送员申请成功，请等待审核", latestToast());
		// The stored row must match every submitted field, including the ids rather than the area
		// names, and start in status "1".
		Map<String, String> row = server.db.first("expresser", "userId", idOf("13700130075"), "trueName", "张三", "phone", "13700130075",
				"sex", "0", "age", "30", "province", "33", "city", "3301", "dis", "330106");
		assertEquals("1", row.get("status"));

		// A second apply request in the same session is refused with a message instead of creating
		// another row.
		String again = HttpUtil.doPost(apply, "expresser.do?method=apply", Store.row("trueName", "张三"));
		assertEquals("您已提交过配送员申请", ToolUtil.parseResult(again).getMessage());
		// A pending application makes a newly opened screen show the under-review section.
		ApplyExpresserActivity reopened = Robolectric.buildActivity(ApplyExpresserActivity.class).setup().get();
		Host.waitFor(() -> isVisible(reopened, R.id.contentShenqingYes));

		// The status is set to 4 through the map returned by db.first. The next screen is then
		// expected to show the download section.
		row.put("status", "4");
		ApplyExpresserActivity approved = Robolectric.buildActivity(ApplyExpresserActivity.class).setup().get();
		Host.waitFor(() -> isVisible(approved, R.id.contentDownload));
		// The download button starts an ACTION_VIEW intent for the server's /expresser.jsp page.
		approved.downloadApp(null);
		Intent download = shadowOf(approved).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith("/expresser.jsp"));
	}

	/** J76: a web page gets the in-app bridge; its calls open app screens and further pages. */
	@Test
	public void J76_webPageWithTheBridge() throws Exception {
		// The share extra set to true makes the share bar visible; the url extra is the page that
		// must load.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("title", "活动").putExtra("url", SysConstant.serverUrl + "share.jsp").putExtra("share", true);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertTrue(isVisible(web, R.id.contentShare));
		WebView page = (WebView) web.findViewById(R.id.webView);
		Host.waitFor(() -> (SysConstant.serverUrl + "share.jsp").equals(shadowOf(page).getLastLoadedUrl()));
		// The bridge is looked up under the name "App". The last line checks that a
		// JavaScriptInterface is also registered as "android".
		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(page).getJavascriptInterface("App");
		// toGoodsInfo starts GoodsInfoNewActivity with its argument as the goodsId extra.
		bridge.toGoodsInfo("7");
		Intent goods = shadowOf(web).getNextStartedActivity();
		assertEquals(GoodsInfoNewActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("7", goods.getStringExtra("goodsId"));
		bridge.toFeedBack();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		// toUrlBlank opens the page in a new WebViewActivity, while toUrl below loads it into the
		// current WebView.
		bridge.toUrlBlank(SysConstant.serverUrl + "contact.jsp");
		WebViewActivity blank = Host.next(web, WebViewActivity.class);
		WebView page2 = (WebView) blank.findViewById(R.id.webView);
		Host.waitFor(() -> (SysConstant.serverUrl + "contact.jsp").equals(shadowOf(page2).getLastLoadedUrl()));
		bridge.toUrl(SysConstant.serverUrl + "contact.jsp");
		assertEquals(SysConstant.serverUrl + "contact.jsp", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getJavascriptInterface("android") instanceof JavaScriptInterface);
	}
}
