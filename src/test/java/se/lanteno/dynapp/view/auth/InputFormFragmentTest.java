/*
 * Drives the form input screen through the whole app against a local ContentServer. setUp
 * bootstraps the app, points the shop backend at the server and stores the form, size list and
 * send configs as app items; each test then opens a form through a view-form-input start action.
 * The helpers find fields by their key tag and wait through AppRun.waitFor. The send button posts
 * to /orders on the shop backend, and waitForOrderRequest polls the server's recorded requests for
 * that post. The media tests fake the outside apps (gallery, camera app, permission screen)
 * through Robolectric shadows and through the files the app leaves in its caches.
 */
package se.lanteno.dynapp.view.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.app.Instrumentation;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.vision.CameraSource;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.view.form.FormFieldFactoryLoader;
import se.lanteno.dynapp.views.SignatureView;

/**
 * A view-form-input screen opened from the app's start: its fields take input, its button sends
 * the values to a backend, refuses what the fields' rules refuse, and keeps the values until
 * reset-values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class InputFormFragmentTest {

    /**
     * persistvalues names the store, order, that reset-values clears later; validatefields on the
     * button makes the required and IsAccount rules run before any request is sent.
     */
    private static final String FORM = "{\"persistvalues\":\"order\",\"scrollfield\":["
            + "{\"type\":\"text\",\"value\":\"Order\"},"
            + "{\"type\":\"inputtext\",\"key\":\"name\",\"label\":\"Name\",\"required\":true},"
            + "{\"type\":\"inputnumber\",\"key\":\"account\",\"label\":\"Account\",\"validation\":\"IsAccount\"},"
            + "{\"type\":\"inputdropdown\",\"key\":\"size\",\"label\":\"Size\",\"config\":\"config-sizes.json\"},"
            + "{\"type\":\"inputcheckbox\",\"key\":\"gift\",\"text\":\"Gift\"},"
            + "{\"type\":\"inputslider\",\"key\":\"count\",\"minvalue\":0,\"maxvalue\":10},"
            + "{\"type\":\"inputtime\",\"key\":\"day\",\"time\":false,\"dateformat\":\"yyyy-MM-dd\"}],"
            + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"validatefields\":true,"
            + "\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}";

    /**
     * The ContentServer keeps its content under this folder, which is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started on port 0; getBackendUrl then gives the address that backends.json hands to the
        // app.
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        server.start(0);
        app = AppRun.bootstrap();
        AppRun.putItem(app, "backends.json", new JSONObject().put("shop", server.getBackendUrl("shop")).toString());
        AppRun.putItem(app, "config-form.json", FORM);
        // The Size dropdown takes its choices from sizes.json, two items with ids s and l, each
        // shown in picker_cell.
        AppRun.putItem(app, "config-sizes.json", "{\"content\":\"sizes.json\",\"layout\":{\"cell\":\"picker_cell\"}}");
        AppRun.putItem(app, "sizes.json", "{\"items\":[{\"title\":\"Small\",\"id\":\"s\"},{\"title\":\"Large\",\"id\":\"l\"}]}");
        // With sendall, every field's value goes to /orders in a single POST.
        AppRun.putItem(app, "config-send.json", "{\"backend\":\"shop\",\"path\":\"/orders\",\"method\":\"post\",\"sendall\":true}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DynappActivity openForm() throws Exception {
        return openForm("config-form.json");
    }

    private DynappActivity openForm(String config) throws Exception {
        DynappActivity activity = AppRun.start("{\"action\":\"view-form-input\",\"title\":\"Order\","
                + "\"config\":\"" + config + "\",\"backends\":\"backends.json\"}");
        // Waits until both the Order text and the Send label show, that is, until the form is laid
        // out.
        AppRun.waitForTexts(activity, "Order", "Send");
        return activity;
    }

    /**
     * Gives every input field in FORM a known value; theButtonSendsTheFilledInValuesToTheBackend
     * checks each of them in the sent order.
     */
    private void fillIn(DynappActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        edit(root, "name").setText("Anna");
        edit(root, "account").setText("1234-5");
        ((Spinner) field(root, "size").findViewById(AppResources.IdRes.spinner)).setSelection(1);
        ((CheckBox) field(root, "gift").findViewById(AppResources.IdRes.checkbox)).performClick();
        ((SeekBar) field(root, "count").findViewById(AppResources.IdRes.seekBar)).setProgress(3);
        // A tap on the date row opens a picker dialog fragment tagged datePicker, and
        // executePendingTransactions makes it findable at once.
        field(root, "day").findViewById(AppResources.IdRes.datetimecontainer).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog counts months from 0, so 11 is the twelfth month, which the yyyy-MM-dd
        // format sends as month 12.
        dialog.updateDate(2026, 11, 24);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(idle());
    }

    @Test
    public void theButtonSendsTheFilledInValuesToTheBackend() throws Exception {
        DynappActivity activity = openForm();
        fillIn(activity);

        AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

        JSONObject sent = waitForOrder();
        assertEquals("Anna", sent.getString("name"));
        assertEquals("1234-5", sent.getString("account"));
        // The dropdown sends the whole chosen item; index 1 is the second item, with id l.
        assertEquals("l", sent.getJSONObject("size").getString("id"));
        assertTrue(sent.getBoolean("gift"));
        // The slider's value is sent as a string: progress 3 gives "3".
        assertEquals("3", sent.getString("count"));
        assertEquals("2026-12-24", sent.getString("day"));
    }

    @Test
    public void choiceFieldsAndATextAreaFilledFromTheChosenItemAreSent() throws Exception {
        // The two stores that the Store dropdown lists.
        server.getBackend("shop").put("/stores/1", "{\"title\":\"Harbour\",\"address\":\"Quay 1\"}")
                .put("/stores/2", "{\"title\":\"Square\",\"address\":\"Main Street 2\"}");
        AppRun.putItem(app, "config-stores.json", "{\"backend\":\"shop\",\"path\":\"/stores\","
                + "\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");
        // The textarea's value is bound to local store.address, so choosing a store fills it in.
        AppRun.putItem(app, "config-delivery.json", "{\"scrollfield\":["
                + "{\"type\":\"inputradiobutton\",\"key\":\"delivery\",\"label\":\"Delivery\",\"values\":["
                + "{\"label\":\"Post\",\"value\":\"post\"},{\"label\":\"Pick up\",\"value\":\"pickup\"}]},"
                + "{\"type\":\"inputdropdown\",\"key\":\"store\",\"label\":\"Store\",\"config\":\"config-stores.json\"},"
                + "{\"type\":\"inputtextarea\",\"key\":\"address\",\"value\":{\"type\":\"local\",\"value\":\"store.address\"}},"
                + "{\"type\":\"inputphone\",\"key\":\"phone\",\"label\":\"Phone\"},"
                + "{\"type\":\"inputpin\",\"key\":\"pin\",\"label\":\"PIN\"}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        DynappActivity activity = openForm("config-delivery.json");
        View root = activity.getWindow().getDecorView();
        // The dropdown's store request goes through BackendService, which the test has to run
        // itself.
        BackendListFragmentTest.runBackendService(app);

        AppRun.findShownText(root, "Pick up").performClick();
        final Spinner stores = (Spinner) field(root, "store").findViewById(AppResources.IdRes.spinner);
        // Waits until the adapter holds both stores, since an earlier setSelection(1) would have
        // no row to select.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stores.getAdapter() != null && stores.getAdapter().getCount() == 2;
            }
        });
        stores.setSelection(1);
        AppRun.waitFor(idle());
        assertEquals("Main Street 2", edit(root, "address").getText().toString());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags such as the password
        // variation do not change the result.
        assertEquals(InputType.TYPE_CLASS_PHONE, edit(root, "phone").getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit(root, "pin").getInputType() & InputType.TYPE_MASK_CLASS);
        edit(root, "phone").setText("0701234567");
        edit(root, "pin").setText("1234");
        AppRun.findShownText(root, "Send").performClick();

        JSONObject sent = waitForOrder();
        assertEquals("pickup", sent.getString("delivery"));
        assertEquals("Square", sent.getJSONObject("store").getString("title"));
        assertEquals("Main Street 2", sent.getString("address"));
        assertEquals("0701234567", sent.getString("phone"));
        assertEquals("1234", sent.getString("pin"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedImageIsSentAsBase64() throws Exception {
        // Empty settings leave b64encode unset; this test shows that the picture then goes into
        // the JSON as Base64.
        pickImageInForm("");

        byte[] jpeg = Base64.decode(waitForOrder().getString("photo"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]); // a JPEG
        // Decoding the bytes shows that a whole image was sent, not just a JPEG header.
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutBase64APickedImageIsSentAsAMultipartFile() throws Exception {
        pickImageInForm("\"b64encode\":false,");

        ContentServer.Request order = waitForOrderRequest();
        // The message shows the actual header if the check fails.
        assertTrue(order.getHeader("Content-Type"), order.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(order.body.contains("name=\"photo\"; filename="));
    }

    /**
     * Opens a form with an image field and a send button, picks one of the app's own PNGs from
     * the gallery into it and presses the button.
     */
    private DynappActivity pickImageInForm(String settings) throws Exception {
        // settings goes right after the opening brace, so it must be empty or end with a comma.
        AppRun.putItem(app, "config-photo.json", "{" + settings + "\"scrollfield\":["
                + "{\"type\":\"inputimage\",\"key\":\"photo\",\"label\":\"Photo\"}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        // The picked picture is one of the app's own drawables, addressed by an android.resource
        // URI.
        Uri picture = Uri.parse("android.resource://" + app.getPackageName() + "/" + AppResources.DrawableRes.ic_lock_black);
        // The device has a gallery, and the camera permission was granted.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DynappActivity activity = openForm("config-photo.json");

        field(activity.getWindow().getDecorView(), "photo").performClick();
        // The tap starts Dexter's permission activity. Robolectric only records started
        // activities, so it is built and set up here.
        Intent permission = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(DexterActivity.class, permission).setup();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Pressing the positive button of the latest dialog leads to the gallery pick, as the next
        // started activity shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(idle());
        Intent picking = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picking.getAction());
        // Returns the picture's URI as the result of that pick request.
        shadowOf(activity).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(picture));
        final View photo = field(activity.getWindow().getDecorView(), "photo");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture shows in place of the label.
                return photo.findViewById(AppResources.IdRes.label).getVisibility() == View.GONE
                        && ((ImageView) photo.findViewById(AppResources.IdRes.image)).getDrawable() != null;
            }
        });
        AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDrawnSignatureIsSentAsAnImage() throws Exception {
        AppRun.putItem(app, "config-sign.json", "{\"scrollfield\":["
                + "{\"type\":\"inputsignature\",\"key\":\"signature\",\"label\":\"Sign\",\"height\":120}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        // A black brush on a white background keeps stroke pixels far from background pixels.
        AppRun.putItem(app, "theme.json", "{\"colors\":{\"brushColor\":\"000000\",\"signatureBackground\":\"FFFFFF\"}}");
        // Reloads the theme so these colours are in use before the form opens.
        ThemeManager.resetTheme(app);
        DynappActivity activity = openForm("config-sign.json");
        View pad = field(activity.getWindow().getDecorView(), "signature").findViewById(AppResources.IdRes.signature);
        // The stroke runs along the pad's vertical middle, the row later sampled for a stroke
        // pixel.
        int middle = pad.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, middle, 0));
        // Moves every 10 px from x=20 while x stays below width minus 10, with event times rising
        // by x ms; on a 300 px pad, for example, that is x=20 up to 280.
        for (int x = 20; x < pad.getWidth() - 10; x += 10) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, middle, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, pad.getWidth() - 10, middle, 0));
        AppRun.waitFor(idle());
        AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

        byte[] jpeg = Base64.decode(waitForOrder().getString("signature"), Base64.DEFAULT);
        android.graphics.Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(pad.getWidth(), sent.getWidth());
        int background = sent.getPixel(2, 2);
        int stroke = sent.getPixel(sent.getWidth() / 2, middle);
        // A summed channel difference above 100 means the middle pixel is part of the stroke;
        // black against white gives 765.
        assertTrue(Math.abs(Color.red(background) - Color.red(stroke)) + Math.abs(Color.green(background) - Color.green(stroke))
                + Math.abs(Color.blue(background) - Color.blue(stroke)) > 100);

        // A signature kept as an image file loads from its path, also one that Base64 refuses
        // (it reads only letters, digits, '+' and '/', and refuses one left past a multiple of 4).
        android.graphics.Bitmap blue = android.graphics.Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File kept = new File(app.getCacheDir(), "signature-1.png");
        // Each added x is one more counted character, so at most three rounds bring the path's
        // Base64-character count to 1 mod 4, the case Base64 refuses.
        while (kept.getPath().replaceAll("[^A-Za-z0-9+/]", "").length() % 4 != 1) {
            kept = new File(kept.getParentFile(), "x" + kept.getName());
        }
        FileOutputStream out = new FileOutputStream(kept);
        blue.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ((SignatureView) pad).loadSignature(kept.getPath(), true);
        jpeg = Base64.decode(((SignatureView) pad).getSignature(), Base64.DEFAULT);
        // A blue channel above 200 shows that getSignature now returns the loaded file, not the
        // stroke drawn earlier.
        assertTrue(Color.blue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(2, 2)) > 200);
    }

    @Test
    public void aRecordedVideoIsSentAsAMultipartFile() throws Exception {
        AppRun.putItem(app, "config-video.json", "{\"scrollfield\":["
                + "{\"type\":\"inputvideo\",\"key\":\"clip\",\"label\":\"Clip\",\"maxlength\":10}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        // The device has a camera app, and recording audio was granted.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Record");
        // The camera app answers only ACTION_VIDEO_CAPTURE in the default category.
        IntentFilter record = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        record.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, record);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DynappActivity activity = openForm("config-video.json");

        field(activity.getWindow().getDecorView(), "clip").findViewById(AppResources.IdRes.record_stop).performClick();
        AppRun.waitFor(idle());
        Intent recording = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recording.getAction());
        // The camera app writes the clip to the file it was handed.
        File clip = cachedFile("tmp_video-");
        java.nio.file.Files.write(clip.toPath(), "a short clip".getBytes("UTF-8"));
        // Registers the file with ShadowMediaPlayer as 1000 ms long and ready with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The result carries no data; the clip is the file that was handed to the camera app.
        shadowOf(activity).receiveResult(recording, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(idle());
        AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

        ContentServer.Request order = waitForOrderRequest();
        // The multipart part is named after the field key and carries the file's own name.
        assertTrue(order.body.contains("name=\"clip\"; filename=\"" + clip.getName() + "\""));
        assertTrue(order.body.contains("a short clip"));
    }

    @Test
    public void aRecordingIsSentAsBase64() throws Exception {
        AppRun.putItem(app, "config-voice.json", "{\"scrollfield\":["
                + "{\"type\":\"inputaudio\",\"key\":\"voice\",\"label\":\"Message\"}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DynappActivity activity = openForm("config-voice.json");
        View record = field(activity.getWindow().getDecorView(), "voice").findViewById(AppResources.IdRes.record_stop);

        // The first click starts recording and creates the tmp_media- file; the second click stops
        // it.
        record.performClick();
        AppRun.waitFor(idle());
        File recording = cachedFile("tmp_media-");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(recording)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // What the microphone recorded.
        java.nio.file.Files.write(recording.toPath(), "spoken words".getBytes("UTF-8"));
        record.performClick();
        AppRun.waitFor(idle());
        AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

        assertEquals("spoken words", new String(Base64.decode(waitForOrder().getString("voice"), Base64.DEFAULT), "UTF-8"));
    }

    /** A file in the external cache whose name starts with the prefix (the one there is). */
    private File cachedFile(String prefix) {
        // When several names match, the last one listed wins; null is returned when none does.
        File found = null;
        for (File file : app.getExternalCacheDir().listFiles()) {
            if (file.getName().startsWith(prefix)) {
                found = file;
            }
        }
        return found;
    }

    @Test
    public void aScannedBarcodeIsSentWhenTheSettingsNameTheBarcodeFieldProvider() throws Exception {
        // The app's settings name the provider that adds the barcode field, as appconfig.json's
        // "formfieldprovider" does; the device has a back camera only.
        Field settings = AppConfig.class.getDeclaredField("settings");
        // The settings JSON is private, so reflection is used to add formfieldprovider without an
        // appconfig.json.
        settings.setAccessible(true);
        ((JSONObject) settings.get(AppConfig.getInstance(app))).put("formfieldprovider", "se.lanteno.dynapp.GMSFormFieldProvider");
        // Clears the loader's cached provider, so the next form loads the one named in settings.
        setProvider(null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.putItem(app, "config-scan.json", "{\"scrollfield\":["
                + "{\"type\":\"inputbarcode\",\"key\":\"code\",\"label\":\"Scan\"}],"
                + "\"bottomfield\":[{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\",\"config\":\"config-send.json\"}]}");
        try {
            DynappActivity activity = openForm("config-scan.json");
            View scanner = field(activity.getWindow().getDecorView(), "code");
            SurfaceView preview = (SurfaceView) scanner.findViewById(se.lanteno.dynapp.barcode.LayoutResources.Ids.camera_source_preview);
            // Robolectric's fake holder never reports a surface by itself, so each registered
            // callback is told here that one was created.
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
            }

            scanner.performClick();
            CameraSource.showBarcode("7310865004703");
            AppRun.waitFor(idle());
            AppRun.findShownText(activity.getWindow().getDecorView(), "Send").performClick();

            assertEquals("7310865004703", waitForOrder().getString("code"));
        } finally {
            // Clears the provider again, so later tests load theirs from their own settings.
            setProvider(null);
        }
    }

    /** Sets the field provider the form field loader keeps for the process (null: load again). */
    private static void setProvider(Object provider) throws Exception {
        // The field is static, hence set with a null target.
        Field factory = FormFieldFactoryLoader.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, provider);
    }

    @Test
    public void anEmptyRequiredFieldOrAWrongAccountIsRefusedAndNothingIsSent() throws Exception {
        DynappActivity activity = openForm();
        View root = activity.getWindow().getDecorView();
        // "12ab" fails IsAccount, and the required name field is left empty.
        edit(root, "account").setText("12ab");

        AppRun.findShownText(root, "Send").performClick();
        AppRun.waitFor(idle());

        assertEquals("This field is required", String.valueOf(edit(root, "name").getError()));
        assertEquals("Value is not a valid account number.", String.valueOf(edit(root, "account").getError()));
        // If the check fails, the message lists every request the server recorded.
        assertTrue(server.getRequests().toString(), noPost());
    }

    @Test
    public void savedValuesComeBackWhenTheFormReopensAndResetValuesClearsThem() throws Exception {
        DynappActivity activity = openForm();
        fillIn(activity);
        // Runs pause, stop and destroy; reopening the same config must then show the values kept
        // under order.
        close(activity);

        activity = openForm();
        View root = activity.getWindow().getDecorView();
        assertEquals("Anna", edit(root, "name").getText().toString());
        assertEquals("1234-5", edit(root, "account").getText().toString());
        assertTrue(((CheckBox) field(root, "gift").findViewById(AppResources.IdRes.checkbox)).isChecked());

        // reset-values with parameter order clears the store that FORM names, and the open form's
        // fields empty at once.
        AppRun.perform("{\"action\":\"reset-values\",\"parameter\":\"order\"}");
        AppRun.waitFor(idle());
        assertEquals("", edit(root, "name").getText().toString());
        close(activity);

        activity = openForm();
        root = activity.getWindow().getDecorView();
        assertEquals("", edit(root, "name").getText().toString());
        assertEquals("", edit(root, "account").getText().toString());
    }

    /** Finishes the screen as the back key does, through pause and stop. */
    private static void close(DynappActivity activity) throws Exception {
        // finish marks the activity as finishing; pause, stop and destroy then follow in the order
        // the system uses.
        activity.finish();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        AppRun.waitFor(idle());
    }

    /** The body of the order the backend received. */
    private JSONObject waitForOrder() throws Exception {
        // Parses the body as JSON, which fits sendall posts; the multipart tests read
        // waitForOrderRequest directly instead.
        return new JSONObject(waitForOrderRequest().body);
    }

    /** Waits until the form's order has been posted to the backend, and returns that request. */
    private ContentServer.Request waitForOrderRequest() throws Exception {
        final ContentServer.Request[] order = new ContentServer.Request[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ContentServer.Request request : server.getRequests()) {
                    // Matches on the path suffix because the backend URL adds its own prefix; if
                    // several requests match, the last one wins.
                    if ("POST".equals(request.method) && request.path.endsWith("/backends/shop/orders")) {
                        order[0] = request;
                    }
                }
                return order[0] != null;
            }
        });
        return order[0];
    }

    /**
     * True only when no POST was recorded, whatever its path.
     */
    private boolean noPost() {
        for (ContentServer.Request request : server.getRequests()) {
            if ("POST".equals(request.method)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A condition that holds at once, so waitFor ends after its first check; the tests pass it
     * after actions whose effects are queued.
     */
    private static Callable<Boolean> idle() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        };
    }

    private static EditText edit(View root, String key) {
        // Text-like fields keep their input in a child view with id value.
        return (EditText) field(root, key).findViewById(AppResources.IdRes.value);
    }

    /** The field view whose tag is the field's key. */
    private static View field(View root, String key) {
        // Fields are tagged with their key; failing here names the missing key instead of causing
        // a NullPointerException later.
        View view = root.findViewWithTag(key);
        if (view == null) {
            throw new AssertionError("No field " + key);
        }
        return view;
    }
}
