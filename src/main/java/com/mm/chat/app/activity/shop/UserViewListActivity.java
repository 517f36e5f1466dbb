/*
 * Shows a paged list of users for the shop whose id arrives in the intent extra shopId, with three
 * users side by side in each row. getData fetches 30 users per page and packs each run of three
 * into one row map. That map stores each user as a JSON string under m1, m2 or m3. The adapter's
 * getView parses those strings back into maps and fills up to three cells in the row. Tapping a
 * filled cell opens that user's page, passing the user's id.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserViewListActivity extends BaseActivity{
	AsyncLoader loader;
	/**
	 * room is not read or written anywhere in this class.
	 */
	Map<String,String> room=new HashMap<String,String>();
	AutoLoadListView listView;
	SimpleAdapter adapter=null;
	/**
	 * Each element is one row: up to three keys m1, m2, m3, each holding one user as a JSON
	 * string.
	 */
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loader=new AsyncLoader(this,R.drawable.default_image_01,false);
		this.setContentView(R.layout.shop_user_view_list);
		listView=(AutoLoadListView)this.findViewById(R.id.listView);
		int totalDp=ToolUtil.dip2px(this, 40);
		// The cell size is a third of the screen width after 40dp is taken off, and it is later
		// used as each head image's height. For example, a 1080px screen where 40dp comes to 120px
		// gives (1080-120)/3 = 320px.
		final int width=(ToolUtil.getScreentWidth(this)-totalDp)/3;
		
		// The from and to arrays are empty, so SimpleAdapter binds nothing itself. It only
		// supplies the row view, and getView below fills every cell by hand.
		adapter=new SimpleAdapter(this,dataList, R.layout.app_find_page_2_list_render, new String[]{},new int[]{}){
			@Override
			public View getView(int position, View view, ViewGroup p3) {
				view= super.getView(position, view, p3);
				final LinearLayout contentUser1=(LinearLayout)view.findViewById(R.id.contentUser1);
				final LinearLayout contentUser2=(LinearLayout)view.findViewById(R.id.contentUser2);
				final LinearLayout contentUser3=(LinearLayout)view.findViewById(R.id.contentUser3);
				ImageView img1=(ImageView)contentUser1.findViewById(R.id.imgHead);
				ImageView img2=(ImageView)contentUser2.findViewById(R.id.imgHead);
				ImageView img3=(ImageView)contentUser3.findViewById(R.id.imgHead);
				this.setHeight(img1);
				this.setHeight(img2);
				this.setHeight(img3);
				
				contentUser1.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser2.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser3.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser1.findViewById(R.id.txtAge).setVisibility(View.GONE);
				contentUser2.findViewById(R.id.txtAge).setVisibility(View.GONE);
				contentUser3.findViewById(R.id.txtAge).setVisibility(View.GONE);
				contentUser1.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
				contentUser2.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
				contentUser3.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
				contentUser1.setClickable(false);
				contentUser2.setClickable(false);
				contentUser3.setClickable(false);
				// Rows are recycled, so each cell's children are hidden first and shown again only
				// for slots that have a user. Without this, a short last row could still show
				// users from a row bound earlier.
				for(int i=0;i<contentUser1.getChildCount();i++){
					contentUser1.getChildAt(i).setVisibility(View.GONE);
				}
				for(int i=0;i<contentUser2.getChildCount();i++){
					contentUser2.getChildAt(i).setVisibility(View.GONE);
				}
				for(int i=0;i<contentUser3.getChildCount();i++){
					contentUser3.getChildAt(i).setVisibility(View.GONE);
				}
				Map<String,String> map=dataList.get(position);
				
				// A missing key means there is no user in that slot, so the cell stays hidden and
				// not clickable. The last row of an odd-sized page is such a case.
				if(map.get("m1")!=null){
					for(int i=0;i<contentUser1.getChildCount();i++){
						contentUser1.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser1.setClickable(true);
					// data is final so the click listener below can read this user's id. Setting a
					// new listener on each bind replaces the listener left by a recycled row.
					final Map<String,String> data=ToolUtil.jsonToMap(map.get("m1"));
					setTextView(R.id.txtUserName, data.get("userName"),contentUser1);
					setTextView(R.id.txtAge, data.get("age")+"岁" ,contentUser1);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("headFile"), (ImageView)contentUser1.findViewById(R.id.imgHead));
					ImageView imgSex=(ImageView)contentUser1.findViewById(R.id.imgSex);
					// Only a sex value of "1" picks icon_nv; null and any other value pick
					// icon_nan.
					if(data.get("sex")!=null&&data.get("sex").equals("1")){
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					}else{
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					contentUser1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent(UserViewListActivity.this,UserDefaultPageActivity.class);
									intent.putExtra("id",data.get("id"));
									UserViewListActivity.this.startActivity(intent);
								}
							});
				}
				
				if(map.get("m2")!=null){
					for(int i=0;i<contentUser2.getChildCount();i++){
						contentUser2.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser2.setClickable(true);
					final Map<String,String> data=ToolUtil.jsonToMap(map.get("m2"));
					setTextView(R.id.txtUserName, data.get("userName"),contentUser2);
					setTextView(R.id.txtAge,data.get("age")+"岁" ,contentUser2);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("headFile"), (ImageView)contentUser2.findViewById(R.id.imgHead));
					ImageView imgSex=(ImageView)contentUser2.findViewById(R.id.imgSex);
					if(data.get("sex")!=null&&data.get("sex").equals("1")){
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					}else{
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					contentUser2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent(UserViewListActivity.this,UserDefaultPageActivity.class);
									intent.putExtra("id",data.get("id"));
									UserViewListActivity.this.startActivity(intent);
								}
							});
				}
				
				if(map.get("m3")!=null){
					for(int i=0;i<contentUser3.getChildCount();i++){
						contentUser3.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser3.setClickable(true);
					final Map<String,String> data=ToolUtil.jsonToMap(map.get("m3"));
					setTextView(R.id.txtUserName, data.get("userName"),contentUser3);
					setTextView(R.id.txtAge, data.get("age")+"岁" ,contentUser3);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("headFile"), (ImageView)contentUser3.findViewById(R.id.imgHead));
					ImageView imgSex=(ImageView)contentUser3.findViewById(R.id.imgSex);
					if(data.get("sex")!=null&&data.get("sex").equals("1")){
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					}else{
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					contentUser3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(UserViewListActivity.this,UserDefaultPageActivity.class);
							intent.putExtra("id",data.get("id"));
							UserViewListActivity.this.startActivity(intent);
						}
					});
				}
				
				
				
				return view;
			}
			// Forces the head image height to the computed cell width. The image's layout params
			// must be LinearLayout params, or the cast fails.
			private void setHeight(ImageView img){
				LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)img.getLayoutParams();
				layout.height=width;
				img.setLayoutParams(layout);
			}
		};
		listView.setLoadingText("正在加载访客列表...");
		listView.init(this, dataList, adapter);
	}
	@Override
	public List getData(int pageIndex) {
		try {
			Map<String,String> map=new HashMap<String,String>();
			
			map.put("rows","30");
			map.put("page",pageIndex+"");
			map.put("shopId", this.getIntent().getStringExtra("shopId"));
			String json=HttpUtil.doPost(this, "shop.do?method=getUserViewList", map);
			ActionResult result=ToolUtil.parseResultForPage(json);
			// The first page clears old rows and sets the row total. Three users fill a row, so
			// the user count is rounded up to whole rows: 7 users give 7/3 = 2 plus 1 for the
			// remainder, which is 3 rows.
			if(pageIndex==1){
				dataList.clear();
				// each row of the list holds three users
				listView.setTotal(result.getTotal()/3+(result.getTotal()%3>0?1:0));
			}
			List<Map<String,String>> list=result.getResultList();
			List<Map<String,String>> templist=new ArrayList<Map<String,String>>();
			if(list!=null&&list.size()>0){
			
				// Steps through the page three users at a time. get past the end throws, the
				// exception is swallowed and that slot stays null, so 7 users make rows of 3, 3
				// and 1.
				for(int i=0;i<list.size();i+=3){
					Map<String,String> data=new HashMap<String,String>();
					Map<String,String> m1,m2,m3;
					m1=null;
					m2=null;
					m3=null;
					try{
						m1=list.get(i);
					}catch(Exception e){}
					try{
						m2=list.get(i+1);
					}catch(Exception e){}
					try{
						m3=list.get(i+2);
					}catch(Exception e){}
					if(m1!=null){
						// Each user map becomes a JSON string so the row fits the
						// Map<String,String> element type the list and adapter use.
						data.put("m1",ToolUtil.mapToJson(m1));
					}
					if(m2!=null){
						data.put("m2",ToolUtil.mapToJson(m2));
					}
					if(m3!=null){
						data.put("m3", ToolUtil.mapToJson(m3));
					}
					templist.add(data);
				}
			}
			// An empty or missing result list yields an empty list. Any exception thrown during
			// the request or the parsing yields null instead.
			return templist;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
