/*
 * Wraps another drawable and places it inside its own bounds at each draw: REPEAT with a bitmap
 * paints a repeating shader over the bounds, while every other case sets the image's bounds from
 * the fill mode and draws it clipped. Alpha and colour filter go to both the image and the tile
 * paint.
 */
package com.midavel.tools.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws an image over the whole bounds in one of the fill modes.
 */
public class BackgroundDrawable extends Drawable {

    public enum FillMode {
        /** scaled to the bounds, the aspect ratio not kept */
        STRETCH,
        /** scaled to cover the bounds, aspect ratio kept, centred and cropped */
        CROP,
        /** scaled to fit inside the bounds, aspect ratio kept, centred */
        FIT,
        /** tiled at its own size */
        REPEAT
    }

    private final Drawable image;
    private final FillMode fillMode;
    private final Paint tilePaint = new Paint();

    public BackgroundDrawable(Resources resources, Drawable image, FillMode fillMode) {
        this.image = image;
        // A null mode means STRETCH.
        this.fillMode = fillMode != null ? fillMode : FillMode.STRETCH;
        // Only a BitmapDrawable gets a shader; any other image under REPEAT takes the scaling
        // path, where it scales like CROP because it is not FIT.
        if (this.fillMode == FillMode.REPEAT && image instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            tilePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty() || image == null) return;
        if (tilePaint.getShader() != null) {
            canvas.drawRect(bounds, tilePaint);
            return;
        }
        final int w = image.getIntrinsicWidth();
        final int h = image.getIntrinsicHeight();
        // An image reporting no intrinsic size, such as -1, is stretched whatever the mode.
        if (fillMode == FillMode.STRETCH || w <= 0 || h <= 0) {
            image.setBounds(bounds);
        } else {
            final float scaleX = bounds.width() / (float) w;
            final float scaleY = bounds.height() / (float) h;
            // Example: bounds 200x100 and image 100x100 give scaleX 2, scaleY 1; FIT takes 1, a
            // 100x100 image at left 50, top 0; CROP takes 2, a 200x200 image at top -50, its
            // overflow clipped.
            final float scale = fillMode == FillMode.FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            final int sw = Math.round(w * scale);
            final int sh = Math.round(h * scale);
            final int left = bounds.left + (bounds.width() - sw) / 2;
            final int top = bounds.top + (bounds.height() - sh) / 2;
            // The wrapped image's own bounds are overwritten on every draw.
            image.setBounds(left, top, left + sw, top + sh);
        }
        // save and restore keep the clip from reaching later drawing on this canvas.
        canvas.save();
        canvas.clipRect(bounds);
        image.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        if (image != null) image.setAlpha(alpha);
        tilePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (image != null) image.setColorFilter(colorFilter);
        tilePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
