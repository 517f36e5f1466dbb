/*
 * Bridges pages shown in a WebView to native screens. Once registered under the name "android",
 * each @JavascriptInterface method can be called from page script, and most just start an activity
 * with the given id as an extra. toUrl loads a new page in the same WebView on the UI thread
 * through showWebViewByUrl. That method registers a fresh bridge only when the URL starts with
 * SysConstant.serverUrl and removes it otherwise. It also installs a WebViewClient that keeps link
 * navigation in this WebView and drops the bridge for links outside that prefix.
 */
package com.mm.chat.app.util;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.msg.AddMessageActivity;
import com.mm.chat.app.activity.msg.MessageInfoActivity;
import com.mm.chat.app.activity.msg.MessageListActivity;
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.activity.sys.AboutActivity;
import com.mm.chat.app.activity.sys.FeedBackActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.util.WebViewActivity;

//用于js方法和java交互
public final class JavaScriptInterface {
	BaseActivity baseActivity;
	WebView webView;
	public JavaScriptInterface(BaseActivity baseActivity,WebView webView) {
		super();
		this.baseActivity = baseActivity;
		this.webView=webView;
	}
	@JavascriptInterface 
	public String downLoadApk(String name,String downloadUrl){
		baseActivity.showTip("开始下载："+name);
		return "success";
	}
	@JavascriptInterface 
	public void toUserInfo(String id,String phone){
		Intent intent = new Intent(baseActivity, UserDefaultPageActivity.class);
		intent.putExtra("id", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface 
	public void toGoodsInfo(String id){
		Intent intent = new Intent(baseActivity, GoodsInfoNewActivity.class);
		intent.putExtra("goodsId", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface 
	public void toShopInfo(String id){
		Intent intent = new Intent(baseActivity, ShopInfoActivity.class);
		intent.putExtra("shopId", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toRoomInfo(String id){
		Intent intent = new Intent(baseActivity, RoomInfoActivity.class);
		intent.putExtra("roomId", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toShareAPP(){
		Intent intent = new Intent(baseActivity, AboutActivity.class);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toShareOrg(String content,String img){
		// content is passed as both of the first two arguments, and this three-argument showShare
		// call carries no page URL.
		baseActivity.showShare(content,content, img);
	}
	@JavascriptInterface
	public void toFeedBack(){
		Intent intent = new Intent(baseActivity, FeedBackActivity.class);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toMessageInfo(String id){
		Intent intent = new Intent(baseActivity, MessageInfoActivity.class);
		intent.putExtra("id", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toAddMessage(){
		Intent intent = new Intent(baseActivity, AddMessageActivity.class);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toMessageList(String id){
		Intent intent = new Intent(baseActivity, MessageListActivity.class);
		intent.putExtra("msgTypeId", id);
		baseActivity.startActivity(intent);
	}
	@JavascriptInterface
	public void toUrl(final String url){
		// 桥方法在 JavaBridge 线程上调用，WebView 只能在主线程上用
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWebViewByUrl(url);
			}
		});
	}
	@JavascriptInterface
	public void toUrlBlank(String url){
		// Opens a separate WebViewActivity instead of reusing this WebView, so the server-prefix
		// check in showWebViewByUrl is not applied here.
		Intent intent = new Intent(baseActivity, WebViewActivity.class);
		intent.putExtra("url", url);
		baseActivity.startActivity(intent);
	}
	
	//根据URL来显示网页的内容
	 public void showWebViewByUrl(String url) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(false);// 设置不能缩放
			webSettings.setBuiltInZoomControls(false);// 设置不能缩放
			// 设置编码格式
			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Removal happens before loading, so a link outside the server prefix opens
					// without the "android" bridge, while links inside the prefix leave the
					// current registration unchanged.
					if (url == null || !url.startsWith(SysConstant.serverUrl)) {
						view.removeJavascriptInterface("android");
					}
					view.loadUrl(url);
					// 当打开新链接时，使用当前的 WebView，不会使用系统其他浏览器
					return true;
				}
			});
			//添加js方法 只供本站网页调用
			if (url != null && url.startsWith(SysConstant.serverUrl)) {
				// Each call registers a new instance bound to the same activity and WebView,
				// replacing any earlier object registered under "android".
				webView.addJavascriptInterface(new JavaScriptInterface(baseActivity,webView), "android"); 
			} else {
				// A URL made of serverUrl followed by a path keeps the bridge; any other URL, or
				// null, removes it before loading.
				webView.removeJavascriptInterface("android");
			}
			// 加载需要显示的网页
			webView.loadUrl(url);
	 }
}
