package com.mm.chat.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.sys.FeedBackActivity;
import com.mm.chat.app.activity.sys.SystemSettingActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.user.UserRegisterActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apiserver.Store;

/** Account jobs from the 我 tab, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		SysConstant.isLogin = false;
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in through the login screen opened from the 我 tab; returns the 我 tab, resumed again as the host does. */
	private MineActivity logIn(String phone) throws Exception {
		ActivityController<MineActivity> tab = Robolectric.buildActivity(MineActivity.class).setup();
		MineActivity mine = tab.get();
		mine.toLogin(null);
		UserLoginActivity login = Host.next(mine, UserLoginActivity.class);
		type(login, R.id.txtPhone, phone);
		String old = server.lastCode(phone);
		login.getCode(null);
		Host.waitFor(() -> server.lastCode(phone) != null && !server.lastCode(phone).equals(old));
		type(login, R.id.txtCode, server.lastCode(phone));
		login.register(null);
		Host.waitFor(() -> login.isFinishing());
		assertEquals(10002994, shadowOf(login).getResultCode());
		tab.pause().resume();
		return mine;
	}

	/** Registers a user through the app's HTTP client, as another phone would. */
	private void registerOnServer(String phone) throws Exception {
		com.mm.chat.app.util.HttpUtil.doPost(RuntimeEnvironment.getApplication(), "index.do?method=getRegisterCode", Store.row("phone", phone));
		com.mm.chat.app.util.HttpUtil.doPost(RuntimeEnvironment.getApplication(), "userInfo.do?method=doRegister", Store.row("phone", phone, "code", server.lastCode(phone)));
	}

	/** J03: at the next start the 首页 tab logs in again with the remembered phone and code. */
	@Test
	public void J03_autoLoginAtStart() throws Exception {
		registerOnServer("13900000003");
		logIn("13900000003");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(SysConstant.isLogin);
		DefaultPageNewActivity home = Robolectric.buildActivity(DefaultPageNewActivity.class).setup().get();
		Host.waitFor(() -> SysConstant.isLogin);
		assertTrue(DataUtil.getString(home, "userInfoJSON").contains("13900000003"));
	}

	/** J04: register from the 我 tab with the SMS code; the user ends logged in. */
	@Test
	public void J04_register() throws Exception {
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.toRegister(null);
		UserRegisterActivity reg = Host.next(mine, UserRegisterActivity.class);
		type(reg, R.id.txtPhone, "13900000004");
		reg.getCode(null);
		Host.waitFor(() -> "已向您的手机发送验证码，注意查收".equals(ShadowToast.getTextOfLatestToast()));
		type(reg, R.id.txtCode, server.lastCode("13900000004"));
		reg.register(null);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && SysConstant.isLogin);
		assertTrue(DataUtil.getString(reg, "userInfoJSON").contains("13900000004"));
	}

	/** J05: log in with the code; the 我 tab then shows the user. A wrong code is refused. */
	@Test
	public void J05_logIn_andAWrongCodeIsRefused() throws Exception {
		registerOnServer("13900000005");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.toLogin(null);
		UserLoginActivity login = Host.next(mine, UserLoginActivity.class);
		type(login, R.id.txtPhone, "13900000005");
		type(login, R.id.txtCode, "000000".equals(server.lastCode("13900000005")) ? "111111" : "000000");
		login.register(null);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !"登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SysConstant.isLogin);
		assertFalse(login.isFinishing());

		MineActivity shown = logIn("13900000005");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(SysConstant.isLogin);
		Host.waitFor(() -> text(shown, R.id.txtUserName).length() > 0);
	}

	/** A bad phone number is caught before anything is sent. */
	@Test
	public void aBadPhoneNumberIsCaughtBeforeSending() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.txtPhone, "12345");
		login.getCode(null);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode("12345"));
	}

	/** J06: log out from the settings; the stored user and the remembered code are cleared. */
	@Test
	public void J06_logOut() throws Exception {
		registerOnServer("13900000006");
		MineActivity mine = logIn("13900000006");
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		settings.loginOut(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要退出当前账号？", ((TextView) confirm.findViewById(R.id.txtContent)).getText().toString());
		confirm.findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SysConstant.isLogin);
		assertEquals("", DataUtil.getString(settings, "userInfoJSON"));
		assertEquals("", DataUtil.getString(settings, SysConstant.rememberLoginPwdKey));
	}

	/** J07: the 我 tab shows the coins and the money the server keeps for the user. */
	@Test
	public void J07_accountSummary() throws Exception {
		registerOnServer("13900000007");
		String id = server.db.first("userInfo", "phone", "13900000007").get("id");
		server.db.insert("userScore", Store.row("userId", id, "score", "5", "type", "jia"));
		server.db.insert("userMoney", Store.row("userId", id, "money", "1250", "type", "jia"));
		MineActivity mine = logIn("13900000007");
		Host.waitFor(() -> text(mine, R.id.txtScore).length() > 0 && text(mine, R.id.txtMoney).length() > 0);
		assertEquals("5 EP", text(mine, R.id.txtScore));
		assertEquals("￥12.50", text(mine, R.id.txtMoney));
	}

	/** A must-login screen sends a logged-out user to the login screen. */
	@Test
	public void aListedScreenSendsALoggedOutUserToLogIn() throws Exception {
		FeedBackActivity feedBack = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		Host.next(feedBack, UserLoginActivity.class);
	}
}
