/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.indicators.LineScalePartyIndicator (com.wang.avi:library), which
 * Maven Central does not serve.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

/**
 * Bars that grow each at its own pace.
 */
public class LineScalePartyIndicator extends Indicator {

    @Override
    protected void draw(Canvas canvas, Paint paint, float phase) {
        bars(canvas, paint, phase, 4, PARTY);
    }
}
