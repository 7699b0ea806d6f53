/*
 * Hosts one loading-indicator widget that fills a FrameLayout, and ties its animation to the
 * hosting activity. While attached to a window, the view registers itself with the Application for
 * activity lifecycle callbacks. It reacts only when the callback's activity is its own context:
 * resume starts the indicator animation and pause stops it. Every other lifecycle callback is left
 * empty.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import se.lanteno.dynapp.view.measure.MeasureSpecs;

public class IndicatorView extends FrameLayout implements Application.ActivityLifecycleCallbacks {

    private com.wang.avi.AVLoadingIndicatorView indicator;

    public IndicatorView(Context context) {
        super(context);
        indicator = new com.wang.avi.AVLoadingIndicatorView(context);
        initIndicator();
    }

    private void initIndicator() {
        indicator.setBackgroundColor(Color.TRANSPARENT);
        // The child fills the frame and is centered. onMeasure then measures it with one spec for
        // both sides.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        indicator.setLayoutParams(params);
        addView(indicator);
    }

    public void setIndicator(com.wang.avi.Indicator indicator) {
        this.indicator.setIndicator(indicator);
    }

    public void setIndicatorColor(int color) {
        indicator.setIndicatorColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // MeasureSpecs.chooseSpec picks one spec from the two incoming ones, and that spec is used
        // for both width and height, so the child gets identical constraints on both sides.
        int spec = MeasureSpecs.chooseSpec(widthMeasureSpec, heightMeasureSpec, false);
        measureChild(indicator, spec, spec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Callbacks are registered only when the application context is an Application; otherwise
        // resume and pause never reach this view. Registration pairs with unregistration on
        // detach, so the Application does not keep a reference to a detached view.
        Context context = getContext().getApplicationContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context context = getContext().getApplicationContext();
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // no impl
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no impl
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This is a reference comparison. It matches only when the view's context is the activity
        // object itself.
        if (activity == getContext()) {
            indicator.getIndicator().start();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Same context match as in onActivityResumed, so another activity pausing does not stop
        // this indicator.
        if (activity == getContext()) {
            indicator.getIndicator().stop();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no impl
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no impl
    }
}
