/*
 * Shows the shop owner's management dashboard, or forwards to another screen when the current
 * user's shop status calls for it. For shop statuses 3, 0, 2 and 4 onCreate opens the matching
 * activity and finishes; for any other status, or none, it starts DataTask. DataTask fetches the
 * current shop from the server in the background and replaces the shared data and shop fields, and
 * onPostExecute then calls initView to fill the dashboard. The button handlers read those fields
 * to pass the shop id onward, and a successful banner change reloads everything through the same
 * task.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.AddGoodsActivity;
import com.mm.chat.app.activity.goods.GoodsManagerActivity;
import com.mm.chat.app.activity.goods.OrderListActivity;
import com.mm.chat.app.activity.sys.PhraseManagerActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.ShopInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class ShopManagerActivity extends BaseActivity {
	
	Map<String,String> data = new HashMap<String,String>();
	ShopInfo shop = new ShopInfo();
	AsyncLoader loader = null;
	ImageView imgShopLogo;
	ImageView imgShopBanner;
	UserInfo user;
	AsyncLoader loaderBanner;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_manager);
		loader = new AsyncLoader(this,R.drawable.default_image_01,false);
		loaderBanner = new AsyncLoader(this,R.drawable.default_banner_03,false);
		imgShopLogo = (ImageView)findViewById(R.id.imgShopLogo);
		imgShopBanner = (ImageView)findViewById(R.id.imgShopBanner);
		user = getCurrentUser();
		// A null status skips all the redirects and loads the dashboard like any status not listed
		// below.
		if(user.getShopStatus()!=null){
			if(user.getShopStatus()==3){
				Intent intent = new Intent(this,ApplyShopActivity.class);
				startActivity(intent);
				finish();
				return ;
				
			}else if(user.getShopStatus()==0){
				Intent intent = new Intent(this,ApplyShopAddGoodsPreActivity.class);
				startActivity(intent);
				finish();
				return ;
				
			}else if(user.getShopStatus()==2){
				Intent intent = new Intent(this,ShopCompleteInfoActivity.class);
				startActivity(intent);
				finish();
				return ;
				
			}else if(user.getShopStatus()==4){
				Intent intent = new Intent(this,ShopPayActivity.class);
				// The shop id goes out as a string built by concatenation, so a null id arrives as
				// "null".
				intent.putExtra("shopId", user.getShopId()+"");
				startActivity(intent);
				finish();
				return ;
			}
			
		}
		
		DataTask task = new DataTask();
		task.execute();
	}
	
	
	private void initView() {
		// When the shop has no positive id, nothing is filled and the layout keeps its default
		// text and images.
		if(shop==null||shop.getId()==null||shop.getId()<=0){
			
		}else{
			setTextView(R.id.txtShopName, shop.getShopName());
			// The logo URL asks for scale=1, while the banner URL below has no scale parameter;
			// both use the stored file id.
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+shop.getLogo(), imgShopLogo);
			if(shop.getGoodsCount()!=null&&shop.getGoodsCount()>0){
				setTextView(R.id.txtGoodsCount, "共"+shop.getGoodsCount()+"个商品");
			}else{
				setTextView(R.id.txtGoodsCount, "暂无商品信息");
				
			}
			
			if(shop.getOrderCount()!=null&&shop.getOrderCount()>0){
				setTextView(R.id.txtOrderCount, shop.getOrderCount()+"个订单进行中");
			}else{
				setTextView(R.id.txtOrderCount, "暂无进行中订单");
				
			}
			
			
			// Every star child is hidden first, so a reload with a lower rating does not leave
			// stars from the earlier load visible.
			LinearLayout contentStar = (LinearLayout)findViewById(R.id.contentStar);
			try{
				for(int i=0;i<contentStar.getChildCount();i++){
					contentStar.getChildAt(i).setVisibility(View.GONE);
				}
			}catch(Exception e){
				
			}
			try{
				// Shows the first star children in order; for example, a rating of 3 with five
				// children shows the first three. A rating larger than the child count ends at the
				// last child, because the exception from getChildAt is caught.
				int star=shop.getStar();
				for(int i=0;i<star;i++){
					contentStar.getChildAt(i).setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
			}
			
			setTextView(R.id.txtViewCount, "人气值："+shop.getViewCount());
			
			
			loaderBanner.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&id="+shop.getBanner(), imgShopBanner);
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any screen returning this code triggers a full
		// reload.
		super.onActivityResult(requestCode, resultCode, data);
		// 店铺信息有更新，重新加载
		if(resultCode==BannerListActivity.RESULT_CODE_SETTING_SUCCESS){
			DataTask task = new DataTask();
			task.execute();
		}
	}
	
	/**
	 * Runs the shop request off the UI thread and hands a status string to onPostExecute.
	 */
	class DataTask extends AsyncTask{
		
		@Override
		public String doInBackground(String... params) {
			try{
				Map<String,String> map = new HashMap<String,String>();
				String json = HttpUtil.doPost(ShopManagerActivity.this, "shop.do?method=getCurrentShop", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// Both fields are replaced only on success, so a failed reload leaves the
					// previous shop on screen.
					data = result.getMapList();
					shop = new ShopInfo(data);
					return "success";
				}else{
					return result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached only after an exception, because both branches above return.
			return "获取店铺信息失败";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Any result other than the literal "success" is the server's message or the fallback
			// text, and is shown as a tip.
			if(result.equals("success")){
				initView();
			}else{
				showTip(result);
			}
		}
	}
	
	
	/**
	 * 店铺公告
	 * @param view
	 */
	public void toShopNotice(View view){
		Intent intent = new Intent(this,ShopNoticeListActivity.class);
		intent.putExtra("isManager", true);
		intent.putExtra("shopId", shop.getId()+"");
		startActivity(intent);
	}
	
	
	public void toSetShopBanner(View view){
		Intent intent = new Intent(this,BannerListActivity.class);
		// The request code 100 is not checked in onActivityResult.
		startActivityForResult(intent, 100);
	}
	

	
	/**
	 * 商品管理
	 * @param view
	 */
	public void toGoodsManager(View view){
		Intent intent = new Intent(this,GoodsManagerActivity.class);
		// This uses the logged-in user's shop id, while the notice, customer and promotion
		// handlers use the loaded shop's id.
		intent.putExtra("shopId", user.getShopId()+"");
		startActivity(intent);
	}
	
	/**
	 * 订单管理
	 * @param view
	 */
	public void toOrderList(View view){
		Intent intent = new Intent(this,OrderListActivity.class);
		if(user!=null){
			// The goodsCount extra is always the fixed string "1" when a user is set, not the
			// shop's real goods count.
			intent.putExtra("goodsCount", "1");
		}
		startActivity(intent);
	}
	
	/**
	 * 添加商品
	 * @param view
	 */
	public void toAddGoods(View view){
		Intent intent = new Intent(this,AddGoodsActivity.class);
		// Unlike the other handlers, this passes the shop id without turning it into a string.
		intent.putExtra("shopId", user.getShopId());
		startActivity(intent);
	}
	
	/**
	 * 常用语管理
	 * @param view
	 */
	public void toPhraseManager(View view){
		Intent intent = new Intent(this,PhraseManagerActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * 商家编辑
	 * @param view
	 */
	public void toShopUpdate(View view){
		Intent intent = new Intent(this,ShopUpdateActivity.class);
		startActivity(intent);
	}

	
	/**
	 * 最近顾客
	 * @param view
	 */
	public void toUserViewList(View view){
		Intent intent = new Intent(this,UserViewListActivity.class);
		intent.putExtra("shopId", shop.getId()+"");
		startActivity(intent);
	}
	
	public void tuiguang(View view){
		// The loaded shop's id, name and logo go to the promotion screen, which forwards them to
		// the red-packet screens.
		Intent   intent=new Intent(this,ShopTuiguangActivity.class);
		intent.putExtra("shopId", shop.getId()+"");
		intent.putExtra("shopName", shop.getShopName());
		intent.putExtra("shopLogo", shop.getLogo()+"");
		startActivity(intent);
	}

}
