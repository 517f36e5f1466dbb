package com.mm.chat.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mm.chat.app.activity.IndexActivity;
import com.mm.chat.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): boots the app under Robolectric and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		System.out.println("== IndexActivity (splash): " + Host.show(index));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		MainActivity main = Host.next(index, MainActivity.class);
		System.out.println("== MainActivity (tab bar): " + Host.show(main));
	}
}
