/*
 * Runs each device component end to end: a JSON action is built and performed on the activity
 * started by AppRun, and the component's results are read back from events posted on the
 * application's event bus. Robolectric shadows take the place of the system: camera and gallery
 * apps are registered as intent filters and answered with results, location fixes and permission
 * grants go through Robolectric's shadows, and the geocoder and MediaStore bitmap loading are
 * replaced by the two nested shadow classes. Timers advance only when a test idles the main looper
 * for a set duration, so each test controls exactly how much time passes. setUp clears the
 * component and Dexter singletons before every test, and perform brings up Dexter's activity
 * whenever a permission request starts it.
 */
package se.lanteno.dynapp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.resources.LayoutResources;

/**
 * Each device component runs from a system-component-* action performed on the app's screen,
 * asks Dexter for its permission where the code does, and posts its events on the application bus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ComponentsTest.GeocoderService.class, ComponentsTest.AndroidImages.class})
public class ComponentsTest {

    private Application app;
    private DynappActivity activity;
    // Events received from the bus since setUp, in the order they arrived; values and value read
    // them back by topic.
    private final List<Event> events = new ArrayList<Event>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: the components and Dexter are made for this test's application.
        setStatic(ComponentManagerProvider.class, "instance", null);
        setStatic(Dexter.class, "instance", null);
        Dexter.initialize(app);
        // The screen that perform acts on and that camera and gallery results are delivered to.
        activity = AppRun.start(null);
        ((DynappApplication) app).getEventBus().subscribe(new Subscriber() {
            @Override
            public void onEvent(Event e) {
                events.add(e);
            }
        }, "*");
    }

    @Test
    public void alarmFiresAfterItsDelayOnTheScreenItWasSetOn() throws Exception {
        perform("{\"action\":\"system-component-alarm\",\"parameter\":\"alarm/set?requestid=a1&delay=5000\"}");
        // With a 5000 ms delay, nothing has fired at 4900 ms; 200 ms more passes the delay, so the
        // done event is there by 5100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(value("event:alarm/a1/done"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("done", value("event:alarm/a1/done"));
    }

    @Test
    public void alarmSetOnAScreenLeftBeforeItsDelayDoesNotFire() throws Exception {
        perform("{\"action\":\"system-component-alarm\",\"parameter\":\"alarm/set?requestid=a2&delay=3000\"}");
        // A second screen opens before the 3000 ms delay runs out, so the alarm set on the first
        // screen must stay silent even after 5 seconds.
        DynappActivity other = AppRun.perform("{\"action\":\"view-text\",\"title\":\"Another screen\"}");
        assertEquals("Another screen", other.getActionId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(value("event:alarm/a2/done"));
    }

    @Test
    public void geocoderLooksUpTheAddressOfTheCoordinates() throws Exception {
        perform("{\"action\":\"system-component-geocoder\",\"parameter\":\"geocoder/lookup?requestid=g1&lat=57.7089&lon=11.9746\"}");
        JSONObject address = new JSONObject(waitForValue("event:geocoder/g1/lookup"));
        // The coordinates come back exactly as they were passed, hence a delta of 0.
        assertEquals(57.7089, address.getDouble("lat"), 0);
        assertEquals(11.9746, address.getDouble("lon"), 0);
        assertEquals("SE", address.getString("countrycode"));
        assertEquals("Sverige", address.getString("countryname"));
        // The expected formatted address is the shadow's two address lines joined by a comma and a
        // space.
        assertEquals("Gustaf Adolfs torg 57.7089, 411 10 Göteborg", address.getString("formattedaddress"));
    }

    @Test
    public void geocoderPostsAnErrorForCoordinatesOffTheGlobe() throws Exception {
        perform("{\"action\":\"system-component-geocoder\",\"parameter\":\"geocoder/lookup?requestid=g2&lat=123&lon=11\"}");
        // Latitude 123 is above 90, so the shadow throws; the error repeats both coordinates as
        // doubles, and no lookup event follows.
        assertEquals("Invalid coordinates: 123.0, 11.0", waitForValue("event:geocoder/g2/error"));
        assertNull(value("event:geocoder/g2/lookup"));
    }

    @Test
    public void cameraPictureIsScaledToMaxSizeAndPostedAsFile() throws Exception {
        // The capture intent needs an app that handles it, and granting CAMERA first keeps this
        // test on the granted path.
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        perform("{\"action\":\"system-component-camera\",\"parameter\":\"camera/start?requestid=c1&type=image&maxsize=200&quality=80\"}");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its picture to the file shared with it through the FileProvider.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("se.lanteno.dynapp.fileprovider", output.getAuthority());
        // Acts as the camera app by writing an 800 by 600 JPEG into the external cache directory
        // under the output URI's last path segment.
        writePicture(new FileOutputStream(new File(app.getExternalCacheDir(), output.getLastPathSegment())), 800, 600);
        // The result carries no data intent, so the picture exists only in the output file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        String file = waitForValue("event:camera/c1/value");
        // waitForStatus accepts success anywhere among the posted statuses, not only as the latest
        // one.
        assertEquals("success", waitForStatus("event:camera/c1/status", "success"));
        assertTrue(file.startsWith("file://") && file.endsWith(".jpg"));
        Bitmap scaled = BitmapFactory.decodeStream(new FileInputStream(Uri.parse(file).getPath()));
        // maxsize 200 bounds the longer side, so 800 by 600 becomes 200 by 150 and keeps its 4:3
        // shape.
        assertEquals(200, scaled.getWidth());
        assertEquals(150, scaled.getHeight());
    }

    @Test
    public void cameraVideoIsPostedAsTheRecordedFile() throws Exception {
        installApp(MediaStore.ACTION_VIDEO_CAPTURE, null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        perform("{\"action\":\"system-component-camera\",\"parameter\":\"camera/start?requestid=v1&type=video&maxlength=30&quality=20\"}");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // maxlength 30 becomes a 30-second duration limit, and quality 20 is expected to map to
        // MediaStore's low video quality, 0.
        assertEquals(30, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
        assertEquals(0, capture.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Right after the result the request is still active; the file and success arrive only
        // after the main looper runs 1200 ms more.
        assertEquals("active", value("event:camera/v1/status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        // The posted value is the file URI of the output file inside the external cache directory.
        assertEquals(Uri.fromFile(new File(app.getExternalCacheDir(), output.getLastPathSegment())).toString(), value("event:camera/v1/value"));
        assertEquals("success", value("event:camera/v1/status"));
    }

    @Test
    public void cameraScansABarcodeThatMatchesTheConfiguredPatterns() throws Exception {
        // A config with two patterns joined by or, so a code starting with 73 or with 50 matches.
        AppRun.putItem(app, "config-barcode.json", "{\"operator\":\"or\",\"patterns\":[\"^73\",\"^50\"]}");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        perform("{\"action\":\"system-component-camera\",\"parameter\":\"camera/start?requestid=b1&type=barcode\",\"config\":\"config-barcode.json\"}");
        // The scanner appears as a dialog fragment tagged dialog on the activity.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // The preview surface comes up, and the camera sees two barcodes.
        SurfaceView preview = (SurfaceView) dialog.getView().findViewById(LayoutResources.Ids.scanner);
        // Each callback the scanner registered on the preview's holder is told that the surface
        // now exists.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        CameraSource.showBarcode("12345");
        // 12345 matches neither pattern, while 7310865004703 starts with 73.
        CameraSource.showBarcode("7310865004703");

        assertEquals("7310865004703", waitForValue("event:camera/b1/value"));
        assertEquals("success", waitForStatus("event:camera/b1/status", "success"));
        // Exactly one value: the code that did not match was never posted, and the match was
        // posted only once.
        assertEquals(1, values("event:camera/b1/value").size());
    }

    @Test
    public void cameraWithoutPermissionShowsThePermissionDialogsAndStartsNoCamera() throws Exception {
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // CAMERA is not granted here, so the action makes Dexter request it, and perform has
        // already built Dexter's activity into the dexter field.
        perform("{\"action\":\"system-component-camera\",\"parameter\":\"camera/start?requestid=c2&type=image\"}");
        // Dexter asks the system, and the user denies.
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Answers the system request with a denial, using the request's own code.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The denial shows an alert whose title is the localized permission-denied string.
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        assertEquals(LocalizationManager.getInstance().getString(AppResources.StringIds.permission_denied_title),
                shadowOf(denied).getTitle().toString());
        // Drains every activity started for a result and checks that none of them is an image
        // capture.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
        // Nothing at all is posted on the status topic, not even active.
        assertTrue(values("event:camera/c2/status").isEmpty());
    }

    @Test
    public void galleryPictureIsScaledAndPosted() throws Exception {
        installApp(Intent.ACTION_GET_CONTENT, "image/*");
        perform("{\"action\":\"system-component-gallery\",\"parameter\":\"gallery/start?requestid=p1&maxsize=300\"}");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A 600 by 900 picture with maxsize 300: the longer side, the height, becomes 300 and the
        // width becomes 200.
        writePicture(new FileOutputStream(picked), 600, 900);
        // The gallery answers with the picked file's URI as result data, and AndroidImages makes
        // MediaStore decode that real file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String file = waitForValue("event:gallery/p1/value");
        assertEquals("success", waitForStatus("event:gallery/p1/status", "success"));
        Bitmap scaled = BitmapFactory.decodeStream(new FileInputStream(Uri.parse(file).getPath()));
        assertEquals(200, scaled.getWidth());
        assertEquals(300, scaled.getHeight());
    }

    @Test
    public void locationPostsTheFixesAndroidReports() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With accuracy 50 and limit 1, a single fix is enough to finish the request.
        perform("{\"action\":\"system-component-location\",\"parameter\":\"location/start?requestid=l1&accuracy=50&limit=1\"}");
        assertEquals("active", value("event:location/l1/status"));
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(57.7089);
        fix.setLongitude(11.9746);
        fix.setAccuracy(12f);
        fix.setBearing(90f);
        fix.setAltitude(15.0);
        fix.setSpeed(10f);
        fix.setTime(1700000000000L);
        // Robolectric's LocationManager shadow passes this fix to the registered listeners, and
        // idling the looper delivers it.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Numbers other than speed come back as strings made from the float or double values, so
        // 12f reads as 12.0.
        JSONObject last = new JSONObject(value("event:location/l1/last"));
        assertEquals("57.7089", last.getString("lat"));
        assertEquals("11.9746", last.getString("lon"));
        assertEquals("12.0", last.getString("accuracy"));
        assertEquals("90.0", last.getString("bearing"));
        assertEquals("15.0", last.getString("altitude"));
        JSONObject speed = last.getJSONObject("speed");
        // 10 m/s is 36 km/h (multiplied by 3.6) and about 22.3694 mph (divided by 0.44704).
        assertEquals(10.0, speed.getDouble("meterpersecond"), 1e-6);
        assertEquals(36.0, speed.getDouble("kilometerperhour"), 1e-4);
        assertEquals(22.3694, speed.getDouble("milesperhour"), 1e-4);
        // The time is the fix's time formatted without a zone, in the default locale and time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(1700000000000L)), last.getString("time"));
        // The limit of one fix is reached: the request finishes.
        assertEquals("finished", value("event:location/l1/status"));
    }

    @Test
    public void proximityPostsTheBeaconsInRangeWithTheirDistanceUntilStopped() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // Listens for this uuid with major 1, within 5 metres.
        perform("{\"action\":\"system-component-proximity\",\"parameter\":\"proximity/listen?requestid=x1&uuid=" + uuid + "&major=1&distance=5\"}");
        // Only the first of the three beacons passes: the second has major 1 but is 7.5 m away,
        // past the 5 m limit, and the third has major 9.
        BeaconManager.setBeaconsInRange(Arrays.asList(
                new Beacon(Identifier.parse(uuid), Identifier.fromInt(1), Identifier.fromInt(2), -60, 1.2),
                new Beacon(Identifier.parse(uuid), Identifier.fromInt(1), Identifier.fromInt(3), -80, 7.5),
                new Beacon(Identifier.parse(uuid), Identifier.fromInt(9), Identifier.fromInt(2), -50, 0.3)));
        shadowOf(Looper.getMainLooper()).idle();

        // The value is a JSON array of the beacons that passed the filter.
        JSONArray beacons = new JSONArray(value("event:proximity/x1/value"));
        assertEquals(1, beacons.length());
        JSONObject beacon = beacons.getJSONObject(0);
        assertEquals(uuid, beacon.getString("uuid"));
        assertEquals("1", beacon.getString("major"));
        assertEquals("2", beacon.getString("minor"));
        assertEquals(1.2, beacon.getDouble("distance"), 0);
        // A distance of 1.2 m is reported as near.
        assertEquals("near", beacon.getString("proximity"));
        assertEquals(-60, beacon.getInt("rssi"));

        // Once stopped, a later scan posts nothing.
        perform("{\"action\":\"system-component-proximity\",\"parameter\":\"proximity/stop?requestid=x1\"}");
        // After stop, even a beacon 0.2 m away posts nothing, so the value count stays at one.
        BeaconManager.setBeaconsInRange(Arrays.asList(
                new Beacon(Identifier.parse(uuid), Identifier.fromInt(1), Identifier.fromInt(2), -40, 0.2)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, values("event:proximity/x1/value").size());
    }

    @Test
    public void microphoneRecordsUntilItsMaxLengthAndPostsTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // maxlength 3 limits the recording to 3 seconds; until then the request is active and has
        // no value.
        perform("{\"action\":\"system-component-microphone\",\"parameter\":\"microphone/start?requestid=m1&quality=50&maxlength=3\"}");
        assertEquals("active", value("event:microphone/m1/status"));
        assertNull(value("event:microphone/m1/value"));
        // Idling 3 seconds reaches the limit, so the recording ends by itself and posts the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        String file = value("event:microphone/m1/value");
        assertTrue(file, file.startsWith("file://") && file.endsWith(".m4a"));
        assertTrue(new File(Uri.parse(file).getPath()).exists());
        assertEquals("success", value("event:microphone/m1/status"));
    }

    @Test
    public void stoppedRecordingLeavesNoTimerToStopTheNextOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // m1 has a 3-second limit but is stopped by hand after 1 second.
        perform("{\"action\":\"system-component-microphone\",\"parameter\":\"microphone/start?requestid=m1&maxlength=3\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        perform("{\"action\":\"system-component-microphone\",\"parameter\":\"microphone/stop?requestid=m1\"}");
        assertEquals("success", value("event:microphone/m1/status"));
        // m2 has no maxlength, and idling 5 seconds passes the moment m1's limit would have
        // struck, 2 seconds later, yet m2 must still be active with no file.
        perform("{\"action\":\"system-component-microphone\",\"parameter\":\"microphone/start?requestid=m2\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("active", value("event:microphone/m2/status"));
        assertNull(value("event:microphone/m2/value"));
    }

    /**
     * Plays the platform's geocoder service: one address whose street number is the latitude;
     * coordinates off the globe are refused, as by Android.
     */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Reports a geocoder as present to any code that checks Geocoder.isPresent.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Refuses latitudes outside -90 to 90 and longitudes outside -180 to 180 with
            // IllegalArgumentException.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new IllegalArgumentException("latitude or longitude out of range");
            }
            Address address = new Address(new Locale("sv", "SE"));
            address.setCountryCode("SE");
            address.setCountryName("Sverige");
            // The latitude is appended as a double, so 57.7089 reads back unchanged in the first
            // address line.
            address.setAddressLine(0, "Gustaf Adolfs torg " + latitude);
            address.setAddressLine(1, "411 10 Göteborg");
            return Collections.singletonList(address);
        }
    }

    /**
     * Android's own MediaStore.Images.Media.getBitmap, which Robolectric replaces with a 100x100
     * bitmap.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class AndroidImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            try {
                // Decodes the stream the resolver opens, so the real size of the picked file
                // reaches the component.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream even when decoding throws.
                in.close();
            }
        }
    }

    // DexterActivity built by perform when a permission request starts it; null in any test where
    // no request happens.
    private Activity dexter;

    /**
     * Performs the action on the screen, as a tap on a cell does; when Dexter asks for a
     * permission, its activity comes up as the system shows it.
     */
    private void perform(String json) throws Exception {
        // The action is built from its JSON against the activity and then performed on that same
        // activity.
        Action action = new Action.Builder().applyJson(activity, new JSONObject(json), null).build(activity);
        action.perform(activity);
        // Runs the main-looper work the action posted before looking for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks first, so a started activity that is not Dexter's stays queued for the test.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            // Builds DexterActivity from the intent that started it and brings it up, so its
            // permission request reaches the shadow.
            dexter = Robolectric.buildActivity(DexterActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Installs an app that handles the action (and MIME type). */
    private void installApp(String action, String type) throws Exception {
        ComponentName component = new ComponentName("com.example.media", "com.example.media.Main");
        // Every call registers its filter on this one component, which is added only if not
        // already present.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started as activities carry CATEGORY_DEFAULT, so the filter needs that
        // category to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null type leaves the filter with no data type, as the capture intents need.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void writePicture(OutputStream out, int width, int height) throws Exception {
        // A solid blue bitmap of the given size, compressed as JPEG at quality 90; the stream is
        // closed even if compress throws.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.BLUE);
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    private List<String> values(String topic) {
        // Every value posted on the topic, in the order posted; empty when there are none.
        List<String> values = new ArrayList<String>();
        for (Event event : events) {
            if (topic.equals(event.getTopic())) {
                values.add(event.getValue());
            }
        }
        return values;
    }

    private String value(String topic) {
        List<String> values = values(topic);
        // The latest value on the topic, or null when none was posted.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private String waitForValue(final String topic) throws Exception {
        // Hands AppRun.waitFor a condition that holds once the topic has any value, then returns
        // the latest one.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value(topic) != null;
            }
        });
        return value(topic);
    }

    private String waitForStatus(final String topic, final String status) throws Exception {
        // Unlike value, this looks for the status among all values on the topic, so a later status
        // cannot hide it; it returns the status it waited for.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return values(topic).contains(status);
            }
        });
        return status;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Looks up the declared static field, makes it accessible even if private, and sets it
        // with a null receiver.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
