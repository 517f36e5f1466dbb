/*
 * Shows one product's detail page. onCreate starts DataTask, which posts to addViewCount and then
 * getInfo and fills the shared data map. On success, initView renders that map and starts
 * LoadPingTask, which fills ping for initPing to show the latest review. The click handlers
 * (share, shop, user page, red packet, review list, buy) all read data, so they need DataTask to
 * have succeeded first. doBuy runs GetBuyOptionTask, which either opens GoodsBuyPopView with the
 * fetched options or goes straight to GoodsBuyActivity with a count of one. A side thread waits
 * about nine seconds and then makes handler store "10" under "timeKey".
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseMoneyActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.Mapping;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.GoodsBuyPopView;
import com.mm.chat.app.view.ScrollerImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodsInfoNewActivity extends BaseActivity{
	
	/**
	 * loader has the default_image_01 placeholder and serves the seller head, the shop logo and
	 * the review head. loaderBanner has its own banner placeholder. loaderImage, built with only
	 * the context, loads the detail images.
	 */
	AsyncLoader loader;
	AsyncLoader loaderBanner;
	AsyncLoader loaderImage;
	
	/**
	 * Receives one inflated view per banner id in initView; flipping is already switched on in
	 * onCreate before any child is added.
	 */
	ScrollerImageView scrollLayout;
	
	/**
	 * Holds the getInfo result as strings. It stays empty until DataTask succeeds, and every
	 * reader calls get on it directly.
	 */
	Map<String, String> data = new HashMap<String, String>();
	
	/**
	 * Its children act as star icons; initView shows as many of them as the shopStar value.
	 */
	LinearLayout contentStar;
	
	/**
	 * Receives one full-width ImageView per id in the images field.
	 */
	LinearLayout contentImage;
	
	/**
	 * Receives one key/value row per extList entry, and is hidden when that list is empty.
	 */
	LinearLayout contentText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The loaders and views must be set up before the task runs, because initView uses them
		// once the task finishes.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_info_new);
		
		loaderImage = new AsyncLoader(this);
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		
		contentImage = (LinearLayout)findViewById(R.id.contentImage);
		contentText = (LinearLayout)findViewById(R.id.contentText);
		
		loaderBanner = new AsyncLoader(this, R.drawable.default_banner_03, false);

		scrollLayout = (ScrollerImageView)findViewById(R.id.ScrollLayout);
		scrollLayout.setFlipFlag(true);
		scrollLayout.startFlipping();
		DataTask task = new DataTask();
		// The wait view is tied to the task and is hidden in DataTask.onPostExecute whatever the
		// result.
		showWaitTranslate("正在加载商品信息...", task);
		task.execute();
		
		new Thread(){
			public void run() {
				
				int i = 0;
				
				// i takes the values 1 through 9 before ++i reaches 10, so there are nine
				// one-second sleeps; an interrupted sleep is ignored and the loop continues.
				while(++i < 10){
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						
					}
					
				}
				
				// handler was created with the activity, so handleMessage runs on that thread's
				// looper, not on this worker thread.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	public void showShare(View view){
		// Needs the images and logo fields to be present, since split is called on them directly.
		String[] images = data.get("images").split(",");
		
		String[] shareImages = new String[images.length];
		
		for(int i = 0;i < shareImages.length;i++){
			shareImages[i] = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+images[i];
		}
		
		// Uses only the first id of the comma-separated logo field as the share image, for example
		// "12,34" gives id 12.
		showShare(data.get("goodsName"), data.get("desc"), SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("logo").split(",")[0], data.get("shareUrl"));
	}
	
	/**
	 * Runs on the UI thread only after DataTask reports success, so every data field read here
	 * comes from getInfo.
	 */
	private void initView(){
		
		contentStar = (LinearLayout)findViewById(R.id.contentStar);
		
		setTextView(R.id.txtGoodsName, data.get("goodsName"));
		setTextView(R.id.txtViewCount, data.get("viewCount"));
		setTextView(R.id.txtGoodsPrice, data.get("price"));
		setTextView(R.id.txtShopName, data.get("shopName"));
		setTextView(R.id.txtShopUserName, data.get("userName"));
		
		ImageView imgHead = (ImageView)findViewById(R.id.imgHead);
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("userHeadFile"), imgHead);
		
		TextView txtType = (TextView)findViewById(R.id.txtUserType);
		try{
			// A positive shopId marks a shop seller, for example "12". "0", a missing value or a
			// non-number (the parse throws) all fall into the personal style.
			if(Integer.parseInt(data.get("shopId")) > 0){
				txtType.setText("商家");
				txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_normal));
				txtType.setTextColor(getResources().getColor(R.color.white));
			}else{
				txtType.setText("个人");
				txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
				txtType.setTextColor(getResources().getColor(R.color.gray_text));
			}
		}catch(Exception e){
			txtType.setText("个人");
			txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
			txtType.setTextColor(getResources().getColor(R.color.gray_text));
		}
		
		contentStar = (LinearLayout)findViewById(R.id.contentStar);
		
		// All stars are hidden first, so only the first shopStar children end up visible; a value
		// of 3 shows children 0 to 2.
		for(int i = 0;i < contentStar.getChildCount();i++){
			contentStar.getChildAt(i).setVisibility(View.GONE);
		}
		try{
			// If shopStar is missing or not a number, the exception is swallowed and no star is
			// shown. If it is larger than the child count, getChildAt returns null, which throws
			// and stops the loop after the stars already shown.
			int star = Integer.parseInt(data.get("shopStar"));
			for(int i = 0;i < star;i++){
				contentStar.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			
		}
		
		ImageView imgShopLogo = (ImageView)findViewById(R.id.imgShopLogo);
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("shopLogo"), imgShopLogo);
		
		findViewById(R.id.contentShop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsInfoNewActivity.this, ShopInfoActivity.class);
				intent.putExtra("shopId", data.get("shopId"));
				startActivity(intent);
			}
		});
		
		TextView txtOldPrice = (TextView)findViewById(R.id.txtGoodsOldPrice);
		txtOldPrice.setText("原价："+data.get("oldPrice"));
		//添加删除线标记
		txtOldPrice.getPaint().setFlags(txtOldPrice.getPaint().getFlags() | Paint. STRIKE_THRU_TEXT_FLAG);
		
		//地址
		setTextView(R.id.txtArea, data.get("provinceName")+data.get("cityName")+data.get("disName"));
		
		// sendType is searched as a substring for each delivery code, so one value can switch on
		// several sections; it must be non-null.
		if(data.get("sendType").contains("SJPS")){
			int sendTypeFee = 0;
			try{
				sendTypeFee = Integer.parseInt(data.get("sendTypeFee"));
			}catch(Exception e){
				
			}
			// A fee of "8" shows "8元配送"; a missing or non-numeric fee stays 0 and shows as free.
			if(sendTypeFee > 0){
				setTextView(R.id.txtSendTypeSJPS, sendTypeFee+"元配送");	
			}else{
				setTextView(R.id.txtSendTypeSJPS, "免费");
			}
			
		}
		
		//快递配送
		if(data.get("sendType").contains("KDPS")){
			int sendTypePost = 0;
			try{
				sendTypePost = Integer.parseInt(data.get("sendTypePost"));
			}catch(Exception e){
				
			}
			
			// Any positive postage shows that shipping is not free; zero or an unparsable value
			// shows free shipping.
			if(sendTypePost > 0){
				setTextView(R.id.txtSendTypeKDPS, "不包邮");
			}else{
				setTextView(R.id.txtSendTypeKDPS, "包邮");
			}
		}
		
		//配送员专送
		if(data.get("sendType").contains("PSYPS")){
			setTextView(R.id.txtSendTypePSY, "配送员专送");	
		}else{
			setTextView(R.id.txtSendTypePSY, "不支持配送员专送");
		}
		
		// Each guarantee flag equal to "1" adds its label in a fixed order.
		List<String> podList = new ArrayList<String>();
		
		if(StringUtil.stringNotNull(data.get("podZpbz")) && data.get("podZpbz").equals("1")){
			podList.add("正品保证");
		}
		if(StringUtil.stringNotNull(data.get("podAsfh")) && data.get("podAsfh").equals("1")){
			podList.add("24小时发货");
		}
		if(StringUtil.stringNotNull(data.get("podCjzx")) && data.get("podCjzx").equals("1")){
			podList.add("厂家直销");
		}
		if(StringUtil.stringNotNull(data.get("podQtth")) && data.get("podQtth").equals("1")){
			podList.add("七天退换货");
		}
		//商品保障
		if(podList != null && podList.size() > 0){
			LinearLayout contentPod = (LinearLayout)findViewById(R.id.contentPod);
			
			// Only three label slots are reset here. The loop breaks after index 2, so at most
			// three labels appear: with all four flags set, the seven-day return label is dropped.
			contentPod.getChildAt(0).setVisibility(View.GONE);
			contentPod.getChildAt(1).setVisibility(View.GONE);
			contentPod.getChildAt(2).setVisibility(View.GONE);
			
			for(int i = 0;i < podList.size();i++){
				contentPod.getChildAt(i).setVisibility(View.VISIBLE);
				// This overload looks up txtPod inside the given child, so each slot gets its own
				// text.
				setTextView(R.id.txtPod, podList.get(i), contentPod.getChildAt(i));
				if(i == 2){
					break;
				}
			}
		}else{
			findViewById(R.id.contentPod).setVisibility(View.GONE);
		}
		
		// Both counts default to 0 when missing or not numeric, which hides their rows below.
		int podJbdkCount = 0;
		int podHpsjbCount = 0;
		
		try{
			podHpsjbCount = Integer.parseInt(data.get("podHpsjbCount"));
		}catch(Exception e){
			
		}
		try{
			podJbdkCount = Integer.parseInt(data.get("podJbdkCount"));
		}catch(Exception e){
			
		}
		
		View contentPodJbdk = findViewById(R.id.contentPodJbdk);
		View contentPodHpsjb = findViewById(R.id.contentPodHpsjb);
		
		if(podJbdkCount > 0){
			contentPodJbdk.setVisibility(View.VISIBLE);
			// For example, podJbdkCount "50" shows "最多可用金币50 EP".
			setTextView(R.id.txtPodJbdk, "最多可用金币"+podJbdkCount+" EP", contentPodJbdk);
		}else{
			contentPodJbdk.setVisibility(View.GONE);
		}
		
		if(podHpsjbCount > 0){
			contentPodHpsjb.setVisibility(View.VISIBLE);
			setTextView(R.id.txtPodHpsjb, "好评后赠送"+podHpsjbCount+" EP", contentPodHpsjb);
		}else{
			contentPodHpsjb.setVisibility(View.GONE);
		}
		
		if(StringUtil.stringNotNull(data.get("banner"))){
			// Each comma-separated banner id gets its own inflated view. The right margin is
			// zeroed and the image is stretched with FIT_XY before the view is added to the
			// scroller.
			String[] banners = data.get("banner").split(",");
			for(int i = 0;i < banners.length;i++){
				View view = getLayoutInflater().inflate(R.layout.public_image_view, null);
				ImageView img = (ImageView)view.findViewById(R.id.imageView);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)img.getLayoutParams();
				params.rightMargin = 0;
				img.setLayoutParams(params);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				// The banner URL has no scale parameter, unlike the head and logo URLs. The
				// listener only prints failures and cancellations to standard output.
				loaderBanner.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&id="+banners[i], img, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						System.out.println(failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						System.out.println(view);
					}
				});
				scrollLayout.addView(view);
			}
		}
		
		// extList is a JSON list of maps, and each map supplies a "key" and a "value" for one row.
		List<Map<String, String>> extList = ToolUtil.jsonToList(data.get("extList"));
		
		if(extList != null && extList.size() > 0){
			contentText.setVisibility(View.VISIBLE);
			
			for(int i = 0;i < extList.size();i++){
				Map<String, String> m = extList.get(i);
				View item = getLayoutInflater().inflate(R.layout.goods_info_new_text_item, null);
				setTextView(R.id.txtKey, m.get("key"), item);
				setTextView(R.id.txtValue, m.get("value"), item);
				
				// The divider is hidden only on the last row; with three rows, only the first two
				// show it.
				if(i == extList.size() - 1){
					item.findViewById(R.id.split).setVisibility(View.GONE);
				}else{
					item.findViewById(R.id.split).setVisibility(View.VISIBLE);
				}
				
				contentText.addView(item);
			}
		}else{
			contentText.setVisibility(View.GONE);
		}
		
		
		String images = data.get("images");
		if(images != null && images.length() > 0){
			// The screen width is captured as final so each load callback can size its image to
			// it.
			final int screenWidth = ToolUtil.getScreentWidth(this);
			String[] imgList = images.split(",");
			for(int i = 0;i < imgList.length;i++){
				// Each image starts as MATCH_PARENT by WRAP_CONTENT; its height is fixed once the
				// bitmap arrives.
				final ImageView img = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				img.setLayoutParams(params);
				loaderImage.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&id="+imgList[i], img, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bm) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)img.getLayoutParams();
						// Sets the height so the bitmap keeps its aspect ratio at full screen
						// width.
						params.height = getImageheigth(screenWidth, bm);
						img.setLayoutParams(params);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				contentImage.addView(img);
			}
		}
		
		// The review block stays hidden unless LoadPingTask succeeds and initPing finds a
		// non-empty result.
		findViewById(R.id.contentPing).setVisibility(View.GONE);
		new LoadPingTask().execute();
	}
	
	/**
	 * Does nothing when ping is empty, so the block hidden in initView stays hidden.
	 */
	private void initPing(){
		if(ping != null && ping.size() > 0){
			findViewById(R.id.contentPing).setVisibility(View.VISIBLE);
			setTextView(R.id.txtPingCount, "宝贝评价（"+ping.get("pingCount")+"）");
			ImageView imgUserHead = (ImageView)findViewById(R.id.imgUserHead);
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+ping.get("userHeadFile"), imgUserHead);
			setTextView(R.id.txtUserName, ping.get("userName"));
			// createDate goes through ToolUtil.timeToStr with the given pattern before it is
			// shown.
			setTextView(R.id.txtPingCreateDate, ToolUtil.timeToStr(ping.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
			setTextView(R.id.txtComment, ping.get("comment"));
		}
	}
	
	/**
	 * Opens the seller's page with the userId field as the "id" extra.
	 */
	public void toUserDefault(View view){
		Intent intent = new Intent(this, UserDefaultPageActivity.class);
		intent.putExtra("id", data.get("userId"));
		startActivity(intent);
	}
	
	/**
	 * Offers two choices: a cash red packet at index 0 and a coin red packet at index 1.
	 */
	public void releaseGoodsRedPacket(View view){
		List<Map<String, String>> selectList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", "发现金红包");
		
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("key", "发金币红包");
		
		selectList.add(map);
		selectList.add(map2);
		
		showSelectDialog("", "key", selectList, "", true, new OnSelectListener() {
			// i is the index in selectList. Both branches pass the same extras, including the
			// first logo id, and differ only in the target activity.
			public void itemClick(int i, String s) {
				if(i == 0){
					Intent intent = new Intent(GoodsInfoNewActivity.this, RedPacketReleaseMoneyActivity.class);
					intent.putExtra("goodsId", data.get("id"));
					intent.putExtra("goodsName", data.get("goodsName"));
					intent.putExtra("goodsLogo", data.get("logo").split(",")[0]);
					intent.putExtra("packetType", "problem");
					intent.putExtra("packetTypeDesc", "这个商品好不好，附近有人可以帮我解答下吗？");
					startActivity(intent);
				}else{
					Intent intent = new Intent(GoodsInfoNewActivity.this, RedPacketReleaseActivity.class);
					intent.putExtra("goodsId", data.get("id"));
					intent.putExtra("goodsName", data.get("goodsName"));
					intent.putExtra("goodsLogo", data.get("logo").split(",")[0]);
					intent.putExtra("packetType", "problem");
					intent.putExtra("packetTypeDesc", "这个商品好不好，附近有人可以帮我解答下吗？");
					startActivity(intent);
				}
			};
		});
	}
	
	/**
	 * Passes the product id from data, not from the intent, so it depends on DataTask having
	 * succeeded.
	 */
	public void toGoodsPingList(View view){
		Intent intent = new Intent(this, GoodsPingListActivity.class);
		intent.putExtra("goodsId", data.get("id"));
		startActivity(intent);
	}
	
	/**
	 * Computes the height as screen_width * image_height / image_width with integer division. For
	 * example, width 1080 and a 600x400 bitmap give 1080*400/600 = 720. A zero-width bitmap throws
	 * ArithmeticException.
	 */
	public static int getImageheigth(int screen_width, Bitmap bitmap) {
		int image_width = bitmap.getWidth();
		int image_height = bitmap.getHeight();
		// *******图片的实际高度
		int widget_height = (screen_width * image_height) / image_width;
		return widget_height;
	}
	
	/**
	 * These three fields are replaced by GetBuyOptionTask and then passed to GoodsBuyPopView; they
	 * stay empty or null until that task succeeds.
	 */
	String[] buyOptionArr = null;
	List<Map<String, String>> buyOptionList = new ArrayList<Map<String, String>>();
	Map<String, Mapping> buyOptionMapping = new HashMap<String, Mapping>();
	
	/**
	 * Fetches the buy options again on each tap; what happens next depends on what the task
	 * returns.
	 */
	public void doBuy(View view){
		GetBuyOptionTask task = new GetBuyOptionTask();
		showWaitTranslate("正在获取购买选项...", task);
		task.execute();
	}
	
	/**
	 * doInBackground runs off the UI thread and returns "success" or a message text that
	 * onPostExecute shows.
	 */
	class DataTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			String ret = "";
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("goodsId", getIntent().getStringExtra("goodsId"));
				
				// The result of the view-count post is ignored; only the getInfo reply decides the
				// outcome.
				HttpUtil.doPost(GoodsInfoNewActivity.this, "goods.do?method=addViewCount", map);
				
				String json = HttpUtil.doPost(GoodsInfoNewActivity.this, "goods.do?method=getInfo", map);
				
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// Clears the map and fills it again instead of replacing the field, so every
					// reference to data sees the new contents.
					data.clear();
					data.putAll(result.getMapList());
					ret = "success";
				}else{
					ret = result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any exception, including a failed parse, becomes this fixed message instead of
				// crashing the task.
				ret = "获取商品信息失败";
			}
			return ret;
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Only the exact string "success" leads to rendering; anything else is shown as a tip.
			if(result.equals("success")){
				initView();
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * Loads the latest review for the same goodsId into ping.
	 */
	class LoadPingTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			String ret = "";
			
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("goodsId", getIntent().getStringExtra("goodsId"));
				
				String json = HttpUtil.doPost(GoodsInfoNewActivity.this, "userPing.do?method=getLastByGoodsId", map);
				
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// Like data, ping is cleared and refilled in place.
					ping.clear();
					ping.putAll(result.getMapList());
					ret = "success";
				}else{
					ret = result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				ret = "获取商品信息失败";
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// A failed review load shows nothing, so the page keeps working without the review
			// block.
			if(result.equals("success")){
				initPing();
			}
		}
	}
	Map<String, String> ping = new HashMap<String, String>();
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Stores "10" under "timeKey" through DataUtil when the nine-second thread sends its
			// message.
			DataUtil.putString(GoodsInfoNewActivity.this, "timeKey", "10");
		};
	};
	
	/**
	 * Turns the buy-option reply into the three buyOption fields, or returns "no_data" when the
	 * product has no options.
	 */
	class GetBuyOptionTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			String ret = "";
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("goodsId", getIntent().getStringExtra("goodsId"));
				
				String json = HttpUtil.doPost(GoodsInfoNewActivity.this, "goods.do?method=getBuyOptionInfoForIndex", map);
				
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					
					// A successful reply whose message is "noBuyOption" is treated as having no
					// options, not as an error.
					if(result.getMessage().equals("noBuyOption")){
						ret = "no_data";
					}else{
						GoodsInfoNewActivity.this.buyOptionArr = result.getMapList().get("buyOptionArr").split(",");
						
						GoodsInfoNewActivity.this.buyOptionList = ToolUtil.jsonToList(result.getMapList().get("buyOptionList"));
						
						Map<String, String> mapping = ToolUtil.jsonToMap(result.getMapList().get("mapping"));
						
						Map<String, Mapping> tempMapping = new HashMap<String, Mapping>();
						
						Iterator<String> it = mapping.keySet().iterator();
						
						while(it.hasNext()){
							String key = it.next();
							String value = mapping.get(key);
							
							// Each mapping value is split on commas; for example, "3,5" becomes a
							// Mapping built from {"3","5"}.
							tempMapping.put(key, new Mapping(value.split(",")));
						}
						
						// The map is built in a local variable and assigned only when complete, so
						// a parse failure leaves the previous mapping in place.
						GoodsInfoNewActivity.this.buyOptionMapping = tempMapping;
						
						ret = "success";
					}
					
				}else{
					ret = result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				ret = "获取购买选项失败";
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				// The pop view gets the product data and the options, and its onSelect callback
				// opens the order page.
				GoodsBuyPopView takePhotoPopWin = new GoodsBuyPopView(GoodsInfoNewActivity.this, data, buyOptionArr, buyOptionList, buyOptionMapping, new GoodsBuyPopView.OnSelectListener() {
					
					@Override
					public void onSelect(Double price, Double totalPrice, String count,
							String idList, String idListStr) {
						Intent intent = new Intent(GoodsInfoNewActivity.this, GoodsBuyActivity.class);
						// Copies every data entry into the intent first, so the puts below replace
						// same-named keys such as price.
						Iterator<String> it = data.keySet().iterator();
						
						while(it.hasNext()){
							String key = it.next();
							String value = data.get(key);
							
							intent.putExtra(key, value);
						}
						intent.putExtra("buyCount", count);
						intent.putExtra("buyOption", idList);
						intent.putExtra("buyOptionStr", idListStr);
						// The price and total are passed as text made from the Double values by
						// concatenation.
						intent.putExtra("price", price+"");
						intent.putExtra("totalPrice", totalPrice+"");
						startActivity(intent);
					}
				});
				// 显示窗口
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view),
						Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
			}else{
				
				// With no options, the order page opens for one item at the list price, and the
				// total equals that price.
				if(result.equals("no_data")){
					Intent intent = new Intent(GoodsInfoNewActivity.this, GoodsBuyActivity.class);
					Iterator<String> it = data.keySet().iterator();
					
					while(it.hasNext()){
						String key = it.next();
						String value = data.get(key);
						
						intent.putExtra(key, value);
					}
					intent.putExtra("buyCount", "1");
					intent.putExtra("price", data.get("price"));
					intent.putExtra("totalPrice", data.get("price"));
					startActivity(intent);
				}else{
					showTip(result);
				}
			}
		}
	}
}
