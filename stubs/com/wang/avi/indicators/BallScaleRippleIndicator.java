/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallScaleRippleIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A ring that grows and fades.
 */
public class BallScaleRippleIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        ripples(canvas, paint, phase, 1, true);
    }
}
