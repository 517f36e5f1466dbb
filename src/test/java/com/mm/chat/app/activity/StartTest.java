/*
 * Drives the launch path under Robolectric. The splash's enterApp call stores first-start flags
 * and hands over to MainActivity, whose tab buttons switch the TabHost. A second MainActivity is
 * then built and destroyed, and the test checks that the chat client's connection listener list
 * and the application's registered receivers return to the sizes they had before it was built.
 */
package com.mm.chat.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabHost;

import com.hyphenate.chat.EMClient;
import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.util.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** J01: the splash hands over to MainActivity with its four tabs; enterApp stores the first start. A closed MainActivity stops listening. */
	@Test
	public void J01_splashHandsOverToTheTabs() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.enterApp(index.findViewById(R.id.indexImage));
		// The stored flags are read only after the splash reports finishing, so the assertions see
		// what enterApp wrote before it closed.
		Host.waitFor(() -> index.isFinishing());
		assertEquals("true", DataUtil.getString(index, "isNotFirstStartApp"));
		assertEquals(Integer.valueOf(1), DataUtil.getInteger(index, "versionCode"));

		MainActivity main = Host.next(index, MainActivity.class);
		// Idling the main looper for three seconds lets delayed posts run; the null then requires
		// that the splash started nothing more after the MainActivity taken by Host.next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(index).getNextStartedActivity());
		// Each tab content activity is built on its own, and the toast check requires that neither
		// showed the user-info load failure message.
		Robolectric.buildActivity(DefaultPageNewActivity.class).setup();
		Robolectric.buildActivity(NearNewActivity.class).setup();
		assertFalse(ShadowToast.showedToast("加载用户信息失败，请重新登录"));
		TabHost tabs = main.getTabHost();
		assertEquals("app_default", tabs.getCurrentTabTag());
		main.findViewById(R.id.tabButton4).performClick();
		assertEquals("app_setting", tabs.getCurrentTabTag());
		main.findViewById(R.id.tabButton3).performClick();
		assertEquals("app_msg", tabs.getCurrentTabTag());

		// The listener list is read by reflection from the EMClient singleton. Both counts are
		// taken before a second MainActivity is built and destroyed, so equal counts afterwards
		// mean its setup registrations were removed on destroy.
		List<?> chatListeners = ReflectionHelpers.getField(EMClient.getInstance(), "connectionListeners");
		int listening = chatListeners.size();
		int receivers = shadowOf(main.getApplication()).getRegisteredReceivers().size();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(listening, chatListeners.size());
		assertEquals(receivers, shadowOf(main.getApplication()).getRegisteredReceivers().size());
	}
}
