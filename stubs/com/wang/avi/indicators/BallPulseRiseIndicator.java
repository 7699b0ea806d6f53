/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallPulseRiseIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Balls rising and falling against each other.
 */
public class BallPulseRiseIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        row(canvas, paint, phase, 5, RISE);
    }
}
