/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.BallBeatIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Three balls that fade and grow in turn.
 */
public class BallBeatIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        row(canvas, paint, phase, 3, BEAT);
    }
}
