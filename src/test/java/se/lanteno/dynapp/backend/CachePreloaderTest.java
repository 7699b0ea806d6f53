/*
 * Checks that starting the app with a preloadcache list makes the listed backend requests at start
 * and caches their answers. Each test writes backends, the preload list and request configs as
 * items, starts the app with a root action naming them, then waits until the server or the cache
 * folder shows the preload. CachePreloader and BackendRegistry keep static instances, so setUp and
 * tearDown clear them through reflection and no application state carries from one test into the
 * next.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.server.ContentServer;

/**
 * The backend requests root.json's "preloadcache" names are made and cached at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class CachePreloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        server.start(0);
        // A new process: no preloader kept from an earlier test's application.
        dropInstance(CachePreloader.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The backends this test's root.json names are not kept for later tests.
        dropInstance(BackendRegistry.class);
    }

    /**
     * Sets the class's private static field named instance to null; getDeclaredField throws
     * NoSuchFieldException if the class has no such field.
     */
    private static void dropInstance(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theStartPreloadsTheConfiguredBackendResponsesIntoTheCache() throws Exception {
        server.getBackend("shop").put("/offers", "{\"items\":[{\"id\":1}]}");
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "backends.json", "{\"shop\":\"" + server.getBackendUrl("shop") + "\"}");
        // depth 0 lists config-offers.json alone; its cache max-age of 600 lets the answer be
        // stored.
        AppRun.putItem(app, "preload.json", "[{\"depth\":0,\"config\":\"config-offers.json\"}]");
        AppRun.putItem(app, "config-offers.json", "{\"backend\":\"shop\",\"path\":\"/offers\",\"cache\":{\"max-age\":600}}");

        AppRun.start("{\"action\":\"view-tabs\",\"title\":\"Dynapp sample\",\"config\":\"config-tabs.json\","
                + "\"theme\":\"theme.json\",\"backends\":\"backends.json\",\"preloadcache\":\"preload.json\"}");

        // Preloaded answers are written under dynappCache in the app's cache folder, so the wait
        // ends once any file appears there.
        final File cache = new File(app.getCacheDir(), "dynappCache");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] files = cache.list();
                return files != null && files.length > 0;
            }
        });
        // The server saw the request as /backends/shop/offers, the shop backend's URL path
        // followed by the config's path.
        assertEquals("/backends/shop/offers", server.getRequests().get(0).path);
        // The cache key is the String hashCode of the path /offers followed by .cachefile.
        assertTrue(CacheStoreProvider.get(app).isCached(app, "/offers".hashCode() + ".cachefile"));
    }

    @Test
    public void aNestedPreloadGoesToTheBackendItsDetailConfigNamesInsteadOfTheDefaultOne() throws Exception {
        server.getBackend("default").put("/offers", "{\"items\":[{\"id\":1}]}");
        server.getBackend("detail").put("/offer", "{\"items\":[]}");
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "backends.json", "{\"default\":\"" + server.getBackendUrl("default") + "\","
                + "\"detail\":\"" + server.getBackendUrl("detail") + "\"}");
        // depth 1 lets the preload follow the list's detailconfig one level down.
        AppRun.putItem(app, "preload.json", "[{\"depth\":1,\"config\":\"config-offers.json\"}]");
        AppRun.putItem(app, "config-offers.json", "{\"backend\":\"default\",\"path\":\"/offers\","
                + "\"detailaction\":\"view-backend-list\",\"detailconfig\":\"config-offer.json\"}");
        // The detail config binds id from each item, so the id 1 in the list's answer drives a
        // request to the detail backend.
        AppRun.putItem(app, "config-offer.json", "{\"backend\":\"detail\",\"path\":\"/offer\","
                + "\"bindings\":[{\"field\":\"id\",\"source\":\"$id\"}]}");

        AppRun.start("{\"action\":\"view-tabs\",\"title\":\"Dynapp sample\",\"config\":\"config-tabs.json\","
                + "\"theme\":\"theme.json\",\"backends\":\"backends.json\",\"preloadcache\":\"preload.json\"}");

        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequests().size() >= 2;
            }
        });
        assertEquals("/backends/default/offers", server.getRequests().get(0).path);
        // The second request goes to the detail backend named in config-offer.json, not to the
        // list's default backend.
        assertEquals("/backends/detail/offer", server.getRequests().get(1).path);
    }
}
