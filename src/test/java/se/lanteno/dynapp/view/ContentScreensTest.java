/*
 * Drives each content screen end to end under Robolectric by storing its input as app data items,
 * starting the app on a root action JSON that names the screen, and then reading the built views,
 * the started intents or the shadow web view's last loaded URL. Text items go in through
 * AppRun.putItem, and binary ones through putBytes, which also records a signature over the same
 * bytes. Screen options travel as a literal config source whose value is itself JSON, so their
 * quotes are escaped twice. The helpers find the first view of a type, follow a web link, run the
 * backend service's queued request and wait for a page callback, and are shared by the web tests.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.backend.BackendService;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.mediaplayer.MediaPlayerService;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.webbridge.WebBridge;
import se.lanteno.dynapp.webbridge.WebBridgeCompat;

/** Each content screen opens as the app's root screen and shows its stored content. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * JUnit runs this after every test, also after one that fails, so a failed test cannot leave
     * its theme behind.
     */
    @After
    public void dropTheme() {
        // A theme one test's root names is not kept for the next test's app.
        ThemeManager.resetTheme(RuntimeEnvironment.getApplication());
    }

    @Test
    public void textScreenShowsItsTextAlignedResizedAndShared() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "note.txt", "Tides turn twice a day.");
        // The literal value is parsed as JSON a second time, which is why its quotes carry a
        // second level of escaping; textAlignment 1 is the setting the gravity check below expects
        // to centre the text.
        DynappActivity main = AppRun.start("{\"action\":\"view-text\",\"parameter\":\"note.txt\","
                + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"textAlignment\\\":1}\"}}");

        AppRun.waitForTexts(main, "Tides turn twice a day.");
        TextView text = (TextView) AppRun.findShownText(main.getWindow().getDecorView(), "Tides turn twice a day.");
        // Only the bits of Gravity.CENTER are compared, so both centre bits must be set while any
        // other gravity bits are ignored.
        assertEquals(Gravity.CENTER, text.getGravity() & Gravity.CENTER);
        float size = text.getTextSize();
        shadowOf(main).clickMenuItem(AppResources.IdRes.textSize);
        // The text size menu item is expected to grow the size by half, e.g. 42 px to 63 px; the
        // half pixel of tolerance absorbs rounding.
        assertEquals(size * 1.5f, text.getTextSize(), 0.5f);
        shadowOf(main).clickMenuItem(AppResources.IdRes.menu_item_share);
        // Sharing starts a chooser, and the share intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tides turn twice a day.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageScreenDecodesTheStoredImage() throws Exception {
        Context app = AppRun.bootstrap();
        // The 40 by 30 size is what the decoded source width and height are checked against below.
        byte[] png = png(40, 30);
        putBytes(app, "harbour.png", png);
        DynappActivity main = AppRun.start("{\"action\":\"view-image\",\"parameter\":\"harbour.png\","
                + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"alignment\\\":\\\"fill\\\"}\"}}");

        final SubsamplingScaleImageView image = find(main.getWindow().getDecorView(), SubsamplingScaleImageView.class);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The system draws the view, which tells the screen the image is ready.
                if (image.getSWidth() > 0 && !image.isReady()) {
                    // A one pixel canvas is enough, because only the draw call matters and nothing
                    // drawn is looked at.
                    image.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                }
                return image.isReady();
            }
        });
        assertEquals(40, image.getSWidth());
        assertEquals(30, image.getSHeight());
        // "fill" stretches the fitted image over the whole screen.
        View screen = (View) image.getParent();
        // The fitted scale is the smaller of the two ratios; on a 360 by 600 screen it is min(9,
        // 20) = 9, giving 360 by 270, so "fill" needs a vertical scale near 2.22 to reach 600,
        // checked to within a pixel.
        float fit = Math.min(screen.getWidth() / 40f, screen.getHeight() / 30f);
        assertEquals(screen.getWidth(), 40 * fit * image.getScaleX(), 1);
        assertEquals(screen.getHeight(), 30 * fit * image.getScaleY(), 1);
        // Shared as a stream from the app's data item provider.
        shadowOf(main).clickMenuItem(AppResources.IdRes.menu_item_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // The stream URI is read back through the content resolver, and its bytes must equal the
        // stored PNG.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(png, IoUtils.readBytes(app.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void webScreenLoadsTheStoredPageWhoseBridgePerformsAnAction() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "tide.txt", "High at noon");
        // The page's script is never run by Robolectric's web view, so the call it makes is
        // repeated on the bridge below.
        AppRun.putItem(app, "page.html", "<html><body><script>DynappInterface.handleAction('{\"action\":\"toast\",\"parameter\":\"Hello from the page\"}');</script></body></html>");
        DynappActivity main = AppRun.start("{\"action\":\"view-web\",\"parameter\":\"page.html\","
                + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"dynappinterface\\\":true}\"}}");

        WebView web = find(main.getWindow().getDecorView(), WebView.class);
        // The message argument shows the actual URL when the stored page's address does not end in
        // its item name.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/page.html"));
        // The page's script calls the bridge the fragment exposed to it as DynappInterface.
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("DynappInterface");
        bridge.handleAction("{\"action\":\"toast\",\"parameter\":\"Hello from the page\"}");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Hello from the page".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A data item read by the page comes back to its callback.
        bridge.getDataItemAsString("tide.txt", "showTide", "showError");
        // Idling runs the posted work that answers the page by loading a URL.
        ShadowLooper.idleMainLooper();
        // The answer arrives as a javascript: URL that binds the callback name passed in and calls
        // it with the item's text.
        assertEquals("javascript:var callback = showTide;callback('High at noon');", shadowOf(web).getLastLoadedUrl());
        // So does the media player's status (the system binds the app's media player service).
        Intent player = new Intent(app, MediaPlayerService.class);
        // Robolectric binds no service on its own, so the binder from a created MediaPlayerService
        // is registered for its component and a bind to it connects.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(player.getComponent(),
                Robolectric.buildService(MediaPlayerService.class, player).create().get().onBind(player));
        bridge.getStatus(WebBridge.STATUS_DOMAIN_MEDIA_PLAYER, "showStatus");
        ShadowLooper.idleMainLooper();
        // Only the start is checked, which shows that a JSON object reached the callback without
        // pinning its fields.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:var callback = showStatus;callback('{"));
        // A link to another site opens outside, where the page's bridge can't be reached.
        assertEquals("http://elsewhere.example/", openedOutside(web, "http://elsewhere.example/"));
    }

    /** Follows a link in the web view; returns the address opened outside it, or null. */
    private static String openedOutside(WebView web, String link) {
        // Earlier started activities are drained, so the one read after the link is the one the
        // link opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        // The web view client is asked as the web view would ask it; a link handled outside is
        // expected to start an activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return outside == null ? null : outside.getDataString();
    }

    @Test
    public void webPageWritesAndReadsDataObjectsThroughTheBridge() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        folder.mkdirs();
        // The local content server serves from a cache folder and signs with the sample key.
        ContentServer server = new ContentServer(folder, ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        Context app = AppRun.bootstrap();
        // The value start returns is used as the port in the app's hostname, so the app's backend
        // requests reach this server.
        AppConfig.configureFromUri(app, "event-switch://?hostname=127.0.0.1:" + server.start(0));
        try {
            // Here the parameter is inline HTML rather than the name of a stored item.
            DynappActivity main = AppRun.start("{\"action\":\"view-web\",\"parameter\":\"<p>Notes</p>\","
                    + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"dynappinterface\\\":true}\"}}");
            final WebView web = find(main.getWindow().getDecorView(), WebView.class);
            WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("DynappInterface");

            // The bridge only asks for the backend service, so each request runs when
            // runBackendRequest creates the service; the read must follow the write for the posted
            // text to come back.
            bridge.postDataObject("/notes", "{\"text\":\"Low tide at six\"}", false, "saved", "failed");
            runBackendRequest(app);
            waitForScript(web, "saved");
            bridge.getDataObject("/notes", false, "loaded", "failed");
            runBackendRequest(app);
            waitForScript(web, "loaded");
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("Low tide at six"));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    /** Runs the backend request the app last asked its backend service for, as the system would. */
    private static void runBackendRequest(Context app) throws Exception {
        Intent request;
        do {
            // Other services started on the way are skipped until the backend service's intent
            // turns up.
            request = shadowOf((Application) app).getNextStartedService();
        } while (!BackendService.class.getName().equals(request.getComponent().getClassName()));
        // Creating the service and calling startCommand with flags 0 and start id 1 runs its
        // onStartCommand on that intent.
        Robolectric.buildService(BackendService.class, request).create().startCommand(0, 1);
    }

    /** Waits until the page's callback of the name is called. */
    private static void waitForScript(final WebView web, final String callback) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(web).getLastLoadedUrl();
                // A callback counts as called once the last loaded URL is a javascript: URL that
                // contains its name.
                return url != null && url.startsWith("javascript:") && url.contains(callback);
            }
        });
    }

    @Test
    public void webScreenHandsARemotePdfToAViewerApp() throws Exception {
        // No item is stored, since the parameter is a remote address that is opened in a viewer
        // app.
        DynappActivity main = AppRun.start("{\"action\":\"view-web\",\"parameter\":\"http://harbour.example/tides.pdf\"}");

        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://harbour.example/tides.pdf", viewer.getDataString());
        // The screen finishes after handing the PDF on, so nothing is left behind it.
        assertTrue(main.isFinishing());
    }

    /**
     * The fixture has two forecast days in celsius, and the summary is expected to show the first
     * day's high of 20 and the second day's low of 9.
     */
    static final String WEATHER = "{\"location\":\"Harbour\",\"tempUnits\":\"celsius\","
            + "\"current\":{\"condition\":1,\"wind\":\"5 m/s\",\"precipitation\":\"0 mm\",\"temp\":\"18\",\"description\":\"Sunny\"},"
            + "\"forecast\":[{\"date\":\"2026-06-01\",\"condition\":2,\"high\":\"20\",\"low\":\"11\",\"description\":\"Cloudy\"},"
            + "{\"date\":\"2026-06-02\",\"condition\":3,\"high\":\"16\",\"low\":\"9\",\"description\":\"Rain\"}],"
            + "\"sourceCaption\":\"Weather from the harbour station\",\"sourceLink\":\"http://weather.example/harbour\","
            + "\"lastUpdated\":\"2026-06-01T08:30:00\"}";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void weatherSummaryShowsCurrentConditionsAndForecasts() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "weather.json", WEATHER);
        DynappActivity main = AppRun.start("{\"action\":\"view-weathersummary\",\"parameter\":\"weather.json\"}");

        AppRun.waitForTexts(main, "Harbour", "18\u2103", "5 m/s", "0 mm", "Sunny", "High 20\u2103", "Low 9\u2103");
        AppRun.saveScreenshot(main, new File("target/screenshots/weather-summary.png"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void weatherDetailListsForecastsWithASourceOpeningTheWeb() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "weather.json", WEATHER);
        DynappActivity main = AppRun.start("{\"action\":\"view-weatherdetail\",\"parameter\":\"weather.json\"}");

        AppRun.waitForTexts(main, "Sunny", "Cloudy", "Rain", "Weather from the harbour station", "Updated");
        // The source footer is expected to open its link as a view-web screen, carried in the
        // fullAction extra.
        find(main.getWindow().getDecorView(), WeatherSourceFooterView.class).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = shadowOf(main).getNextStartedActivity();
        Action action = web.getParcelableExtra("fullAction");
        assertEquals("view-web", action.getActionName());
        assertEquals("http://weather.example/harbour", action.getParameter());
    }

    @Test
    public void licensesScreenShowsTheShippedLicensesPage() throws Exception {
        // No item is stored; the page comes from the app's assets.
        DynappActivity main = AppRun.start("{\"action\":\"view-licenses\"}");

        WebView web = find(main.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).getLastLoadedUrl());
        String page = IoUtils.readString(main.getAssets().open("open_source_licenses.html"));
        // Every library the app ships with (the pom's dependencies outside test and provided scope) is named.
        NodeList shipped = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "/project/dependencies/dependency[not(scope='test' or scope='provided')]",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("pom.xml")), XPathConstants.NODESET);
        // More than ten matches guards against an empty selection passing the loop without
        // checking anything.
        assertTrue(shipped.getLength() > 10);
        for (int i = 0; i < shipped.getLength(); i++) {
            Element dependency = (Element) shipped.item(i);
            // Each library must be named in the page as groupId:artifactId.
            String name = dependency.getElementsByTagName("groupId").item(0).getTextContent() + ":"
                    + dependency.getElementsByTagName("artifactId").item(0).getTextContent();
            assertTrue(name, page.contains(name));
        }
    }

    @Test
    public void infoScreenShowsThemeImagesAndItsButtonOpensThePopup() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "info.json", "{\"title\":\"Harbour guide\",\"copyright\":\"(c) The harbour\",\"credits\":\"Photos by the town\"}");
        putBytes(app, "credit.png", png(24, 12));
        // The theme item maps the vendorCredit image to the PNG stored just before it.
        AppRun.putItem(app, "theme-info.json", "{\"images\":{\"vendorCredit\":\"credit.png\"}}");
        // The process keeps one theme: loaded again for this root's theme, as after a change.
        ThemeManager.resetTheme(app);
        DynappActivity main = AppRun.start("{\"action\":\"view-info\",\"parameter\":\"info.json\",\"theme\":\"theme-info.json\"}");

        // The theme's vendor credit image is shown.
        Drawable credit = ((ImageView) main.findViewById(AppResources.IdRes.providerIcon)).getDrawable();
        // A width of 24 shows that the stored credit image is the one being displayed.
        assertEquals(24, ((BitmapDrawable) credit).getBitmap().getWidth());

        main.findViewById(AppResources.IdRes.information).performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The info button opens its popup as a dialog, so the wait ends when Robolectric
                // records one.
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Harbour guide", ((TextView) popup.findViewById(AppResources.IdRes.title)).getText().toString());
        assertEquals("(c) The harbour", ((TextView) popup.findViewById(AppResources.IdRes.copyright)).getText().toString());
        assertEquals("Photos by the town", ((TextView) popup.findViewById(AppResources.IdRes.credits)).getText().toString());
    }

    @Test
    public void audioScreenPlaysAndStopsTheStoredAudio() throws Exception {
        // Every data source is given a 60 second duration and no preparation delay, so the shadow
        // player can be prepared on any item.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        Context app = AppRun.bootstrap();
        // The item holds plain text, not audio, which is enough because the shadow player decodes
        // nothing.
        AppRun.putItem(app, "foghorn.m4a", "audio");
        DynappActivity main = AppRun.start("{\"action\":\"view-audio\",\"parameter\":\"foghorn.m4a\"}");

        ImageView button = (ImageView) main.findViewById(AppResources.IdRes.playStop);
        assertTrue(button.isEnabled());
        button.performClick();
        // The button's icon switches to stop while playing and back to play after the second
        // click.
        assertEquals(AppResources.DrawableRes.ic_media_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(AppResources.DrawableRes.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void videoScreenPlaysTheStoredVideoOnceReady() throws Exception {
        Context app = AppRun.bootstrap();
        AppRun.putItem(app, "tour.mp4", "video");
        DynappActivity main = AppRun.start("{\"action\":\"view-video\",\"parameter\":\"tour.mp4\","
                + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"errormessage\\\":\\\"No tour today\\\"}\"}}");

        VideoView video = find(main.getWindow().getDecorView(), VideoView.class);
        assertTrue(shadowOf(video).getVideoURIString(), shadowOf(video).getVideoURIString().endsWith("/tour.mp4"));
        // The configured error message is placed in the error view.
        assertEquals("No tour today", ((TextView) main.findViewById(AppResources.IdRes.error)).getText().toString());
        // The shadow player needs media info for the video's exact URI before this player can be
        // prepared on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(video).getVideoURIString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        // The prepared listener is given a prepared player, as the system would do, and the screen
        // is expected to start it.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
    }

    @Test
    public void legacyWebScreenLoadsThePageWhoseBridgePerformsAnAction() throws Exception {
        DynappActivity main = AppRun.start("{\"action\":\"view-web-legacy\",\"parameter\":\"http://news.example/today\","
                + "\"config\":{\"type\":\"literal\",\"value\":\"{\\\"dynappinterface\\\":true}\"}}");

        WebView web = find(main.getWindow().getDecorView(), WebView.class);
        assertEquals("http://news.example/today", shadowOf(web).getLastLoadedUrl());
        // The legacy bridge is exposed as "Dynapp" and takes the action and parameter as separate
        // arguments.
        WebBridgeCompat bridge = (WebBridgeCompat) shadowOf(web).getJavascriptInterface("Dynapp");
        bridge.handleAction("toast", "Hello from the old page", null, null);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Hello from the old page".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Links stay in the web view on the page's own site; others open outside.
        assertNull(openedOutside(web, "http://news.example/tomorrow"));
        assertEquals("http://elsewhere.example/", openedOutside(web, "http://elsewhere.example/"));
    }

    /** A PNG image of the size in one colour. */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filling the bitmap with one colour gives it defined pixel values before encoding.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void putBytes(Context context, String name, byte[] data) throws Exception {
        // The bytes are saved as an item and then given a Base64 signature over the same bytes,
        // encoded without line breaks.
        LocalCacheFactory.getInstance(context).save(context, name, new ByteArrayInputStream(data));
        SignatureStore.getInstance(context).storeSignature(name, Base64.encodeToString(AppRun.sign(data), Base64.NO_WRAP));
    }

    /** The first view of the type in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth first, and a view is checked before its children, so the topmost
        // match is the one returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
