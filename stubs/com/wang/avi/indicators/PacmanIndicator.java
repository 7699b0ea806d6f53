/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.PacmanIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A turning disc that opens and closes its mouth.
 */
public class PacmanIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        arcs(canvas, paint, phase, 1, 270 + 80 * wave(phase * 4, 0), true, false);
    }
}
