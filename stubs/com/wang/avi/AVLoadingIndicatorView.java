// Stand-in for wang's AVLoadingIndicatorView (no registry serves it): a loading indicator of three pulsing
// dots, written from the app's callers.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 3;
    private static final long PERIOD_MS = 900;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dots start gray and the indicatorColor and indicatorName attributes go unread,
        // unlike the library's view, which reads both and defaults to white.
        paint.setColor(Color.GRAY);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Each dot grows and fades in turn; it redraws itself while shown.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final float step = getWidth() / (float) DOTS;
        final float maxRadius = Math.min(step, getHeight()) / 2f;
        final float phase = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS;
        final int alpha = paint.getAlpha();
        for (int i = 0; i < DOTS; i++) {
            final float pulse = (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * (phase - i / (float) DOTS)));
            paint.setAlpha((int) (alpha * (0.4f + 0.6f * pulse)));
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, maxRadius * (0.5f + 0.4f * pulse), paint);
        }
        paint.setAlpha(alpha);
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            postInvalidateDelayed(50);
        }
    }
}
