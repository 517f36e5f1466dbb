/*
 * Builds the header shown above the nearby-goods list. It holds a flipping banner strip, a score
 * entry, a group (room) entry whose text depends on the current user, a featured shop and a list
 * of recommended shops. Loading is chained: the constructor starts the banner task, and that
 * task's callback fills the banner and then starts GetShopTask. Only a successful shop load calls
 * the listener and then initShop. The group entry gets its click handler only in refreshUser,
 * which also stores the user that toOrgMananger branches on, and every view lookup searches the
 * single inflated header returned by getView.
 */
package com.mm.chat.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.activity.redpacket.RedPacketCenter;
import com.mm.chat.app.activity.room.RoomApplyActivity;
import com.mm.chat.app.activity.room.RoomApplyTipActivity;
import com.mm.chat.app.activity.room.RoomManagerActivity;
import com.mm.chat.app.activity.room.RoomPayActivity;
import com.mm.chat.app.activity.shop.ApplyShopActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.activity.user.score.MakeScoreActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadBannerTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;
import com.mm.chat.app.view.AutoLoadListView;
import com.mm.chat.app.view.ScrollerImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearHeadView implements IResultCode {

	/**
	 * Called after each successful shop load and before the shop views are built; the host uses it
	 * to start its list.
	 */
	private OnCompleteListener onCompleteListener;

	public interface OnCompleteListener {
		void onComplete();
	}
	/**
	 * Loader for shop logos with a default placeholder image; banners use the separate
	 * loaderBanner with its own placeholder.
	 */
	AsyncLoader loader;
	BaseActivity baseActivity;

	/**
	 * The inflated header; findViewById calls in this class search inside it, and getView hands it
	 * to the caller.
	 */
	View view;
	//safeShop:安心旗舰店；shopList：热卖推荐店铺
	Map<String, String> safeShop = new HashMap<String, String>();

	/**
	 * Emptied and refilled only on a successful list response, so it keeps the last good result.
	 */
	List<Map<String, String>> shopList = new ArrayList<Map<String, String>>();
	LinearLayout contentShop;
	AsyncLoader loaderBanner;

	ScrollerImageView scrollLayout;
	/**
	 * Snapshot taken by refreshUser; toOrgMananger reads it at click time, and null sends every
	 * group-entry click to the apply screen.
	 */
	UserInfo user = null;

	TextView txtShenhe;
	TextView txtRoomTip;

	/**
	 * Inflates the header, attaches it to the given list, starts the banner flipping and launches
	 * the load chain; nothing waits here, because results arrive through callbacks.
	 */
	public NearHeadView(BaseActivity baseActivity, AutoLoadListView listView, OnCompleteListener listener) {
		super();
		this.baseActivity = baseActivity;

		this.onCompleteListener = listener;

		loader = new AsyncLoader(baseActivity, R.drawable.default_image_01, false);
		view = baseActivity.getLayoutInflater().inflate(R.layout.app_find_new_header, null);

		View contentScore = view.findViewById(R.id.contentScore);
		contentScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toScore(view);
			}
		});

		listView.addHeaderView(view);

			contentShop = (LinearLayout) view.findViewById(R.id.contentShop);


		loaderBanner = new AsyncLoader(baseActivity, R.drawable.default_banner_03, false);
		scrollLayout = (ScrollerImageView) view.findViewById(R.id.ScrollLayout);
		// Flipping starts before any banner page exists; pages are added later by the banner
		// callback.
		scrollLayout.setFlipFlag(true);
		scrollLayout.startFlipping();

		new LoadBannerTask(baseActivity, "AppFindDefault", new LoadBannerTask.OnCompleteListener() {
			@Override
			public void onComplete(final List<Map<String, String>> bannerMapList) {
				// A null or empty banner list adds no pages but still reaches the shop request
				// below, so shops load either way.
				if(bannerMapList!=null && bannerMapList.size()>0) {


					for(final Map<String, String> map:bannerMapList){
						//init scrollLayout
						View imageViewLayout = baseActivity.getLayoutInflater().inflate(R.layout.public_image_view, null);

						ImageView imageView = (ImageView) imageViewLayout.findViewById(R.id.imageView);
						// The inflated layout's own parameters are reused, with only the right
						// margin zeroed.
						LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) imageView.getLayoutParams();
						para.rightMargin = 0;
						imageView.setLayoutParams(para);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setClickable(true);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The "url" value doubles as a route: two fixed keywords open
								// in-app screens, and anything else is loaded as a web page, with
								// a title passed only when one is present.
								if(map.get("url").equals("redPacket")) {
									Intent intent = new Intent(baseActivity, RedPacketCenter.class);
									baseActivity.startActivity(intent);
								}else if(map.get("url").equals("applyShop")){
									Intent intent = new Intent(baseActivity, ApplyShopActivity.class);
									baseActivity.startActivity(intent);
								}else{
									Intent intent = new Intent(baseActivity, WebViewActivity.class);
									intent.putExtra("url", map.get("url"));
									if(StringUtil.stringNotNull(map.get("title"))) {
										intent.putExtra("title", map.get("title"));
									}
									baseActivity.startActivity(intent);
								}
							}
						});

						// Failures and cancellations are only printed; the page is added to the
						// flipper either way.
						loaderBanner.displayImage(map.get("image"), imageView, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadingFailed(String s, View view, FailReason failReason) {
								System.out.println(failReason);
							}

							@Override
							public void onLoadingComplete(String s, View view, Bitmap bitmap) {

							}

							@Override
							public void onLoadingCancelled(String s, View view) {
								System.out.println(view);
							}
						});

						scrollLayout.addView(imageViewLayout);

					}

				}

				// Started inside the banner callback so the shop request always follows the banner
				// request, whatever that request returned.
				new GetShopTask().execute();

			}
		}).execute();
	}

	/**
	 * The host calls this from onResume, so the group entry follows the current user each time the
	 * screen returns. With a room id above 0, the status picks the label: 2 waits for review, 3 is
	 * not approved, 4 waits for payment, and anything else, null included, shows the managed
	 * labels. Without a room id the managed labels are used too, and with no user the texts stay
	 * as inflated and only the click handler is set.
	 */
	public void refreshUser(){
		user = baseActivity.getCurrentUser();
		if(user==null) {
			View contentRoomApply = view.findViewById(R.id.contentRoomApply);
			contentRoomApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toOrgMananger(view);
				}
			});
		}else{
			txtShenhe = (TextView)view.findViewById(R.id.txtShenhe);
			txtRoomTip = (TextView)view.findViewById(R.id.txtRoomTip);

			if(user.getRoomId() != null && user.getRoomId() > 0) {
				txtRoomTip.setText("群主认证");
				if (user.getRoomStatus() != null && user.getRoomStatus() == 2) {
					txtShenhe.setText("请等待审核");
				} else if (user.getRoomStatus() != null && user.getRoomStatus() == 3) {
					txtShenhe.setText("未通过审核");
				} else if(user.getRoomStatus() != null && user.getRoomStatus() == 4){
					txtShenhe.setText("等待支付");
				}else {
					txtRoomTip.setText("群管理");
					txtShenhe.setText("已认证，进入群管理");
				}
			}else{
				txtRoomTip.setText("群管理");
				txtShenhe.setText("已认证，进入群管理");
			}

			View contentRoomApply = view.findViewById(R.id.contentRoomApply);
			contentRoomApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toOrgMananger(view);
				}
			});
		}
	}

	/**
	 * Uses the same branches as refreshUser, so each label opens its matching screen. Status 3 and
	 * a missing room id go to the apply screen, 2 to the tip screen, 4 to payment, and anything
	 * else to management. The room id is passed as a string, e.g. 15 becomes "15".
	 */
	public void toOrgMananger(View view){
		if(user==null) {
			Intent intent = new Intent(baseActivity, RoomApplyActivity.class);//群申请
			baseActivity.startActivity(intent);
		}else if(user.getRoomId() != null && user.getRoomId() > 0){
			if (user.getRoomStatus() != null && user.getRoomStatus() == 3) {
				Intent intent = new Intent(baseActivity, RoomApplyActivity.class);//群申请
				baseActivity.startActivity(intent);
			}else if (user.getRoomStatus() != null && user.getRoomStatus() == 2){
				Intent intent = new Intent(baseActivity, RoomApplyTipActivity.class);//群申请
				baseActivity.startActivity(intent);
			}else if (user.getRoomStatus() != null && user.getRoomStatus() == 4){
				Intent intent = new Intent(baseActivity, RoomPayActivity.class);//群费用页面
				intent.putExtra("roomId",""+user.getRoomId());
				baseActivity.startActivity(intent);
			}else {
				Intent intent = new Intent(baseActivity, RoomManagerActivity.class);
				intent.putExtra("roomId", ""+user.getRoomId());
				baseActivity.startActivity(intent);
			}
		}else{
			Intent intent = new Intent(baseActivity, RoomApplyActivity.class);//群申请
			baseActivity.startActivity(intent);
		}
	}

	public void toScore(View view) {

		Intent intent = new Intent(baseActivity, MakeScoreActivity.class);
		baseActivity.startActivity(intent);
	}

	/**
	 * 获取安心店铺信息
	 */
	class GetShopTask extends AsyncTask {
		@Override
		public String doInBackground(String... arg) {

			// The returned string is a status: exactly "success" triggers the listener and
			// initShop, and any other value is shown as a tip.
			String result = "fail";
			try {
				// Both requests share these params: the saved province and city plus the current
				// coordinates.
				Map<String, String> params = new HashMap<String, String>();
				params.put("province", DataUtil.getString(baseActivity, SysConstant.provinceKey));
				params.put("city", DataUtil.getString(baseActivity, SysConstant.cityKey));
				params.put("lat", "" + SysConstant.currentLat);
				params.put("lng", "" + SysConstant.currentLng);

				String json = HttpUtil.doPost(baseActivity, "shop.do?method=getTuijianShop", params);
				ActionResult ar = ToolUtil.parseResult(json);
				// A failed first request keeps the previous safeShop and does not change the
				// result; only the second request decides success.
				if (ar.isSuccess()) {
					safeShop = ar.getMapList();
				}

				//获取热点区域店铺
				json = HttpUtil.doPost(baseActivity, "shop.do?method=getTuijianListShop", params);
				ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					// Cleared only after a successful response, so a failed refresh leaves the
					// earlier list in place.
					shopList.clear();
					shopList.addAll(ar.getResultList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in either request replaces the result with a fixed failure
				// message.
				result = ("获取信息失败");
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The listener fires before initShop builds the shop views.
			if(result.equals("success")) {
				onCompleteListener.onComplete();
				initShop();
			}else
				baseActivity.showTip(result);
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * 初始化推荐店铺
	 */
	private void initShop() {
		// With no featured shop, its block is hidden instead of being left showing earlier data.
		if(safeShop!=null && safeShop.size()>0) {
			view.findViewById(R.id.contentSafeShop).setVisibility(View.VISIBLE);
			ImageView imgShopLogo = (ImageView) view.findViewById(R.id.imgShopLogo);
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + safeShop.get("logo"), imgShopLogo);
			baseActivity.setTextView(R.id.txtShopName, safeShop.get("shopName"), view);
			baseActivity.setTextView(R.id.txtShopDesc, safeShop.get("desc"), view);

			//点击进入店铺
			view.findViewById(R.id.contentSafeShop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(baseActivity, ShopInfoActivity.class);
					intent.putExtra("shopId", safeShop.get("id"));
					baseActivity.startActivity(intent);
				}
			});
		}else
			view.findViewById(R.id.contentSafeShop).setVisibility(View.GONE);

		if(shopList!=null && shopList.size()>0) {
			// Rows are rebuilt from scratch on each load, so repeated loads do not duplicate them.
			contentShop.removeAllViews();
			int length = shopList.size();
			for (int i = 0; i < length; i++) {

				final Map<String, String> shopMap = shopList.get(i);
				// This local view shadows the header field, so every lookup below targets the row
				// being built.
				View view = baseActivity.getLayoutInflater().inflate(R.layout.app_find_new_list_render, null);

				LinearLayout contentStar = (LinearLayout) view.findViewById(R.id.contentStar);
				// All star icons are hidden first and then the first "star" of them are shown;
				// e.g. star "3" shows children 0 to 2.
				try{
					for(int j=0;j<contentStar.getChildCount();j++)
						contentStar.getChildAt(j).setVisibility(View.GONE);
				}catch (Exception ex){}

				baseActivity.setTextView(R.id.txtShopName, shopMap.get("shopName"), view);
				ImageView imgShopLogo = (ImageView) view.findViewById(R.id.imgShopLogo);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + shopMap.get("logo"), imgShopLogo);

				//关键词
				String keywordName = shopMap.get("keywordName");
				// A null keyword string gives no tags, and "a,b" gives two tag views.
				String[] shopKeyWords = keywordName != null ? keywordName.split(",") : new String[0];
				AutoLinefeedLayout contentKeywords  = (AutoLinefeedLayout) view.findViewById(R.id.contentLineBreak);
				contentKeywords.removeAllViews();
				for(int j=0;j<shopKeyWords.length;j++){
					View itemView = baseActivity.getLayoutInflater().inflate(R.layout.app_find_new_list_render_keywords_item, null);
					baseActivity.setTextView(R.id.txtDesc, shopKeyWords[j], itemView);
					contentKeywords.addView(itemView);
				}

				// A non-numeric star value is swallowed and leaves every star hidden. A value
				// above the child count stops at the first index past the end, where getChildAt
				// returns null and the exception is caught.
				try{
					int skip = Integer.parseInt(shopMap.get("star"));
					for(int j=0;j<skip;j++)
						contentStar.getChildAt(j).setVisibility(View.VISIBLE);
				}catch (Exception ex){}

				baseActivity.setTextView(R.id.txtArea, shopMap.get("provinceName")+"   "+shopMap.get("cityName"), view);
				baseActivity.setTextView(R.id.txtDistance, ToolUtil.countDistance(shopMap.get("distance")), view);
				baseActivity.setTextView(R.id.txtViewCount, shopMap.get("viewCount"), view);
				baseActivity.setTextView(R.id.txtShopName, shopMap.get("shopName"), view);

				//点击进入店铺详情
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
								Intent intent = new Intent(baseActivity, ShopInfoActivity.class);
								intent.putExtra("shopId", shopMap.get("id"));
								baseActivity.startActivity(intent);
					}
				});

				contentShop.addView(view);
			}
		}

	}
}
