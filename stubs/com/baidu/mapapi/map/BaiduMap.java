// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): the state of one MapView (centre, zoom,
// markers, own position). Every status change is applied at once and reported to the listener by posts on the
// main thread (start, change, finish).
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private static final int START = 0;
	private static final int CHANGE = 1;
	private static final int FINISH = 2;

	private MapView view;
	private Handler handler = new Handler(Looper.getMainLooper());
	private OnMapStatusChangeListener listener;
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	boolean myLocationEnabled;
	MyLocationData myLocationData;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.listener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		this.myLocationData = data;
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.apply(status);
		view.invalidate();
		report(START);
		report(CHANGE);
		report(FINISH);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public void addOverlay(OverlayOptions options) {
		if (options instanceof MarkerOptions) {
			markers.add((MarkerOptions) options);
			view.invalidate();
		}
	}

	// Degrees of longitude/latitude per screen pixel at the current zoom (256-pixel world at zoom 0).
	double degreesPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, status.zoom));
	}

	void dragStart() {
		report(START);
	}

	// The finger moved by dx, dy pixels: the map moves with it, so the centre moves the other way.
	void dragBy(float dx, float dy) {
		double d = degreesPerPixel();
		LatLng t = status.target;
		status = new MapStatus(new LatLng(t.latitude + dy * d, t.longitude - dx * d), status.zoom);
		view.invalidate();
		report(CHANGE);
	}

	void dragEnd() {
		report(FINISH);
	}

	void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	private void report(final int what) {
		final MapStatus s = status;
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (what == START) {
					listener.onMapStatusChangeStart(s);
				} else if (what == CHANGE) {
					listener.onMapStatusChange(s);
				} else {
					listener.onMapStatusChangeFinish(s);
				}
			}
		});
	}
}
