/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallScaleRippleMultipleIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Rings that grow and fade one after another.
 */
public class BallScaleRippleMultipleIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        ripples(canvas, paint, phase, 3, true);
    }
}
