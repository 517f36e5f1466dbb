// Stand-in for the Baidu map SDK's search (a geocoding service, not rebuilt here): one place near a point.
package com.baidu.mapapi.search.core;

public class PoiInfo {

	public String name;
}
