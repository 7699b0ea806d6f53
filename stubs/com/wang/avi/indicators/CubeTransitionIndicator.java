/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.CubeTransitionIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Two turning squares moving round a square.
 */
public class CubeTransitionIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        along(canvas, paint, phase, 2, new float[]{-1, -1, 1, -1, 1, 1, -1, 1}, true);
    }
}
