/*
 * Holds static fields shared across the app as mutable globals: the server address read once when
 * the class loads, login and location state, storage key names, and the selected region and
 * session values. Any code can reassign these fields, and nothing here synchronizes access to
 * them.
 */
package com.mm.chat.app.util;

/**
 * 全局常量与运行时状态
 */
public class SysConstant {

	// 服务器地址(config/conf.properties 中的 server_url)
	public static String serverUrl = ConfigManager.getInstance().getProperty("server_url");

	// 是否已登录
	public static boolean isLogin = false;

	// 当前定位的经纬度
	public static double currentLat = 0;
	public static double currentLng = 0;

	// DataUtil 中保存的键
	public static String cityKey = "currentCity";
	public static String provinceKey = "currentProvince";
	public static String rememberLoginPwdKey = "rememberLoginPwd";
	public static String rememberPhoneKey = "rememberPhone";

	// 选择的省、市ID
	public static String selectCityId = null;
	public static String selectProvinceId = null;

	// 请求时带上的设备号
	public static String sessionId = null;
}
