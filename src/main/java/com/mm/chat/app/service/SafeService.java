/*
 * onBind returns null, so clients that bind get no interface, and only started calls keep the
 * service running. After a START_STICKY restart the system may pass a null intent, which
 * onStartCommand ignores.
 */
package com.mm.chat.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保活服务：本身不做任何事，只是保持启动状态，被系统杀掉后由系统重新启动。
 */
public class SafeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
