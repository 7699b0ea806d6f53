/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallSpinFadeLoaderIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Balls round a circle fading in turn.
 */
public class BallSpinFadeLoaderIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        ring(canvas, paint, phase, 8, false);
    }
}
