/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.TriangleSkewSpinIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * A triangle that turns over.
 */
public class TriangleSkewSpinIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        spin(canvas, paint, phase, 3);
    }
}
