/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallRotateIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Balls swapping places round the middle.
 */
public class BallRotateIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        along(canvas, paint, phase, 2, new float[]{-1, 0, 1, 0}, false);
    }
}
