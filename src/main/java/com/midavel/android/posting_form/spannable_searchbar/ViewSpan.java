/*
 * Draws a View inline in text in place of the replaced characters. The view is measured to at most
 * maxWidth, its measured width is the span's width, line metrics grow to fit its height, and it is
 * drawn at the span's position.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

class ViewSpan extends ReplacementSpan{
    private int maxWidth;
    protected View view;

    ViewSpan(View view, int maxWidth) {
        this.maxWidth = maxWidth;
        this.view = view;
        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Re-measures on every call, so size changes in the view show at the next layout or draw.
     */
    private void prepView() {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        prepView();
        canvas.save();
        // The two steps cancel out to top. Example: top 10, bottom 60, view bottom 40 gives 10,
        // then 60 - 40 - 10 = 10, so the view is drawn from the line's top.
        int transY = bottom - top - view.getBottom();
        transY = bottom - view.getBottom() - transY;
        canvas.translate(x, transY);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        prepView();

        // fm is null when only the width is asked for.
        if (fm != null) {
            // Make sure there is enough room for my view
            int needed = view.getMeasuredHeight() - (fm.descent - fm.ascent);
            // If needed, divvy up the needed height between the top and bottom
            if (needed > 0) {
                // Example: view height 50 and font height 30 give needed 20, split 10 above and 10
                // below; an odd 21 puts the extra pixel below.
                int topNeeded = needed / 2;
                fm.descent += needed - topNeeded;
                fm.ascent -= topNeeded;
                fm.bottom += needed - topNeeded;
                fm.top -= topNeeded;
            }
        }
        // The view was laid out from 0, so its right edge equals its measured width.
        return view.getRight();
    }
}
