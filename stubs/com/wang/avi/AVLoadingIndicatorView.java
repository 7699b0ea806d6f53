/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.AVLoadingIndicatorView (com.wang.avi:library),
 * which Maven Central does not serve.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.wang.avi.indicators.BallPulseIndicator;

/**
 * A view that draws an animated {@link Indicator} inside its padding and runs it while attached.
 */
public class AVLoadingIndicatorView extends View {

    private Indicator indicator;
    private int color = 0xFFFFFFFF;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Attributes go only to View, so a layout's indicatorName or indicatorColor is ignored and
     * every view starts as white pulsing balls; the library's view reads both from them.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndicator(new BallPulseIndicator());
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setIndicator(Indicator d) {
        if (indicator != null) {
            indicator.stop();
            indicator.setCallback(null);
        }
        indicator = d;
        indicator.setColor(color);
        indicator.setCallback(this);
        if (isAttachedToWindow() && getVisibility() == VISIBLE) {
            indicator.start();
        }
        postInvalidate();
    }

    public void setIndicatorColor(int color) {
        this.color = color;
        indicator.setColor(color);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indicator.setBounds(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        indicator.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        indicator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        indicator.stop();
        super.onDetachedFromWindow();
    }
}
