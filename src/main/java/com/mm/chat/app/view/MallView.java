package com.mm.chat.app.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mm.chat.app.activity.common.listener.AlerWebViewClient;
import com.mm.chat.app.activity.common.listener.NewsWebViewClient;
import com.mm.chat.app.activity.user.score.ScoreMainActivity;

/**
 * 金币商城页：在给定的页面容器里打开商城网址。
 * The container is used directly when it is a WebView; otherwise a WebView is added to it. As in
 * ScoreMainActivity, the mall page reaches the app through the JavaScript object "mall" (login,
 * copyCode, localRefresh, share), and each call is passed on the UI thread to the CreditsListener.
 */
public class MallView {

	Activity activity;
	View view;
	WebView webView;

	public MallView(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init(String url, final ScoreMainActivity.CreditsListener listener) {
		if (view instanceof WebView) {
			webView = (WebView) view;
		} else {
			webView = new WebView(activity);
			((ViewGroup) view).removeAllViews();
			((ViewGroup) view).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		final String mallHost = url == null ? null : Uri.parse(url).getHost();
		webView.setWebViewClient(new NewsWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// "mall" is only for the mall's own pages; a page on another host loads without it.
				if (mallHost == null || !mallHost.equalsIgnoreCase(Uri.parse(link).getHost())) {
					view.removeJavascriptInterface("mall");
				}
				return super.shouldOverrideUrlLoading(view, link);
			}
		});
		webView.setWebChromeClient(new AlerWebViewClient(activity));
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void login() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onLoginClick(webView, webView.getUrl(), activity);
					}
				});
			}

			@JavascriptInterface
			public void copyCode(final String code) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setPrimaryClip(ClipData.newPlainText("code", code));
						listener.onCopyCode(webView, code);
					}
				});
			}

			@JavascriptInterface
			public void localRefresh(final String credits) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onLocalRefresh(webView, credits);
					}
				});
			}

			@JavascriptInterface
			public void share(final String shareUrl, final String thumbnail, final String title, final String subTitle) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onShareClick(webView, shareUrl, thumbnail, title, subTitle);
					}
				});
			}
		}, "mall");
		webView.loadUrl(url);
	}
}
