package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.MapsUIBuilder;

/** view-places lists its places, pins each on the map, and opens a place's detail from either. */
@RunWith(RobolectricTestRunner.class)
public class PlacesFragmentTest {

    static final String PLACES = "{\"items\":["
            + "{\"title\":\"Museum\",\"location\":\"57.70,11.97\"},"
            + "{\"title\":\"Lighthouse\",\"location\":\"57.60,11.80\"},"
            + "{\"title\":\"Old town\",\"location\":\"57.72,11.95\"}]}";
    static final String PIN_BINDINGS = "["
            + "{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
            + "{\"view\":\"pintitle\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
            + "{\"view\":\"pinlocation\",\"source\":{\"type\":\"lookup\",\"value\":\"location\"}}]";

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Opens the screen named by the action through the maps UI builder. */
    static Fragment open(AppCompatActivity activity, String name) throws Exception {
        JSONObject json = new JSONObject()
                .put("action", name)
                .put("content", new JSONObject().put("type", "literal").put("value", PLACES))
                .put("config", new JSONObject().put("type", "literal").put("value", "{\"itembindings\":" + PIN_BINDINGS + ",\"detailaction\":\"toast\",\"detailparameter\":\"$title\"}"));
        Action action = new Action.Builder().applyJson(activity, json, null, false).build(activity);
        Fragment fragment = new MapsUIBuilder().getDialogFragment(action);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The markers on the screen's stand-in map once the content has loaded. */
    static List<Marker> markers(Fragment fragment, String tag) throws Exception {
        final List<GoogleMap> maps = new ArrayList<GoogleMap>();
        for (int i = 0; i < 200 && (maps.isEmpty() || maps.get(0).getMarkers().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            if (maps.isEmpty()) {
                ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag(tag)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        maps.add(googleMap);
                    }
                });
            }
        }
        return maps.isEmpty() ? new ArrayList<Marker>() : maps.get(0).getMarkers();
    }

    @Test
    public void placesAreListedAndPinnedAndOpenTheirDetail() throws Exception {
        Fragment places = open(activity, "view-places");
        List<Marker> pins = markers(places, "map");

        assertEquals(3, pins.size());
        assertEquals("Lighthouse", pins.get(1).getTitle());
        assertEquals(57.60, pins.get(1).getPosition().latitude, 1e-5);
        ListView list = (ListView) places.getView().findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 2, 2);
        assertEquals("Old town", ShadowToast.getTextOfLatestToast());
    }
}
