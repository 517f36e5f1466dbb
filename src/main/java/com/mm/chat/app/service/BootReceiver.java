/*
 * Starts SafeService when the phone finishes booting or the user unlocks the screen, unless
 * ToolUtil reports that the service is already running.
 */
package com.mm.chat.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mm.chat.app.util.ToolUtil;

/**
 * <p>
 * 开机启动广播接收器<br>
 *
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			System.out.println("手机开机了....");	
			startService(context);
		}
		if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){//用户解锁的广播
			startService(context);
		}
	}

	/**
	 * <p>开启启动的服务就是你需要开机启动的服务</p>
	 * @param context
	 */
	private void startService(Context context) {
		// The service is looked up by its fully qualified class name as a string, so renaming or
		// moving SafeService without changing this text would make the check miss it and start it
		// again.
		boolean flag = ToolUtil.isServiceWork(context, "com.mm.chat.app.service.SafeService");
		if(!flag) {
			Intent safeIntent = new Intent(context, SafeService.class);
			context.startService(safeIntent);
		}
	}
}
