/*
 * Working replacement for uk.co.senab.photoview.PhotoViewAttacher (PhotoView library): makes an
 * ImageView zoomable. The image is fitted to the view on attach; pinch zooms (1x to 4x) and one
 * finger drags. Only while zoomed (or pinching) does it stop the parent (e.g. a ViewPager) taking
 * the touches.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	private final ImageView imageView;
	private final ScaleGestureDetector scaleDetector;
	// fits the drawable into the view
	private final Matrix baseMatrix = new Matrix();
	// the user's zoom and drag on top of the fit
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private float lastX, lastY;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float target = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
						suppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
						apply();
						return true;
					}
				});
		fit();
	}

	/** Sets the zoom to scale around the view centre; the animate flag is not used. */
	public void setScale(float scale, boolean animate) {
		suppMatrix.setScale(scale, scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
		apply();
	}

	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void fit() {
		Drawable drawable = imageView.getDrawable();
		int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, width, height);
		baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		apply();
	}

	// Keeps the image inside the view: centred when smaller, no gaps at the edges when larger.
	private void apply() {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		float dx = 0, dy = 0;
		if (rect.width() <= width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}
		if (rect.height() <= height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		imageView.setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (v.getParent() != null) {
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE + 0.01f || ev.getPointerCount() > 1);
		}
		scaleDetector.onTouchEvent(ev);
		// The drag follows the centre of all fingers; it restarts whenever a finger goes down or up.
		float x = 0, y = 0;
		int count = ev.getPointerCount();
		int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		for (int i = 0; i < count; i++) {
			if (i != skip) {
				x += ev.getX(i);
				y += ev.getY(i);
			}
		}
		int n = skip >= 0 ? count - 1 : count;
		x /= n;
		y /= n;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			suppMatrix.postTranslate(x - lastX, y - lastY);
			apply();
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			fit();
		}
	}
}
