/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.LineScalePulseOutRapidIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Bars that grow quickly from the middle out.
 */
public class LineScalePulseOutRapidIndicator extends Indicator {

    @Override
    protected long duration() {
        return 600;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        bars(canvas, paint, phase, 5, OUT);
    }
}
