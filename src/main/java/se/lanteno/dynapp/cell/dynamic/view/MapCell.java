/*
 * Configures a map cell from its JSON spec and draws on a GoogleMap whenever its MapCellView
 * reports a location. The constructor reads the zoom, pin, drag and interaction options, and apply
 * registers this object as the view's MapUpdateListener and keeps the theme. Each
 * onLocationChanged call moves the camera, adds the touch-blocking overlay and, if enabled, places
 * a single pin whose hue comes from a theme color. When a draggable pin is dropped it is placed
 * again at the drop point, and if the context is an EventBusProvider and the cell has a name, its
 * coordinates are posted as a scene event.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

/**
 * Cell Styler for the map cell type.
 */
public class MapCell extends DynamicViewStyle implements MapCellView.MapUpdateListener {

    private static final String TAG = MapCell.class.getSimpleName();
    /**
     * Camera zoom level, clamped to 1..20 in the constructor.
     */
    private float zoom;
    private boolean displayPin;
    private String pinColor;
    /**
     * Theme kept from apply. addPin reads it through hasCornerRadius, which works because apply
     * also registers the callback that leads there.
     */
    private ThemeResources theme2;
    private boolean draggable;
    /**
     * Current marker, kept so the next addPin can remove it and at most one pin is shown.
     */
    private Marker pin;
    private Context context;
    private boolean interactionEnabled;
    private MapCellView mapView;

    public MapCell(Context context, JSONObject json) {
        super(context, json);
        // A missing zoomlevel gives 17. Values outside 1..20 are clamped, so 25 becomes 20 and 0
        // becomes 1.
        zoom = json.optInt("zoomlevel", 17);
        if (zoom > 20) {
            zoom = 20;
        } else if (zoom < 1) {
            zoom = 1;
        }
        displayPin = json.optBoolean("displaypin", false);
        try {
            // Throws when there is no theme object or it has no pincolor, which leaves pinColor
            // null.
            pinColor = json.getJSONObject("theme").getString("pincolor");
        } catch (JSONException e) {
            Log.i(TAG, "No pin color specified");
        }
        draggable = json.optBoolean("dragablepin", false);
        interactionEnabled = json.optBoolean("enableinteraction", false);
        this.context = context;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);
        // Only a MapCellView can host this styler, because it provides the listener hook and the
        // container for the overlay.
        if (!(view instanceof MapCellView)) {
            throw new RuntimeException("Trying to apply " + getClass().getSimpleName() +
                    " to " + view.getClass().getSimpleName());
        }
        mapView = (MapCellView) view;
        // From here on the view calls onLocationChanged once its map is ready.
        mapView.setCallback(this);
        mapView.setEnableInteraction(interactionEnabled);
        this.theme2 = theme;
    }

    @Override
    public void onLocationChanged(final GoogleMap map, double latitude, double longitude) {
        LatLng location = new LatLng(latitude, longitude);
        map.getUiSettings().setMapToolbarEnabled(false);
        // The camera moves before the overlay and pin are added, and each call snaps it to the new
        // location at the configured zoom.
        moveCamera(map, location);
        addOverlay(map);
        if (displayPin) {
            addPin(map, location);
        }
    }

    /**
     * Adds a pin drop with draggable option and color
     */
    private void addPin(final GoogleMap map, LatLng location) {
        // Removing the old marker first keeps a single pin on the map across repeated location
        // updates and drags.
        if (pin != null) {
            pin.remove();
        }
        MarkerOptions newPin = new MarkerOptions();
        newPin.position(location);
        // defaultMarker takes a hue, so the theme color is reduced to its HSV hue by
        // hasCornerRadius.
        newPin.icon(BitmapDescriptorFactory.defaultMarker(hasCornerRadius()));
        pin = map.addMarker(newPin);
        pin.setDraggable(draggable);
        // Set on the map on every call, so this replaces any drag listener from an earlier call.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            // Calling addPin again removes the dragged marker, adds a fresh one at the drop
            // position and posts a new pin event.
            @Override
            public void onMarkerDragEnd(Marker marker) {
                // re-add the pin at the position where it was dropped
                addPin(map, marker.getPosition());
            }
        });
        // Posting needs an event bus from the context and a name for the topic. For example, the
        // name shop gives the topic event:view/shop/pin.
        if ((context instanceof EventBusProvider) && getName() != null) {
            String payload = buildPinEvent(location);
            // The payload is null only when building the JSON failed, and then nothing is posted.
            if (payload != null) {
                String topic = "event:view/" + getName() + "/pin";
                Event pinEvent = new Event(EventScope.SCENE, topic, payload, true);
                ((EventBusProvider) context).getEventBus().post(pinEvent);
                Log.d(TAG, "Pin moved: " + pinEvent);
            }
        } else {
            Log.w(TAG, "Could not notify pin changed for " + getName());
        }
    }

    /**
     * Builds a payload such as {"lat":59.3,"lon":18.0}. It returns null if the JSON cannot be
     * built.
     */
    private String buildPinEvent(LatLng location) {
        JSONObject json = new JSONObject();
        String pinEvent = null;
        try {
            json.put("lat", location.latitude);
            json.put("lon", location.longitude);
            pinEvent = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create pin event", e);
        }
        return pinEvent;
    }

    /**
     * Resolves pinColor through the stored theme and returns the color's hue in degrees, where
     * pure red gives 0. This is the value defaultMarker expects.
     */
    private float hasCornerRadius() {
        int pinColor2 = theme2.getColorOrDefault(pinColor);
        float[] hsv = new float[3];
        Color.colorToHSV(pinColor2, hsv);
        return hsv[0];
    }

    /**
     * Disables marker clicks and, unless interaction is enabled, covers the map with a
     * transparent overlay.
     */
    private void addOverlay(GoogleMap map) {
        // Returning true marks the click as consumed, so the map skips its default marker-click
        // behaviour.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            /**
             * Overrides the default behavior for when a marker is clicked, so
             * that it does nothing.
             */
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        // add overlay view to prevent scrolling
        if (!interactionEnabled) {
            // A full-size transparent view lies over the map and receives touches, so the map
            // cannot be panned or zoomed.
            View overlay = new View(context);
            overlay.setBackgroundColor(context.getResources()
                    .getColor(android.R.color.transparent));
            // forward click events to the map view
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the overlay still reach the map view's own click handling.
                    mapView.performClick();
                }
            });
            mapView.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    private void moveCamera(final GoogleMap map, LatLng location) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, zoom);
        map.moveCamera(update);
    }
}
