/*
 * Holds one resolved location: province, city, district, street, and latitude and longitude as
 * text. ChatApplication fills it from each location fix, turning the double coordinates into
 * strings, and hands it to the registered callback.
 */
package com.mm.chat.app.entity;

//定位得到的位置
public class LocationInfo {
	private String province;// 省份
	private String city;// 城市
	private String dis;// 区县
	private String street;// 街道
	private String lat;// 纬度
	private String lng;// 经度

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDis() {
		return dis;
	}

	public void setDis(String dis) {
		this.dis = dis;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
