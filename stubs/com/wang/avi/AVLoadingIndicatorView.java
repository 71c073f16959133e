// Stand-in for AVLoadingIndicatorView (com.wang.avi): three dots that pulse in turn while shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is always this grey and the indicatorName and indicatorColor attributes are
        // ignored, whereas the library reads both from attrs and draws the chosen indicator.
        paint.setColor(0xFF9E9E9E);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth() / 8f, getHeight() / 2f);
        int lit = (int) (SystemClock.uptimeMillis() / 300 % 3);
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(i == lit ? 255 : 90);
            canvas.drawCircle(getWidth() * (i + 1) / 4f, getHeight() / 2f, r, paint);
        }
        if (getVisibility() == VISIBLE) postInvalidateDelayed(300);
    }

    /** Hides at once. */
    public void hide() {
        clearAnimation();
        setVisibility(GONE);
    }

    /** Fades in. */
    public void smoothToShow() {
        setVisibility(VISIBLE);
        fade(0, 1);
    }

    /** Fades out, then hides. */
    public void smoothToHide() {
        fade(1, 0);
        setVisibility(GONE);
    }

    private void fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(300);
        startAnimation(animation);
    }
}
