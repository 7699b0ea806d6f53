/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallScaleIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A ball that grows and fades.
 */
public class BallScaleIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        ripples(canvas, paint, phase, 1, false);
    }
}
