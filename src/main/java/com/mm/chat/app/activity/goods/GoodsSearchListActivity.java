/*
 * Shows paged goods search results for the keyword passed in the launching intent. onCreate builds
 * a SimpleAdapter over dataList and hands the list, the data and the adapter to
 * AutoLoadListView.init. getData(pageIndex) overrides a BaseActivity hook: it posts a search with
 * the keyword, the saved region and the current coordinates, ten rows per page. The page-1
 * response stores total, and notifyDataSet later reads it to update the header tips. Tapping a row
 * opens GoodsInfoNewActivity with that goods id.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsSearchListActivity extends BaseActivity{
	AutoLoadListView listView;
	AsyncLoader loader;
	/**
	 * Replaced in onCreate by the intent extra, which may be null; every header update checks it
	 * with stringNotNull first.
	 */
	String keyword="";
	SimpleAdapter adapter=null;
	List<Map<String, String>> dataList=new ArrayList<Map<String, String>>();
	/**
	 * Set only from the page-1 response, so it stays 0 if that request fails or nothing has loaded
	 * yet.
	 */
	int total=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_search_list);
		keyword=getIntent().getStringExtra("keyword");
		if(StringUtil.stringNotNull(keyword)){
			setTextView(R.id.txtleftTip, "正在为您搜索附近的："+keyword);
		}
		
		loader = new AsyncLoader(this,
				R.drawable.default_image_01, false);

		listView = (AutoLoadListView) findViewById(R.id.listView);

		adapter = new SimpleAdapter(this, dataList, R.layout.app_find_new_list_goods_render,
				new String[] { "goodsName", "createDateStr","comment"},
				new int[] { R.id.txtGoodsName, R.id.txtCreateDate,R.id.txtComment }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);
				ImageView imgGoods=(ImageView)v.findViewById(R.id.imgGoods);
				// Only the first id of a comma-separated logo value is used, e.g. "12,13" loads
				// image id 12.
				String url=SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("logo").split(",")[0];
				loader.displayImage(url, imgGoods);
				//设置文本
				setTextView(R.id.txtGoodsPrice, "￥"+map.get("price"),v);
				//设置划线文本
				TextView txtGoodsOldPrice=(TextView)v.findViewById(R.id.txtGoodsOldPrice);
				txtGoodsOldPrice.setText("￥"+map.get("oldPrice"));
				// ORing in the strike-through flag keeps the paint's other flags.
				txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				//设置配送方式
				String sendType=getSendType(map);
				setTextView(R.id.txtSendTip, sendType,v);
				//设置类型
				TextView txtType=(TextView)v.findViewById(R.id.txtType);
				// A positive shopId gets the shop style. Zero, negative, missing or unparsable
				// values fall to the personal style through the else or the catch, e.g. "abc"
				// shows 个人.
				try{
					int shopId=Integer.parseInt(map.get("shopId"));
					if(shopId>0){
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
				
				setTextView(R.id.txtShopName, map.get("shopName"),v);
				setTextView(R.id.txtViewCount, "人气："+map.get("viewCount"),v);
				
				// Rows are recycled, so the listener is set again on each getView call; it
				// captures this position's map and so opens the right goods.
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						//跳转到商品详情
						Intent intent=new Intent(GoodsSearchListActivity.this,GoodsInfoNewActivity.class);
						intent.putExtra("goodsId", map.get("id"));
						startActivity(intent);
					}});
				return v;
			}
			
			// Missing or unparsable values count as 0. Order matters: both zero gives free
			// delivery, and a positive fee wins over post, e.g. fee=5, post=1 gives 10元配送. The
			// last branch is reached only with a negative value and no positive one, e.g. fee=-1,
			// post=0.
			private String getSendType(Map<String, String> goods){
				int sendTypeFee=0;
				int sendTypePost=0;
				try{
					sendTypeFee=Integer.parseInt(goods.get("sendTypeFee"));
				}catch(Exception e){}
				try{
					sendTypePost=Integer.parseInt(goods.get("sendTypePost"));
				}catch(Exception e){}
				if(sendTypeFee==0&&sendTypePost==0){
					return "免配送费";
				}else if(sendTypeFee>0){
					return "10元配送";
				}else if(sendTypePost>0){
					return "快递到付";
				}else{
					return "配送员专送";
				}
			}};
		listView.setLoadingText("正在加载商品信息...");
		listView.init(this,dataList, adapter); 
		
	}

	@Override
	public List getData(int pageIndex) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			map.put("page", pageIndex + "");
			map.put("keywords", keyword);
			//地区
			map.put("province", DataUtil.getString(this,SysConstant.provinceKey));
			map.put("city", DataUtil.getString(this, SysConstant.cityKey));
			map.put("lat", SysConstant.currentLat+"");
			map.put("lng", SysConstant.currentLng+"");
			String json = HttpUtil.doPost(this, "goods.do?method=find", map);
			ActionResult res = ToolUtil.parseResultForPage(json);
			// Only the first page sets the total, so later pages leave the count unchanged.
			if (pageIndex == 1) {
				total = res.getTotal();
				listView.setTotal(res.getTotal());
			}
			List<Map<String, String>> list=res.getResultList();
			if(list!=null&&list.size()>0){
				for(Map<String, String> m:list){
					// Adds createDateStr, which the adapter binds to txtCreateDate.
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
			}
			
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void notifyDataSet() {
		super.notifyDataSet();
		// total comes from page 1: a positive count shows the found message and the count,
		// otherwise the not-found message.
		if(total>0){
			if(StringUtil.stringNotNull(keyword)){
				setTextView(R.id.txtleftTip, "搜索到“"+keyword+"”相关商品");
			}
			setTextView(R.id.txtRightTip,"共"+total+"个商品");
			findViewById(R.id.txtRightTip).setVisibility(View.VISIBLE);
		}else{
			if(StringUtil.stringNotNull(keyword)){
				setTextView(R.id.txtleftTip, "没有找到“"+keyword+"”相关商品");
			}
		}
		
	}

}
