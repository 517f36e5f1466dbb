package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInFromMineTab;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;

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
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** J03: at the next start the 首页 tab logs in again with the remembered phone and code. */
	@Test
	public void J03_autoLoginAtStart() throws Exception {
		register("13900000003");
		logInFromMineTab("13900000003");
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
		waitForToast("已向您的手机发送验证码，注意查收");
		type(reg, R.id.txtCode, server.lastCode("13900000004"));
		reg.register(null);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && SysConstant.isLogin);
		assertTrue(DataUtil.getString(reg, "userInfoJSON").contains("13900000004"));
	}

	/** J05: log in with the code; the 我 tab then shows the user. A wrong code is refused. */
	@Test
	public void J05_logIn_andAWrongCodeIsRefused() throws Exception {
		register("13900000005");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+8613900000005");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.toLogin(null);
		UserLoginActivity login = Host.next(mine, UserLoginActivity.class);
		assertEquals("13900000005", text(login, R.id.txtPhone));
		type(login, R.id.txtCode, "000000".equals(server.lastCode("13900000005")) ? "111111" : "000000");
		login.register(null);
		Host.waitFor(() -> latestToast() != null && !"登录成功".equals(latestToast()));
		assertFalse(SysConstant.isLogin);
		assertFalse(login.isFinishing());

		MineActivity shown = logInFromMineTab("13900000005");
		assertEquals("登录成功", latestToast());
		assertTrue(SysConstant.isLogin);
		Host.waitFor(() -> text(shown, R.id.txtUserName).length() > 0);
	}

	/** A bad phone number is caught before anything is sent. */
	@Test
	public void aBadPhoneNumberIsCaughtBeforeSending() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.txtPhone, "12345");
		login.getCode(null);
		assertEquals("手机号码格式不正确", latestToast());
		assertNull(server.lastCode("12345"));
	}

	/** J06: log out from the settings; the stored user and the remembered code are cleared. */
	@Test
	public void J06_logOut() throws Exception {
		register("13900000006");
		MineActivity mine = logInFromMineTab("13900000006");
		Host.waitFor(() -> Host.isVisible(mine, R.id.contentIsLogin) && text(mine, R.id.txtScore).length() > 0 && text(mine, R.id.txtMoney).length() > 0);
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		settings.loginOut(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要退出当前账号？", text(confirm, R.id.txtContent));
		confirm.findViewById(R.id.btnLeft).performClick();
		waitForToast("退出成功");
		assertFalse(SysConstant.isLogin);
		assertEquals("", DataUtil.getString(settings, "userInfoJSON"));
		assertEquals("", DataUtil.getString(settings, SysConstant.rememberLoginPwdKey));
		Host.waitFor(() -> Host.isVisible(mine, R.id.contentNoLogin));
		assertEquals("", text(mine, R.id.txtScore) + text(mine, R.id.txtMoney) + text(mine, R.id.txtOrderCount));
		assertFalse(Host.isVisible(mine, R.id.contentExpresser));
	}

	/** J07: the 我 tab shows the coins and the money the server keeps for the user. */
	@Test
	public void J07_accountSummary() throws Exception {
		String id = register("13900000007");
		server.db.insert("userScore", Store.row("userId", id, "score", "5", "type", "jia"));
		server.db.insert("userMoney", Store.row("userId", id, "money", "1250", "type", "jia"));
		MineActivity mine = logInFromMineTab("13900000007");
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
