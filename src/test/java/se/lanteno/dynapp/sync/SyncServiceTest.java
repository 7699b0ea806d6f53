/*
 * Runs the app's content sync against a local ContentServer. Before each test the bundled sample
 * data items are copied into a temporary content folder, a server signing with the sample key is
 * started over it, and the app is bootstrapped and configured with the server's loopback host and
 * port. The app asks for syncs by starting services; the tests pick those start intents off the
 * application shadow and run SyncService or DocumentStoreSyncService themselves, so each sync
 * happens at a chosen point. Items are changed by writing into the data folder between syncs, and
 * the server's recorded requests and statistics posts, the local store, broadcasts and shown texts
 * are checked.
 */
package se.lanteno.dynapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.SyncScheduler;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import android.support.v4.app.DialogFragment;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.store.DocumentStoreSyncService;

/**
 * The app's content sync against the content server stand-in on a loopback port: the full sync
 * the start asks for, 304, signatures, refresh-data-items, statistics and document-store feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * JUnit creates and deletes this folder around each test, so the content never carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File data;
    private File content;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The server is rooted at the content folder and the items live in its data subfolder.
        content = folder.newFolder("content");
        data = new File(content, "data");
        data.mkdirs();
        // The path is relative to the working directory; each test starts from the same items the
        // app ships.
        for (File item : new File("src/main/assets/dynapp/data").listFiles()) {
            Files.copy(item.toPath(), new File(data, item.getName()).toPath());
        }
        // Signed with the sample key the app accepts; the signature test replaces the server with
        // one using another key.
        startServer(ContentServer.readKey(new File("tools/sample-signing-key.pem")));
    }

    @After
    public void tearDown() {
        // Stops whichever server is current, including the one the signature test restarts.
        server.stop();
    }

    private void startServer(java.security.PrivateKey key) throws Exception {
        // The server signs each item it serves with this key.
        server = new ContentServer(content, key);
        // Port 0 lets start choose a port, which it returns for the configuration URI.
        int port = server.start(0);
        // Bootstrapping comes after the server starts because the configuration needs its port.
        app = AppRun.bootstrap();
        AppConfig.configureFromUri(app, "event-switch://?hostname=127.0.0.1:" + port);
    }

    @Test
    public void syncAtStartFetchesChangedAndNewItemsDropsRemovedOnesAndTheScreenShowsThem() throws Exception {
        // Before the app starts, places.json changes, beach.txt is added and hours.txt is removed,
        // so the first sync sees a changed, a new and a removed item.
        write("places.json", "{\"items\":[{\"title\":\"Beach\",\"subtitle\":\"Sand\",\"text\":\"beach.txt\"},"
                + "{\"title\":\"Lighthouse\",\"subtitle\":\"Closed\",\"text\":\"lighthouse.txt\"}]}");
        write("beach.txt", "Sand and sea");
        new File(data, "hours.txt").delete();

        DynappActivity main = AppRun.start(null);
        // "Harbour museum" comes from the bundled places list shown before any sync.
        AppRun.waitForTexts(main, "Harbour museum");
        // Both waits come before the sync, so the screen shows the bundled list and follows
        // places.json when the new one arrives.
        AppRun.waitUntilFollowed(app, "places.json");
        // Registered before the sync so the first progress broadcast is caught; the list fills as
        // broadcasts arrive.
        List<Intent> broadcasts = listen(SyncService.class.getName() + ".PROGRESS", SyncBroadcasts.class.getName() + ".SYNC_COMPLETED");
        runSync();

        AppRun.waitForTexts(main, "Beach", "Closed");
        DynappDataStore store = new DynappDataStore(app);
        assertEquals("Sand and sea", store.readVerifiedString("beach.txt"));
        // The item removed on the server is gone from the local store too.
        assertFalse(store.existsLocally("hours.txt"));
        // The old title is gone, so the screen switched to the new list.
        assertNull(AppRun.findShownText(main.getWindow().getDecorView(), "Harbour museum"));
        // Progress comes first and completion last.
        assertEquals(SyncService.class.getName() + ".PROGRESS", broadcasts.get(0).getAction());
        assertEquals(SyncBroadcasts.class.getName() + ".SYNC_COMPLETED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void anUnchangedManifestIsAnswered304AndNothingIsDownloaded() throws Exception {
        DynappActivity main = AppRun.start(null);
        runSync();
        // The first request is for the manifest at /data, and it carries no If-None-Match.
        ContentServer.Request first = server.getRequests().get(0);
        assertTrue(first.path.endsWith("/data"));
        assertNull("no etag is known before the first sync", first.getHeader("If-None-Match"));
        // Cleared so only the second sync's requests are counted.
        server.clearRequests();

        // With "all", the refresh asks for another full sync, which runSync picks up as item "".
        perform(main, "{\"action\":\"refresh-data-items\",\"parameter\":\"all\"}");
        runSync();

        List<ContentServer.Request> requests = server.getRequests();
        // A single request means the manifest got 304 and no item was downloaded; the message
        // lists the requests if this fails.
        assertEquals(String.valueOf(requests), 1, requests.size());
        // The etag sent back is longer than the two quote marks of an empty quoted value.
        assertTrue(requests.get(0).getHeader("If-None-Match").length() > 2);
    }

    @Test
    public void anItemWhoseSignatureDoesNotMatchIsRefusedAndAskedForAgain() throws Exception {
        // The setUp server is replaced by one signing with a new 2048-bit RSA key, so every item
        // it serves fails the app's check.
        server.stop();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        startServer(generator.generateKeyPair().getPrivate());
        // The "Forged" title must not reach the screen.
        write("places.json", "{\"items\":[{\"title\":\"Forged\",\"text\":\"lighthouse.txt\"}]}");

        DynappActivity main = AppRun.start(null);
        runSync();

        try {
            // readVerifiedString throws IOException for an item whose signature did not verify.
            new DynappDataStore(app).readVerifiedString("places.json");
            fail("an item with a bad signature was read");
        } catch (IOException expected) {
        }
        // The app starts a sync for places.json alone after refusing it; nextSync waits until that
        // start request appears.
        nextSync("places.json");
        assertNull(AppRun.findShownText(main.getWindow().getDecorView(), "Forged"));
    }

    @Test
    public void refreshDataItemsFetchesOneItemBehindAProgressDialog() throws Exception {
        DynappActivity main = AppRun.start(null);
        runSync();
        AppRun.waitForTexts(main, "Lighthouse");
        AppRun.waitUntilFollowed(app, "places.json");
        // Written after the screen showed "Lighthouse", so only the refresh can bring "Refreshed".
        write("places.json", "{\"items\":[{\"title\":\"Refreshed\",\"text\":\"lighthouse.txt\"}]}");
        server.clearRequests();

        perform(main, "{\"action\":\"refresh-data-items\",\"parameter\":\"places.json\"}");
        // Runs pending fragment transactions so the progress dialog is added before it is checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(progressShown(main));
        // The refresh starts a sync for places.json only, which is run here by hand.
        Intent sync = nextSync("places.json");
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();

        AppRun.waitForTexts(main, "Refreshed");
        // The dialog is gone once the sync is done, and only the one item was requested, no
        // manifest.
        assertFalse(progressShown(main));
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void theSyncUploadsTheTrackedStatistics() throws Exception {
        AppRun.start(null);
        runSync();

        List<String> posts = server.getStatisticsPosts();
        assertEquals(1, posts.size());
        // The app start tracks "app-start", and the sync uploads it in a single post; the post
        // text is the failure message.
        assertTrue(posts.get(0), posts.get(0).contains("app-start"));
    }

    @Test
    public void aDeltaFeedFillsTheDocumentStoreAndTheNextAsksFromItsLastEvent() throws Exception {
        // root.json gets a documentstore entry naming stores.json, which lists one store "news"
        // fed from the server's /stores/news.
        JSONObject root = new JSONObject(new String(Files.readAllBytes(new File(data, "root.json").toPath()), "UTF-8"));
        write("root.json", root.put("documentstore", "stores.json").toString());
        write("stores.json", "{\"stores\":[{\"name\":\"news\",\"url\":\"" + server.getBaseUrl() + "/stores/news\"}]}");
        File feed = new File(content, "stores/news.feed");
        feed.getParentFile().mkdirs();
        // Each feed line is UPDATE with an id and JSON, DELETE with an id, or LAST with the event
        // id; the three documents have days 2, 1 and 3.
        Files.write(feed.toPath(), ("UPDATE n1 {\"doc_type\":\"news\",\"doc_lastmodified\":\"1\",\"title\":\"Bridge opens\",\"day\":2}\n"
                + "UPDATE n2 {\"doc_type\":\"news\",\"doc_lastmodified\":\"1\",\"title\":\"Ferry late\",\"day\":1}\n"
                + "UPDATE n3 {\"doc_type\":\"news\",\"doc_lastmodified\":\"1\",\"title\":\"Market day\",\"day\":3}\n"
                + "LAST e1\n").getBytes("UTF-8"));

        AppRun.start(null);
        runSync();
        runDocumentSync();
        // Ordered by day: 1 Ferry late, 2 Bridge opens, 3 Market day.
        assertEquals("[Ferry late, Bridge opens, Market day]", titles());

        // Appended, so the feed holds both batches; after e1 the second batch deletes n2 and
        // retitles n1.
        Files.write(feed.toPath(), "DELETE n2\nUPDATE n1 {\"doc_type\":\"news\",\"doc_lastmodified\":\"2\",\"title\":\"Bridge closed\",\"day\":2}\nLAST e2\n"
                .getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        write("about.txt", "Changed, so the manifest is not answered 304");
        server.clearRequests();
        // Asks for a sync at once; runSync picks up the start it causes.
        SyncScheduler.requestSyncNow(app);
        runSync();
        runDocumentSync();

        assertEquals("[Bridge closed, Market day]", titles());
        // The last request carries Last-Event-ID e1, the last event of the first feed read.
        assertEquals("e1", server.getRequests().get(server.getRequests().size() - 1).getHeader("Last-Event-ID"));
    }

    private String titles() throws Exception {
        // The same store URI is given to the factory and to load; the result's toString is JSON
        // with an items array.
        ContentNode list = (ContentNode) ContentProviderFactory.createProviderForUri(app, "store://news/news?orderby=day")
                .load("store://news/news?orderby=day");
        JSONArray items = new JSONObject(list.toString()).getJSONArray("items");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles.toString();
    }

    private static boolean progressShown(DynappActivity activity) {
        // Shown means the fragment exists, its dialog was created and that dialog is showing.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_tag");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
    }

    private void perform(DynappActivity activity, String json) throws Exception {
        // The action is built from JSON in the activity, and perform must return true.
        Action action = new Action.Builder().applyJson(activity, new JSONObject(json), null).build(activity);
        assertTrue(action.perform(activity));
    }

    private List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver only appends each matching intent to the returned list, in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the full sync the app asked for, as the system runs the started service. */
    private void runSync() throws Exception {
        Intent sync = nextSync("");
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        // Drains the main looper so broadcasts and screen updates posted during the sync run
        // before the test goes on.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private void runDocumentSync() throws Exception {
        // A null item matches any DocumentStoreSyncService start.
        Intent started = nextStarted(DocumentStoreSyncService.class.getName(), null);
        Robolectric.buildIntentService(DocumentStoreSyncService.class, started).create().handleIntent();
    }

    /** The next sync started for that item ("" for a full sync); other parts may ask for others. */
    private Intent nextSync(String item) throws Exception {
        return nextStarted(SyncService.class.getName(), item);
    }

    /**
     * waitFor repeats the callable; each call drains started-service intents until one matches,
     * and non-matching ones are dropped from the queue. The one-element array carries the match
     * out of the anonymous class.
     */
    private Intent nextStarted(final String service, final String item) throws Exception {
        final Intent[] found = new Intent[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started;
                while (found[0] == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    // A start without an item extra counts as "", so a full sync matches
                    // nextSync("").
                    String startedItem = started.getStringExtra("item") == null ? "" : started.getStringExtra("item");
                    // A null item matches starts for any item.
                    if (service.equals(started.getComponent().getClassName()) && (item == null || item.equals(startedItem))) {
                        found[0] = started;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
