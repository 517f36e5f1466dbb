package com.mm.chat.app.activity.user.score;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.util.StringUtil;

/**
 * 金币商城：在 WebView 中打开商城地址（extra "url"），标题栏用 "navColor"/"titleColor"。
 * 商城页面通过 JS 对象 "mall" 回调 login()、copyCode(code)、localRefresh(credits)、
 * share(url, icon, title, content)，转给 creditsListener。
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class ScoreMainActivity extends BaseActivity {

	/**
	 * Set by the opener (RedirectScoreMallTask) right after starting this screen.
	 */
	public static CreditsListener creditsListener;

	public interface CreditsListener {
		void onShareClick(WebView webView, String url, String icon, String title, String content);

		void onLoginClick(WebView webView, String url, Activity activity);

		void onCopyCode(WebView webView, String code);

		void onLocalRefresh(WebView webView, String credits);
	}

	WebView webView;
	String shareUrl, shareIcon, shareTitle, shareContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_web_view);

		TextView txtTitle = getTextView(R.id.txtTitle);
		txtTitle.setText("金币商城");
		String titleColor = getIntent().getStringExtra("titleColor");
		if (StringUtil.stringNotNull(titleColor)) {
			txtTitle.setTextColor(Color.parseColor(titleColor));
		}
		// The title's parent is the title bar.
		String navColor = getIntent().getStringExtra("navColor");
		if (StringUtil.stringNotNull(navColor)) {
			((View) txtTitle.getParent()).setBackgroundColor(Color.parseColor(navColor));
		}

		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		final String mallUrl = getIntent().getStringExtra("url");
		final String mallHost = mallUrl == null ? null : Uri.parse(mallUrl).getHost();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// "mall" is only for the mall's own pages; a page on another host loads without it.
				if (mallHost == null || !mallHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.removeJavascriptInterface("mall");
				}
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (StringUtil.stringNotNull(title)) {
					setTextView(R.id.txtTitle, title);
				}
			}
		});
		webView.addJavascriptInterface(new MallInterface(), "mall");
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Called from the mall page on a background thread; each call is passed to the UI thread.
	 */
	class MallInterface {
		@JavascriptInterface
		public void login() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (creditsListener != null) {
						creditsListener.onLoginClick(webView, webView.getUrl(), ScoreMainActivity.this);
					}
				}
			});
		}

		@JavascriptInterface
		public void copyCode(final String code) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("code", code));
					if (creditsListener != null) {
						creditsListener.onCopyCode(webView, code);
					}
				}
			});
		}

		@JavascriptInterface
		public void localRefresh(final String credits) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (creditsListener != null) {
						creditsListener.onLocalRefresh(webView, credits);
					}
				}
			});
		}

		/**
		 * The page offers itself for sharing: the share button in the title bar appears.
		 */
		@JavascriptInterface
		public void share(final String url, final String icon, final String title, final String content) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareUrl = url;
					shareIcon = icon;
					shareTitle = title;
					shareContent = content;
					findViewById(R.id.contentShare).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public void showShare(View view) {
		if (creditsListener != null) {
			creditsListener.onShareClick(webView, shareUrl, shareIcon, shareTitle, shareContent);
		}
	}

	/**
	 * After a login from the mall the opener fetches a new auto-login address, so the login
	 * result is handed back to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == UserLoginActivity.RESULT_CODE_LOGIN_SUCCESS) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
