/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallClipRotateIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A turning open ring.
 */
public class BallClipRotateIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        arcs(canvas, paint, phase, 1, 270, false, false);
    }
}
