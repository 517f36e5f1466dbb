/*
 * Lets the user pick a point by dragging a Baidu map under a fixed marker, then returns its
 * coordinates and address. If the caller passes usable lat and lng, the map centres there;
 * otherwise the location client finds the device and centres on the first fix. While the map
 * moves, refreshCenterPoint stores the centre in latLng and redraws the marker. When the map
 * settles, a reverse geocode fills province, city, district, street and the shown address. submit
 * sends these back with RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.StringUtil;

public class UpdateLatLngActivity extends BaseActivity{
	/**
	 * Result code for a confirmed pick; the data Intent carries lat, lng, province, city, dis,
	 * street and address, with the coordinates as strings.
	 */
	public final static int RESULT_CODE_SELECT_OK=10200;
	TextView txtLat;
	TextView txtLng;
	TextView txtAddress;
	
	/**
	 * The current map centre, set only by refreshCenterPoint; it is null until the map has been
	 * centred once, and submit returns early while it is null.
	 */
	LatLng latLng;
	
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared on the first location fix, so later fixes update the location dot but no longer move
	 * the map or start a geocode.
	 */
	boolean isFirstLoc = true;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
    MapView mMapView = null;  
    BaiduMap mBaidumap = null;
    GeoCoder mSearch = null;

    String province;
    String city;
    String dis;
    String street;
    String lat;
    String lng;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, map and listeners are set up only when checkCreate returns false.
		if(!checkCreate()){
			setContentView(R.layout.update_lat_lng);
			
			lat=this.getIntent().getStringExtra("lat");
			lng=this.getIntent().getStringExtra("lng");
			city=this.getIntent().getStringExtra("city");
			
			province=this.getIntent().getStringExtra("province");

			mMapView = (MapView) findViewById(R.id.map);
			mBaidumap=mMapView.getMap();
			mBaidumap.setOnMapStatusChangeListener(listener);
			
			txtLat=this.getTextView(R.id.txtLat);
			txtLng=this.getTextView(R.id.txtLng);
			txtAddress=this.getTextView(R.id.txtAddress);
			
			txtAddress.setText(this.getIntent().getStringExtra("address"));
			
			// Coordinates count as unknown when either is empty or starts with "0", so both "0.0"
			// and "0.5" fall back to the device location.
			if(!StringUtil.stringNotNull(lat)||!StringUtil.stringNotNull(lng)||
				lat.startsWith("0")||lng.startsWith("0")){
				 mBaidumap.setMyLocationEnabled(true);
				 mLocClient = new LocationClient(this);
				 mLocClient.registerLocationListener(myListener);
				 LocationClientOption option = new LocationClientOption();
				 option.setOpenGps(true);
				 option.setCoorType("bd09ll");
				 // Requests a fix every 1000 ms in bd09ll coordinates, the coordinate type the
				 // Baidu map is given here.
				 option.setScanSpan(1000);
				 mLocClient.setLocOption(option);
				 mLocClient.start();
			}
			else{
				try{
					// An unparsable lat or lng leaves the map at its default view and latLng unset
					// until the map is moved.
					LatLng point=new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
					MapStatus mapStatus = new MapStatus.Builder()
						.target(point)
						.zoom(16)
						.build();
					MapStatusUpdate u = MapStatusUpdateFactory
							.newMapStatus(mapStatus);
					mMapView.getMap().setMapStatus(u);
			    	// Sets latLng to the passed point right away, so submit works even if the map
			    	// is never dragged; the passed address stays shown until a geocode replaces
			    	// it.
			    	refreshCenterPoint();
					
					txtLat.setText("X:"+lat);
					txtLng.setText("Y:"+lng);
				}
				catch(Exception e){}
			}
			
			 mSearch = GeoCoder.newInstance(); 
		     mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
					
					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
						
						// Province, city, district and street are replaced only when the reply has
						// an address; the shown address becomes the name of the first nearby POI,
						// if there is one.
						ReverseGeoCodeResult.AddressComponent com=result.getAddressDetail();
						if(com!=null){
							province=com.province;
							city=com.city;
							dis=com.district;
							street=com.street;

							if(result.getLocation()!=null){
								// X shows latitude and Y shows longitude, the same labels used for
								// the intent values.
								txtLat.setText("X:"+result.getLocation().latitude);
								txtLng.setText("Y:"+result.getLocation().longitude);
							}
							
							if(result.getPoiList()!=null&&result.getPoiList().size()>0){
								PoiInfo p=result.getPoiList().get(0);
								txtAddress.setText(p.name);
							}
						}
					}
					
					@Override
					public void onGetGeoCodeResult(GeoCodeResult arg0) {
						
					}
				});  
		}
	}
	
	 public void submit(View v){
    	 if(latLng==null){
    		 return;
    	 }
    	 Intent intent=new Intent();
    	 intent.putExtra("lat", latLng.latitude+"");
    	 intent.putExtra("lng", latLng.longitude+"");
    	 
    	 intent.putExtra("province", province);
    	 intent.putExtra("city", city);
    	 intent.putExtra("dis", dis);
    	 intent.putExtra("street", street);
    	 
    	 intent.putExtra("address", txtAddress.getText().toString());
    	 this.setResult(RESULT_CODE_SELECT_OK, intent);
    	 this.finish();
     }
	
	 /**
	  * Each move step re-reads the centre and redraws the marker, and only the end of a move asks
	  * for a reverse geocode, so lookups run on settled positions rather than on every step.
	  */
	 BaiduMap.OnMapStatusChangeListener listener=new BaiduMap.OnMapStatusChangeListener() {
		
		@Override
		public void onMapStatusChangeStart(MapStatus arg0) {
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus arg0) {
			ReverseGeoCodeOption o=new ReverseGeoCodeOption();
			o.location(latLng);
            mSearch.reverseGeoCode(o);
		}
		
		@Override
		public void onMapStatusChange(MapStatus arg0) {
	    	refreshCenterPoint();
		}
	};
	
    public void refreshCenterPoint(){
    	// Clearing the map first keeps a single marker on screen; it also removes any other
    	// overlays.
    	mMapView.getMap().clear();

		latLng=this.mBaidumap.getMapStatus().target;
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_location_baidu);
		OverlayOptions overlayOptions = new MarkerOptions()
				.position(latLng).icon(mCurrentMarker)
				.zIndex(5);
		mMapView.getMap().addOverlay(overlayOptions);
    }
	
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null){
				return;
			}

			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// 设置定位数据
			mBaidumap.setMyLocationData(locData);

			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());

				MapStatus mapStatus = new MapStatus.Builder()
					.target(ll)
					.zoom(16)
					.build();
				MapStatusUpdate u = MapStatusUpdateFactory
						.newMapStatus(mapStatus);
				mMapView.getMap().setMapStatus(u);
				mBaidumap.animateMapStatus(u);
				
				 ReverseGeoCodeOption o=new ReverseGeoCodeOption();
				 o.location(ll);
		         // Geocodes the fix itself, so the address fields are filled from the first
		         // location.
		         mSearch.reverseGeoCode(o);
			}
		}
		
		@Override
		public void onConnectHotSpotMessage(String arg0, int arg1) {
		}
		
		public void onReceivePoi(BDLocation poiLocation) {
		}
		
	}
	
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	/**
	 * The location client exists only when the device location was requested, and the geocoder
	 * only when onCreate built the screen; the map view is released last, before the superclass.
	 */
	protected void onDestroy() {
		if (mLocClient != null)
			mLocClient.stop();
		if (mSearch != null)
			mSearch.destroy();
		mBaidumap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		
		super.onDestroy();
	}
}
