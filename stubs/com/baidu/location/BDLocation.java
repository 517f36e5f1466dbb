// Stand-in for the Baidu location SDK (a location device, not rebuilt here): one position fix with its address.
package com.baidu.location;

/**
 * Holds one fixed position; unlike the Baidu SDK, whose constructor is public, only this package
 * can create one.
 */
public class BDLocation {

	private double latitude;
	private double longitude;
	private float radius;
	private String province;
	private String city;
	private String district;
	private String street;

	BDLocation(double latitude, double longitude, float radius, String province, String city, String district,
			String street) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
