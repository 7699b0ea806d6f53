/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallTrianglePathIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Three balls moving round a triangle.
 */
public class BallTrianglePathIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        along(canvas, paint, phase, 3, new float[]{0, -1, 1, 1, -1, 1}, false);
    }
}
