/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallPulseIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Three balls that grow one after another.
 */
public class BallPulseIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        row(canvas, paint, phase, 3, SCALE);
    }
}
