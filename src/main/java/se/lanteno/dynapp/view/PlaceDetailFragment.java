/*
 * Shows one place as a small static map with a marker, above a list of its bound details. onCreate
 * picks the item and splits the configured bindings. The map location and icon bindings are
 * resolved and removed, and the remaining bindings feed the detail list built in onCreateView.
 * onCreateView adds a lite-mode map fragment centred on the location, onStart asks that fragment
 * for the map, and onMapReady draws the marker, using a locally stored icon when one exists. These
 * steps share location and icon, and both stay null when they cannot be resolved.
 */
package se.lanteno.dynapp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingListAdapter;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.resources.LayoutResources;

public class PlaceDetailFragment extends DynappBaseFragment implements OnMapReadyCallback {
    private static final String TAG = PlaceDetailFragment.class.getSimpleName();
    private ContentNode item = null;
    private LatLng location = null;
    private String icon = null;
    private ViewBinder bindings = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content list is preferred. The action's selected content is used only when there is
        // no content list.
        this.item = getContentList();
        if(item == null) {
            item = getAction().getSelectionContent();
        }

        if(item != null && getConfig() != null) {
            try {
                // A missing or invalid "bindings" array throws JSONException and leaves bindings
                // null, so no detail list is built.
                bindings = new ViewBinder(getConfig().getJSONArray("bindings"));
                final String mappinLocation = bindings.resolveValue(getActivity(), "mappinlocation", item);
                icon = bindings.resolveValue(getActivity(), "mappinicon", item);
                // The pin bindings are removed before parsing, so the list never shows them, even
                // when the position then fails to parse and location stays null.
                bindings.removeBinding("mappinicon");
                bindings.removeBinding("mappinlocation");
                location = MapPin.parsePosition(mappinLocation);
            } catch(JSONException e) {
                Log.e(TAG, "Could not parse content", e);
            } catch(IllegalArgumentException iae) {
                Log.e(TAG, "Could not parse position", iae);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup contentArea = (ViewGroup) view.findViewById(LayoutResources.Ids.content);
        final View placeDetail = inflater.inflate(LayoutResources.Layouts.placedetail, contentArea, true);

        final GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.compassEnabled(false);
        mapOptions.rotateGesturesEnabled(false);
        mapOptions.liteMode(true);
        mapOptions.mapToolbarEnabled(false);
        mapOptions.zoomControlsEnabled(false);

        if(location != null) {
            // Zoom 15 centres the map on the place. Without a location, the map keeps its default
            // camera.
            mapOptions.camera(CameraPosition.fromLatLngZoom(location, 15.0f));
        }

        final com.google.android.gms.maps.SupportMapFragment mapFragment = com.google.android.gms.maps.SupportMapFragment.newInstance(mapOptions);

        // After recreation, the child manager restores the earlier map fragment. A new one is
        // added only when none exists under the tag.
        if(getChildFragmentManager().findFragmentByTag("mapFragment") == null) {
            getChildFragmentManager().beginTransaction().add(LayoutResources.Ids.mapContainer, mapFragment, "mapFragment").commit();
        }

        final ListView detailList = (ListView) placeDetail.findViewById(android.R.id.list);
        if(bindings != null) {
            final BindingListAdapter adapter = new BindingListAdapter(getActivity(), bindings, item);
            detailList.setOnItemClickListener(adapter);
            detailList.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called on every start. onMapReady clears the map first, so repeated callbacks do not
        // stack markers.
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");
        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        googleMap.clear();
        // Without a location, the map is left empty.
        if(location != null) {
            final DynappDataStore dataStore = new DynappDataStore(getActivity());
            final com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
            markerOptions.position(location);

            // When the icon is absent, not stored locally, or fails to load, the marker keeps the
            // default pin.
            if(icon != null && dataStore.existsLocally(icon)) {
                try {
                    final InputStream inputStream = dataStore.openStream(icon);
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
                    } finally {
                        inputStream.close();
                    }
                } catch(IOException e) {
                    Log.e(TAG, "Failed to load icon " + icon, e);
                }
            }
            googleMap.addMarker(markerOptions);
        }
    }

    /**
     * Registers place screens as detail screens and attaches the Action to each new fragment.
     */
    public static class PlaceDetailFragmentFactory implements ScreenProvider {
        @Override
        public android.support.v4.app.Fragment createFragment(Action action) {
            return newFragment(action);
        }

        public PlaceDetailFragment newFragment(final Action action) {
            return (PlaceDetailFragment) DynappBaseFragment.attachAction(new PlaceDetailFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
}
