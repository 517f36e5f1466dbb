/*
 * Boots the app under Robolectric against the server Host.server starts, and prints each screen as
 * Host.show renders it. The splash runs first; 3000 ms of main-looper time then let it start
 * MainActivity. The four tab activities are built after that, one at a time, each from an intent
 * sent by the tab bar.
 */
package com.mm.chat.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.content.Intent;

import com.mm.chat.app.activity.DefaultPageNewActivity;
import com.mm.chat.app.activity.IndexActivity;
import com.mm.chat.app.activity.MainActivity;
import com.mm.chat.app.activity.MessageActivity;
import com.mm.chat.app.activity.MineActivity;
import com.mm.chat.app.activity.NearNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): boots the app under Robolectric and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.server();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		System.out.println("== IndexActivity (splash): " + Host.show(index));
		// The main looper is paused, so the splash's delayed work runs only when its clock is
		// moved on here; without this, Host.next finds no started MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		MainActivity main = Host.next(index, MainActivity.class);
		System.out.println("== MainActivity (tab bar): " + Host.show(main));
		// Robolectric's TabHost starts no tab: open each tab's activity as TabHost would.
		tab(main, "首页", DefaultPageNewActivity.class);
		tab(main, "群购", NearNewActivity.class);
		tab(main, "发现", MessageActivity.class);
		tab(main, "我", MineActivity.class);
	}

	private static void tab(MainActivity main, String name, Class<? extends Activity> cls) throws Exception {
		Activity a = Robolectric.buildActivity(cls, new Intent(main, cls)).setup().get();
		// An always-true waitFor, one second of real time, and a second waitFor give the work the
		// tab began in setup time to land before Host.show prints it.
		Host.waitFor(() -> true);
		Thread.sleep(1000);
		Host.waitFor(() -> true);
		System.out.println("== tab " + name + " (" + cls.getSimpleName() + "): " + Host.show(a));
	}
}
