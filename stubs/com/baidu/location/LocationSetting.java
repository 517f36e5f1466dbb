// Stand-in for the Baidu location SDK (a location device, not rebuilt here): reads the position that the
// stand-in reports from the setting in config/conf.properties (location_lat, location_lng, location_province, ...).
package com.baidu.location;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class LocationSetting {

	private static Properties props;

	public static synchronized String get(String key) {
		if (props == null) {
			props = new Properties();
			try {
				InputStream in = LocationSetting.class.getClassLoader().getResourceAsStream("config/conf.properties");
				props.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return props.getProperty(key);
	}

	public static double getDouble(String key) {
		return Double.parseDouble(get(key).trim());
	}
}
