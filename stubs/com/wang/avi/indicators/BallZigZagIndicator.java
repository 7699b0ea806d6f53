/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallZigZagIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Two balls moving on a zigzag.
 */
public class BallZigZagIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        along(canvas, paint, phase, 2, new float[]{-1, -1, 1, 1, 1, -1, -1, 1}, false);
    }
}
