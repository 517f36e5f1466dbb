/*
 * Base tab-host activity that gives screens shared helpers: a confirm dialog, a toast whose length
 * follows its text, loading the logged-in user from stored JSON, and a version dialog that renders
 * HTML in a WebView. The version dialog keeps its Dialog in a field so its button listeners can
 * dismiss it later, and it fills its WebView through showWebView. The toast is also kept in a
 * field and reused, so a new tip replaces the text of the one shown before.
 */
package com.mm.chat.app.activity.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.listener.AlerWebViewClient;
import com.mm.chat.app.activity.common.listener.NewsWebViewClient;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

@SuppressLint("NewApi")
public class BaseTabActivity extends TabActivity implements IBaseMethod{

	/**
	 * Set by showDialogVersion and read by its button listeners; it holds only the most recent
	 * version dialog.
	 */
	Dialog dialog;
	/**
	 * Created on the first showTip call and reused after that, so rapid tips update one toast
	 * instead of stacking several.
	 */
	Toast toast = null;
	
	/**
	 * 显示确认提示框，点击确定时触发onDialogClick的onClick
	 * @param title
	 * @param content
	 * @param click
	 */
	public void showDialog(String title, String content, final BaseActivity.onDialogClick click) {
		// API 11 and above get the Holo light theme; older devices use the default builder.
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setTitle(title);
		final TextView txt = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txt.setLayoutParams(params);
		txt.setText(content);

		builder.setView(txt);
		// Only the positive button runs the callback; the negative button just closes the dialog,
		// and a null callback makes the positive button do the same.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (click == null) {
					return;
				}
				click.onClick();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Toast,时间根据内容长度自动选择
	 *
	 * @param content
	 */
	@Override
	public void showTip(String content) {
		// Only three exact break tag spellings become line breaks, and only when the text contains
		// "br" at all.
		if (StringUtil.stringNotNull(content) && content.contains("br")) {
			content = content.replaceAll("<br>", "\r\n");
			content = content.replaceAll("<br/>", "\r\n");
			content = content.replaceAll("<br />", "\r\n");
		}
		// The millisecond value only chooses between the two toast lengths: 25 characters gives
		// 3000 and a long toast, while 15 characters gives 2500 and a short one.
		int showTime = 1000;
		if (content.length() >= 30) {
			showTime = 4000;
		} else if (content.length() >= 20) {
			showTime = 3000;
		} else if (content.length() >= 13) {
			showTime = 2500;
		} else if (content.length() >= 10) {
			showTime = 1500;
		}
		if (toast == null) {
			toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		} else {
			toast.setText(content);
		}
		toast.setDuration(showTime >= 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	public void hideWait() {
		
	}
	
	/**
	 * 获取当前登录用户对象
	 * @return UserInfo
	 */
	public UserInfo getCurrentUser() {
		String userInfoJSON = DataUtil.getString(this, "userInfoJSON");
		UserInfo user = null;
		// No stored JSON means no logged-in user, so null is returned without parsing.
		if (!StringUtil.stringNotNull(userInfoJSON)) {
			return null;
		}
		try {
			// A parse failure shows a re-login tip and the method still returns null.
			user = new UserInfo(ToolUtil.jsonToMap(userInfoJSON));
		} catch (Exception e) {
			e.printStackTrace();
			showTip("加载用户信息失败，请重新登录");
		}
		return user;
	}
	
	public void showDialogVersion(final String versionName, final String html,
			final BaseActivity.onDialogClick click) {

		View v = getLayoutInflater().inflate(R.layout.public_dialog_new_version, null);
		TextView txtVersionName = (TextView) v.findViewById(R.id.txtVersionName);
		txtVersionName.setText(versionName);
		
		WebView webView = ((WebView) v.findViewById(R.id.webView));
		showWebView(webView, html);
		View btnLeft = v.findViewById(R.id.btnLeft);
		View btnRight = v.findViewById(R.id.btnRight);

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button closes the dialog, then runs the callback if one was given.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (click == null) {
					return;
				}
				click.onClick();
			}
		});
		// The right button only closes the dialog.
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setInverseBackgroundForced(true);
		builder.setView(v);
		dialog = builder.show();
		
		// 使对话框外层背景透明
		try{
		// The view two levels above contentDialog is the one recolored; if the lookup throws, the
		// exception is ignored and the default background stays.
		View parentView = (View) dialog.getWindow().getDecorView().findViewById(R.id.contentDialog).getParent().getParent();
		parentView.setBackgroundColor(getResources().getColor(R.color.transparent));
		}catch (Exception e) {
		}
	}
	
	/**
	 * 加载网页
	 * @param webView
	 * @param html
	 */
	@SuppressWarnings("deprecation")
	public void showWebView(WebView webView, String html) {
		try{
			// Wraps the given HTML fragment in a full UTF-8 page; the script appended after the
			// closing tags sets every img to full width and automatic height.
			String start = "<!Doctype html><html xmlns=http://www.w3.org/1999/xhtml><head><meta http-equiv=Content-Type content=\"text/html;charset=utf-8\"><title>Android WebView</title>";
			String end = "</body></html>";
			html = start + "</head><body>" + html + end;
			int screentWidth = ToolUtil.getScreentWidth(this);
			
			String dealImg = "<script>var screenWidth=" + (screentWidth-20) + 
					";var imgs = document.getElementsByTagName(\"img\");for(var i=0;i<imgs.length;i++){imgs[i].style.width='100%';imgs[i].style.height='auto';}</script>";
			html += dealImg;
		}catch (Exception e) {
		}
		
		// JavaScript must be on for the appended image script to run, and the cache is bypassed so
		// each call renders the freshly built page.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// 设置显示比例
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		// The page comes from the built string, with about:Tabs as its base URL, rather than from
		// a network address.
		webView.loadDataWithBaseURL("about:Tabs", html, "text/html", "utf-8",
				null);
		// 设置在webView点击打开的新网页在当前界面显示,而不跳转到新的浏览器中
		webView.setWebViewClient(new NewsWebViewClient());
		webView.setWebChromeClient(new AlerWebViewClient(this));
	}
	
	
}
