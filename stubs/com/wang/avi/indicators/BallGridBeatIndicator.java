/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallGridBeatIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A grid of balls that fade in turn.
 */
public class BallGridBeatIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        grid(canvas, paint, phase, BEAT);
    }
}
