// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): a change of the map status, either a
// whole new status or only a new centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	MapStatus status;
	LatLng target;

	MapStatus apply(MapStatus current) {
		if (status != null) {
			return status;
		}
		return new MapStatus(target, current.zoom);
	}
}
