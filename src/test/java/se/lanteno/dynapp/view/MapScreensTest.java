/*
 * Runs the map screens, the places screen and the dynamic map cell with the app's settings
 * switched to MapsUIBuilder, and checks the pins they put on the map. Setup edits the loaded
 * settings object by reflection, clears the cached UI builder, action registry and cell host, and
 * then builds the first two again so they read the edited settings; teardown clears them once
 * more. Each test stores its content and config items, starts a DynappActivity from an action
 * JSON, and searches the fragment tree for a SupportMapFragment. It gets that fragment's GoogleMap
 * through the async callback and waits for markers before asserting titles, count and positions.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;

/**
 * With the app's settings naming the maps UI builder, the map screens and the dynamic map cell
 * open from the app's start and place their pins on the (stand-in) map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * Three bindings that each look up an item field: the item's title feeds both the title and
     * pintitle views, and its location feeds pinlocation. The same array binds the main items and
     * the additional locations in openMap.
     */
    private static final String PIN_BINDINGS = "["
            + "{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
            + "{\"view\":\"pintitle\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
            + "{\"view\":\"pinlocation\",\"source\":{\"type\":\"lookup\",\"value\":\"location\"}}]";

    /**
     * Set by each setup from AppRun.bootstrap; every AppRun.putItem call stores its item through
     * it.
     */
    private Application app;

    @Before
    public void useMapsUIBuilder() throws Exception {
        // Bootstrap comes first because AppConfig.getInstance needs the application.
        app = AppRun.bootstrap();
        // The shipped settings file names no UI builder; this run's settings name the maps one,
        // and the UI builder, action registry and cell host are made again from them.
        Field settings = AppConfig.class.getDeclaredField("settings");
        // Lets the test read the field whatever its declared access; put then changes the settings
        // object that AppConfig holds, so later readers of that instance see the maps builder.
        settings.setAccessible(true);
        ((JSONObject) settings.get(AppConfig.getInstance(app))).put("uibuilder", "se.lanteno.dynapp.MapsUIBuilder");
        // Clears any handlers cached by an earlier test; without this, the next getActionHandler
        // calls would return builders made from the old settings.
        dropBuilders();
        // Made now, before an earlier test's background work can ask for the settings anew.
        UIBuilderFactory.getActionHandler(app);
        ActionDispatcherFactory.getActionHandler(app);
        // Three places in a fixed order, so index 1 is Lighthouse and index 2 is Old town; both
        // the map screen and the places screen load this file as their parameter.
        AppRun.putItem(app, "map-places.json", "{\"items\":["
                + "{\"title\":\"Museum\",\"location\":\"57.70,11.97\"},"
                + "{\"title\":\"Lighthouse\",\"location\":\"57.60,11.80\"},"
                + "{\"title\":\"Old town\",\"location\":\"57.72,11.95\"}]}");
    }

    /**
     * Also called from setup; nulling these static fields makes the next getActionHandler call,
     * and the next use of the cell host, create them anew.
     */
    @After
    public void dropBuilders() throws Exception {
        // The action registry keeps the view names of the UI builder it was made with.
        for (Class<?> factory : new Class<?>[] {UIBuilderFactory.class, ActionDispatcherFactory.class}) {
            Field handler = factory.getDeclaredField("handler");
            handler.setAccessible(true);
            handler.set(null, null);
        }
        Field host = DynamicCells.class.getDeclaredField("host");
        host.setAccessible(true);
        host.set(null, null);
    }

    @Test
    public void mapScreenPinsEveryPlaceAndTheAdditionalLocations() throws Exception {
        DynappActivity main = openMap();

        GoogleMap map = map(main, "map");
        List<Marker> pins = markers(main, "map");
        // Four pins are the three places plus Ferry from harbours.json; Ferry at index 3 shows the
        // additional locations are pinned after the main items.
        assertEquals(4, pins.size());
        assertEquals("Lighthouse", pins.get(1).getTitle());
        assertEquals("Ferry", pins.get(3).getTitle());
        // Follows from showuserposition being true in config-map.json.
        assertTrue(map.isMyLocationEnabled());
        // Lighthouse's "57.60,11.80" splits into latitude 57.60 and longitude 11.80, compared
        // within 1e-4.
        assertEquals(57.60, pins.get(1).getPosition().latitude, 1e-4);
        assertEquals(11.80, pins.get(1).getPosition().longitude, 1e-4);
    }

    @Test
    public void tappingAPinsInfoWindowRunsTheDetailAction() throws Exception {
        DynappActivity main = openMap();
        GoogleMap map = map(main, "map");
        List<Marker> pins = markers(main, "map");

        // Index 2 is Old town. The config's detailaction is toast with detailparameter $title, so
        // the wait ends once the latest toast reads "Old town".
        map.performInfoWindowClick(pins.get(2));

        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Old town".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void placesScreenListsAndPinsThePlaces() throws Exception {
        DynappActivity main = openPlaces();

        List<Marker> pins = markers(main, "map");
        // The places config has no additionallocations, so only the three items are pinned, in
        // file order.
        assertEquals(3, pins.size());
        assertEquals("Museum", pins.get(0).getTitle());
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void placeOpensItsDetailWithAMapAndTheOtherBindings() throws Exception {
        DynappActivity main = openPlaces();
        // Called only to wait until pins exist, so the screen has loaded its content before the
        // list is tapped.
        markers(main, "map");

        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Position 1 is Lighthouse; no view is passed, only the position and the id.
        list.performItemClick(null, 1, 1);
        // The detail action view-placedetail starts a new activity, which AppRun.show then brings
        // up.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        DynappActivity detail = AppRun.show(next);

        // The detail screen's map fragment carries the tag "mapFragment"; its one pin comes from
        // the mappinlocation binding.
        List<Marker> pins = markers(detail, "mapFragment");
        assertEquals(1, pins.size());
        assertEquals(57.60, pins.get(0).getPosition().latitude, 1e-4);
        AppRun.waitForTexts(detail, "Lighthouse");
    }

    @Test
    public void mapCellPlacesItsPinAtTheBoundPosition() throws Exception {
        // A map cell named map1 with zoom level 15 and displaypin on; the config below binds its
        // position.
        AppRun.putItem(app, "cell-harbour.json", "{\"type\":\"map\",\"name\":\"map1\",\"width\":\"fill\",\"height\":200,"
                + "\"zoomlevel\":15,\"displaypin\":true}");
        // Binds map1 to $location of harbour.json, so the pin should land at 57.70,11.97.
        AppRun.putItem(app, "config-harbour.json", "{\"content\":\"harbour.json\",\"layout\":{\"cell\":\"cell-harbour.json\"},"
                + "\"bindings\":[{\"view\":\"map1\",\"source\":\"$location\"}]}");
        AppRun.putItem(app, "harbour.json", "{\"location\":\"57.70,11.97\"}");
        DynappActivity main = AppRun.start("{\"action\":\"view-cell-wrapper\",\"config\":\"config-harbour.json\"}");

        // The cell's fragment tag is not known, so a null tag takes the first map fragment found.
        List<Marker> pins = markers(main, null);
        assertEquals(1, pins.size());
        assertEquals(57.70, pins.get(0).getPosition().latitude, 1e-4);
        assertEquals(11.97, pins.get(0).getPosition().longitude, 1e-4);
    }

    private DynappActivity openMap() throws Exception {
        AppRun.putItem(app, "harbours.json", "{\"items\":[{\"title\":\"Ferry\",\"location\":\"57.69,11.90\"}]}");
        // The additionallocations block has its own content file and bindings, pinned next to the
        // parameter's items.
        AppRun.putItem(app, "config-map.json", "{\"itembindings\":" + PIN_BINDINGS
                + ",\"detailaction\":\"toast\",\"detailparameter\":\"$title\",\"showuserposition\":true,"
                + "\"additionallocations\":{\"content\":\"harbours.json\",\"itembindings\":" + PIN_BINDINGS + "}}");
        return AppRun.start("{\"action\":\"view-map\",\"parameter\":\"map-places.json\",\"config\":\"config-map.json\"}");
    }

    private DynappActivity openPlaces() throws Exception {
        AppRun.putItem(app, "config-mapplaces.json", "{\"itembindings\":" + PIN_BINDINGS
                + ",\"detailaction\":\"view-placedetail\",\"detailparameter\":\"config-placedetail.json\"}");
        AppRun.putItem(app, "config-placedetail.json", "{\"bindings\":["
                + "{\"view\":\"name\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
                + "{\"view\":\"mappinlocation\",\"source\":{\"type\":\"lookup\",\"value\":\"location\"}}]}");
        return AppRun.start("{\"action\":\"view-places\",\"parameter\":\"map-places.json\",\"config\":\"config-mapplaces.json\"}");
    }

    /** The markers on the stand-in map once the screen has pinned something on it. */
    private static List<Marker> markers(DynappActivity activity, String tag) throws Exception {
        final GoogleMap map = map(activity, tag);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !map.getMarkers().isEmpty();
            }
        });
        return map.getMarkers();
    }

    /**
     * The stand-in map of the map fragment with the tag on a screen of the activity (with a null
     * tag, the first map fragment the activity holds).
     */
    private static GoogleMap map(final DynappActivity activity, final String tag) throws Exception {
        // Holds the map delivered to the callback, since the anonymous classes can only capture
        // effectively final locals.
        final List<GoogleMap> maps = new ArrayList<GoogleMap>();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SupportMapFragment fragment = find(activity.getSupportFragmentManager(), tag);
                // Requests the map only while none has arrived; each poll then reports whether the
                // callback has delivered one.
                if (fragment != null && maps.isEmpty()) {
                    fragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            maps.add(googleMap);
                        }
                    });
                }
                return !maps.isEmpty();
            }
        });
        return maps.get(0);
    }

    /**
     * Depth-first search. At each level a fragment is checked before its child fragments, and the
     * first SupportMapFragment whose tag matches, or any one when the tag is null, is returned.
     */
    private static SupportMapFragment find(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SupportMapFragment && (tag == null || tag.equals(fragment.getTag()))) {
                return (SupportMapFragment) fragment;
            }
            // Null entries in the fragment list are skipped rather than searched.
            SupportMapFragment child = fragment == null ? null : find(fragment.getChildFragmentManager(), tag);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
