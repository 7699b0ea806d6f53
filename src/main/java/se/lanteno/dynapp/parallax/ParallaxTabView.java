/*
 * A LinearLayout whose background is set through ViewUtils.setBackgroundCompat, and which refuses
 * touches above its top padding, shifted by its scroll position.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import se.lanteno.dynapp.ViewUtils;

public class ParallaxTabView extends LinearLayout {

    public ParallaxTabView(Context context) {
        super(context);
    }

    public ParallaxTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTabBackground(Drawable background) {
        ViewUtils.setBackgroundCompat(this, background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paddingTop 80 and scrollY 0, a touch at y=40 returns false and super never sees it.
        return getPaddingTop() - getScrollY() <= ev.getY() && super.onTouchEvent(ev);
    }
}
