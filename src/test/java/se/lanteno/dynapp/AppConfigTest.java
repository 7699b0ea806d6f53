/*
 * Follows AppConfig through one ordered sequence: the shipped settings, then a switch URI that
 * replaces them, then clearConfig, which brings the shipped ones back. A registered ConfigListener
 * counts change notifications, one for the switch and one for the clear. The steps must run in
 * this order because each getInstance call reads whatever the previous step left in memory.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's settings come from the shipped file; an app switch changes them until cleared. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void shippedSettingsBuildDataUrlsAndSwitchChangesThemUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.clearConfig(context); // drops the settings an earlier test's app left in memory
        // A one-element array lets the anonymous listener count, since a captured local variable
        // must be effectively final.
        final int[] changes = new int[1];
        AppConfig.addListener(new ConfigListener() {
            @Override
            public void onConfigChanged() {
                changes[0]++;
            }
        });
        AppConfig config = AppConfig.getInstance(context);
        // An empty item name gives the bare data URL; below, a name is appended as it stands, so
        // "+" and "%2F" are not encoded again.
        assertEquals("http://localhost:8080/rest/groups/sample/apps/sample/data", config.getDataUrl(""));
        assertEquals("http://localhost:8080/rest/groups/sample/apps/sample/data/a+b%2Fc", config.getDataUrl("a+b%2Fc"));
        assertNull(AppConfig.loadFromAssets(context).getUiBuilder());
        // The installation header's value is kept so that, after the switch, it can be compared
        // with the installation id, showing the switch keeps the same installation.
        String installation = config.getInstallationHeader().getValue();

        // The query sets user, password, group, app, host and backend credentials; port 8080 is
        // not in the URI and stays from the shipped settings, as the URL below shows.
        AppConfig.configureFromUri(context, "event-switch://?username=u2&password=p2&group=g2&app=other"
                + "&hostname=127.0.0.1&backenduser=bu&backendpassword=bp");
        config = AppConfig.getInstance(context);
        assertEquals("http://127.0.0.1:8080/rest/groups/g2/apps/other/data", config.getDataUrl(""));
        assertEquals("u2", config.getUser());
        assertEquals("bp", config.getBackendPassword());
        assertEquals(installation, config.getInstallationId());
        assertEquals(1, changes[0]);

        AppConfig.clearConfig(context);
        config = AppConfig.getInstance(context);
        assertEquals("http://localhost:8080/rest/groups/sample/apps/sample/statistics", config.getStatisticsUrl());
        assertEquals("sample", config.getUser());
        // Clearing also notifies listeners, so the count goes from 1 to 2.
        assertEquals(2, changes[0]);
        assertTrue(config.getAuthHeaderNonPreemptive().getValue().startsWith("Basic "));
    }
}
