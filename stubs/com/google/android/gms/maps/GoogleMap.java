/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), which needs Google Play services on a
 * device. It draws nothing, but keeps what a map keeps: its markers, its camera, its settings and
 * listeners. Camera moves are worked out from the map view's size and told to the camera listener
 * afterwards on the main thread, as on a device. What a user's finger would do is done by a
 * test's own call: performInfoWindowClick(Marker) taps a marker's info window,
 * dragMarker(Marker, LatLng) drags a draggable marker; getMarkers() lists what is on the map.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment.
 */
public final class GoogleMap {
    /** Width of the whole world at zoom 0, in density-independent pixels. */
    private static final double WORLD_DP = 256.0;
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextMarkerId = 0;
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private View view;
    private boolean laidOut;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    /** Made by SupportMapFragment with its options (may be null). */
    public GoogleMap(GoogleMapOptions options) {
        camera = options != null && options.getCamera() != null
                ? options.getCamera() : new CameraPosition(new LatLng(0, 0), 0);
        if (options != null) {
            uiSettings.setMapToolbarEnabled(options.getMapToolbarEnabled());
        }
    }

    /**
     * Ties the map to the view it would draw in; once that view is first laid out, the camera
     * listener hears of the start camera, as on a device.
     */
    public void attachView(View mapView) {
        this.view = mapView;
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!laidOut && right > left && bottom > top) {
                    laidOut = true;
                    postCameraChange();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + (nextMarkerId++), options);
        markers.add(marker);
        return marker;
    }

    /** Removes one marker (Marker.remove calls this). */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        postCameraChange();
    }

    /** Ends where moveCamera would; the stand-in has no frames to animate through. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** A tap on the info window of a marker on this map. */
    public void performInfoWindowClick(Marker marker) {
        if (markers.contains(marker) && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on a marker; true when the marker click listener took it. */
    public boolean performMarkerClick(Marker marker) {
        return markers.contains(marker) && markerClickListener != null
                && markerClickListener.onMarkerClick(marker);
    }

    /** A long press on a draggable marker, moved to the position and let go. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!markers.contains(marker) || !marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    private void postCameraChange() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, update.zoom);
        }
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        float density = view.getResources().getDisplayMetrics().density;
        double worldPx = WORLD_DP * density;
        LatLngBounds bounds = update.bounds;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (north - south) / (2 * Math.PI);
        double zoomX = zoomFor(width - 2 * update.padding, worldPx, lngFraction);
        double zoomY = zoomFor(height - 2 * update.padding, worldPx, latFraction);
        float zoom = (float) Math.min(MAX_ZOOM, Math.max(0, Math.min(zoomX, zoomY)));
        double centerLat = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
        double centerLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
        return new CameraPosition(new LatLng(centerLat, centerLng), zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoomFor(int pixels, double worldPx, double fraction) {
        if (fraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(Math.max(1, pixels) / worldPx / fraction) / Math.log(2);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
