/*
 * Working replacement for com.edmodo.cropper.CropImageView (an image cropper, in the modified form
 * the app used): shows a bitmap fitted to the view under a dimmed overlay with a crop frame of
 * aspect cropWidth:cropHeight (1:1 when unset). The frame starts centred and as large as fits;
 * dragging inside moves it, dragging a corner resizes it. getCroppedImage() returns a new bitmap of
 * the framed region, scaled to cropWidth x cropHeight when those are set.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mm.chat.app.activity.common.BaseActivity;

public class CropImageView extends ImageView {

	private static final int NONE = 0, MOVE = 1, RESIZE = 2;

	private Bitmap bitmap;
	private int cropWidth = 0;
	private int cropHeight = 0;
	private boolean fixedAspectRatio = true;
	private BaseActivity baseActivity;

	// where the bitmap is drawn, and the frame, both in view coordinates
	private final RectF imageRect = new RectF();
	private final RectF frame = new RectF();
	private boolean frameValid = false;

	private final Paint dimPaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	private int mode = NONE;
	// while resizing: the fixed opposite corner and the directions the moved corner goes
	private float anchorX, anchorY;
	private int dirX, dirY;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setScaleType(ScaleType.FIT_CENTER);
		dimPaint.setColor(0x99000000);
		framePaint.setColor(0xFFFFFFFF);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
		frameValid = false;
		invalidate();
	}

	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
		frameValid = false;
		invalidate();
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		this.fixedAspectRatio = fixedAspectRatio;
		frameValid = false;
		invalidate();
	}

	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		frameValid = false;
		super.setImageBitmap(bm);
	}

	/** Turns the image by degrees (e.g. -90 or 90); the frame starts again. */
	public void rotateImage(int degrees) {
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	/** A new bitmap of the framed part of the image. */
	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		updateFrame();
		float scale = imageRect.width() / bitmap.getWidth();
		Rect src = new Rect(Math.round((frame.left - imageRect.left) / scale),
				Math.round((frame.top - imageRect.top) / scale),
				Math.round((frame.right - imageRect.left) / scale),
				Math.round((frame.bottom - imageRect.top) / scale));
		if (!src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		int outWidth = src.width();
		int outHeight = src.height();
		if (cropWidth > 0 && cropHeight > 0) {
			outWidth = cropWidth;
			outHeight = cropHeight;
		}
		Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bitmap, src, new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	private float aspect() {
		if (cropWidth > 0 && cropHeight > 0) {
			return cropWidth / (float) cropHeight;
		}
		return 1f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		frameValid = false;
	}

	// Works out where FIT_CENTER draws the bitmap and, when needed, puts the frame back in the middle.
	private void updateFrame() {
		if (frameValid || bitmap == null) {
			return;
		}
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = getPaddingLeft() + (width - w) / 2;
		float top = getPaddingTop() + (height - h) / 2;
		imageRect.set(left, top, left + w, top + h);
		float fw = w;
		float fh = w / aspect();
		if (fh > h) {
			fh = h;
			fw = h * aspect();
		}
		frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
				imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
		frameValid = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		updateFrame();
		canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (bitmap == null) {
			return false;
		}
		updateFrame();
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float touch = 24 * density;
			boolean nearLeft = Math.abs(x - frame.left) < touch;
			boolean nearRight = Math.abs(x - frame.right) < touch;
			boolean nearTop = Math.abs(y - frame.top) < touch;
			boolean nearBottom = Math.abs(y - frame.bottom) < touch;
			if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
				mode = RESIZE;
				dirX = nearRight ? 1 : -1;
				dirY = nearBottom ? 1 : -1;
				anchorX = dirX > 0 ? frame.left : frame.right;
				anchorY = dirY > 0 ? frame.top : frame.bottom;
			} else if (frame.contains(x, y)) {
				mode = MOVE;
			} else {
				mode = NONE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MOVE) {
				float dx = Math.max(imageRect.left - frame.left, Math.min(x - lastX, imageRect.right - frame.right));
				float dy = Math.max(imageRect.top - frame.top, Math.min(y - lastY, imageRect.bottom - frame.bottom));
				frame.offset(dx, dy);
				invalidate();
			} else if (mode == RESIZE) {
				resize(x, y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	// Moves the dragged corner to (x, y), keeping the opposite corner, the image bounds, a minimum
	// size and (when fixed) the aspect ratio.
	private void resize(float x, float y) {
		float min = 48 * density;
		float maxW = dirX > 0 ? imageRect.right - anchorX : anchorX - imageRect.left;
		float maxH = dirY > 0 ? imageRect.bottom - anchorY : anchorY - imageRect.top;
		float w = (x - anchorX) * dirX;
		float h = (y - anchorY) * dirY;
		if (fixedAspectRatio) {
			float ratio = aspect();
			w = Math.max(w, h * ratio);
			w = Math.min(w, Math.min(maxW, maxH * ratio));
			w = Math.max(w, min);
			h = w / ratio;
		} else {
			w = Math.max(min, Math.min(w, maxW));
			h = Math.max(min, Math.min(h, maxH));
		}
		frame.set(Math.min(anchorX, anchorX + w * dirX), Math.min(anchorY, anchorY + h * dirY),
				Math.max(anchorX, anchorX + w * dirX), Math.max(anchorY, anchorY + h * dirY));
	}
}
