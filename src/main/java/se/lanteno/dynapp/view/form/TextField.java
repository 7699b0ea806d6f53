/*
 * Displays a line of form text with an optional icon and, when the field JSON names an action,
 * makes the whole row tappable. Construction inflates the layout into this LinearLayout. init sets
 * alignment, text, icon and click behavior from the field JSON and keeps both the host and the
 * JSON; bind reads color and font from that JSON, so init must come first. A tap hides the soft
 * keyboard and passes the field JSON to the host's onFormUpdated. No state callbacks are used, and
 * the factory pairs the view with a PlainTextField state.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class TextField extends LinearLayout implements FormField {

    private static final String TAG = TextField.class.getSimpleName();
    private FormListener host;
    private TextView textView;
    private JSONObject data;
    private ImageView iconView;

    public TextField(Context context) {
        super(context);
        initViews();
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.text_field_layout, this, true);
        textView = findViewById(AppResources.IdRes.text);
        iconView = findViewById(AppResources.IdRes.image);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return null;
    }

    @Override
    public void setFieldState(FieldState state) {
//        Empty
    }

    public static class TextFieldFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("text");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(AppResources.LayoutIds.text_field, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject json, ContentNode rootNode, FormContext formContext) {
            return new PlainTextField(context, json, rootNode);
        }
    }

    @Override
    public void init(FormListener host, JSONObject field, ContentNode rootNode) {
        this.host = host;
        this.data = field;
        // Alignment is matched without regard to case: "center", "left" and "right" map to their
        // gravity, while a missing or unknown value uses START, which follows the layout
        // direction.
        String alignment = field.optString("align", null);
        if (alignment == null) {
            textView.setGravity(Gravity.START);
        } else {
            if ("center".equals(alignment.toLowerCase())) {
                textView.setGravity(Gravity.CENTER);
            } else if ("left".equals(alignment.toLowerCase())) {
                textView.setGravity(Gravity.LEFT);
            } else if ("right".equals(alignment.toLowerCase())) {
                textView.setGravity(Gravity.RIGHT);
            } else {
                textView.setGravity(Gravity.START);
            }
        }

        String value = FieldListenerRegistry.loadContent(getContext(), field.optString("value", ""), rootNode);
        textView.setText(value);

        // The icon is shown only when the resolved name exists locally in DynappDataStore. An
        // empty name hides it, and a failed load is logged.
        String iconValue = FieldListenerRegistry.loadContent(getContext(), field.optString("icon", ""), rootNode);
        if (iconValue != null && iconValue.length() > 0) {
            DynappDataStore dataStore = new DynappDataStore(getContext());
            if (dataStore.existsLocally(iconValue)) {
                try {
                    iconView.setImageURI(dataStore.getUri(iconValue));
                    iconView.setVisibility(VISIBLE);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load icon", e);
                }
            }
        } else {
            iconView.setVisibility(GONE);
        }

        // Any "action" entry enables the tap handler; its value is not read here.
        if (field.optString("action", null) != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    TextField.this.host.onFormUpdated(data);
                }
            });
            // 48 dp on each side gives the tappable row a minimum touch size.
            setMinimumHeight(ViewUtils.dpToPx(getContext(), 48));
            setMinimumWidth(ViewUtils.dpToPx(getContext(), 48));
            // The underline is added to the existing flags, so the other flags stay set.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            // Clears any click handler and underline that an earlier init with an action set on
            // this view.
            setOnClickListener(null);
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    public void bind(ThemeResources theme) {
        // Both color and font default to the "formText" id; the row then gets a selector
        // background through the helpers ViewUtils.
        String textColorResId = data.optString("textcolor", "formText");
        textView.setTextColor(theme.getColorOrDefault(textColorResId));
        String fontId = data.optString("font", "formText");
        theme.applyFont(textView, fontId);
        se.lanteno.dynapp.helpers.ViewUtils.setSelectorBackground(getContext(), theme, this, 0);
    }

    private void hideKeyboard() {
        // Uses this view's window token, so the keyboard is hidden for the window this field sits
        // in.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
