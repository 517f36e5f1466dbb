/*
 * Describes the logged-in user, built either empty or from a map of text values. Each numeric
 * field is read through getInteger and each text field through getString, so every field ends up
 * holding parsed data or null. Only the user name, sex, age and description have setters; the rest
 * can be set only through the map constructor.
 */
package com.mm.chat.app.entity;

import java.util.Map;

/**
 * 当前登录用户。字段名即 userInfoJSON 里的键名，Gson 按字段名直接填充。
 */
public class UserInfo {

	private Integer id;
	private String phone;// 手机号
	private String userName;// 昵称
	private Integer headFile;// 头像文件id
	private Integer sex;// 性别 1女
	private Integer age;// 年龄
	private String desc;// 个人介绍
	private Integer roomId;// 自己的群
	private Integer roomStatus;// 群状态
	private Integer shopId;// 自己的店铺
	private Integer shopStatus;// 店铺状态
	private Integer goodsCount;// 商品数量
	private Integer goodsOrderCount;// 订单数量
	private String invitPhone;// 邀请人手机号
	private String showSQPSY;// 是否显示申请配送员

	public UserInfo() {
	}

	/**
	 * Values come as text. Missing or empty values stay null, and so do numbers that do not parse.
	 */
	public UserInfo(Map<String, String> map) {
		this.id = getInteger(map, "id");
		this.phone = getString(map, "phone");
		this.userName = getString(map, "userName");
		this.headFile = getInteger(map, "headFile");
		this.sex = getInteger(map, "sex");
		this.age = getInteger(map, "age");
		this.desc = getString(map, "desc");
		this.roomId = getInteger(map, "roomId");
		this.roomStatus = getInteger(map, "roomStatus");
		this.shopId = getInteger(map, "shopId");
		this.shopStatus = getInteger(map, "shopStatus");
		this.goodsCount = getInteger(map, "goodsCount");
		this.goodsOrderCount = getInteger(map, "goodsOrderCount");
		this.invitPhone = getString(map, "invitPhone");
		this.showSQPSY = getString(map, "showSQPSY");
	}

	private String getString(Map<String, String> map, String key) {
		String value = map.get(key);
		// An empty string is treated like a missing key, so "" becomes null; whitespace-only text
		// such as " " is kept as it is.
		if (value == null || value.length() == 0) {
			return null;
		}
		return value;
	}

	private Integer getInteger(Map<String, String> map, String key) {
		try {
			// trim lets " 25" parse as 25. A missing key makes map.get return null, and the
			// resulting NullPointerException is caught and yields null. So is the
			// NumberFormatException from "abc" or from a value beyond the int range.
			return Integer.parseInt(map.get(key).trim());
		} catch (Exception e) {
			return null;
		}
	}

	public Integer getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getHeadFile() {
		return headFile;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getRoomId() {
		return roomId;
	}

	public Integer getRoomStatus() {
		return roomStatus;
	}

	public Integer getShopId() {
		return shopId;
	}

	public Integer getShopStatus() {
		return shopStatus;
	}

	public Integer getGoodsCount() {
		return goodsCount;
	}

	public Integer getGoodsOrderCount() {
		return goodsOrderCount;
	}

	public String getInvitPhone() {
		return invitPhone;
	}

	public String getShowSQPSY() {
		return showSQPSY;
	}
}
