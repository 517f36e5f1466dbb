/*
 * Lists nearby rooms page by page, using the selected province and city and the current
 * coordinates. MaterLoadMoreView is given the list, adapter and dataListQun, pull-to-refresh calls
 * its reload, and getData fetches one page from getNearRoom and adds display strings to each row.
 * Tapping a row opens RoomInfoActivity for that room.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.MaterLoadMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomNearActivity extends BaseActivity{

	ListView listViewQun;
	
	private MaterialRefreshLayout materialRefreshLayoutQun;
	
	MaterLoadMoreView loadMoreViewQun;
	AsyncLoader loader;
	
	
	SimpleAdapter adapterQun;
	/**
	 * Shared by the adapter and loadMoreViewQun; getView reads each row from it by position.
	 */
	List<Map<String,String>> dataListQun=new ArrayList<Map<String,String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base check returns true, setup stops here before any view is created.
		if(checkCreate()) return;
		
		setContentView(R.layout.app_find_page_1);
		findViewById(R.id.contentTitle).setVisibility(View.VISIBLE);
		loader=new AsyncLoader(RoomNearActivity.this, R.drawable.default_image_01,false);
		
		
		listViewQun=(ListView) findViewById(R.id.listView);
		
		materialRefreshLayoutQun=(MaterialRefreshLayout) findViewById(R.id.materialRefreshLayout);
		materialRefreshLayoutQun.setMaterialRefreshListener(new MaterialRefreshListener(){
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				// Refresh is handed entirely to loadMoreViewQun. The field is read only when a
				// refresh fires, which is after onCreate has assigned it.
				loadMoreViewQun.reload();
			}
		});
		
		
		adapterQun=new SimpleAdapter(RoomNearActivity.this, dataListQun, R.layout.app_find_page_1_list_render, new String[]{"name","area","userCountStr","distanceStr"},new int[]{
				R.id.txtRoomName,R.id.txtArea,R.id.txtUserCount,R.id.txtDistance
		}){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ImageView imgLogo=(ImageView) v.findViewById(R.id.imgLogo);
				// Captured as final so the click handler opens the room that was bound to this
				// recycled view.
				final Map<String,String> map=dataListQun.get(position);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("logo"), imgLogo);
				setTextView(R.id.txtDesc, map.get("desc"), v);
				
				// The whole row is clickable, and the listener is set again each time a view is
				// reused.
				v.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(RoomNearActivity.this,RoomInfoActivity.class);
						intent.putExtra("roomId", map.get("id"));
						startActivity(intent);
					}
					
				});
				
				return v;
			}
			
		};
		// Built after the adapter, because it is given the adapter and the same list object.
		loadMoreViewQun=new MaterLoadMoreView(RoomNearActivity.this, listViewQun, adapterQun, dataListQun);
		loadMoreViewQun.init(materialRefreshLayoutQun);
	}
	@Override
	public List getData(int pageIndex) {
		List<Map<String,String>> resultList;
		try {
			Map<String,String> map=new HashMap<String, String>();
			
			
			// Province and city names are read through DataUtil, while the ids and coordinates
			// come from SysConstant fields.
			map.put("province", DataUtil.getString(RoomNearActivity.this, SysConstant.provinceKey));
			map.put("city", DataUtil.getString(RoomNearActivity.this,SysConstant.cityKey));
			map.put("provinceId", SysConstant.selectProvinceId);
			map.put("cityId", SysConstant.selectCityId);
			map.put("lat", SysConstant.currentLat+"");
			map.put("lng", SysConstant.currentLng+"");
			map.put("rows", "10");
			map.put("page",pageIndex+"");
			String result=HttpUtil.doPost(this, "room.do?method=getNearRoom", map);
			ActionResult actionResult=ToolUtil.parseResultForPage(result);
			// loadMoreViewQun clears the list on page 1, so a refresh replaces it rather than
			// appending to it. The total count is taken only from the first page.
			if(pageIndex==1){
				// The total row count is read only on page 1, so later pages do not reset it.
				loadMoreViewQun.setDataCount(actionResult.getTotal());
				
				
			}
			resultList = actionResult.getResultList();
			if(resultList!=null&&resultList.size()>0){
				for(Map<String,String> m:resultList){
					m.put("userCountStr", m.get("userCount")+"人");
					// For example, userCount "5" gives "5人", and area joins cityName and disName
					// with no separator.
					m.put("distanceStr", ToolUtil.countDistance(m.get("distance")));
					m.put("area", m.get("cityName")+m.get("disName"));
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"),"yyyy-MM-dd HH:mm:ss"));
				}
				
				return resultList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultList=new ArrayList<Map<String,String>>();
		}
		
		return resultList;
	}
}
