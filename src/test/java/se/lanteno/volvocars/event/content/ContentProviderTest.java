package se.lanteno.volvocars.event.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.volvocars.event.AppStore;

/** appstore://events, the provider the app config names for its scheme, lists the group's apps. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    @Test
    public void appstoreEventsListsTheGroupsApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two apps are added so that the loaded array must hold more than one item.
        AppStore.addApp(app, "sample");
        AppStore.addApp(app, "second");

        ContentSource source = ContentProviderFactory.createProviderForUri(app, "appstore://events");
        assertTrue(source.hasItem("appstore://events"));
        // If the load gives something other than a ContentArray, this cast throws and the test
        // fails.
        ContentArray apps = (ContentArray) source.load("appstore://events");

        Set<String> names = new HashSet<String>();
        for (int i = 0; i < apps.size(); i++) {
            names.add(apps.getItem(i).getString("app_name"));
        }
        // The names are compared as sets, so the order of the items does not matter, and a
        // repeated item would not be noticed.
        assertEquals(new HashSet<String>(Arrays.asList("sample", "second")), names);
    }
}
