/*
 * A GridView that works as a nested-scrolling child: every NestedScrollingChild method forwards to
 * one NestedScrollingChildHelper, which each constructor creates with nested scrolling already
 * switched on. It also refuses touches that land above its first visible child, returning false
 * for them instead of handling them.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ParallaxGridView extends GridView implements NestedScrollingChild {

    /**
     * Set by each constructor; the forwarding methods below read it without a null check.
     */
    private NestedScrollingChildHelper nestedHelper;

    public ParallaxGridView(Context context) {
        super(context);
        initNestedHelper();
    }

    public ParallaxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    public ParallaxGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedHelper();
    }

    /**
     * Nested scrolling is enabled here so scroll deltas reach a nested-scrolling parent, such as
     * ParallaxLayout, without the caller having to turn it on.
     */
    private void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        nestedHelper.setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Short-circuits in order: no children, or a touch above the first child's top, returns
        // false and super never sees the event. For example, with the first child at y=300 a touch
        // at y=120 is refused, while a touch at y=300 or below goes to the grid.
        return getChildCount() > 0 && getChildAt(0).getY() <= ev.getY() && super.onTouchEvent(ev);
    }
}
