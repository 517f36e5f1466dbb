/*
 * On open, runs a background task that reads the installed versionCode, posts it to getVersion and
 * compares it with the versionCode in the reply. The task stores the version name, description and
 * download address in the activity's fields, and onPostExecute reads them back to fill the screen.
 * doUpdate uses the stored downloadUrl, so it has an address only after a reply that reports a
 * newer version.
 */
package com.mm.chat.app.activity.sys;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查更新：显示当前版本和服务器上的最新版本，有新版本时可下载
 */
public class CheckVersionActivity extends BaseActivity {

	String currentVersionName = "";
	String versionName = "";
	String description = "";
	/**
	 * Download address from the version reply; empty when the reply has none.
	 */
	String downloadUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_version);

		CheckTask task = new CheckTask();
		showWaitTranslate("正在检测新版本...", task);
		task.execute();
	}

	/**
	 * Before a newer version is found the update button stays hidden, and an empty address gives
	 * the tip instead of an intent.
	 */
	public void doUpdate(View view) {
		if (!StringUtil.stringNotNull(downloadUrl)) {
			showTip("暂未提供下载地址");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		startActivity(intent);
	}

	/**
	 * Returns "new" when the server has a higher versionCode, "no_data" when it has not, or a
	 * message.
	 */
	class CheckTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				PackageInfo pkInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Stored before the request, so the current version shows even when the check
				// fails.
				currentVersionName = pkInfo.versionName;

				Map<String, String> map = new HashMap<String, String>();
				map.put("versionCode", pkInfo.versionCode + "");
				String json = HttpUtil.doPost(CheckVersionActivity.this, "index.do?method=getVersion", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (!result.isSuccess()) {
					return "no_data";
				}
				Map<String, String> data = result.getMapList();
				// A missing or non-numeric versionCode makes parseInt throw, which ends in the
				// failure text; with installed code 12, a reply of "12" gives no_data and "13"
				// gives new.
				int newVersionCode = Integer.parseInt(data.get("versionCode"));
				if (newVersionCode <= pkInfo.versionCode) {
					return "no_data";
				}
				versionName = data.get("versionName");
				description = data.get("versionDescription");
				downloadUrl = data.get("downloadUrl");
				return "new";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when something above threw, and onPostExecute shows this text as it is.
			return "检测新版本失败";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Written in every branch, using whatever currentVersionName holds.
			setTextView(R.id.about_version_code, "当前版本：" + currentVersionName);
			if (result.equals("new")) {
				setTextView(R.id.txtTip, "发现新版本");
				setTextView(R.id.txtVersionName, "最新版本：" + versionName);
				if (StringUtil.stringNotNull(description)) {
					// The description is read as HTML, so its tags are rendered.
					getTextView(R.id.txtDesc).setText(Html.fromHtml(description));
				}
				findViewById(R.id.contentNewVersionDesc).setVisibility(View.VISIBLE);
				findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
			} else if (result.equals("no_data")) {
				setTextView(R.id.txtTip, "当前已是最新版本");
			} else {
				setTextView(R.id.txtTip, result);
			}
		}
	}
}
