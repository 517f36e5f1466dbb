// Stand-in for the Baidu map SDK's search (a geocoding service, not rebuilt here): every point is answered with
// the place in the setting (config/conf.properties: location_province, location_city, location_dis,
// location_street, location_address), delivered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationSetting;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

	private Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
		address.province = LocationSetting.get("location_province");
		address.city = LocationSetting.get("location_city");
		address.district = LocationSetting.get("location_dis");
		address.street = LocationSetting.get("location_street");
		PoiInfo poi = new PoiInfo();
		poi.name = LocationSetting.get("location_address");
		List<PoiInfo> poiList = new ArrayList<PoiInfo>();
		poiList.add(poi);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, option.location, poiList);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
