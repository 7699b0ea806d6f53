/*
 * Fills a text field from barcodes read through a camera preview, toggled by tapping the view. Two
 * flags control the scanner: scanning is set by taps and surfaceReady by the preview surface
 * callbacks. The scanner starts when both are true, either on the tap if the surface already
 * exists or in surfaceCreated if the tap came first. Each accepted barcode writes its raw value
 * into the TextFieldState and stops scanning, and release swaps in a fresh scanner. init reads
 * label, value, hint, editable and secret from the field's JSON, and bind applies theme colours
 * and fonts from it.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.BarcodeScanner;
import se.lanteno.dynapp.barcode.LayoutResources;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Both the view and the field listener; the scanner calls accept on it as its barcode filter.
 */
@TargetApi(9)
public class InputGMSBarCode extends RelativeLayout implements BarcodeScanner.BarcodeFilter, FormField, TextFieldState.TextFieldView {

    private static final String TAG = InputGMSBarCode.class.getSimpleName();
    private TextFieldState         fieldState;
    private TextView           valueView;
    private TextView           labelView;
    private BarcodeScanner     cameraSource;
    private SurfaceView        cameraPreview;
    /**
     * The field's JSON from init; bind reads colour and font keys from it, so bind must follow
     * init.
     */
    private JSONObject         config;
    private boolean            secret;
    /**
     * True while the user has asked for scanning, even if the surface does not exist yet.
     */
    private boolean            scanning;
    private boolean            editable;
    /**
     * Set and cleared only by the surface callback, so it is true only between surfaceCreated and
     * surfaceDestroyed.
     */
    private boolean            surfaceReady;

    public InputGMSBarCode(Context context) {
        super(context);
        initViews();
    }

    public InputGMSBarCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputGMSBarCode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutResources.Layouts.form_input_barcode_layout, this, true);
        // A tap anywhere on the view switches scanning on or off.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScanning();
            }
        });
        cameraPreview = (SurfaceView) findViewById(LayoutResources.Ids.camera_source_preview);
        // The scanner draws into the preview surface found just above, so the lookup must come
        // first.
        cameraSource = new BarcodeScanner(getContext(), cameraPreview);
        // The surface callback is only installed when the scanner's camera is reported. Without it
        // surfaceReady stays false and toggleScanning never starts the scanner.
        if (BarcodeScanner.hasFrontCamera(getContext())) {
            cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    // A tap made before the surface existed is honoured here by starting the
                    // scanner once it is ready.
                    surfaceReady = true;
                    if (scanning) {
                        cameraSource.start(cameraPreview, InputGMSBarCode.this);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    Log.d(TAG, "Surface not available");
                    surfaceReady = false;
                }
            });
        }
        labelView = (TextView) findViewById(LayoutResources.Ids.label);
        valueView = (TextView) findViewById(LayoutResources.Ids.value);
        if (BarcodeScanner.hasFrontCamera(getContext())) {
            // Make the text fields non-clickable
            labelView.setClickable(false);
            valueView.setClickable(false);
        }
    }

    /**
     * Turning off calls resume on the scanner, hides the preview and clears the flag. Turning on
     * sets the flag and shows the preview; the scanner starts now only if the surface is ready,
     * otherwise surfaceCreated starts it.
     */
    private void toggleScanning() {
        if (scanning) {
            cameraSource.resume();
            cameraPreview.setVisibility(View.GONE);
            scanning = false;
        } else {
            scanning = true;
            cameraPreview.setVisibility(View.VISIBLE);
            if (surfaceReady) {
                cameraSource.start(cameraPreview, this);
            }
        }
        // TODO only if changed (focused)
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after either branch, so the keyboard is hidden whenever scanning is toggled.
        imm.hideSoftInputFromWindow(labelView.getWindowToken(), 0);
    }

    /**
     * Same steps as the off branch of toggleScanning, but it always leaves scanning off instead of
     * switching.
     */
    private void stopScanning() {
        scanning = false;
        cameraSource.resume();
        cameraPreview.setVisibility(View.GONE);
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        // Here config is the field's own JSON; there is no separate config file.
        this.config = config;
        // editable defaults to true; when false, the value view cannot be edited or focused, and
        // accept ignores barcodes.
        editable = config.optBoolean("editable", true);
        if (!editable) {
            valueView.setEnabled(false);
            valueView.setFocusable(false);
        }
        secret = config.optBoolean("secret", false);
        // Label, value and hint all go through the registry's content loader with the content
        // node, so they may be references rather than literal text.
        CharSequence label = FieldListenerRegistry.loadContent(getContext(), config.optString("label", ""), contentNode);
        labelView.setText(label);
        CharSequence value = FieldListenerRegistry.loadContent(getContext(), config.optString("value", ""), contentNode);
        valueView.setText(value);
        CharSequence hint = FieldListenerRegistry.loadContent(getContext(), config.optString("hint", ""), contentNode);
        valueView.setHint(hint);
        if (secret) {
            // With "secret" set, the value is shown as password text.
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (TextFieldState)fieldState;
    }

    @Override
    public void bind(ThemeResources theme) {
        labelView.setTextColor(theme.getColorOrDefault(config.optString("labelColor", "label")));
        theme.applyFont(labelView, config.optString("labelFont", "label"));
        valueView.setTextColor(theme.getColorOrDefault(config.optString("valueColor", "value")));
        theme.applyFont(valueView, config.optString("valueFont", "value"));

        // The same rounded 5 dp background and theme colour keys as the other input fields.
        int backgroundColor = theme.getColorOrDefault("inputBackground");
        int borderColor = theme.getColorOrDefault("inputBorder");
        int cornerPixels = ViewUtils.dpToPx(getContext(), 5);
        ViewUtils.setBackgroundCompat(this, ThemeViewStyler.createRoundedBackground(getContext(), backgroundColor, borderColor, cornerPixels));
    }

    @Override
    public boolean accept(final Barcode code) {
        // TODO if editable use code.displayValue instead of code.rawValue
        // TODO if camera allowed, diff image recognizer where camera can take a picture
        // TODO change listener for field state
        if (editable) {
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The raw value is stored, and scanning stops right after, so one barcode
                        // is taken per scan.
                        fieldState.setValue2(code.rawValue);
                        stopScanning();
                    }
                });
            }
        }
        return true;
    }

    @Override
    public void release() {
        // Shut down preview and release the camera
        cameraSource.resume();
        // resume() is called before release(). A released scanner cannot start again, so a fresh
        // one and a reset scanning flag let the next tap start again.
        cameraSource.release();
        cameraSource = new BarcodeScanner(getContext(), cameraPreview);
        // The preview is hidden to match the cleared scanning flag, so a later tap turns scanning
        // on again.
        cameraPreview.setVisibility(View.GONE);
        scanning = false;
    }

    @Override
    public void setText(String value) {
        // Called by the TextFieldState to show its value.
        valueView.setText(value);
    }

    @Override
    public void setError(String error) {
        valueView.setError(error);
    }

    /**
     * Registered under "inputbarcode"; the field state is a TextFieldState.
     */
    public static class BarCodeFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("inputbarcode");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            // Inflated from the barcode layout resources without attaching; the parent only
            // supplies layout parameters.
            return inflater.inflate(LayoutResources.Layouts.input_gms_barcode, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject contentJson, ContentNode contentNode, FormContext formContext) {
            return new TextFieldState(context, contentJson);
        }
    }
}
