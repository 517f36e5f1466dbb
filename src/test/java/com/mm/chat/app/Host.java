package com.mm.chat.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mm.chat.app.util.SysConstant;

import org.robolectric.Robolectric;

import java.net.URI;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/** Plays the Android host for the tests and the start command: hands started activities on and runs the main looper. */
public class Host {

	private static ApiServer server;

	/** The API server stand-in, started once where the server_url setting points. */
	public static ApiServer server() throws Exception {
		if (server == null) {
			server = ApiServer.start(URI.create(SysConstant.serverUrl).getPort());
		}
		return server;
	}

	/** Runs the main looper until cond holds (the app's tasks work on threads, then post back), at most 10 s. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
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
