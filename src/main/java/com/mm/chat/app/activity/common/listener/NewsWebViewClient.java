/*
 * Every link the page follows is loaded by the same view, and returning true stops the default
 * handling.
 */
package com.mm.chat.app.activity.common.listener;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页里点击的链接在当前 WebView 中打开，不跳到外部浏览器。
 */
public class NewsWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
