/*
 * A FrameLayout that clips its own drawing to a rounded rectangle, with the radius taken from the
 * cornerRadius attribute. Each draw renders the normal layout into an offscreen ARGB bitmap and
 * erases the corners by drawing a mask with a CLEAR transfer mode. The result is then copied to
 * the real canvas. The mask is cached and rebuilt only when the canvas size changes.
 */
package com.midavel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.midavel.android.R;

public class RoundedCornerLayout extends FrameLayout {
	/**
	 * Radius in pixels from getDimension, or 0 when the attribute is missing.
	 */
	private float cornerRadius;
	private Paint paint;
	private Paint maskPaint;
	/**
	 * Mask sized to the last canvas seen. It is opaque only outside the rounded rectangle, that
	 * is, in the four corners.
	 */
	private Bitmap maskBitmap;

	public RoundedCornerLayout(@NonNull Context context) {
		super(context);
		init(context, null, 0);
	}

	public RoundedCornerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RoundedCornerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * defStyleAttr is accepted, but the attributes are resolved with 0 for both style arguments.
	 */
	private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout, 0, 0);
		cornerRadius = a.getDimension(R.styleable.RoundedCornerLayout_cornerRadius, 0);
		a.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// A FrameLayout without a background is flagged to skip drawing. Clearing that flag makes
		// the framework route through the draw override below.
		setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		// A new bitmap the size of the canvas, not of the view, is allocated on every draw.
		Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas offscreenCanvas = new Canvas(offscreenBitmap);

		// Background and children are painted offscreen first, so the corners can be erased before
		// anything reaches the screen.
		super.draw(offscreenCanvas);

		// The mask is reused across frames and rebuilt only when the canvas width or height
		// differs from the cached one.
		if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
			maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
		}

		// draw the mask onto the offscreen
		offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

		// draw the offscreen back onto the canvas
		canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
	}

	/**
	 * Returns a mask to `cut` the corners of the FrameLayout
	 */
	private Bitmap createMask(int width, int height) {
		// ALPHA_8 stores coverage only. The whole mask is filled opaque, then the rounded
		// rectangle is cleared, leaving opacity only in the corners. The CLEAR maskPaint then
		// erases those corners from the offscreen image.
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(mask);
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		fillPaint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, fillPaint);

		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, fillPaint);

		return mask;
	}
}
