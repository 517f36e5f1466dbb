// Stand-in for ShareSDK's OnekeyShare (a share service, not rebuilt here): keeps what is to be
// shared; show asks in a dialog ("分享" / "取消") and reports the share done, failed (nothing to
// link to: no url) or cancelled to the callback, on the main thread.
package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

	private boolean ssoDisabled;
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private String site;
	private String siteUrl;
	private PlatformActionListener callback;

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/** Shows the share dialog on the main thread; the answer goes to the callback (action 9 = share). */
	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle("分享")
						.setMessage(title + "\n" + (url == null ? "" : url))
						.setPositiveButton("分享", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback == null) {
									return;
								}
								if (url == null || url.isEmpty()) {
									callback.onError(null, 9, new IllegalArgumentException("no url to share"));
								} else {
									callback.onComplete(null, 9, new HashMap<String, Object>());
								}
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (callback != null) {
									callback.onCancel(null, 9);
								}
							}
						})
						.show();
			}
		});
	}
}
