/*
 * Shows the about screen: the app's code image is loaded from the server, and a share link is
 * fetched in the background so the share button can pass it on. The shareUrl field starts with a
 * default link and is replaced only when the server call reports success.
 */
package com.mm.chat.app.activity.sys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity{

	AsyncLoader loader = null;
	ImageView imgCode;
	
	/**
	 * This is the default link that showShare uses until GetShareUrlTask replaces it. It is kept
	 * when the request fails or throws.
	 */
	String shareUrl = "http://www.share.example/h5/myPreview?code=SHARE_CODE_PLACEHOLDER";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_about);
		
		loader = new AsyncLoader(this);
		imgCode = (ImageView) findViewById(R.id.imgCode);
		loader.displayImage(SysConstant.serverUrl + "images/app_code.png", imgCode);
		
		// The task starts once the views are set. A share tap made before it finishes uses the
		// default link.
		new GetShareUrlTask().execute();
	}
	
	/**
	 * Takes a View so it can be bound from the layout. It passes a fixed title, a fixed text and
	 * the current shareUrl to the inherited showShare.
	 */
	public void showShare(View view){
    	showShare("交附近好友，找附近好货，还有红包拿！成为群主，抓住附近的人，汇聚资源！和志同道合的朋友一起畅所欲言！", "微群会，身边的移动助手，衣食住行不用愁，交友不限，想找谁就找谁 ", shareUrl);
    }
	
	class GetShareUrlTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				// Posts an empty parameter map. On success, the server's message is taken as the
				// new link.
				String rs = HttpUtil.doPost(AboutActivity.this, "index.do?method=getShareUrl", paramMap);
				ActionResult actionResult = ToolUtil.parseResult(rs);
				if (actionResult.isSuccess()) {
					shareUrl = actionResult.getMessage();
					// fall back to the default share link when the server returns none
					if(!StringUtil.stringNotNull(shareUrl))shareUrl = "http://www.share.example/h5/myPreview?code=SHARE_CODE_PLACEHOLDER";
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}
	
}
