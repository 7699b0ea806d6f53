/*
 * Turns content items into map markers. The constructor resolves a location, an icon path, a title
 * and a subtitle through a ViewBinder. createMarkers builds one pin per array item and drops items
 * whose location cannot be parsed. toMarkerOptions converts a pin into Maps marker options. It
 * draws the icon from the data store when the file is stored locally. Otherwise it falls back to a
 * default marker tinted by a hue, and those default descriptors are shared across pins through a
 * static weak-reference cache.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class MapPin {
    private static final String TAG = MapPin.class.getSimpleName();
    /**
     * Keyed by hue. The entries hold weak references, so a descriptor can be reclaimed once
     * nothing else holds it, and the next lookup then creates it again.
     */
    private static final Map<Float, WeakReference<com.google.android.gms.maps.model.BitmapDescriptor>> iconCache = new HashMap<>();
    private final LatLng position;
    private final ContentNode item;
    private final String icon;
    private final String title;
    private final String subtitle;
    private String tag = null;

    public MapPin(Context context, ContentNode item, ViewBinder bindings) {
        // The position is parsed first, so a missing or malformed location throws
        // IllegalArgumentException before any other field is set.
        this.position = parsePosition(bindings.resolveValue(context, "pinlocation", item));
        this.icon = bindings.resolveValue(context, "pinicon", item);
        this.title = bindings.resolveValue(context, "pintitle", item);
        this.subtitle = bindings.resolveValue(context, "pinsubtitle", item);
        this.item = item;
    }

    public static List<MapPin> createMarkers(Context context, ContentArray annotations, ViewBinder bindings) {
        final List<MapPin> markers = new ArrayList<MapPin>();

        for(int i = 0; i < annotations.size(); i++) {
            final ContentNode item = annotations.getItem(i);
            try {
                // Float.parseFloat throws NumberFormatException, which is a subclass of
                // IllegalArgumentException, so unparseable numbers are also caught here and that
                // item is skipped.
                markers.add(new MapPin(context, item, bindings));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to create map marker", e);
            }
        }

        return markers;
    }

    /**
     * Expects "lat,lng" with optional spaces. For example, "59.33, 18.06" becomes "59.33,18.06",
     * splits into two parts and yields LatLng(59.33, 18.06). Null input, or any number of parts
     * other than two, throws IllegalArgumentException.
     */
    public static LatLng parsePosition(String position) {
        if(position != null) {
            final String[] parts = position.replace(" ", "").split(",");
            if(parts.length == 2) {
                float latitude = Float.parseFloat(parts[0]);
                float longitude = Float.parseFloat(parts[1]);
                return new LatLng(latitude, longitude);
            }
        }

        throw new IllegalArgumentException("Could not parse " + position);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ContentNode getItem() {
        return item;
    }

    public com.google.android.gms.maps.model.BitmapDescriptor loadIcon(DynappDataStore dataStore) {
        com.google.android.gms.maps.model.BitmapDescriptor image = null;
        // Returns null when there is no icon path, when the file is not stored locally, or when
        // reading it fails.
        if(getIcon() != null && getIcon().length() > 0 && dataStore.existsLocally(getIcon())) {
            // Load icon from the data store.
            try {
                final InputStream inputStream = dataStore.openStream(getIcon());
                try {
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    image = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
                } finally {
                    inputStream.close();
                }
            } catch(IOException ioe) {
                Log.e(TAG, "Failed to load icon " + getIcon(), ioe);
            }
        }
        return image;
    }

    public MarkerOptions toMarkerOptions(DynappDataStore dataStore, Float defaultIconHue) {
        MarkerOptions options = new MarkerOptions();
        options.position(getPosition());
        options.title(getTitle());
        options.snippet(getSubtitle());
        final com.google.android.gms.maps.model.BitmapDescriptor image;
        // When there is no local icon and the hue is null, no icon is set on the options at all.
        if(getIcon() == null || !dataStore.existsLocally(getIcon())) {
            // Use a default marker color with the specified hue.
            if(defaultIconHue != null) {
                final WeakReference<com.google.android.gms.maps.model.BitmapDescriptor> imageRef = iconCache.get(defaultIconHue);
                // A missing entry and a cleared reference both mean the descriptor must be created
                // again and the cache entry replaced.
                if(imageRef == null || imageRef.get() == null) {
                    // Create a new image and make it weakly reachable by the cache.
                    image = com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(defaultIconHue);
                    iconCache.put(defaultIconHue, new WeakReference<com.google.android.gms.maps.model.BitmapDescriptor>(image));
                } else {
                    // Reuse image.
                    image = imageRef.get();
                }
                options.icon(image);
            }
        } else {
            // Use the icon from the data store.
            image = loadIcon(dataStore);
            options.icon(image);
        }

        return options;
    }

    @Override
    public String toString() {
        return getTitle() + " " + getSubtitle() + " " + getPosition() + " " + getIcon() + " " + getItem();
    }

    /**
     * Returns the arbitrary string stored in this marker.
     * @return the tag.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Stores an arbitrary string in this marker.
     * @param tag the tag.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
}
