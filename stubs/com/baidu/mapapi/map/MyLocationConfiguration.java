// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): how the own position is shown (type only).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}
}
