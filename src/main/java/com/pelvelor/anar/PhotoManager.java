/*
 * Makes round avatar bitmaps: completeCrop takes the largest centred square of the source and
 * draws it, scaled, into a circle.
 */
package com.pelvelor.anar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class PhotoManager {

	/** The centred square of src scaled to size x size px, cut to a circle (transparent corners). */
	public Bitmap completeCrop(Bitmap src, int size) {
		int side = Math.min(src.getWidth(), src.getHeight());
		// A 300x200 source gives side 200, left 50, top 0.
		int left = (src.getWidth() - side) / 2, top = (src.getHeight() - side) / 2;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the drawn bitmap only where the circle is opaque, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return out;
	}
}
