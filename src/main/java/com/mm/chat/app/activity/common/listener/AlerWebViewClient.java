/*
 * Replaces the WebView's built-in alert box with an AlertDialog titled 提示 and one 确定 button;
 * setCancelable(false) leaves that button as the only way to close it.
 */
package com.mm.chat.app.activity.common.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 网页里的 alert() 用对话框显示。
 */
public class AlerWebViewClient extends WebChromeClient {

	private Context context;

	public AlerWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The page waits in alert() until the button confirms the result.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
		// True tells the WebView that the alert is handled here, so it shows no dialog of its own.
		return true;
	}
}
