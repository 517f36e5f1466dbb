// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): makes BitmapDescriptors.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
