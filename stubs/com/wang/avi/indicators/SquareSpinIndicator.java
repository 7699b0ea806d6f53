/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.SquareSpinIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A square that turns over.
 */
public class SquareSpinIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        spin(canvas, paint, phase, 4);
    }
}
