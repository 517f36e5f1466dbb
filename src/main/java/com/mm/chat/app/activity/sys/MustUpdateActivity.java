/*
 * Fills the screen from the versionName and VersionDescription extras. The update button sends the
 * same getVersion request that the version check sends, takes downloadUrl from the reply and opens
 * it with ACTION_VIEW. The address is kept in each new task, so every press sends a fresh request.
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
 * 强制更新：MainActivity 已关闭，此页返回即离开应用
 */
public class MustUpdateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_must_update);

		setTextView(R.id.txtVersionName, "最新版本：" + getIntent().getStringExtra("versionName"));
		// Read under the exact key "VersionDescription"; when the extra is absent the layout's
		// description text stays.
		String description = getIntent().getStringExtra("VersionDescription");
		if (StringUtil.stringNotNull(description)) {
			getTextView(R.id.txtDesc).setText(Html.fromHtml(description));
		}
	}

	/**
	 * The extras carry no download address, so it is read again from the version reply.
	 */
	public void doUpdate(View view) {
		UrlTask task = new UrlTask();
		showWaitTranslate("正在获取下载地址...", task);
		task.execute();
	}

	class UrlTask extends AsyncTask {
		/**
		 * Filled in doInBackground and read in onPostExecute of the same task.
		 */
		String downloadUrl = "";

		@Override
		public String doInBackground(String... params) {
			try {
				PackageInfo pkInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				Map<String, String> map = new HashMap<String, String>();
				map.put("versionCode", pkInfo.versionCode + "");
				String json = HttpUtil.doPost(MustUpdateActivity.this, "index.do?method=getVersion", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					downloadUrl = result.getMapList().get("downloadUrl");
					if (StringUtil.stringNotNull(downloadUrl)) {
						return "success";
					}
					// A successful reply without an address is reported as a tip, not as an error.
					return "暂未提供下载地址";
				}
				// A failed reply shows the server's own message as the tip.
				return result.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when the package lookup, the request or the parsing throws.
			return "获取下载地址失败";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				startActivity(intent);
			} else {
				showTip(result);
			}
		}
	}
}
