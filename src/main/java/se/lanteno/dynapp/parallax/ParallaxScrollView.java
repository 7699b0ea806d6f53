/*
 * A NestedScrollView that can paint a background drawable behind its content, and that stops a
 * running fling on touch down using the superclass scroller, which it reads by reflection. Touches
 * above its top padding, shifted by the scroll position, are refused.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.OverScroller;

import java.lang.reflect.Field;

public class ParallaxScrollView extends NestedScrollView {
    private static final String TAG = ParallaxScrollView.class.getSimpleName();

    private Drawable scrollBackground;
    /**
     * Stays null if the reflective lookup fails; touch-down handling then skips the abort.
     */
    private OverScroller scroller;

    public ParallaxScrollView(final Context context) {
        super(context);
        initScroller();
    }

    private void initScroller() {
        try {
            // The field is looked up on the direct superclass of the runtime class, so it resolves
            // against NestedScrollView only for an instance of exactly this class.
            Field f = getClass().getSuperclass().getDeclaredField("mScroller");
            f.setAccessible(true);
            scroller = (OverScroller) f.get(this);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Could not find mScroller");
        }
        catch(IllegalAccessException e){
            Log.e(TAG, "Could not access mScroller");
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (scrollBackground != null) {
            // The background top starts half the top padding above 0 (padding 200 gives -100), is
            // moved down to the first child's top if that is lower, and its bottom is extended by
            // scrollY.
            int top = getPaddingTop() * -1 / 2;
            top = Math.max(top, getChildAt(0).getTop());
            scrollBackground.setBounds(0, top, getWidth(), getHeight() + getScrollY());
            scrollBackground.draw(canvas);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On touch down, stop any running fling and don't intercept
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (scroller != null) {
                scroller.abortAnimation();
            }

            // super still receives the down event, but the result is always that the event is not
            // intercepted.
            super.onInterceptTouchEvent(ev);
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollBackground(Drawable scrollBackground) {
        this.scrollBackground = scrollBackground;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With padding 200 and scrollY 50, touches above y=150 are refused before reaching super.
        return getPaddingTop() - getScrollY() <= ev.getY() && super.onTouchEvent(ev);
    }
}
