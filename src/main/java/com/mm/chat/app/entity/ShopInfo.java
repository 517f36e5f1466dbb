/*
 * Holds one shop's record and converts it to and from a flat String-to-String map, where every
 * field travels under a key equal to its field name. The map constructor parses numeric fields
 * leniently, leaving any missing or unparsable one null, while toMap writes each field back as
 * text. A map from toMap fed to the constructor restores the Integer fields, because a null
 * Integer is written as "null", fails to parse, and stays null; String fields other than the five
 * copied raw come back as the text "null" instead.
 */
package com.mm.chat.app.entity;

import java.util.HashMap;
import java.util.Map;

//店铺
public class ShopInfo {
	/**
	 * Status codes stored in the status field; the constructor takes whatever integer the "status"
	 * key parses to without checking it against these values.
	 */
	public static final int STATUS_APPLY_ING_PRE = 0;// 申请中
	public static final int STATUS_NORMAL = 1;// 正常
	public static final int STATUS_APPLY_ING = 2;// 申请中
	public static final int STATUS_NO_PASS = 3;// 申请未通过
	public static final int STATUS_PAY = 4;// 需要支付

	private Integer id;
	private Integer managerUser;// 店铺管理员
	private String shopName;// 店铺名称
	private Integer logo;// 店铺logo
	private Integer type;// 店铺类型
	// 父行业名称
	private String shopTypeName;
	/**
	 * Keyword id is kept as text, so it is copied to and from the map without parsing.
	 */
	private String keywordId;
	private String keywordName;
	private Integer province;// 省份
	private Integer city;// 市区
	private Integer dis;// 区县
	/**
	 * Coordinates stay as strings; nothing here parses or range-checks them, so any text from the
	 * map is accepted.
	 */
	private String lat;// 纬度
	private String lng;// 经度
	private String address;// 地址
	private String desc;// 店铺介绍
	/**
	 * Values correspond to the STATUS_ constants declared above.
	 */
	private Integer status;// 状态: 1正常使用，2申请中，3申请不通过
	private String createDate;// 创建时间
	private Integer payMoney;// 支付金额
	private String payDate;// 支付日期
	private Integer banner;// 横幅
	private Integer safeMoney;// 保证金
	private Integer viewCount;// 浏览量
	private String shopDesc;// 店铺简述
	private Integer goodsCount;// 商品数量
	private Integer orderCount;// 订单数量
	private Integer star;// 星级
	// 省市名称
	private String provinceName;
	private String cityName;
	private String disName;
	private String shareUrl;

	
	public String getShareUrl() {
		return shareUrl;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	public Integer getOrderCount() {
		return orderCount;
	}
	public void setOrderCount(Integer orderCount) {
		this.orderCount = orderCount;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getManagerUser() {
		return managerUser;
	}
	public void setManagerUser(Integer managerUser) {
		this.managerUser = managerUser;
	}
	public Integer getLogo() {
		return logo;
	}
	public void setLogo(Integer logo) {
		this.logo = logo;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getKeywordId() {
		return keywordId;
	}
	public void setKeywordId(String keywordId) {
		this.keywordId = keywordId;
	}
	public String getKeywordName() {
		return keywordName;
	}
	public void setKeywordName(String keywordName) {
		this.keywordName = keywordName;
	}
	public Integer getProvince() {
		return province;
	}
	public void setProvince(Integer province) {
		this.province = province;
	}
	public Integer getCity() {
		return city;
	}
	public void setCity(Integer city) {
		this.city = city;
	}
	public Integer getDis() {
		return dis;
	}
	public void setDis(Integer dis) {
		this.dis = dis;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public Integer getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(Integer payMoney) {
		this.payMoney = payMoney;
	}
	public String getPayDate() {
		return payDate;
	}
	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}
	public String getShopTypeName() {
		return shopTypeName;
	}
	public void setShopTypeName(String shopTypeName) {
		this.shopTypeName = shopTypeName;
	}
	public Integer getBanner() {
		return banner;
	}
	public void setBanner(Integer banner) {
		this.banner = banner;
	}
	public Integer getGoodsCount() {
		return goodsCount;
	}
	public void setGoodsCount(Integer goodsCount) {
		this.goodsCount = goodsCount;
	}
	public Integer getSafeMoney() {
		return safeMoney;
	}
	public void setSafeMoney(Integer safeMoney) {
		this.safeMoney = safeMoney;
	}
	public String getShopDesc() {
		return shopDesc;
	}
	public void setShopDesc(String shopDesc) {
		this.shopDesc = shopDesc;
	}

	public Integer getViewCount() {
		return viewCount;
	}
	public void setViewCount(Integer viewCount) {
		this.viewCount = viewCount;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getDisName() {
		return disName;
	}
	public void setDisName(String disName) {
		this.disName = disName;
	}
	
	public Integer getStar() {
		return star;
	}
	public void setStar(Integer star) {
		this.star = star;
	}
	
	/**
	 * Leaves every field null.
	 */
	public ShopInfo() {
	}

	/**
	 * Builds a shop from a map such as one produced by toMap; keys absent from the map leave their
	 * fields null.
	 */
	public ShopInfo(Map<String, String> map) {
		// This reads the empty-string key, but the later call with the "address" key always
		// overwrites it, so the address ends up as map.get("address").
		setAddress(map.get(""));
		// Each numeric field gets its own try block so one bad value skips only that field:
		// Integer.parseInt throws on a null (absent key), empty or non-numeric string, the
		// exception is ignored, and the field keeps null; for example "status" -> "2" sets status
		// to 2, while "status" -> "abc" leaves it null.
		try {
			setId(Integer.parseInt(map.get("id")));
		} catch (Exception e) {
		}
		try {
			setManagerUser(Integer.parseInt(map.get("managerUser")));
		} catch (Exception e) {
		}
		try {
			setLogo(Integer.parseInt(map.get("logo")));
		} catch (Exception e) {
		}
		try {
			setType(Integer.parseInt(map.get("type")));
		} catch (Exception e) {
		}
		try {
			setProvince(Integer.parseInt(map.get("province")));
		} catch (Exception e) {
		}
		try {
			setCity(Integer.parseInt(map.get("city")));
		} catch (Exception e) {
		}
		try {
			setDis(Integer.parseInt(map.get("dis")));
		} catch (Exception e) {
		}
		try {
			setStatus(Integer.parseInt(map.get("status")));
		} catch (Exception e) {
		}
		try {
			setStar(Integer.parseInt(map.get("star")));
		} catch (Exception e) {
		}
		try {
			setPayMoney(Integer.parseInt(map.get("payMoney")));
		} catch (Exception e) {
		}
		try {
			setBanner(Integer.parseInt(map.get("banner")));
		} catch (Exception e) {
		}
		try {
			setSafeMoney(Integer.parseInt(map.get("safeMoney")));
		} catch (Exception e) {
		}
		try {
			setGoodsCount(Integer.parseInt(map.get("goodsCount")));
		} catch (Exception e) {
		}
		try {
			setOrderCount(Integer.parseInt(map.get("orderCount")));
		} catch (Exception e) {
		}
		try {
			setViewCount(Integer.parseInt(map.get("viewCount")));
		} catch (Exception e) {
		}

		// Text fields are copied as they are, with no parsing, so an absent key simply stores
		// null.
		setShopName(map.get("shopName"));
		setShopTypeName(map.get("shopTypeName"));
		setKeywordId(map.get("keywordId"));
		setKeywordName(map.get("keywordName"));
		setLat(map.get("lat"));
		setLng(map.get("lng"));
		setAddress(map.get("address"));
		setDesc(map.get("desc"));
		setCreateDate(map.get("createDate"));
		setPayDate(map.get("payDate"));

		setShopDesc(map.get("shopDesc"));
		setProvinceName(map.get("provinceName"));
		setCityName(map.get("cityName"));
		setDisName(map.get("disName"));
		setShareUrl(map.get("shareUrl"));
		
	}

	/**
	 * Returns a new HashMap on each call; later changes to it do not affect this object.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();

		// Appending "" turns each value into text, so a null field is stored as the four-character
		// string "null" rather than as a missing value; for example a shop with id 7 and no logo
		// yields "id" -> "7" and "logo" -> "null".
		map.put("id", id + "");
		map.put("managerUser", managerUser + "");
		map.put("shopName", shopName + "");
		map.put("logo", logo + "");
		map.put("type", type + "");
		map.put("shopTypeName", shopTypeName + "");
		map.put("keywordId", keywordId + "");
		map.put("keywordName", keywordName + "");
		map.put("province", province + "");
		map.put("city", city + "");
		map.put("dis", dis + "");
		map.put("lat", lat + "");
		map.put("lng", lng + "");
		map.put("address", address + "");
		map.put("desc", desc + "");
		map.put("status", status + "");
		map.put("createDate", createDate + "");
		map.put("payMoney", payMoney + "");
		map.put("payDate", payDate + "");
		// The getters used here return the same fields directly, so the result matches reading the
		// fields themselves.
		map.put("banner", getBanner() + "");
		map.put("goodsCount", getGoodsCount() + "");
		map.put("orderCount", getOrderCount() + "");
		map.put("safeMoney", safeMoney + "");
		map.put("viewCount", viewCount + "");
		// shopDesc and the four entries at the end are stored without the "" conversion, so when
		// those fields are null the map holds null values for their keys, which HashMap permits.
		map.put("shopDesc", shopDesc);
		map.put("star", getStar() + "");

		map.put("provinceName", getProvinceName());
		map.put("cityName", getCityName());
		map.put("disName", getDisName());
		map.put("shareUrl", getShareUrl());
		return map;
	}
}
