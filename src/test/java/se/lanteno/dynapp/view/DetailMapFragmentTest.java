package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** view-map asks for its map once its pins are loaded, and pins every place on it. */
@RunWith(RobolectricTestRunner.class)
public class DetailMapFragmentTest {

    @Test
    public void mapHoldsAPinForEveryPlaceOnceLoaded() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment map = PlacesFragmentTest.open(activity, "view-map");

        List<Marker> pins = PlacesFragmentTest.markers(map, "map");

        assertEquals(3, pins.size());
        assertEquals("Museum", pins.get(0).getTitle());
    }
}
