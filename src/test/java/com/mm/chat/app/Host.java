package com.mm.chat.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.chat.app.activity.MineActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Store;

/**
 * Plays the Android host for the tests and the start command: hands started activities on and runs the main looper.
 * Also the steps the tests share: users on the server, logging in, reading and typing texts, toasts and dialogs.
 */
public class Host {

	private static ApiServer server;

	/** The API server stand-in, started once where the server_url setting points. */
	public static ApiServer server() throws Exception {
		if (server == null) {
			server = ApiServer.start(URI.create(SysConstant.serverUrl).getPort());
		}
		return server;
	}

	/**
	 * Runs the main looper until condition holds (the app's tasks work on threads, then post back), at most 15 s;
	 * between checks it moves the looper's clock on, as screens post delayed steps.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Starts the activity that from asked for, as the host would. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the screen with one extra, as another screen would. */
	public static <T extends Activity> T open(Class<T> cls, String key, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, value);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the result the finished screen set back to the screen that started it, as the host does. */
	public static void passResultBack(Activity parent, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Registers the phone when it is new, through the app's HTTP client as another phone would; sets the fields (key, value, ...) on the user; returns the user id. */
	public static String register(String phone, String... fields) throws Exception {
		if (server().db.first("userInfo", "phone", phone) == null) {
			HttpUtil.doPost(RuntimeEnvironment.getApplication(), "index.do?method=getRegisterCode", Store.row("phone", phone));
			HttpUtil.doPost(RuntimeEnvironment.getApplication(), "userInfo.do?method=doRegister", Store.row("phone", phone, "code", server.lastCode(phone)));
		}
		Map<String, String> user = server.db.first("userInfo", "phone", phone);
		user.putAll(Store.row(fields));
		return user.get("id");
	}

	/** Another phone (its own session) logs in as phone and posts params to endPoint; returns the reply. */
	public static String onAnotherPhone(String phone, String endPoint, Map<String, String> params) throws Exception {
		String mine = SysConstant.sessionId;
		SysConstant.sessionId = "phone-" + phone;
		try {
			HttpUtil.doPost(RuntimeEnvironment.getApplication(), "index.do?method=getLoginCode", Store.row("phone", phone));
			HttpUtil.doPost(RuntimeEnvironment.getApplication(), "userInfo.do?method=doLogin", Store.row("phone", phone, "loginPwd", server().lastCode(phone)));
			return HttpUtil.doPost(RuntimeEnvironment.getApplication(), endPoint, params);
		} finally {
			SysConstant.sessionId = mine;
		}
	}

	/** Registers the phone when it is new and logs in on the login screen with the code the server sent last; returns the user id. */
	public static String registerAndLogIn(String phone) throws Exception {
		String id = register(phone);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.txtPhone, phone);
		enterCodeAndLogIn(login, phone);
		return id;
	}

	/** Logs in through the login screen opened from the 我 tab, with a fresh SMS code; returns the 我 tab, resumed again as the host does. */
	public static MineActivity logInFromMineTab(String phone) throws Exception {
		ActivityController<MineActivity> tab = Robolectric.buildActivity(MineActivity.class).setup();
		tab.get().toLogin(null);
		UserLoginActivity login = next(tab.get(), UserLoginActivity.class);
		logInWithFreshCode(login, phone);
		assertEquals(UserLoginActivity.RESULT_CODE_LOGIN_SUCCESS, shadowOf(login).getResultCode());
		tab.pause().resume();
		return tab.get();
	}

	/** Logs in on a login screen opened by itself, with a fresh SMS code. */
	public static void logInWithFreshCode(String phone) throws Exception {
		logInWithFreshCode(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), phone);
	}

	private static void logInWithFreshCode(UserLoginActivity login, String phone) throws Exception {
		type(login, R.id.txtPhone, phone);
		String old = server().lastCode(phone);
		login.getCode(null);
		// each code sent is a new String, even when its digits repeat the old one
		waitFor(() -> server.lastCode(phone) != null && server.lastCode(phone) != old);
		enterCodeAndLogIn(login, phone);
	}

	/** Types the code the server sent last, logs in and waits until the login screen closes. */
	private static void enterCodeAndLogIn(UserLoginActivity login, String phone) throws Exception {
		type(login, R.id.txtCode, server().lastCode(phone));
		login.register(null);
		waitFor(() -> login.isFinishing());
	}

	/** The text of the TextView id in view ("" when there is none). */
	public static String text(View view, int id) {
		TextView textView = (TextView) view.findViewById(id);
		return textView == null ? "" : textView.getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** Types the text into the text box id of the screen. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	public static boolean isVisible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The row, as the screen's list draws it, whose item's key equals value; or null. */
	public static View rowWith(Activity activity, String key, String value) {
		return row(activity, key, value, false);
	}

	/** The row, as the screen's list draws it, whose item's key contains part; or null. */
	public static View rowContaining(Activity activity, String key, String part) {
		return row(activity, key, part, true);
	}

	private static View row(Activity activity, String key, String value, boolean containing) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Map) {
				String field = String.valueOf(((Map<?, ?>) item).get(key));
				if (containing ? field.contains(value) : field.equals(value)) {
					return adapter.getView(i, null, list);
				}
			}
		}
		return null;
	}

	/** The text of the latest toast (null when none). */
	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a dialog of the app's own layout (with txtContent) other than last; returns it. */
	public static AlertDialog waitForDialogAfter(AlertDialog last) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtContent) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until a shown dialog of the app (the newest first) asks the question and presses its left (confirm) button. */
	public static void confirmDialog(String question) throws Exception {
		waitFor(() -> dialogAsking(question) != null);
		dialogAsking(question).findViewById(R.id.btnLeft).performClick();
	}

	private static Dialog dialogAsking(String question) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && question.equals(text(shown.get(i), R.id.txtContent))) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Presses the left (confirm) button of the latest dialog. */
	public static void confirmLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnLeft).performClick();
	}

	/** What a screen shows: the texts of its visible views, in order. */
	public static String show(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(' ').append('[').append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
