// Stand-in for the Baidu map SDK's search (a geocoding service, not rebuilt here): the answer to a forward
// geocoding request (type only; this stand-in makes no forward requests).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
