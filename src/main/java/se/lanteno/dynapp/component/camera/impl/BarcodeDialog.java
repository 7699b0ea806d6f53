/*
 * Shows a camera preview dialog that scans barcodes and returns the first accepted value to a
 * Listener. On creation it reads a stored JSON configuration, named by the config argument, that
 * holds regex patterns and an and/or operator. The BarcodeScanner calls accept for each detected
 * barcode. accept checks the value against the patterns and, on a match, dismisses the dialog and
 * reports the value. Cancelling the dialog calls onCancelled instead.
 */
package se.lanteno.dynapp.component.camera.impl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.BarcodeScanner;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.resources.LayoutResources;

public class BarcodeDialog extends DialogFragment implements BarcodeScanner.BarcodeFilter {

    private static final Set<String> validOperators = SetUtils.setOf("and", "or");

    /**
     * Compiled filters from the configuration; when none are loaded, every barcode is accepted.
     */
    private final List<Pattern> patterns = new ArrayList<>();

    private SurfaceView surfaceView;
    private BarcodeScanner scanner;

    /**
     * Default rule, kept when the configuration has no readable operator.
     */
    private String operator = "and";

    private Listener listener;

    /**
     * Creates a new barcode dialog.
     *
     * @param config The config key.
     * @return The newly created dialog.
     */
    public static BarcodeDialog newInstance(String config) {
        BarcodeDialog dialog = new BarcodeDialog();
        Bundle args = new Bundle();
        args.putString("config", config);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        loadConfig();
    }

    /**
     * Each early return leaves the default operator and an empty pattern list: no arguments, no
     * config key, no locally stored entry, or a read or JSON error.
     */
    private void loadConfig() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String config = args.getString("config");
        if (config == null) {
            return;
        }
        DynappDataStore dataStore = new DynappDataStore(getContext());
        if (!dataStore.existsLocally(config)) {
            return;
        }
        JSONObject configJSON;
        try {
            configJSON = new JSONObject(dataStore.readVerifiedString(config));
        } catch (IOException e) {
            Timber.e(e, "Could not read configuration for key" + config);
            return;
        } catch (JSONException e) {
            Timber.e(e, "Invalid configuration for key: " + config);
            return;
        }
        parseOperator(configJSON);
        parsePatterns(configJSON);
    }

    private void parseOperator(JSONObject configJSON) {
        try {
            // A missing operator key throws JSONException and leaves the current value.
            this.operator = normalizeOperator(configJSON.getString("operator"));
        } catch (JSONException e) {
            Timber.e("Could not resolve operator, using default: and");
        }
    }

    private String normalizeOperator(String operator) {
        // Case is ignored, so OR gives or, while an unknown value such as xor falls back to and.
        String opLower = operator.toLowerCase();
        return validOperators.contains(opLower) ? opLower : "and";
    }

    private void parsePatterns(JSONObject configJSON) {
        JSONArray patternsJSON;
        try {
            patternsJSON = configJSON.getJSONArray("patterns");
        } catch (JSONException e) {
            Timber.w("Invalid patterns configuration: " + configJSON.optString("patterns", null));
            return;
        }
        // Each entry is compiled on its own, so an unreadable entry or a bad regex is logged and
        // skipped while the rest still apply.
        for (int i = 0; i < patternsJSON.length(); ++i) {
            try {
                patterns.add(Pattern.compile(patternsJSON.getString(i)));
            } catch (JSONException e) {
                Timber.e(e, "Could not read pattern.");
            } catch (PatternSyntaxException e) {
                Timber.e(e, "Invalid pattern syntax.");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the window animation on the dialog built by the superclass before it is returned
        // for showing.
        dialog.getWindow().getAttributes().windowAnimations = LayoutResources.Styles.ZoomedDialog;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.Layouts.dialog_input_gmsbarcode, container, false);
        surfaceView = (SurfaceView) view.findViewById(LayoutResources.Ids.scanner);
        scanner = new BarcodeScanner(getContext(), surfaceView);
        // scanner.start takes the surface view, so it is called once the surface has been created
        // rather than directly here.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                scanner.start(surfaceView, BarcodeDialog.this);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                scanner.resume();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        scanner.resume();
        scanner.release();
        super.onDestroy();
    }

    @Override
    public boolean accept(final com.google.android.gms.vision.barcode.Barcode barcode) {
        final String value = barcode.rawValue;
        // Patterns use find, so a match anywhere in the raw value counts. With patterns [A, B] and
        // operator and, a value matching only A gives matches 1, below 2, and is rejected. With
        // or, the first match sets matches to 2 and the value passes.
        if (patterns.size() > 0) {
            int matches = 0;
            for (Pattern pattern : patterns) {
                if (pattern.matcher(value).find()) {
                    if ("or".equals(operator)) {
                        matches = patterns.size();
                        break;
                    }
                    ++matches;
                }
            }
            if (matches < patterns.size()) {
                return false;
            }
        }
        // Dismiss and report the result on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (listener != null) {
                    listener.onScanned(value);
                }
            }
        });
        // Returns true for an accepted value; the dismissal and the listener call run later, from
        // the main looper's queue.
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Android calls onCancel only when the dialog is cancelled, for example by the back
        // button, not when dismiss runs after a scan.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Sets a listener for the dialog results.
     *
     * @param listener The listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onScanned(String barcode);

        void onCancelled();
    }
}
