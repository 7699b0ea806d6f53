/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.SemiCircleSpinIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A turning half disc.
 */
public class SemiCircleSpinIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        arcs(canvas, paint, phase, 1, 180, true, false);
    }
}
