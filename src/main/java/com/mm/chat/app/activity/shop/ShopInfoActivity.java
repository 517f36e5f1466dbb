/*
 * Shows one shop, chosen by the shopId intent extra, together with its goods and its latest
 * notice. The requests are chained: onCreate starts DataTask, whose success leads to initView,
 * which starts GetGoodsListTask. That task's onPostExecute starts GetNoticeTask whether or not the
 * goods loaded. Each task stores its response in an activity field (shop, goodsList, notice), and
 * the matching view-building method then reads that field. Separately, a thread writes "timeKey"
 * through the handler about nine seconds after creation.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.ShopInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作用：店铺信息
 * 
 */
public class ShopInfoActivity extends BaseActivity{
	
	Map<String,String> data = new HashMap<String, String>();
	/**
	 * Starts as an empty ShopInfo, so showShare and toShopNotice have an object to read before
	 * DataTask replaces it.
	 */
	ShopInfo shop = new ShopInfo();
	ImageView imgShopLogo,imgShopBanner;
	AsyncLoader loader = null;
	AsyncLoader loaderBanner = null;
	
	LinearLayout contentGoods;
	LinearLayout contentStar;
	
	
	/**
	 * Sent as the "shopId" parameter by DataTask, GetGoodsListTask and GetNoticeTask.
	 */
	String shopId = ""; 
	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that builds
	 * the activity; its only message comes from the timer thread started in onCreate.
	 */
	Handler handler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DataUtil.putString(ShopInfoActivity.this, "timeKey", "10");
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info);
		shopId = getIntent().getStringExtra("shopId");
		loader = new AsyncLoader(this,R.drawable.default_image_01,false);
		loaderBanner = new AsyncLoader(this,R.drawable.default_image_01,false);
		imgShopLogo = (ImageView) findViewById(R.id.imgShopLogo);
		imgShopBanner = (ImageView) findViewById(R.id.imgShopBanner);
		contentGoods = (LinearLayout) findViewById(R.id.contentGoods);
		contentGoods.removeAllViews();
		contentStar = (LinearLayout) findViewById(R.id.contentStar);
		// All stars start hidden; initView later reveals the first shop.getStar() of them.
		for(int i = 0; i < contentStar.getChildCount(); i++){
			contentStar.getChildAt(i).setVisibility(View.GONE);;
		}
		DataTask task = new DataTask();
		task.execute();
		
		// 约9秒后通过handler写入timeKey
		new Thread(){
			public void run() {
				int i = 0;
				// The pre-increment runs the body for i = 1 to 9, giving nine one-second sleeps
				// before the message is sent.
				while(++i < 10){
					try{
					Thread.sleep(1000);}catch(Exception e){}
				}
				handler.sendEmptyMessage(0);
			};
		}.start();
	}
	
	/**
	 * 分享
	 */
	public void showShare(View v){
		// Sharing needs the URL from the server; the title, description and logo image come from
		// the same ShopInfo.
		if(StringUtil.stringNotNull(shop.getShareUrl())){
			showShare(shop.getShopName(), shop.getShopDesc(),
					SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + shop.getLogo(),
					shop.getShareUrl());
		}else{
			showTip("没有获取到分享链接");
		}
	}
	
	/**
	 * 创建显示商家信息
	 */
	private void initView(){
		// An id that is null, zero or negative counts as no shop found, and the activity closes
		// after the tip.
		if(shop != null && shop.getId() != null && shop.getId() > 0){
			setTextView(R.id.txtShopName, shop.getShopName());
			setTextView(R.id.txtViewCount, "人气值：" + shop.getViewCount());
			if(StringUtil.stringNotNull(shop.getShopDesc())){
				findViewById(R.id.contentShopDesc).setVisibility(View.VISIBLE);
				setTextView(R.id.txtShopDesc, shop.getShopDesc());
			}
			setTextView(R.id.txtType,shop.getShopTypeName());
			setTextView(R.id.txtKeywords, shop.getKeywordName());
			
			setTextView(R.id.txtAddress, shop.getProvinceName() + shop.getCityName() + shop.getDisName() + shop.getAddress());
			
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + shop.getLogo(), imgShopLogo);
			loaderBanner.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&id=" + shop.getBanner(), imgShopBanner);

			// If the star count exceeds the number of star views, getChildAt returns null; the
			// caught exception ends the loop and keeps the stars already shown.
			try{
				for(int i = 0; i < shop.getStar(); i++){
					contentStar.getChildAt(i).setVisibility(View.VISIBLE);;
				}
			}catch(Exception e){}
			
			GetGoodsListTask task = new GetGoodsListTask();
			task.execute();
		}else{
			showTip("无法获取店铺信息");
			finish();
		}
	}
	
	
	/**
	 * 作用：显示当前商铺的优惠公告
	 * @param v
	 */
	public void toShopNotice(View v){
		Intent i = new Intent(this,ShopNoticeListActivity.class);
		i.putExtra("shopId", shop.getId() + "");
		startActivity(i);
	}

	/**
	 * 创建显示用户商品
	 */
	private void initGoods(){
		// An empty list adds no rows and leaves contentGoods as onCreate emptied it.
		if(goodsList != null && goodsList.size() > 0){
			contentGoods.removeAllViews();
			for(int i = 0; i < goodsList.size(); i++){
				View view = createGoodsView(goodsList.get(i));
				// Every row shows its divider except the last; for example, three goods give
				// dividers under rows 0 and 1 only.
				if(i != goodsList.size() - 1){
					view.findViewById(R.id.split).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.split).setVisibility(View.GONE);
				}
				contentGoods.addView(view);
			}
		}
	}
	
	/**
	 * 创建一个商品的条目
	 * 
	 * @param map
	 * @return
	 */
	private View createGoodsView(final Map<String, String> map) {
		View view = getLayoutInflater().inflate(R.layout.app_find_new_list_goods_render, null);
		ImageView imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
		// logo may hold several comma-separated ids, and only the first is shown, so "12,34" loads
		// image 12.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo").split(",")[0], imgGoods);
		setTextView(R.id.txtGoodsPrice, "￥" + map.get("price"), view);
		TextView txtGoodsOldPrice = (TextView) view.findViewById(R.id.txtGoodsOldPrice);
		txtGoodsOldPrice.setText("￥" + map.get("oldPrice"));
		// OR-ing the strike-through flag into the existing flags crosses out the old price without
		// dropping other paint flags.
		txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		String sendTipText = getSendType(map);
		setTextView(R.id.txtSendTip, sendTipText,view);
		
		
		
		TextView txtType = (TextView) view.findViewById(R.id.txtType);
		// A positive shopId gives the merchant label and style; zero, a negative value, a missing
		// key or unparseable text all fall back to the individual style.
		try{
			int shopId = Integer.parseInt(map.get("shopId"));
			if(shopId > 0){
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
		setTextView(R.id.txtGoodsName, map.get("goodsName"), view);
		setTextView(R.id.txtShopName, map.get("shopName"), view);
		setTextView(R.id.txtViewCount, "人气：" + map.get("viewCount"), view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShopInfoActivity.this,GoodsInfoNewActivity.class);
				i.putExtra("goodsId", map.get("id"));
				startActivity(i);
			}
		});
		
		return view;
	}
	/**
	 * 格式化当前的标签
	 * @param map
	 * @return
	 */
	private String getSendType(Map<String, String> map) {
		// Missing or non-integer values stay 0. The order of checks matters: fee 0 and post 0 give
		// the free-delivery text. Any positive fee gives the fixed-fee text even if post is also
		// positive. Fee 0 with post 3 gives the express text. The last text is reached only when
		// neither value is positive and at least one is negative, e.g. fee -1 with post 0.
		int sendTypeFee = 0;
		int sendTypePost = 0;
		try{
			sendTypeFee = Integer.parseInt(map.get("sendTypeFee"));
		}catch(Exception e){}
		try{
			sendTypePost = Integer.parseInt(map.get("sendTypePost"));
		}catch(Exception e){}
		if(sendTypeFee == 0 && sendTypePost == 0){
			return "免配送费";
		}
		if (sendTypeFee > 0) {
			return "10元配送";
		}
		if (sendTypePost > 0) {
			return "快递到付";
		}
		return "配送员专送";
	}
	/**
	 * Filled by GetGoodsListTask and read by initGoods; each map is one goods item with keys such
	 * as logo, price, oldPrice and shopId.
	 */
	List<Map<String,String>> goodsList = new ArrayList<Map<String,String>>();
	/**
	 * 根据当前商铺的ID获取商品列表
	 *
	 */
	class GetGoodsListTask extends AsyncTask{

		public String doInBackground(String... params) {
			String result;
			try {
				Map<String,String> map = new HashMap<String, String>();
				map.put("shopId", shopId);
				String res = HttpUtil.doPost(ShopInfoActivity.this, "goods.do?method=findByShopId", map);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					goodsList.clear();
					goodsList.addAll(ar.getResultList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取商品信息失败";
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				initGoods();
			}else{
				showTip(result);
			}
			// The notice request follows whatever the goods outcome, so a goods failure shows its
			// tip and the notice still loads.
			new GetNoticeTask().execute();
		}
	}
	
	/**
	 * 当前店铺的公告信息
	 */
	Map<String, String> notice = new HashMap<String, String>();

	class GetNoticeTask extends AsyncTask {

		public String doInBackground(String... params) {
			String result;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("shopId", shopId);
				String res = HttpUtil.doPost(ShopInfoActivity.this, "shopNotice.do?method=getLast", map);
				ActionResult ar = ToolUtil.parseResult(res);
				if (ar.isSuccess()) {
					// The field is replaced rather than filled, which is why onPostExecute checks
					// it for null and emptiness before use.
					notice = ar.getMapList();
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取店铺公告失败";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// Unlike the other tasks, a failed notice request shows nothing, and an empty notice
			// leaves the notice views unchanged.
			if (result.equals("success")) {
				if (notice != null && notice.size() > 0) {
					findViewById(R.id.imgCircleRed).setVisibility(View.VISIBLE);
					findViewById(R.id.contentNotice).setVisibility(View.VISIBLE);
					setTextView(R.id.txtNoticeTitle, notice.get("title"));
					setTextView(R.id.txtNoticeContent, notice.get("content"));
					// Only the date part of the server's yyyy-MM-dd HH:mm:ss timestamp is shown.
					setTextView(R.id.txtNoticeCreateDate, ToolUtil.convertTime(notice.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
				}
			}
		}
	}

	/**
	 * 加载数据
	 * 
	 */
	class DataTask extends AsyncTask {

		public String doInBackground(String... params) {
			String result;
			try {

				// 增加点击次数
				Map<String, String> map = new HashMap<String, String>();
				map.put("shopId", shopId);
				// The view count is raised first. Its response is overwritten unread by the
				// shop-info request, which reuses the same parameter map.
				String res1 = HttpUtil.doPost(ShopInfoActivity.this,"shop.do?method=addViewCount", map);
				res1 = HttpUtil.doPost(ShopInfoActivity.this,"shop.do?method=getShopInfo", map);
				ActionResult ar = ToolUtil.parseResult(res1);
				if (ar.isSuccess()) {
					data = ar.getMapList();
					shop = new ShopInfo(data);
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取店铺信息失败";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				initView();
			} else {
				showTip(result);
			}
		}
	}

}
