/*
 * Checks for a newer app version using the platform's AsyncTask. It reads the installed
 * versionCode, posts it to the server's getVersion method and compares it with the returned
 * versionCode. The result string is "true", "no_data" or "error", and it goes to the listener with
 * versionName and the description. versionName starts as the installed name and is replaced by the
 * server's only when a newer code is found. Each path that reaches a server answer also records in
 * DataUtil whether the update is mandatory.
 */
package com.mm.chat.app.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class CheckVersionTask extends android.os.AsyncTask<String, Integer, String>
		implements IResultCode {

	String versionPath = "";

	Context context = null;

	ILoadComplete loadComplete = null;

	private String VersionDescription = "";

	private String versionName = "";

	public CheckVersionTask(Context context, ILoadComplete loadComplete) {
		this.context = context;
		this.loadComplete = loadComplete;
	}

	public interface ILoadComplete {

		void onComplete(String msg, String versionName, String description);
	}

	@Override
	protected String doInBackground(String... arg0) {

		String msg = "";

		try {

			// With the padding below, a 300 ms request makes the task take about 600 + 300 + 1000
			// = 1900 ms; a 1500 ms request takes about 600 + 1500 = 2100 ms.
			Thread.sleep(600);

			PackageInfo pkInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			versionName = pkInfo.versionName;

			Map<String, String> params = new HashMap<String, String>();

			long begin_time = System.currentTimeMillis();

			params.put("versionCode", pkInfo.versionCode + "");

			String result = HttpUtil.doPost(context,
					"index.do?method=getVersion", params);

			long end_time = System.currentTimeMillis();
			// 请求少于1秒时再等待1秒
			if (end_time-begin_time < 1000) {

				Thread.sleep(1000);
			}

			ActionResult actionResult = ToolUtil.parseResult(result);

			if (actionResult.isSuccess()) {

				try {

					// A missing or non-numeric versionCode throws here, and the inner catch turns
					// it into "error".
					int newVersionCode = Integer.parseInt(actionResult
							.getMapList().get("versionCode"));

					if (newVersionCode > pkInfo.versionCode) {

						versionName = actionResult.getMapList()
								.get("versionName");

						VersionDescription = actionResult
								.getMapList().get("versionDescription");

						String isMustUpdate = actionResult
								.getMapList().get("isMustUpdate");

						// Only the exact string "true" marks a mandatory update; null or any other
						// value stores "false".
						if (isMustUpdate!= null && isMustUpdate.equals("true")) {
							
							DataUtil.putString(context,"isMustUpdate","true");
							
						}else {
							
							DataUtil.putString(context,"isMustUpdate","false");
						}
						
						msg = "true";

					}else {
						
						// This overwrites a flag stored by an earlier check once the installed
						// version is current.
						DataUtil.putString(context,"isMustUpdate","false");

						msg = "no_data";
					}

				} catch (Exception e) {

					e.printStackTrace();
					
					msg = "error";
				}

			} else {

				// A non-success server reply counts as no update rather than an error, and the
				// stored flag is left unchanged.
				msg = "no_data";
			}

		} catch (Exception e) {

			e.printStackTrace();

			msg = "error";
		}

		return msg;
	}

	@Override
	protected void onPostExecute(String result) {

		if (loadComplete != null) {

			// This runs on the main thread after doInBackground; a null listener silently drops
			// the result.
			loadComplete.onComplete(result, versionName, VersionDescription);
		}
	}

}
