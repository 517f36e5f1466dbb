// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): a plain box instead of map tiles. It shows
// the markers (red points) and the own position (blue point) around the centre; dragging it moves the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private BaiduMap map = new BaiduMap(this);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX;
	private float lastY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * onPause and onResume do nothing here, unlike the Baidu SDK, where they pause and resume the
	 * map's rendering.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.destroy();
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEAE6DE);
		LatLng t = map.getMapStatus().target;
		double d = map.degreesPerPixel();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = 8 * getResources().getDisplayMetrics().density;
		if (map.myLocationEnabled && map.myLocationData != null) {
			paint.setColor(0xFF3385FF);
			canvas.drawCircle(cx + (float) ((map.myLocationData.longitude - t.longitude) / d),
					cy - (float) ((map.myLocationData.latitude - t.latitude) / d), r, paint);
		}
		paint.setColor(0xFFE2403A);
		// Each marker is drawn as the same plain circle, and its icon and zIndex are ignored,
		// whereas the SDK draws the marker's icon and orders markers by zIndex.
		for (MarkerOptions m : map.markers) {
			canvas.drawCircle(cx + (float) ((m.position.longitude - t.longitude) / d),
					cy - (float) ((m.position.latitude - t.latitude) / d), r, paint);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			map.dragStart();
			break;
		case MotionEvent.ACTION_MOVE:
			map.dragBy(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			map.dragEnd();
			break;
		}
		return true;
	}
}
