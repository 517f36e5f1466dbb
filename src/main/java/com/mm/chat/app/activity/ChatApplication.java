/*
 * Creates one location client when the process starts and turns each location fix into a
 * LocationInfo for whichever screen last registered a callback. The listener writes the raw
 * coordinates into static fields of SysConstant before it builds the LocationInfo, so those fields
 * are updated even when no callback is set. Only one callback is held at a time.
 */
package com.mm.chat.app.activity;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.mm.chat.app.entity.LocationInfo;
import com.mm.chat.app.util.SysConstant;

public class ChatApplication extends Application {

	/**
	 * Public, so other classes reach the client through the application object; it stays null
	 * until onCreate runs.
	 */
	public LocationClient mLocationClient;

	private LocationCallBack locationCallBack;

	public interface LocationCallBack {
		void onComplete(LocationInfo locationInfo);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	/**
	 * Replaces any earlier callback; null makes the listener drop each LocationInfo.
	 */
	public void setLocationCallBack(LocationCallBack locationCallBack) {
		this.locationCallBack = locationCallBack;
	}

	// 定位结果：记下当前经纬度，并交给页面的回调
	class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix changes nothing, and SysConstant keeps the previous coordinates.
			if (location == null) {
				return;
			}
			SysConstant.currentLat = location.getLatitude();
			SysConstant.currentLng = location.getLongitude();

			LocationInfo info = new LocationInfo();
			info.setProvince(location.getProvince());
			info.setCity(location.getCity());
			info.setDis(location.getDistrict());
			info.setStreet(location.getStreet());
			// Coordinates become text here, e.g. the double 36.5 becomes "36.5".
			info.setLat(location.getLatitude() + "");
			info.setLng(location.getLongitude() + "");
			if (locationCallBack != null) {
				locationCallBack.onComplete(info);
			}
		}

		@Override
		public void onConnectHotSpotMessage(String arg0, int arg1) {
		}
	}
}
