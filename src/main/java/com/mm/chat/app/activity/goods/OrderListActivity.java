/*
 * Shows the current user's goods orders in an auto-loading list, ten per page from the order find
 * endpoint, filtered by searchType and by a status code derived from tabIndex. onCreate picks the
 * starting searchType from the goodsCount extra and builds an adapter that fills each row by hand
 * and attaches at most one action button. Row clicks and buttons open the receive, info, send or
 * review screens for a result, and a send or receive success reloads the list. changeTab and
 * setPageIndex update the filter fields before reloading, so getData reads the new values.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListActivity extends BaseActivity {

	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	/**
	 * Backing list handed to both the adapter and the list view; getView reads one order map from
	 * it by position.
	 */
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	AsyncLoader loader = null;
	UserInfo user;
	String owerUserId = "";
	/**
	 * Sent as the searchType filter: starts at 1, becomes 0 when goodsCount is positive, and later
	 * takes the tag of the tapped top tab.
	 */
	int searchType = 1;
	/**
	 * Index of the highlighted bottom tab, 0 to 5; getData turns it into the status filter.
	 */
	int tabIndex = 0;
	Button btnTabLeft;
	Button btnTabRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, setup stops here before any layout or view is set.
		if(this.checkCreate()){
			return;
		}
		setContentView(R.layout.order_list);
		btnTabLeft = (Button) findViewById(R.id.btnTabLeft);
		btnTabRight = (Button) findViewById(R.id.btnTabRight);
		
		loader = new AsyncLoader(this,R.drawable.default_image_01,false);
		user = this.getCurrentUser();	
		
		int goodsCount = 0;
		
		// goodsCount arrives as a string extra; a missing or non-numeric value leaves it at 0,
		// which shows the plain title instead of the tab bar.
		try {
			goodsCount = Integer.parseInt(this.getIntent().getStringExtra("goodsCount"));
		} catch (Exception e) {
		}
		
		// Both header parts start hidden and exactly one is shown: with goodsCount 3 the tab bar
		// appears and searchType becomes 0; with 0 the title appears and searchType stays 1.
		findViewById(R.id.txtTitle).setVisibility(View.GONE);
		findViewById(R.id.contentTab).setVisibility(View.GONE);
		if(goodsCount > 0){
			findViewById(R.id.contentTab).setVisibility(View.VISIBLE);
			searchType = 0;
		}else{
			findViewById(R.id.txtTitle).setVisibility(View.VISIBLE);
		}
		
		listView = (AutoLoadListView) this.findViewById(R.id.listView);
		// Only goodsName and createDateStr are bound by SimpleAdapter itself; getView fills every
		// other field by hand from the same map.
		adapter = new SimpleAdapter(this,dataList , R.layout.order_list_render,new String[]{"goodsName","createDateStr"},new int[]{R.id.txtGoodsName,R.id.txtCreateDate}){
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The map is final so the listeners created below act on this row's order.
				final Map<String,String> map = dataList.get(position);
				int buyCount = 1;
				double total = 0;
				// If buyCount or price is missing or not a number, the defaults stay: buyCount 1
				// and total 0. For example, price "88.5" with buyCount "2" shows 合计：￥177.00.
				try {
					buyCount = Integer.parseInt(map.get("buyCount"));
					total = Double.parseDouble(map.get("price")) * buyCount;
				} catch (Exception e) {
				}
				setTextView(R.id.txtBuyCount, "数量："+buyCount, view);
				setTextView(R.id.txtTotalMoney, "合计：￥"+new DecimalFormat("0.00").format(total), view);
				// Status 2 appends sendDesc and status 5 appends exceptionDesc after a full-width
				// comma; any other status shows the status text alone.
				String ext = "";
				if(map.get("status").equals("2")){
					ext = "，"+map.get("sendDesc");
				}
				if(map.get("status").equals("5")){
					ext = "，"+map.get("exceptionDesc");
				}
				setTextView(R.id.txtStatus, this.getStatus(map.get("status"))+ext, view);
				// The address joins province, city, district and street fields with no separator.
				setTextView(R.id.txtDeliverAddress, map.get("deliveryProvinceName")+map.get("deliveryCityName")+map.get("deliveryDisName")+map.get("deliveryAddress"), view);
				setTextView(R.id.txtPhone, map.get("deliveryName")+"（"+map.get("deliveryPhone")+"）", view);
				
				// Visibility is set in both branches because a recycled row may still show the
				// previous order's description.
				if(StringUtil.stringNotNull(map.get("desc"))){
					view.findViewById(R.id.contentDesc).setVisibility(View.VISIBLE);
					setTextView(R.id.txtDesc, map.get("desc"), view);
				}else{
					view.findViewById(R.id.contentDesc).setVisibility(View.GONE);
				}
				
				
				//设置logo
				ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
				// goodsLogo may hold several ids separated by commas and only the first is
				// requested, so "12,34" loads id 12.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("goodsLogo").split(",")[0], imgLogo);
				
				//底部按钮显示
				view.findViewById(R.id.btnFahuo).setVisibility(View.GONE);
				view.findViewById(R.id.btnQueren).setVisibility(View.GONE);
				view.findViewById(R.id.btnPing).setVisibility(View.GONE);
				
				if(map.get("queren").equals("true")){
					view.findViewById(R.id.btnQueren).setVisibility(View.VISIBLE);
				}else if(map.get("fahuo").equals("true")){
					view.findViewById(R.id.btnFahuo).setVisibility(View.VISIBLE);
				}else if(map.get("ping").equals("true")){
					view.findViewById(R.id.btnPing).setVisibility(View.VISIBLE);
				}
				
				// The row click is cleared first so a recycled view never keeps another order's
				// handler; only the two status cases below attach a new one.
				view.setOnClickListener(null);
				view.setClickable(false);
				// A status 0 order without a send button opens the receive screen with isSubmit
				// false.
				if(map.get("status").equals("0") && !map.get("fahuo").equals("true")){ //没有发货按钮的
					view.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderListActivity.this, GoodsOrderReceiveActivity.class);
							// Every key of the order map is copied into the intent as a string
							// extra, so the target screen receives the whole order.
							for (String key : map.keySet()) {
								String value = map.get(key);
								intent.putExtra(key, value);
							}
							intent.putExtra("isSubmit", false);
							startActivityForResult(intent, 100);							
						}
					});				
				}
				
				// Status 4 rows open the order detail screen; since a status cannot be both 0 and
				// 4, at most one row listener is set.
				if(map.get("status").equals("4")){
					view.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderListActivity.this, GoodsOrderInfoActivity.class);
							for (String key : map.keySet()) {
								String value = map.get(key);
								intent.putExtra(key, value);
							}
							startActivityForResult(intent, 100);							
						}
					});					
				}
				
				
				// Button listeners are set on every call, even for hidden buttons, so each always
				// refers to the current row's map.
				view.findViewById(R.id.btnFahuo).setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrderListActivity.this, GoodsOrderSendActivity.class);
						for (String key : map.keySet()) {
							String value = map.get(key);
							intent.putExtra(key, value);
						}
						startActivityForResult(intent, 100);							
					}
				});		
				
				
				view.findViewById(R.id.btnQueren).setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrderListActivity.this, GoodsOrderReceiveActivity.class);
						for (String key : map.keySet()) {
							String value = map.get(key);
							intent.putExtra(key, value);
						}
						// Same screen as the status 0 row click, but with isSubmit true.
						intent.putExtra("isSubmit", true);
						startActivityForResult(intent, 100);							
					}
				});		
				
				view.findViewById(R.id.btnPing).setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrderListActivity.this, GoodsOrderPingActivity.class);
						for (String key : map.keySet()) {
							String value = map.get(key);
							intent.putExtra(key, value);
						}
						startActivityForResult(intent, 100);							
					}
				});		
				
				return view;
			}
			
			/**
			 * 订单状态码转为显示文字，未知状态显示为交易失败
			 */
			private String getStatus(String s){
				if(s!=null){
					if(s.equals("-1")){
						return "待付款";
					}else if(s.equals("0")){
						return "已付款，待发货";
					}else if(s.equals("1")){
						return "派送中";
					}else if(s.equals("2")){
						return "拒绝购买";
					}else if(s.equals("3")){
						return "已收货，待评价";
					}else if(s.equals("4")){
						return "交易成功";
					}else if(s.equals("5")){
						return "问题订单";
					}else if(s.equals("6")){
						return "交易失败";
					}
				}
				return "交易失败";
			}
		};
		listView.setLoadingText("正在加载订单列表...");
		
		listView.init(this,dataList, adapter);
	}
	
	/**
	 * Click handler for the two top tab buttons; the tapped view's tag must parse as an integer.
	 * Both buttons are reset to the transparent background and white text before the tapped one is
	 * highlighted.
	 */
	public void changeTab(View view){
		
		this.btnTabLeft.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.touming_0));
		this.btnTabRight.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.touming_0));
		
		this.btnTabLeft.setTextColor(this.getResources().getColor(R.color.white));
		this.btnTabRight.setTextColor(this.getResources().getColor(R.color.white));
		
		Button btn = (Button) view;
		btn.setTextColor(this.getResources().getColor(R.color.bg_title));
		
		searchType = Integer.parseInt(view.getTag().toString());
		// Tag 0 uses the left-edge background and shows the fahuo and queren cells; any other
		// value uses the right-edge background and shows the yifukuan and daishouhuo cells
		// instead.
		if(searchType == 0){
			btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_left_white));
			this.findViewById(R.id.contentFahuo).setVisibility(View.VISIBLE);
			this.findViewById(R.id.contentQueren).setVisibility(View.VISIBLE);
			this.findViewById(R.id.contentYifukuan).setVisibility(View.GONE);
			this.findViewById(R.id.contentDaishouhuo).setVisibility(View.GONE);
		}else{
			btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_right_white));
			this.findViewById(R.id.contentFahuo).setVisibility(View.GONE);
			this.findViewById(R.id.contentQueren).setVisibility(View.GONE);
			this.findViewById(R.id.contentYifukuan).setVisibility(View.VISIBLE);
			this.findViewById(R.id.contentDaishouhuo).setVisibility(View.VISIBLE);
		}
		
		// tabIndex is kept as it was, so the reload uses the new searchType with the current
		// status tab.
		listView.reload();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so a send or receive success from any screen started here
		// reloads the list.
		if(resultCode == GoodsOrderSendActivity.RESULT_CODE_SEND_SUCCESS || resultCode == GoodsOrderReceiveActivity.RESULT_CODE_RECEIVE_SUCCESS){
			listView.reload();
		}
	}

	/**
	 * Click handler for the six bottom tabs; the tag is the tab index 0 to 5.
	 */
	public void setPage(View view){
		int index = Integer.parseInt(view.getTag().toString());
		this.setPageIndex(index);
	}
	
	/**
	 * Resets all six underlines and labels, then highlights only the one matching index; an index
	 * outside 0 to 5 highlights none but is still stored and triggers a reload.
	 */
	private void setPageIndex(int index){
		this.tabIndex = index;
		//将下面的划线全部隐藏
		this.findViewById(R.id.split1).setVisibility(View.GONE);
		this.findViewById(R.id.split2).setVisibility(View.GONE);
		this.findViewById(R.id.split3).setVisibility(View.GONE);
		this.findViewById(R.id.split4).setVisibility(View.GONE);
		this.findViewById(R.id.split5).setVisibility(View.GONE);
		this.findViewById(R.id.split6).setVisibility(View.GONE);
		
		TextView txtTab1 = this.getTextView(R.id.txtTab1);
		TextView txtTab2 = this.getTextView(R.id.txtTab2);
		TextView txtTab3 = this.getTextView(R.id.txtTab3);
		TextView txtTab4 = this.getTextView(R.id.txtTab4);
		TextView txtTab5 = this.getTextView(R.id.txtTab5);
		TextView txtTab6 = this.getTextView(R.id.txtTab6);
		
		txtTab1.setTextColor(this.getResources().getColor(R.color.gray_text));
		txtTab2.setTextColor(this.getResources().getColor(R.color.gray_text));
		txtTab3.setTextColor(this.getResources().getColor(R.color.gray_text));
		txtTab4.setTextColor(this.getResources().getColor(R.color.gray_text));
		txtTab5.setTextColor(this.getResources().getColor(R.color.gray_text));
		txtTab6.setTextColor(this.getResources().getColor(R.color.gray_text));

		
		if(index == 0){
			this.findViewById(R.id.split1).setVisibility(View.VISIBLE);
			txtTab1.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}else if(index == 1){
			this.findViewById(R.id.split2).setVisibility(View.VISIBLE);
			txtTab2.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}else if(index == 2){
			this.findViewById(R.id.split3).setVisibility(View.VISIBLE);
			txtTab3.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}else if(index == 3){
			this.findViewById(R.id.split4).setVisibility(View.VISIBLE);
			txtTab4.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}else if(index == 4){
			this.findViewById(R.id.split5).setVisibility(View.VISIBLE);
			txtTab5.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}else if(index == 5){
			this.findViewById(R.id.split6).setVisibility(View.VISIBLE);
			txtTab6.setTextColor(this.getResources().getColor(R.color.bg_title));
			
		}
		
		listView.reload();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getData(int page){
		try {
			UserInfo user = this.getCurrentUser();
			if(user ==null){
				return null;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			map.put("page", page+"");
			map.put("searchType", searchType+"");
			// tabIndex maps to the status filter: 0 sends "100", 1 and 3 send "0", 2 and 4 send
			// "1", and 5 sends "4,2".
			if(tabIndex == 0){
				map.put("status", "100");
			}else if(tabIndex == 1){
				map.put("status", "0");
			}else if(tabIndex == 2){
				map.put("status", "1");
			}else if(tabIndex == 3){
				map.put("status", "0");
			}else if(tabIndex == 4){
				map.put("status", "1");
			}else if(tabIndex == 5){
				map.put("status", "4,2");
			}
			String json = HttpUtil.doPost(this, "goodsOrder.do?method=find", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			// The list's total is taken only from the first page's response.
			if(page == 1){
				listView.setTotal(result.getTotal());
			}
			List<Map<String,String>> dataList = result.getResultList();
			if(dataList!=null  && dataList.size()>0){
				for (Map<String, String> m : dataList) {
					// createDate is converted with the pattern yyyy-MM-dd HH:mm:ss into
					// createDateStr, which the adapter binds to txtCreateDate.
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"),"yyyy-MM-dd HH:mm:ss"));
				}
			}
			return dataList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
