/*
 * Hosts a SupportMapFragment inside a FrameLayout and passes map readiness and location updates to
 * a MapUpdateListener. Attaching to a window adds a new map fragment under this view's id and
 * requests the map asynchronously. onMapReady and onSizeChanged both go through updateMap, which
 * calls the listener only while a map is held. Detaching removes the fragment and drops the map,
 * so updates stop until the next attach. With interaction enabled, a touch down starts a nested
 * scroll through a NestedScrollingChildHelper, and touches are passed on to the map.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.UUID;

import se.lanteno.dynapp.cell.dynamic.DimensionListener;
import se.lanteno.dynapp.helpers.ContextUtils;

/**
 * The view of the map including the background map and pin(if any).
 */
public class MapCellView extends FrameLayout implements NestedScrollingChild, OnMapReadyCallback,
        DimensionListener {

    /**
     * Created once when the class loads, so every MapCellView adds its fragment under the same
     * tag.
     */
    private static final String fragmentTag = UUID.randomUUID().toString();
    /**
     * Must be set before the map is ready, because updateMap calls it without a null check.
     */
    private MapUpdateListener callback;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Last values passed to onSizeChanged. Both start at 0.
     */
    private double latitude;
    private double longitude;
    private final NestedScrollingChildHelper scrollHelper;
    private boolean interactionEnabled;

    public MapCellView(Context context) {
        super(context);
        // A unique id is required because this view serves as the container the map fragment is
        // added into.
        setId(ContextUtils.nextId());
        scrollHelper = new NestedScrollingChildHelper(this);
    }

    public void setCallback(MapUpdateListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The context must be a FragmentActivity, otherwise this cast throws.
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        // A new map fragment is created and added on every attach and removed again on detach.
        mapFragment = SupportMapFragment.newInstance();
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        fm.beginTransaction().add(getId(), mapFragment, fragmentTag).commitAllowingStateLoss();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Nested scrolling is switched on only once a map exists.
        setNestedScrollingEnabled(true);
        // if a location was received before the map was ready, draw it now
        updateMap();
    }

    @Override
    public void onSizeChanged(double width, double height) {
        // The incoming width and height are stored in latitude and longitude and sent on to the
        // listener straight away.
        latitude = width;
        longitude = height;
        updateMap();
    }

    /**
     * Sets location on the map to draw
     */
    private void updateMap() {
        // Before onMapReady, or after a detach, no map is held and the values are only stored
        // until the next onMapReady.
        if (map != null) {
            callback.onLocationChanged(map, latitude, longitude);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the helper end any nested scroll still in progress.
        scrollHelper.onDetachedFromWindow();
        if (mapFragment != null) {
            FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            fm.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            mapFragment = null;
            // Clearing the map stops updateMap from reaching the listener with a map from a
            // removed fragment.
            map = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without interaction, the default interception applies, and the overlay MapCell adds
        // takes the touches.
        if (!interactionEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // both scroll axes
                    scrollHelper.startNestedScroll(3);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scrollHelper.stopNestedScroll();
                    break;
            }
            // Returning false never takes the gesture away, so the map keeps getting the full
            // touch stream.
            return false;
        }

    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll();
    }

    public interface MapUpdateListener {
        /**
         * Called when the map is ready and whenever the location changes afterwards.
         */
        void onLocationChanged(GoogleMap map, double latitude, double longitude);
    }

    /**
     * Read on every touch interception. MapCell sets it in apply from the spec's enableinteraction
     * flag.
     */
    public void setEnableInteraction(boolean enableInteraction) {
        this.interactionEnabled = enableInteraction;
    }
}
