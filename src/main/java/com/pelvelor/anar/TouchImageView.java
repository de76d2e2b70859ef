/*
 * The first touch on a new image copies the fitted matrix and switches the view to MATRIX scaling.
 * From then on, pinches and drags edit that matrix, and after every event fix shifts the image
 * back within the view's bounds.
 */
package com.pelvelor.anar;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView shown fitted, then zoomed by pinching (1x to 4x of the fit) and dragged with one
 * finger; the image is kept centred when smaller than the view and covering it when larger.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private boolean dragging;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// scale is the zoom relative to the fit, and the factor is clamped so scale stays
				// within 1 to 4: scale 3.5 with a pinch of 1.5 gives a factor of 4/3.5, about
				// 1.14.
				float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setScaleType(ScaleType.FIT_CENTER);
		// A new image returns to the fit and to scale 1, and the next touch copies that fit
		// matrix.
		scale = 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable d = getDrawable();
		if (d == null)
			return false;
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging && event.getPointerCount() == 1 && !scaleDetector.isInProgress())
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				// After a second finger lifts, the next single-finger move is not applied, because
				// last still holds a position from the multi-touch event and would make the image
				// jump.
				dragging = event.getPointerCount() == 1;
				break;
			default:
				dragging = false;
		}
		last.set(event.getX(), event.getY());
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
		return true;
	}

	private static float fix(float start, float end, float size) {
		// Content no wider than the view is centred: size 100, start 10, end 50 give 20, which
		// moves it to 30..70. Larger content is shifted to close a gap at an edge: start -20, end
		// 90 give 10.
		if (end - start <= size)
			return (size - end - start) / 2;
		return start > 0 ? -start : end < size ? size - end : 0;
	}
}
