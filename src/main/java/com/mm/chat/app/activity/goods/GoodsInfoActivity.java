/*
 * Shows one goods item fetched by the goodsId intent extra, with its images, a web page or text
 * description, and a paged comment list. onCreate starts DataTask, whose background call fills the
 * shared data map. Its onPostExecute then calls initView, which renders fields from that map and
 * picks the first tab through setTab. Comment pages come from getData into dataList. ping opens a
 * dialog whose OK button runs PingTask to post a comment. doBuy and toUserDefault read the data
 * map, so they only carry loaded values after DataTask has succeeded.
 */
package com.mm.chat.app.activity.goods;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.JavaScriptInterface;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品详细信息
 */
public class GoodsInfoActivity extends BaseActivity {
	/**
	 * Goods fields returned by the server. DataTask clears and refills it, and initView, doBuy and
	 * toUserDefault read it. It stays empty until a load succeeds.
	 */
	Map<String, String> data = new HashMap<String, String>();
	ImageView imgLogo;
	LinearLayout contentImage;
	WebView webView;
	SimpleAdapter adapter = null;
	/**
	 * Backing list shared by the comment adapter and the list view; each map is one comment row,
	 * including the derived createDateStr key.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * loader uses the default product image as its placeholder. loaderUser uses the user head
	 * image and draws the avatars in the header and in every comment row.
	 */
	AsyncLoader loader;
	AsyncLoader loaderUser;
	AutoLoadListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, setup stops here and none of the views, loaders or tasks
		// below are created.
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.goods_info);
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		loaderUser = new AsyncLoader(this, R.drawable.user_head_normal, true);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		this.contentImage = (LinearLayout) findViewById(R.id.contentImage);
		DataTask task = new DataTask();
		// The wait indicator is tied to the task and is hidden again in DataTask.onPostExecute,
		// whatever the outcome.
		showWaitTranslate("正在加载商品信息...", task);
		task.execute();
		this.setTextView(R.id.txtTitle,
				this.getIntent().getStringExtra("goodsName"));
		listView = (AutoLoadListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList,
				R.layout.goods_ping_list_render, new String[] { "userName",
						"createDateStr", "comment" }, new int[] {
						R.id.txtUserName, R.id.txtCreateDate, R.id.txtComment }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The row map is looked up by position to build the avatar URL from userHeadFile,
				// a field that SimpleAdapter does not bind itself.
				Map<String, String> map = dataList.get(position);
				ImageView img = (ImageView) v.findViewById(R.id.imgHead);
				loaderUser
						.displayImage(
								SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ map.get("userHeadFile"), img);
				return v;
			}
		};
		listView.setLoadingText("正在加载评论信息...");
		// Passes this activity along with dataList and the adapter, so loaded comment rows land in
		// the same list the adapter renders.
		listView.init(this, dataList, adapter);
	}

	int tabIndex = 1;

	/**
	 * Switches among three tabs named by the numeric tag on the clicked header: 1 is the web page,
	 * 2 the text and 3 the comments. The second child of every header acts as a selection marker:
	 * all are hidden, then only the clicked header's marker is shown. A tag outside 1 to 3 leaves
	 * all three content views hidden.
	 */
	public void setTab(View v) {
		tabIndex = Integer.parseInt(v.getTag().toString());
		RelativeLayout content1 = (RelativeLayout) findViewById(R.id.contentUrl);
		RelativeLayout content2 = (RelativeLayout) findViewById(R.id.contentText);
		RelativeLayout content3 = (RelativeLayout) findViewById(R.id.contentPing);
		content1.getChildAt(1).setVisibility(View.GONE);
		content2.getChildAt(1).setVisibility(View.GONE);
		content3.getChildAt(1).setVisibility(View.GONE);
		RelativeLayout curContent = (RelativeLayout) v;
		curContent.getChildAt(1).setVisibility(View.VISIBLE);
		findViewById(R.id.webView).setVisibility(View.GONE);
		findViewById(R.id.contentTextView).setVisibility(View.GONE);
		findViewById(R.id.listView).setVisibility(View.GONE);
		if (tabIndex == 1) {
			findViewById(R.id.webView).setVisibility(View.VISIBLE);
		} else if (tabIndex == 2) {
			findViewById(R.id.contentTextView).setVisibility(View.VISIBLE);
		} else if (tabIndex == 3) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
		}
	}

	Dialog dialog;

	/**
	 * txtPing is assigned before the dialog is shown so the OK listener can read it. The dialog
	 * field is cleared on cancel and on submit, so later checks see no open dialog.
	 */
	public void ping(View v) {
		View view = this.getLayoutInflater().inflate(
				R.layout.app_find_list_ping_dialog, null);
		view.findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog = null;
						}
					}
				});
		view.findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = txtPing.getText().toString();
						// Empty or missing text keeps the dialog open and only shows a tip.
						// Otherwise PingTask posts against the goodsId extra and the dialog closes
						// at once, without waiting for the server reply.
						if (!StringUtil.stringNotNull(content)) {
							showTip("请输入评论内容");
						} else {
							PingTask task = new PingTask(GoodsInfoActivity.this
									.getIntent().getStringExtra("goodsId"),
									content);
							showWaitTranslate("正在提交评论...", task);
							task.execute();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								dialog = null;
							}
						}
					}
				});
		txtPing = (EditText) view.findViewById(R.id.txtContent);
		dialog = this.showDialog(view);
	}

	EditText txtPing;

	public void showShare(View v) {
		showTip("分享功能暂时关闭，等待升级后使用");
	}

	public void toUserDefault(View v) {
		Intent it = new Intent(GoodsInfoActivity.this,
				UserDefaultPageActivity.class);
		it.putExtra("id", data.get("userId"));
		startActivity(it);
	}

	/**
	 * Copies every entry of the loaded data map into the intent extras, so GoodsBuyActivity
	 * receives the same keys the server returned. Before DataTask succeeds the map is empty and no
	 * extras are added.
	 */
	public void doBuy(View v) {
		Intent it = new Intent(GoodsInfoActivity.this,
				GoodsBuyActivity.class);
		Set<String> set = data.keySet();
		Iterator<String> it2 = set.iterator();
		while (it2.hasNext()) {
			String key = it2.next();
			String value = data.get(key);
			it.putExtra(key, value);
		}
		startActivity(it);
	}

	/**
	 * Runs on the UI thread after DataTask has filled data. Labels concatenate raw map values, so
	 * a missing key shows as the text null, e.g. a missing price gives "null  金币".
	 */
	private void initView() {
		setTextView(R.id.txtGoodsName, data.get("goodsName"));
		setTextView(R.id.txtPrice, data.get("price") + "  金币");
		setTextView(R.id.txtRemark, data.get("desc"));
		setTextView(R.id.txtRoomName, "来自群：" + data.get("roomName"));
		setTextView(R.id.txtCount, data.get("viewCount") + "次浏览");
		setTextView(R.id.txtUserName, data.get("userName"));
		ImageView img = (ImageView) findViewById(R.id.imgHead);
		loaderUser.displayImage(
				SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
						+ data.get("userHeadFile"), img);
		img.setClickable(true);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(GoodsInfoActivity.this,
						UserDefaultPageActivity.class);
				it.putExtra("id", data.get("userId"));
				startActivity(it);
			}
		});

		loader.displayImage(
				SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
						+ data.get("logo"), imgLogo);
		// images is a comma separated list of file ids. Each id becomes a full width ImageView
		// appended to contentImage in list order, with its height fixed once the bitmap loads.
		String images = data.get("images");
		if (images != null && images.length() > 0) {
			// This gallery loader, built with the one-argument constructor, shadows the loader
			// field of the same name.
			final AsyncLoader loader = new AsyncLoader(this);
			final int screenWidth = ToolUtil.getScreentWidth(this);
			String[] list = images.split(",");
			for (int i = 0; i < list.length; i++) {
				final String fileId = list[i];
				final ImageView img2 = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				img2.setLayoutParams(lp);
				loader.displayImage(
						SysConstant.serverUrl + "fileInfo.do?method=showImage&id="
								+ fileId, img2, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String arg0, View arg1) {
							}

							@Override
							public void onLoadingFailed(String arg0,
									View arg1, FailReason arg2) {
							}

							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap bitmap) {
								// scale the image height to the screen width
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img2
										.getLayoutParams();
								lp.height = getImageheigth(screenWidth, bitmap);
								img2.setLayoutParams(lp);
							}

							@Override
							public void onLoadingCancelled(String arg0,
									View arg1) {

							}
						});
				this.contentImage.addView(img2);
			}
		}

		// With a url, the web tab header is made visible, the page is loaded and tab 1 is
		// selected. Without one, tab 2 (text) is selected and the web tab header keeps its layout
		// visibility.
		if (StringUtil.stringNotNull(data.get("url"))) {
			RelativeLayout contentUrl = (RelativeLayout) findViewById(R.id.contentUrl);
			contentUrl.setVisibility(View.VISIBLE);
			webView = (WebView) findViewById(R.id.webView);
			showWebViewByUrl(data.get("url"));
			setTab(findViewById(R.id.contentUrl));
		} else {
			setTab(findViewById(R.id.contentText));
		}
	}

	/**
	 * Returns the view height that keeps the bitmap's aspect ratio when drawn at screen_width,
	 * truncated by integer division. For example, a 1080 px screen and an 800 x 600 bitmap give
	 * 1080 * 600 / 800 = 810. The scale factor of 1 leaves the width unchanged.
	 */
	public static int getImageheigth(int screen_width, Bitmap bitmap) {
		int mImageScaleWidth = 1;
		int image_width = bitmap.getWidth();
		image_width = image_width * mImageScaleWidth;
		int image_height = bitmap.getHeight();
		int widget_height = (screen_width * image_height) / image_width;
		return widget_height;
	}

	/**
	 * Enables JavaScript and turns off zoom and caching. The JavaScriptInterface is exposed under
	 * the name android only when the starting url begins with SysConstant.serverUrl.
	 */
	public void showWebViewByUrl(String url) {
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView. Navigating to a url outside serverUrl
				// removes the android interface first, and nothing here adds it back for later
				// server pages.
				if (url == null || !url.startsWith(SysConstant.serverUrl)) {
					view.removeJavascriptInterface("android");
				}
				view.loadUrl(url);
				return true;
			}
		});
		if (url != null && url.startsWith(SysConstant.serverUrl)) {
			webView.addJavascriptInterface(new JavaScriptInterface(this, webView),
					"android");
		}
		webView.loadUrl(url);
	}

	/**
	 * Fetches goods info in the background and returns either the marker success or a message to
	 * show; onPostExecute branches on that string.
	 */
	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> getParam = new HashMap<String, String>();
				getParam.put("goodsId", getIntent()
						.getStringExtra("goodsId"));
				String str = HttpUtil.doPost(GoodsInfoActivity.this,
						"goods.do?method=getInfo", getParam);
				ActionResult result = ToolUtil.parseResult(str);
				if (result.isSuccess()) {
					// Clearing first replaces the map rather than merging into it, so keys from an
					// earlier load do not linger.
					data.clear();
					data.putAll(result.getMapList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取商品信息失败";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				initView();
			} else {
				showTip(result);
			}
		}

	}

	@Override
	public List getData(int type) {
		try {
			Map<String, String> getParam = new HashMap<String, String>();
			getParam.put("goodsId", getIntent()
					.getStringExtra("goodsId"));
			getParam.put("rows", "10");
			getParam.put("page", type + "");
			String str = HttpUtil
					.doPost(this, "userPing.do?method=findByGoods", getParam);
			ActionResult ar = ToolUtil.parseResultForPage(str);
			if (type == 1) {
				this.listView.setTotal(ar.getTotal());
			}
			List<Map<String, String>> list = ar.getResultList();
			if (list != null && list.size() > 0) {
				for (Map<String, String> m : list) {
					String time = m.get("createDate");
					m.put("createDateStr",
							ToolUtil.timeToStr(time, "yyyy-MM-dd HH:mm:ss"));
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts one comment with refId set to the goods id. On success it only shows a tip and does
	 * not reload the comment list.
	 */
	class PingTask extends AsyncTask {
		String refId = "";
		String comment = "";

		public PingTask(String refId, String comment) {
			super();
			this.refId = refId;
			this.comment = comment;
		}

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> getParam = new HashMap<String, String>();
				getParam.put("refId", refId);
				getParam.put("comment", comment);
				String str = HttpUtil.doPost(GoodsInfoActivity.this,
						"userPing.do?method=saveGoods", getParam);
				ActionResult result = ToolUtil.parseResult(str);
				if (result.isSuccess()) {
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "操作失败";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("评论成功");
			} else {
				showTip(result);
			}
		}

	}
}
