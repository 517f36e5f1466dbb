/*
 * Shows a paged list of goods that match a keyword and three filters (shop type, distance and sort
 * order), each chosen from a drop-down popup. All filter choices live in the shared params map.
 * The popups and the search button write into that map and then call listView.reload. getData, the
 * paging method overridden from the base activity, adds paging and location fields to the same map
 * on each request. The shop-type choices come from a background task started in onCreate, so that
 * popup holds only what the task has appended by the time it is opened.
 */
package com.mm.chat.app.activity.goods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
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

public class GoodsConditionSearchActivity extends BaseActivity {
	/**
	 * loader draws goods images and remote category icons, with default_image_01 as the
	 * placeholder.
	 */
	AsyncLoader loader,loaderNo = null;
	SimpleAdapter adapter = null;
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	AutoLoadListView listView;
	/**
	 * Keys persist across reloads, so a later filter change keeps every earlier choice: onCreate
	 * seeds order and distance, the popups set shopType, distance or order, search sets keywords,
	 * and getData overwrites the paging and location keys each call.
	 */
	Map<String,String> params = new HashMap<String,String>(); 
	/**
	 * Starts empty and is filled only when LoadShopTypeTask succeeds; the distance and order lists
	 * are fixed key/value option lists taken from ToolUtil when the activity is created.
	 */
	List<Map<String,String>> popDataList1 = new ArrayList<Map<String,String>>();
	List<Map<String,String>> popDataList2 = ToolUtil.getSearchType2();
	List<Map<String,String>> popDataList3 = ToolUtil.getSearchType3();
	SimpleAdapter popAdapter;
	ListView popListView;
	EditText txtKeyword;
	
	/**
	 * Non-null only while a filter popup is open; every dismissal also sets it back to null so
	 * showPop can tell whether to open or close.
	 */
	private PopupWindow popupwindow;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_condition_search_list);
        // Defaults in place before the first page is requested.
        params.put("order", "viewCount");
        params.put("distance", "0");
        loader = new AsyncLoader(this,R.drawable.default_image_01,false);
        loaderNo = new AsyncLoader(this);
        txtKeyword = (EditText)findViewById(R.id.txtKeyword);
        listView = (AutoLoadListView)findViewById(R.id.listView);
        // The base adapter fills only name, date and comment by key; price, image, delivery text,
        // seller type and click handling are set by hand in getView.
        adapter = new SimpleAdapter(this, dataList, R.layout.app_find_new_list_goods_render,
            	new String[]{"goodsName","createDateStr","comment"}, new int[]{R.id.txtGoodsName,R.id.txtCreateDate,R.id.txtComment}){
        	public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Map<String,String> map = dataList.get(position);
                ImageView imgGoods = (ImageView)view.findViewById(R.id.imgGoods);
                // Only the first id of a comma-separated logo value is shown, so "12,15" loads
                // image 12.
                loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("logo").split(",")[0], imgGoods);
                setTextView(R.id.txtGoodsPrice,"￥"+map.get("price"),view);
                TextView txtGoodsOldPrice = (TextView)view.findViewById(R.id.txtGoodsOldPrice);
                txtGoodsOldPrice.setText("￥"+map.get("oldPrice"));
                // The strike-through bit is OR-ed into the existing paint flags so the other flags
                // stay set.
                txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                String sendType = getSendType(map);
                setTextView(R.id.txtSendTip,sendType,view);
                TextView txtType = (TextView)view.findViewById(R.id.txtType);
                // A positive shopId marks a shop seller; zero, negative, missing or non-numeric
                // values fall to the personal styling, the last two through the catch.
                try{
                	int shopId = Integer.parseInt(map.get("shopId"));
                	if(shopId > 0){
	                	txtType.setText("商家");
	                	txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_normal));
		                txtType.setTextColor(getResources().getColor(R.color.white));
                	} else {
                		txtType.setText("个人");
	                	txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
		                txtType.setTextColor(getResources().getColor(R.color.gray_text));
                	}
                }catch(Exception e){
                	txtType.setText("个人");
                	txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
	                txtType.setTextColor(getResources().getColor(R.color.gray_text));
                }
                setTextView(R.id.txtShopName,map.get("shopName"),view);
                setTextView(R.id.txtViewCount,"人气："+map.get("viewCount"),view);
                // The listener is set again on every bind, so a recycled row opens the goods id of
                // the item it now shows.
                view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(GoodsConditionSearchActivity.this,GoodsInfoNewActivity.class);
						intent.putExtra("goodsId", map.get("id"));
						startActivity(intent);
					}
				});
                return view;
            } 
            // Fields that fail to parse count as 0. Both 0 gives the free-delivery label; a
            // positive fee wins over a positive post value. The last label is reached only when
            // one value is negative and neither is positive, for example fee 0 and post -1.
            private String getSendType(Map<String,String> goods) {
		    	int sendTypeFee = 0,sendTypePost = 0; 
				try{
		    		sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
				}catch(Exception e){} 
				try{
		    		sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
				}catch(Exception e){} 
				if(sendTypeFee == 0 && sendTypePost == 0){
					return "免配送费";
				} else {
					if(sendTypeFee > 0)
						return "10元配送";
					else if(sendTypePost > 0)
						return "快递到付";
					else
						return "配送员专送";
				}
			}
        };
        // The category request runs alongside the first list load; its results reach popDataList1
        // only later, in onPostExecute.
        new LoadShopTypeTask().execute();
        // The activity is passed in so the list can page through getData.
        listView.init(this,dataList,adapter);
    }
    

    /** 显示筛选菜单 */
	public void showPop(View containView){
    	// A second tap while a popup is open closes it and does not open a new one.
    	if(popupwindow != null && popupwindow.isShowing()){
    		popupwindow.dismiss();
    		popupwindow = null;
    		return;
    	}
    	View view = getLayoutInflater().inflate(R.layout.public_pop_slide_list, null);
    	popListView = (ListView)view.findViewById(R.id.listView);
    	// The clicked view's tag picks the filter: "1" shop type, "2" distance, "3" order. Any
    	// other tag leaves popAdapter as it was.
    	if(containView.getTag().toString().equals("1")){
    		popAdapter = new SimpleAdapter(this, popDataList1, R.layout.public_pop_slide_list_render,
                	new String[]{"key"}, new int[]{R.id.txtDesc}){
            	public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final int index = position;
                    ImageView imgIcon = (ImageView)view.findViewById(R.id.imgIcon);
                    
                    Map<String,String> map = popDataList1.get(position);
		            // An icon is either a URL loaded remotely or a drawable name resolved by
		            // getResource, such as icon_all_type for the "all" entry.
		            if(map.get("icon").startsWith("http")){
		            	loader.displayImage(map.get("icon"), imgIcon);
		            } else {
		            	imgIcon.setImageDrawable(getResources().getDrawable(getResource(map.get("icon"))));
		            }
		            imgIcon.setVisibility(View.VISIBLE);
		            
                    view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The choice is stored and the list reloaded. An empty value, as on
							// the "all" entry, puts back the default header text instead of the
							// chosen label.
							params.put("shopType", popDataList1.get(index).get("value"));
							popupwindow.dismiss();
							popupwindow = null;
							listView.reload();
							if(StringUtil.stringNotNull(popDataList1.get(index).get("value"))) 
								setTextView(R.id.txtType,popDataList1.get(index).get("key"));
							else 
								setTextView(R.id.txtType,"分类");
						}
					});
                    return view;
                } 
            };
    	} else if(containView.getTag().toString().equals("2")){
    		popAdapter = new SimpleAdapter(this, popDataList2, R.layout.public_pop_slide_list_render,
                	new String[]{"key"}, new int[]{R.id.txtDesc}){
            	public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final int index = position;
                    view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Same flow as the shop-type popup, writing the distance key and the
							// distance header.
							params.put("distance", popDataList2.get(index).get("value"));
							popupwindow.dismiss();
							popupwindow = null;
							listView.reload();
							if(StringUtil.stringNotNull(popDataList2.get(index).get("value"))) 
								setTextView(R.id.txtDistance,popDataList2.get(index).get("key"));
							else 
								setTextView(R.id.txtDistance,"距离");
						}
					});
                    return view;
                } 
            };
    	} else if(containView.getTag().toString().equals("3")){
    		popAdapter = new SimpleAdapter(this, popDataList3, R.layout.public_pop_slide_list_render,
                	new String[]{"key"}, new int[]{R.id.txtDesc}){
            	public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final int index = position;
                    view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Same flow again for the sort order key and its header.
							params.put("order", popDataList3.get(index).get("value"));
							popupwindow.dismiss();
							popupwindow = null;
							listView.reload();
							if(StringUtil.stringNotNull(popDataList3.get(index).get("value"))) 
								setTextView(R.id.txtOrder,popDataList3.get(index).get("key"));
							else 
								setTextView(R.id.txtOrder,"排序");
						}
					});
                    return view;
                } 
            };
    	}
    	popListView.setAdapter(popAdapter);
    	// A full-screen popup anchored below contentBar. Touches that reach the root view, such as
    	// those outside the list, dismiss it, and returning false leaves the event unconsumed.
    	popupwindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
        });
    	popupwindow.showAsDropDown(findViewById(R.id.contentBar));
    }
    
    /** 执行搜索 */
    public void search(View containView){
    	// The keyword is read only when search is pressed; an empty box sends an empty keywords
    	// value and so clears an earlier keyword.
    	params.put("keywords", txtKeyword.getText().toString());
    	listView.reload();
    	hideInput(txtKeyword);
    }

    /** 获取图片资源ID */
	public int getResource(String imageName) {  
	    Context ctx = getBaseContext();  
	    // getIdentifier returns 0 when no drawable of that name exists in this package.
	    int resId = getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());  
	    return resId;
	}
    
    /** 分页加载页面数据 */
	@Override
	public List getData(int pageIndex) {
		try {
			// Each request asks for 10 rows; the total is set only for page 1, so later pages
			// leave it unchanged.
			params.put("rows", "10");
			params.put("page", pageIndex+"");
			// Province and city come from stored preferences and the coordinates from
			// SysConstant's current location, refreshed on every page.
			params.put("province", DataUtil.getString(this,SysConstant.provinceKey));
    		params.put("city", DataUtil.getString(this,SysConstant.cityKey));
    		params.put("lat", SysConstant.currentLat+"");
    		params.put("lng", SysConstant.currentLng+"");
			String json = HttpUtil.doPost(this, "goods.do?method=find", params);
			ActionResult result = ToolUtil.parseResultForPage(json);
			if(pageIndex==1){
				listView.setTotal(result.getTotal());
			}
			List<Map<String,String>> resultList = result.getResultList();
			if(resultList != null && resultList.size() > 0){
				for(Map<String,String> m : resultList){
					// Adds the formatted date under the key the adapter binds to txtCreateDate.
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"),"yyyy-MM-dd HH:mm:ss"));
				}
			}
			return resultList;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Any failure in the request or parsing ends here with null instead of a list.
		return null;
	}

    /** 请求店铺分类  */
	class LoadShopTypeTask extends AsyncTask {
		/**
		 * Filled on the background thread and handed to the UI list only in onPostExecute.
		 */
		private final List<Map<String,String>> loaded = new ArrayList<Map<String,String>>();

		public String doInBackground(String... params) {
			try{
				Map<String,String> map = new HashMap<String,String>();
				map.put("parentId", "0");
				String json = HttpUtil.doPost(GoodsConditionSearchActivity.this, "shopType.do?method=findByParentId", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					Map<String,String> all = new HashMap<String,String>();
					all.put("key", "全部分类");
					all.put("value", "");
					all.put("icon", "icon_all_type");
					loaded.add(all);
					// Items are collected here and appended to the list the popup adapter reads on
					// the UI thread. A repeated task run would add them twice.
					for(Map<String,String> m : result.getResultList()){
						Map<String,String> item = new HashMap<String,String>();
						item.put("key", m.get("name"));
						item.put("value", m.get("id"));
						item.put("icon", m.get("icon"));
						loaded.add(item);
					}
					return "success";
				} else {
					return result.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached only after an exception; a failed result returns the server message instead.
			return "查询分类信息失败";
		}

		@Override
		protected void onPostExecute(String result) {
			// Rows are added only on success, and the adapter is refreshed if the shop-type popup
			// was already built, since it reads popDataList1 directly.
			if(result.equals("success"))
				popDataList1.addAll(loaded);
			if(result.equals("success") && popAdapter != null)
				popAdapter.notifyDataSetChanged();
		}
	}
}
