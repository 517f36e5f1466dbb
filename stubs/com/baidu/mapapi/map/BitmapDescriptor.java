// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): the icon of a marker (a drawable id).
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
