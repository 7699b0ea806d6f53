/*
 * Positions a header (child 0) and content (child 1) so that scrolling the list moves the header
 * at half speed, and pulling past the top zooms the header. As a NestedScrollingParent2 it
 * receives the list's deltas first in onNestedPreScroll, which uses them to update scrollOffset or
 * zoomOffset, and then in onNestedScroll, which turns leftover downward pull into zoom. When a
 * touch or fling stops, settleHeader animates both views back with this layout as the animator
 * listener, and onAnimationEnd clears the zoom state. Nothing moves until setListView and
 * setParallaxEnabled(true) have both been called.
 */
package se.lanteno.dynapp.parallax;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Layout responsible for handling parallax scrolling of two child
 * views. The first child is the header and the second the content.
 * The header is positioned toward the back and the content above it;
 * they scroll in unison, and the header zooms when the content is
 * pulled past the top.
 *
 * If several pages share the same header, call @see{setScrollPage}
 * with the current page so each page keeps its own scroll offset.
 */
public class ParallaxLayout
        extends FrameLayout
        implements Animator.AnimatorListener, NestedScrollingParent2 {
    private static final String TAG = ParallaxLayout.class.getSimpleName();

    /**
     * The view that is translated by the content offset; while it is null, parallax and
     * nested-scroll handling stay off.
     */
    private ViewGroup listView;
    /**
     * Header scroll amount: zero at rest and negative as the content moves up; onNestedPreScroll
     * keeps it at or below zero.
     */
    private int scrollOffset = 0;
    /**
     * Pull distance past the top, built from unconsumed deltas, capped by getMaxOverscroll and
     * reset to 0 when the settle animation ends.
     */
    private int zoomOffset = 0;
    /**
     * Refreshed on every two-child measure; the content rests translated down by this amount.
     */
    private int headerHeight;
    private int currentPage = 0;
    private LinkedList<ParallaxListener> listeners = new LinkedList<ParallaxListener>();
    /**
     * Saved scrollOffset per page number, written and read only by setScrollPage.
     */
    private HashMap<Integer, Integer> pageOffsets = new HashMap<Integer, Integer>();
    private boolean touchPulling;
    /**
     * flingPulling marks a zoom driven by a fling, just as touchPulling marks one driven by a
     * drag.
     */
    private boolean flingPulling;
    /**
     * Set when a non-touch nested scroll is accepted; fling deltas are ignored until it is set,
     * and onNestedPreFling reports the fling as consumed while it is.
     */
    private boolean flingStarted;
    /**
     * True while the settle animation runs; onNestedPreScroll then swallows every delta.
     */
    private boolean animating;
    private boolean parallaxEnabled;
    private boolean zoomEnabled;
    private NestedScrollingParentHelper scrollHelper;

    public ParallaxLayout(Context context) {
        super(context);
        initScrollHelper();
    }

    public ParallaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public ParallaxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollHelper();
    }
    
    private void initScrollHelper() {
        scrollHelper = new NestedScrollingParentHelper(this);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts only a purely vertical scroll, and unlike the typed overload never sets
        // flingStarted.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        scrollHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        scrollHelper.onStopNestedScroll(target);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Legacy callbacks are handled as touch input by the typed overloads.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // While a non-touch scroll is still active, returning true tells the child its new fling
        // was consumed, so it does not start another one.
        return flingStarted;
    }

    @Override
    public int getNestedScrollAxes() {
        return scrollHelper.getNestedScrollAxes();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the exact two-child case is custom; any other count falls back to FrameLayout's
        // measuring.
        if (getChildCount() != 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            View headerView = getHeaderView();

            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerHeight = headerView.getMeasuredHeight();

            if (canParallax()) {
                // With parallax the content is measured at full size, because it is moved below
                // the header by translation rather than by layout.
                measureChild(getContentView(), widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // The header height is passed as the used height, so with a 1000 px spec and a 300
                // px header the content gets 700 px.
                measureChildWithMargins(getContentView(), widthMeasureSpec, 0, heightMeasureSpec, getHeaderView().getMeasuredHeight());
            }

            // Takes the spec sizes as they are, whatever the spec modes.
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() != 2) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            View headerView = getHeaderView();
            View contentView = getContentView();

            layoutChild(headerView, 0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            if (canParallax()) {
                // Both children start at the top; the content's place below the header comes only
                // from its translation.
                layoutChild(contentView, 0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
            }
            else {
                layoutChild(contentView, 0, headerView.getMeasuredHeight(), contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
            }
            
            // Outside a pull, translations are recomputed from scrollOffset: with a 300 px header
            // and offset -120, the header moves to -60 and the content to 180. The content
            // translation never drops below 0.
            if (canParallax() && listView != null) {
                if (!touchPulling && !flingPulling) {
                    getHeaderView().setTranslationY(scrollOffset / 2.0F);

                    int translation = headerHeight + scrollOffset;
                    translateContent(translation >= 0 ? translation : 0);
                }
            }
        }
    }

    private void layoutChild(final View child, final int parentLeft, final int parentTop,
                             final int parentWidth, final int parentHeight) {

        // Places the child at its left and top margins with its measured size; the right and
        // bottom margins are not applied.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        int childLeft = parentLeft + lp.leftMargin;
        int childTop = parentTop + lp.topMargin;
        child.layout(childLeft, childTop, childLeft + parentWidth, childTop + parentHeight);
    }

    public void setListView(ViewGroup listView) {
        // Does not request a layout, so the translations first appear at the next layout or
        // scroll.
        this.listView = listView;
    }

    /**
     * Set the page to be scrolled.
     * @param page the child page
     */
    public void setScrollPage(int page) {
        // Works only while parallax is active: it saves the current offset under the current page,
        // restores the target page's offset (0 for a page not seen before), then applies it. When
        // inactive even currentPage stays unchanged.
        if (canParallax()) {
            pageOffsets.put(currentPage, scrollOffset);

            if (pageOffsets.containsKey(page)) {
                scrollOffset = pageOffsets.get(page);
            } else {
                scrollOffset = 0;
            }

            currentPage = page;

            if (listView != null) {
                applyScrollOffset();
            }

        }
    }

    /**
     * The header moves at half speed using integer division, so -125 gives -62. The content sits
     * at headerHeight plus the offset, floored at 0: a 300 px header with offset -350 gives 0.
     */
    private void applyScrollOffset() {

        // Position the header
        getHeaderView().setTranslationY(scrollOffset / 2);

        int translation = headerHeight + scrollOffset;
        translateContent(translation < 0 ? 0 : translation);
    }

    private void translateContent(int translation) {
        // Listeners receive exactly the translation given to listView, which must already be set.
        listView.setTranslationY(translation);

        for (ParallaxListener listener : listeners) {
            listener.onOffsetChanged(translation);
        }
    }

    private View getContentView() {
        return getChildAt(1);
    }

    private View getHeaderView() {
        return getChildAt(0);
    }

    private boolean canParallax() {
        // Both conditions are needed; measure, layout and every scroll handler check this.
        return parallaxEnabled && listView != null;
    }

    public void setParallaxEnabled(boolean enabled) {
        parallaxEnabled = enabled;
        // Parallax changes how the content is measured and laid out, so a new layout pass is
        // requested.
        requestLayout();
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        requestLayout();
    }

    private boolean getZoomEnabled() {
        return zoomEnabled;
    }

    public void addListener(ParallaxListener listener) {
        // Listeners are called in insertion order; a listener added twice is called twice.
        listeners.add(listener);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Only the list animation from settleHeader has this layout as its listener, so this runs once
     * per settle. It snaps the content to rest and clears the fling and zoom state; touchPulling
     * is cleared separately in onStopNestedScroll.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        for (ParallaxListener listener : listeners) {
            listener.onZoomEnd();
        }

        translateContent(headerHeight);

        if (flingPulling) {
            flingPulling = false;
        }

        animating = false;
        zoomOffset = 0;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        boolean result = false;

        if (axes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            result = true;

            // A non-touch start marks a fling, which unlocks fling deltas in the scroll handlers.
            if (type == ViewCompat.TYPE_NON_TOUCH) {
                flingStarted = true;
            }
        }

        return result;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
        scrollHelper.onNestedScrollAccepted(child, target, axes, type);
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        scrollHelper.onStopNestedScroll(target, type);
        // settleHeader must run before the flags below are cleared, because it relies on them to
        // know whether a pull was active.
        settleHeader(type);

        if (type == ViewCompat.TYPE_TOUCH) {
            touchPulling = false;
        } else if (type == ViewCompat.TYPE_NON_TOUCH) {
            flingPulling = false;
            flingStarted = false;
        }
    }

    private void settleHeader(int type) {
        // When a drag stops during a fling-driven pull, this returns early and leaves the settle
        // to the fling's own stop. Otherwise the header returns to scale 1 with no offset, and the
        // list returns to headerHeight, over 150 ms.
        if (!animating && getZoomEnabled()) {
            if (type == ViewCompat.TYPE_TOUCH && flingPulling) {
                return;
            }

            if (touchPulling || flingPulling) {
                // Set before the animation starts so that deltas arriving mid-animation are
                // swallowed.
                animating = true;
                flingStarted = false;

                getHeaderView().animate()
                        .setDuration(150)
                        .scaleX(1)
                        .scaleY(1)
                        .translationY(0)
                        .start();

                for (ParallaxListener listener :listeners) {
                    listener.onZoomStart();
                }

                listView.animate()
                        .setDuration(150)
                        .translationY(headerHeight)
                        .setListener(this)
                        .start();
            }
        }
    }

    private int getMaxOverscroll() {
        // A drag may pull three header heights and a fling three tenths of one: for a 300 px
        // header that is 900 or 90.
        return touchPulling ? headerHeight * 3 : headerHeight * 3 / 10;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Fling deltas count only after onStartNestedScroll has set flingStarted.
        if (!animating && (type != ViewCompat.TYPE_NON_TOUCH || flingStarted)) {
            if (canParallax()) {
                View headerView = getHeaderView();

                if (headerView != null && headerView.getHeight() != 0) {
                    // A negative unconsumed dy means the list is already at its top and is still
                    // being pulled down.
                    if (dyUnconsumed < 0 && getZoomEnabled()) {
                        scrollOffset = 0;

                        // zoom
                        if (type == ViewCompat.TYPE_TOUCH && !touchPulling) {
                            touchPulling = true;
                        } else if (type == ViewCompat.TYPE_NON_TOUCH && !flingPulling) {
                            flingPulling = true;
                        }

                        if (ViewCompat.TYPE_NON_TOUCH == type) {
                            // A fling adds a quarter of the delta and a drag adds half: -40 adds
                            // 10 or 20. Integer division means a fling delta of -3 adds nothing.
                            zoomOffset -= (dyUnconsumed/4);
                        } else {
                            zoomOffset -= (dyUnconsumed/2);
                        }

                        if (zoomOffset > getMaxOverscroll()) {
                            zoomOffset = getMaxOverscroll();

                            // A fling that reaches the cap settles at once instead of waiting for
                            // the fling to stop.
                            if (type == ViewCompat.TYPE_NON_TOUCH) {
                                settleHeader(type);
                            }
                        }

                        // With a 300 px header and zoomOffset 150, the scale is 1.5, the header
                        // moves 75 and the content moves to 450.
                        float zoom = 1 + (zoomOffset / (float)headerHeight);
                        headerView.setScaleX(zoom);
                        headerView.setScaleY(zoom);

                        headerView.setTranslationY(zoomOffset / 2);
                        translateContent(headerHeight + zoomOffset);
                    } else if (dyUnconsumed > 0) {
                        // scroll
                        scrollOffset += dyUnconsumed;
                    }
                } else {
                    // Before the header has a height, no zoom can be computed, so any pull state
                    // is dropped.
                    touchPulling = false;
                    flingPulling = false;
                }
            }
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Runs before the list scrolls; whatever is put in consumed[1] is taken away from the
        // list's own scroll. A positive dy moves the content up.
        if (!animating) {
            if (type != ViewCompat.TYPE_NON_TOUCH || flingStarted) {
                // With parallax off or an empty list, nothing is consumed and listeners are told
                // the offset is 0.
                if (canParallax() && listView.getChildCount() > 0) {
                    // While pulling, or when zoom is on and the move would keep scrollOffset at 0
                    // or above, dy shrinks the zoom; otherwise it moves the header.
                    int previousOffset;

                    // If pulling, or zoom enabled and scrolling past the top..
                    if (touchPulling || flingPulling || (scrollOffset - dy >= 0 && getZoomEnabled())) {
                        // If currently zooming, scroll back until zero
                        if (dy > 0 && getZoomEnabled()) {
                            // An upward move eats into the pull before the list may scroll; a
                            // downward move here consumes nothing.
                            zoomOffset -= dy;

                            if (zoomOffset < 0) {
                                // For an overshoot, e.g. zoomOffset 30 and dy 50: zoomOffset
                                // becomes -20, so 30 is consumed and the list scrolls the
                                // remaining 20, which ends the pull.
                                consumed[1] = dy + zoomOffset;
                                zoomOffset = 0;
                                touchPulling = false;
                                flingPulling = false;
                            } else if (zoomOffset > getMaxOverscroll()) {
                                consumed[1] = dy;
                                zoomOffset = getMaxOverscroll();

                                if (type == ViewCompat.TYPE_NON_TOUCH) {
                                    settleHeader(type);
                                }
                            } else {
                                consumed[1] = dy;
                            }

                            float zoom = 1 + (zoomOffset / (float)headerHeight);

                            View headerView = getHeaderView();
                            headerView.setScaleX(zoom);
                            headerView.setScaleY(zoom);

                            headerView.setTranslationY(zoomOffset / 2);
                            translateContent(headerHeight + zoomOffset);
                        }
                    } else {
                        previousOffset = scrollOffset;
                        // For example, -100 with dy 40 becomes -140, and -10 with dy -30 first
                        // becomes 20 and is then clamped to 0.
                        scrollOffset -= dy;

                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }

                        if (headerHeight + scrollOffset < 0) {
                            // Only the distance left before the content reaches the top is
                            // consumed. With a 300 px header, previous -280 and dy 50, 20 is
                            // consumed and the list scrolls 30. scrollOffset itself is not
                            // floored, so the header keeps moving while the content stays at 0.
                            consumed[1] = previousOffset + headerHeight;

                            if (consumed[1] < 0) {
                                consumed[1] = 0;
                            }
                        } else {
                            // Consumes the actual change: -100 to -140 consumes 40, and -10
                            // clamped to 0 consumes -10, leaving -20 for the list.
                            consumed[1] = previousOffset - scrollOffset;
                        }

                        applyScrollOffset();
                    }
                } else {
                    for (final ParallaxListener listener : listeners) {
                        listener.onOffsetChanged(0);
                    }
                }
            }
        } else {
            // During the settle animation every delta is consumed, so the list stays still until
            // onAnimationEnd.
            consumed[1] = dy;
        }
    }
}
