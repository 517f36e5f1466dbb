// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): something to draw on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
