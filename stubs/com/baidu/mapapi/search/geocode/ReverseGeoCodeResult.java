// Stand-in for the Baidu map SDK's search (a geocoding service, not rebuilt here): the address of a point and
// the places near it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class ReverseGeoCodeResult {

	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
	}

	private AddressComponent addressDetail;
	private LatLng location;
	private List<PoiInfo> poiList;

	ReverseGeoCodeResult(AddressComponent addressDetail, LatLng location, List<PoiInfo> poiList) {
		this.addressDetail = addressDetail;
		this.location = location;
		this.poiList = poiList;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public LatLng getLocation() {
		return location;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
