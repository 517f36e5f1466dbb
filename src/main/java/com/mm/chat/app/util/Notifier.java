/*
 * Posts one notification per notify call, and tapping it opens the Intent given at construction. A
 * static counter shared by all instances supplies both the notification id and the PendingIntent
 * request code. Each call therefore adds a new entry instead of replacing the last one, and each
 * entry keeps its own PendingIntent. On API 26 and above the channel is created again on every
 * call before the builder is made.
 */
package com.mm.chat.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 通知栏消息，点击后打开构造时传入的Intent
 */
public class Notifier {

	private static final String CHANNEL_ID = "chat_message";
	/**
	 * Incremented under the class lock in notify; it starts at 1 and starts over when the process
	 * restarts.
	 */
	private static int notifyId = 1;

	private Context context;
	private Intent intent;
	private int icon = android.R.drawable.ic_dialog_info;

	public Notifier(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	public void setNotificationIcon(int icon) {
		this.icon = icon;
	}

	public void notify(String title, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "消息通知",
					NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel that already exists with the same id is allowed, so repeating it
			// on each call does not fail.
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int id;
		synchronized (Notifier.class) {
			// Each call gets a distinct request code. If the codes were equal, FLAG_UPDATE_CURRENT
			// would make earlier notifications reuse the newest PendingIntent and its extras.
			id = notifyId++;
		}
		// NEW_TASK is needed because the context may not be an Activity; the flag is added to the
		// shared Intent, and adding it again on later calls changes nothing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(message).setTicker(message)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_SOUND);
		manager.notify(id, builder.build());
	}
}
