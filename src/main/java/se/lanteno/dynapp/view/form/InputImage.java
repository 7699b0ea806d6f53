/*
 * Lets the user add one image or a list of images to a form through a gallery or camera dialog. A
 * tap first checks the camera permission with Dexter; if it is granted, the source dialog offers
 * gallery and camera, and if it is denied, the user can open app settings or go on without the
 * camera. The picking, capturing and removing is done by the ImageInputField set in setFieldState.
 * That field calls back into setImage, setValues, setLoading and showLoading to update the view.
 * In "multiple" mode a horizontal list replaces the single image, and list item clicks pass their
 * index to the dialog so Remove acts on that item.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.AppResources.StringIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.views.HorizontalItemsList;

/**
 * Implements the list's item click callback so that taps on list items open the same permission
 * and source flow.
 */
public class InputImage extends FrameLayout implements FormField, ImageInputField.ImageFieldView, HorizontalItemsList.OnItemClickListener {

    private static final String TAG = InputImage.class.getSimpleName();
    private ImageView             imageView;
    private HorizontalItemsList   imageList;
    private ProgressBar           progressBar;
    private TextView              labelView;
    private ImageInputField       fieldState;
    private JSONObject            config;
    /**
     * Set by the permission callbacks and read by showSourceDialog to decide whether the camera
     * button is offered.
     */
    private boolean               cameraAllowed;
    /**
     * From the "multiple" config key; it chooses between the single image view and the image list,
     * and changes what a tap on the view does.
     */
    private boolean               multiple;

    public InputImage(Context context) {
        super(context);
        initViews();
    }

    public InputImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The two-argument inflate attaches the layout to this view, because the root is not null.
        inflater.inflate(LayoutIds.input_image_layout, this);
        imageView = (ImageView)findViewById(IdRes.image);
        labelView = (TextView)findViewById(IdRes.label);
        progressBar = (ProgressBar) findViewById(IdRes.progressbar);
        imageList = (HorizontalItemsList) findViewById(IdRes.imagelist);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In single mode every tap opens the flow for index 0. In multiple mode a tap on
                // the view does so only while the field has no value; after that, images are
                // handled through list item clicks. With no field state set, a multiple field
                // ignores taps.
                if (!multiple || (fieldState != null && !fieldState.hasValue())) {
                    requestCameraPermission(0);
                }
            }
        });
        labelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!multiple || (fieldState != null && !fieldState.hasValue())) {
                    requestCameraPermission(0);
                }
            }
        });
    }

    /**
     * The index is carried through both permission outcomes to showSourceDialog, where Remove uses
     * it.
     */
    private void requestCameraPermission(final int index) {
        // Check for permission (get dialog if not)
        // Show options for picking source
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // A granted permission goes straight to the source dialog with the camera option
                // enabled.
                cameraAllowed = true;
                showSourceDialog(index);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // A denial shows a dialog: Settings opens this app's details page, and Cancel
                // still shows the source dialog, without the camera.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(LocalizationManager.getInstance().getString2(StringIds.permission_denied_title));
                alertDialog.setMessage(LocalizationManager.getInstance().getString2(StringIds.permission_denied_message_camera));
                alertDialog.setPositiveButton(LocalizationManager.getInstance().getString2(StringIds.settings_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
                        // The context may not be an Activity, and starting an activity from a
                        // non-Activity context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                });
                alertDialog.setNegativeButton(LocalizationManager.getInstance().getString2(StringIds.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cameraAllowed = false;
                        showSourceDialog(index);
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // No rationale is shown; the request goes on to the system dialog.
                token.continuePermissionRequest();
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;
        // A positive "height" in dp sets the image height, so 200 becomes 400 px at density 2; the
        // default of -1 keeps the layout height. The cast requires the image view's parent to be a
        // FrameLayout.
        int imageHeight = config.optInt("height", -1);
        if (imageHeight > 0) {
            FrameLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
            layoutParams.height = ViewUtils.dpToPx(getContext(), imageHeight);
            imageView.setLayoutParams(layoutParams);
        }
        String label = config.optString("label", "");
        labelView.setText(FieldListenerRegistry.loadContent(getContext(), label, contentNode));

        // Must be set before the first tap, since the click handlers read it.
        multiple = config.optBoolean("multiple", false);
        if (multiple) {
            imageList.setAddItemListener(this);
            imageView.setVisibility(GONE);
            imageList.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageList.setVisibility(GONE);
        }
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (ImageInputField)fieldState;
    }

    @Override
    public void bind(ThemeResources theme) {
        int labelColor = theme.getColorOrDefault(config.optString("labelColor", "label"));
        labelView.setTextColor(labelColor);
        theme.applyFont(labelView, config.optString("labelFont", "label"));

        // Text shadow contrasting with the label color
        int shadowColor = Color.BLACK;
        // The shadow contrasts with the label colour: a dark label gets a white shadow, otherwise
        // black. A 3 dp radius with no offset makes a halo, which keeps the label readable over an
        // image.
        if (ViewUtils.isDarkColor(labelColor)) {
            shadowColor = Color.WHITE;
        }
        int shadowRadius = ViewUtils.dpToPx(getContext(), 3);
        labelView.setShadowLayer(shadowRadius, 0, 0, shadowColor);
    }

    private void showSourceDialog(final int index) {
        final LocalizationManager localizationManager = LocalizationManager.getInstance();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(localizationManager.getString2(StringIds.input_image_source_title));
        alertDialog.setMessage(localizationManager.getString2(StringIds.input_image_source_message));
        // Remove is offered only when the field already has a value, and it removes the value at
        // the index passed in.
        if (fieldState != null && fieldState.hasValue()) {
            alertDialog.setNeutralButton(localizationManager.getString2(StringIds.input_image_remove), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    if (fieldState != null) {
                        fieldState.removeValue(index);
                    }
                }
            });
        }
        alertDialog.setPositiveButton(localizationManager.getString2(StringIds.input_image_source_gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                if (fieldState != null) {
                    fieldState.pickImage();
                }
            }
        });
        // The camera button is offered only after the permission was granted; a capture that
        // cannot start shows a short toast.
        if (cameraAllowed) {
            alertDialog.setNegativeButton(localizationManager.getString2(StringIds.input_image_source_camera), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A missing field state also triggers the toast, since no capture could start.
                    if (fieldState == null || !fieldState.captureImage()) {
                        Toast.makeText(getContext(), localizationManager.getString2(StringIds.input_image_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        alertDialog.show();
    }

    @Override
    public void setImage(String uriStr) {
        // A null URI clears the image and shows the label again as a placeholder; a set image
        // hides the label.
        if (uriStr == null) {
            imageView.setImageURI(null);
            labelView.setVisibility(VISIBLE);
        } else {
            imageView.setImageURI(Uri.parse(uriStr));
            labelView.setVisibility(GONE);
        }
    }

    @Override
    public void setLoading(boolean active) {
        if (active) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public void showLoading() {
        labelView.setVisibility(INVISIBLE);
        imageView.setImageBitmap(null);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void setError(String error) {
        // The error is shown on the label, which is visible while no image is set.
        labelView.setError(error);
    }

    @Override
    public void setValues(JSONArray values) {
        // The label is shown only for a null or empty list, as in setImage for single mode.
        if (values != null && values.length() > 0) {
            labelView.setVisibility(GONE);
        } else {
            labelView.setVisibility(VISIBLE);
        }
        imageList.setItems(values);
    }

    @Override
    public void onItemClick(int index, Object item) {
        // The clicked item's index is passed on, so Remove in the dialog removes that image.
        requestCameraPermission(index);
    }

    public static class ImageFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("inputimage");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.input_image, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject contentJson, ContentNode contentNode, FormContext formContext) {
            // The ImageInputField gets the context, field JSON, content node and form context,
            // which it needs to pick, capture and store images.
            return new ImageInputField(context, contentJson, contentNode, formContext);
        }
    }
}
