/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallClipRotateMultipleIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Two turning arcs.
 */
public class BallClipRotateMultipleIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        arcs(canvas, paint, phase, 2, 90, false, false);
    }
}
