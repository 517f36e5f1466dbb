/*
 * Shows a web page from the url extra, or hands off to the coin-mall redirect task when the title
 * mentions coins. Otherwise CheckUrlTask runs behind a wait dialog, and on success
 * showWebViewByUrl configures the WebView. That setup keeps links on the same host inside the
 * WebView, opens other hosts in an external viewer and exposes a JavaScriptInterface as "App". A
 * share bar is shown when the share extra is true.
 */
package com.mm.chat.app.activity.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.RedirectScoreMallTask;
import com.mm.chat.app.util.JavaScriptInterface;
import com.mm.chat.app.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint({"JavascriptInterface", "NewApi"})
public class WebViewActivity extends BaseActivity{
	WebView webView;
	boolean share=false;
	String shareTitle;
	String shareThumb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.public_web_view);
		share=this.getIntent().getBooleanExtra("share", false);
		shareThumb=this.getIntent().getStringExtra("shareThumb");
		shareTitle=this.getIntent().getStringExtra("shareTitle");
		if(share){
			this.findViewById(R.id.contentShare).setVisibility(View.VISIBLE);
		}
		
		String title=this.getIntent().getStringExtra("title");
		if(StringUtil.stringNotNull(title)){
			setTextView(R.id.txtTitle, title);
		}

		if(title!=null&&title.contains("金币")){
			RedirectScoreMallTask task=new RedirectScoreMallTask(this,this.getIntent().getStringExtra("url"));
			this.showWaitTranslate("正在跳转到金币商城...", task);
			task.execute();
		}
		else{
			// webView is looked up only on this path; the redirect path leaves it null.
			webView=(WebView) this.findViewById(R.id.webView);
			CheckUrlTask task=new CheckUrlTask();
			this.showWaitTranslate("正在检测地址...", task);
			task.execute();
		}
	}
	
	public void showShare(View view){
		// Without a thumbnail the three-argument share is used; in both forms the title also
		// serves as the share text.
		if(!StringUtil.stringNotNull(shareThumb)){
			super.showShare(shareTitle, shareTitle,this.getIntent().getStringExtra("url"));
		}
		else{
			super.showShare(shareTitle, shareTitle,shareThumb,this.getIntent().getStringExtra("url"));
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful login retries the coin-mall redirect with the same url; any other result
		// closes this screen.
		if(resultCode==UserLoginActivity.RESULT_CODE_LOGIN_SUCCESS){
			RedirectScoreMallTask task=new RedirectScoreMallTask(this,this.getIntent().getStringExtra("url"));
			this.showWaitTranslate("正在跳转到金币商城...", task);
			task.execute();
		}
		else{
			finish();
		}
	}
	
	public void showWebViewByUrl(String baseurl){
	    WebSettings settings = webView.getSettings(); 
	    settings.setJavaScriptEnabled(true); // 网页支持javascript
	    settings.setLoadWithOverviewMode(true);//按概览模式加载页面
	    settings.setSupportZoom(false);//不支持缩放
	    settings.setBuiltInZoomControls(false);//不使用内置缩放控件
	    settings.setDefaultTextEncodingName("utf-8");//设置网页的编码
	    // LOAD_NO_CACHE makes each load fetch from the network rather than from the cache.
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存
	  
	    
	    // Host of the first page; link hosts are compared against it case-insensitively, so a link
	    // to A.B stays inside when the base host is a.b. A null base url gives a null host, so
	    // every link goes to the external viewer.
	    final String baseHost = baseurl == null ? null : Uri.parse(baseurl).getHost();
	    webView.setWebViewClient(new WebViewClient() {
	          public boolean shouldOverrideUrlLoading(WebView view, String url) {
	              String host = Uri.parse(url).getHost();
	              if (host != null && host.equalsIgnoreCase(baseHost)) {
	                  view.loadUrl(url);
	              } else {
	                  try {
	                      WebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                  } catch (Exception e) {
	                  }
	              }
	              // Returning true tells the WebView the navigation was handled here, so it does
	              // not load the url itself; failures to start an external viewer are ignored.
	              return true;
	          }
	          
	         @Override 
	    	 public void onPageFinished(WebView view, String url) {
	    		 super.onPageFinished(view, url);
	         }
	       });
	    webView.addJavascriptInterface(new JavaScriptInterface(this,webView), "App");
	    webView.loadUrl(baseurl);
	}
	
	// Makes up to five connection attempts to url. It returns the final URL string of the first
	// response with code 200, after any redirects the connection followed. It returns null after
	// five non-200 responses or errors, or at once for a null or empty url.
	private synchronized String isConnect(String url){
    	int counts = 0;
    	String succ=null;
    	if (url == null || url.length() <= 0) {
			return null;
		}
		while (counts < 5) {
			try { 
				URL urlStr = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) urlStr.openConnection();
				int state = connection.getResponseCode();
				if (state == 200) {
					succ=connection.getURL().toString();
					break;
				}
				counts++;
			} catch (Exception ex) {
				counts++;
				continue;
			}
		}
    	return succ;
	}
	 
	class CheckUrlTask extends AsyncTask{
		@Override
		public String doInBackground(String[] args) {
			return "success";	
		}
		
		@Override
		protected void onPostExecute(String result){
			WebViewActivity.this.hideWait();
			
			if(result.equals("success")){
				WebViewActivity.this.showWebViewByUrl(WebViewActivity.this.getIntent().getStringExtra("url"));
			}
			else{
				WebViewActivity.this.findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
				WebViewActivity.this.webView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void finish(View view){
		super.finish();
	}
	
}
