/*
 * Checks that a backend list screen shows the items its backend holds. A ContentServer on a free
 * port serves a shop backend with two products. The app's items map the backend name to that
 * server and lay each item out by its title, and the app starts straight into the list action.
 * runBackendService does the system's part by running each started BackendService intent, and the
 * input form test uses it as well.
 */
package se.lanteno.dynapp.view.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.backend.BackendService;
import se.lanteno.dynapp.server.ContentServer;

/** A view-backend-list screen from the app's start lists the items its backend returns. */
@RunWith(RobolectricTestRunner.class)
public class BackendListFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheBackendsItems() throws Exception {
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        server.start(0);
        // Two items under /products; their titles are the texts the list must show.
        server.getBackend("shop").put("/products/1", "{\"title\":\"Lamp\"}").put("/products/2", "{\"title\":\"Chair\"}");
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "backends.json", new JSONObject().put("shop", server.getBackendUrl("shop")).toString());
        AppRun.putItem(app, "cell-product.json", "{\"type\":\"text\",\"name\":\"title\",\"width\":\"fill\",\"height\":40}");
        // itembindings copies each item's title into the cell's view named title.
        AppRun.putItem(app, "config-products.json", "{\"backend\":\"shop\",\"path\":\"/products\","
                + "\"layout\":{\"cell\":\"cell-product.json\"},\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");

        DynappActivity activity = AppRun.start("{\"action\":\"view-backend-list\",\"title\":\"Products\","
                + "\"config\":\"config-products.json\",\"backends\":\"backends.json\"}");

        // Called after start: until it runs, the list's requests exist only as recorded service
        // intents.
        runBackendService(app);
        AppRun.waitForTexts(activity, "Lamp", "Chair");
    }

    /**
     * Runs the requests the app has started on BackendService, as the system would (Robolectric
     * only records started services), until its replies have come.
     */
    public static void runBackendService(final Application app) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent request = shadowOf(app).getNextStartedService();
                if (request == null) {
                    // True once no started intent is left, which ends the wait.
                    return true;
                }
                // Creates the service for this intent and delivers it with start id 1; returning
                // false makes waitFor check again for the next intent.
                Robolectric.buildService(BackendService.class, request).create().startCommand(0, 1);
                return false;
            }
        });
    }
}
