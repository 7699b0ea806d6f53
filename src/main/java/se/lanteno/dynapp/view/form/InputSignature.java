/*
 * Shows a labelled signature pad whose stored drawing lives in a SignatureField state object. The
 * nested factory inflates the view and creates that state. The form then wires them together
 * through setFieldState, which makes the state the pad's update listener and attaches the pad to
 * it. init sizes the pad and sets the label from the JSON config, and bind later reads that same
 * config for theme colors and fonts, so init has to run before bind. When the state pushes a saved
 * signature string back through setValue, the pad loads it.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.views.SignatureView;

/**
 * A signature input field view.
 */
public class InputSignature extends FrameLayout implements SignatureField.ValueReceiver, FormField {
    private TextView label;
    private SignatureView signatureView;
    /**
     * Null until setFieldState runs, and it may be set to null again later.
     */
    private SignatureField fieldState;
    private JSONObject config;

    public InputSignature(Context context) {
        super(context);
        initViews();
    }

    public InputSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputSignature(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public InputSignature(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // The two-argument inflate attaches the inflated layout to this frame, so the findViewById
        // calls below search inside it.
        LayoutInflater.from(getContext()).inflate(LayoutIds.input_signature_layout, this);
        signatureView = (SignatureView) findViewById(IdRes.signature);
        label = (TextView) findViewById(IdRes.label);
    }

    @Override
    public void setValue(String value) {
        // A null value leaves whatever is already drawn on the pad untouched.
        if (value != null) {
            signatureView.loadSignature(value, true);
        }
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode actionModel) {
        this.config = config;
        // Height is in dp. The -1 fallback, or any zero or negative value, keeps the height given
        // by the layout.
        int wantedHeight = config.optInt("height", -1);
        if (wantedHeight > 0) {
            // The cast requires the pad's parent in the inflated layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signatureView.getLayoutParams();
            params.height = ViewUtils.dpToPx(getContext(), wantedHeight);
            signatureView.setLayoutParams(params);
        }

        String labelText = FieldListenerRegistry.loadContent(getContext(), config.optString("label", ""), actionModel);
        label.setText(labelText);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (SignatureField) fieldState;
        // The listener is passed on even when the state is null, but only the attachView call is
        // guarded against null.
        signatureView.setSignatureUpdatedListener(this.fieldState);
        if (this.fieldState != null) this.fieldState.attachView(signatureView);
    }

    @Override
    public void bind(ThemeResources theme) {
        // Reads config, which is null until init has run. With no overrides, both the label color
        // and the label font come from the "itemLabel" theme key.
        int color = theme.getColorOrDefault(config.optString("labelColor", "itemLabel"));
        label.setTextColor(color);
        theme.applyFont(label, config.optString("labelFont", "itemLabel"));

        // The brush and pad background colors always come from fixed theme keys and cannot be set
        // per field.
        signatureView.setSignatureColor(theme.getColorOrDefault("brushColor"));
        signatureView.setSignatureBackgroundColor(theme.getColorOrDefault("signatureBackground"));
    }

    /**
     * Factory for InputSignature views.
     */
    public static class InputSignatureFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf(new String[]{"inputsignature"});
        }

        @Override
        public View createView(ViewGroup root, LayoutInflater inflater) {
            // Inflates the outer input_signature layout, which differs from input_signature_layout
            // that the view inflates into itself.
            return inflater.inflate(LayoutIds.input_signature, root, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject config, ContentNode actionModel, FormContext formContext) {
            return new SignatureField(context, config, actionModel);
        }
    }
}
