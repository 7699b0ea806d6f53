/*
 * Drives ForceUpgradeActivity through its two upgrade paths. For a download URL, a local
 * ContentServer serves a fake APK from a temporary folder. The first button click must start
 * UpgradeService, which the test runs by hand. Once the file is stored, a second click must start
 * a view intent for a package archive through a content URI. For a market: URL the click must
 * start an activity with that URI and no service. The server is stopped after each test.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.lanteno.dynapp.server.ContentServer;

/**
 * The forced upgrade screen: an APK at a download URL is fetched from the server on this machine
 * and then offered to the installer; a market: URL is handed to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by the download test and left null in the other, which is why the teardown checks
     * it.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadedApkIsOfferedToTheInstaller() throws Exception {
        Application app = AppRun.bootstrap();
        byte[] apk = "PK fake apk of version 2".getBytes(StandardCharsets.UTF_8);
        File data = folder.newFolder("data");
        // Written into the data folder under the temporary root that the server is given below.
        Files.write(new File(data, "app-2.apk").toPath(), apk);
        server = new ContentServer(folder.getRoot(), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        // Port 0 lets the system pick a free port; the test then takes the base URL from the
        // running server.
        server.start(0);
        String url = server.getBaseUrl() + "/rest/groups/sample/apps/sample/data/app-2.apk";

        ForceUpgradeActivity screen = open("2", url).get();
        Button button = (Button) screen.findViewById(se.lanteno.resources.AppResources.IdResources.button);
        button.performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), download.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // onHandleIntent is called directly with the intent the click produced.
        Robolectric.buildService(UpgradeService.class, download).create().get().onHandleIntent(download);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The bytes stored for version 2 must match what the server sent, byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(UpgradeHelper.getApkFile(app, "2").toPath()));
        // With the APK now present, the same button leads to the installer instead of another
        // download.
        button.performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI uses the content scheme, not a file path.
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void marketUrlIsSentToTheStore() throws Exception {
        Application app = AppRun.bootstrap();
        ForceUpgradeActivity screen = open("3", "market://details?id=" + app.getPackageName()).get();

        ((Button) screen.findViewById(se.lanteno.resources.AppResources.IdResources.button)).performClick();

        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        // A store link starts no download service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Puts the version and download URL extras on the intent and runs the activity through create,
     * start and resume via setup.
     */
    private static ActivityController<ForceUpgradeActivity> open(String version, String url) {
        Intent intent = new Intent()
                .putExtra("se.lanteno.dynapp.Version", version)
                .putExtra("se.lanteno.dynapp.DownloadUrl", url);
        return Robolectric.buildActivity(ForceUpgradeActivity.class, intent).setup();
    }
}
