/*
 * Shows one point, given as "lat" and "lng" string extras, as a marker on a Baidu map and centres
 * the map on it. onCreate parses the coordinates and adds the marker. The lifecycle overrides
 * forward onResume, onPause and onDestroy to the MapView, which it needs to manage its own
 * resources.
 */
package com.mm.chat.app.activity.util;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

public class ShowLocationActivity extends BaseActivity {
	
	MapView mMapView = null;
	LatLng latLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_show_location);
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		//获取参数
		String lat=getIntent().getStringExtra("lat");
		String lng=getIntent().getStringExtra("lng");
		// A missing or non-numeric extra throws here and leaves latLng null, which shows the tip
		// below instead of a marker.
		try {
			Double latD=Double.parseDouble(lat);
			Double lngD=Double.parseDouble(lng);
			latLng=new LatLng(latD, lngD);
		} catch (Exception e) {}
		if(latLng!=null){
			//构建Marker图标
	        BitmapDescriptor bitmap = BitmapDescriptorFactory
	                .fromResource(R.drawable.icon_geo);
	        //构建MarkerOption，用于在地图上添加Marker
	        OverlayOptions option = new MarkerOptions()
	            .position(latLng)
	            .icon(bitmap);
	        BaiduMap mBaiduMap=mMapView.getMap();
			//在地图上添加Marker，并显示
	        mBaiduMap.addOverlay(option);
	        // Centres the map on the marker's point with an animation.
	        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
			mBaiduMap.animateMapStatus(u);
		}else{
			showTip("无法定位到此位置");
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}
}
