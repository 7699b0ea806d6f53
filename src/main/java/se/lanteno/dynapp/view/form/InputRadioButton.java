/*
 * Builds a group of radio buttons from the "values" array in the field's JSON and reports the
 * checked index to a SelectionField. init rebuilds the buttons each time it runs. Each button's id
 * is its index in the array, so the checked id sent by the group is passed on directly as the
 * selected index, and setChecked maps an index back to the child at that position. Button labels
 * are styled from the current theme when they are built, and bind styles only the group label.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class InputRadioButton extends LinearLayout implements RadioGroup.OnCheckedChangeListener, FormField, SelectionField.ChoiceView {

    private static final String TAG = InputRadioButton.class.getSimpleName();
    private SelectionField  fieldState;
    private RadioGroup       radioGroup;
    private TextView labelView;
    private JSONObject config;

    public InputRadioButton(Context context) {
        super(context);
        initViews();
    }

    public InputRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.radio_button_layout, this, true);
        radioGroup = (RadioGroup) findViewById(IdRes.radioGroup);
        labelView = (TextView) findViewById(IdRes.label);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (SelectionField)fieldState;
    }

    @Override
    public void init(FormListener formListener, JSONObject config, ContentNode contentNode) {
        this.config = config;
        // Only "vertical" changes the layout, to a vertical, left-aligned group; any other value
        // keeps the layout's orientation.
        if (config.optString("orientation", null) != null) {
            if ("vertical".equals(config.optString("orientation"))) {
                radioGroup.setOrientation(RadioGroup.VERTICAL);
                radioGroup.setGravity(Gravity.LEFT);
            }
        }
        RadioButton[] buttons = null;
        if (config.optString("label", null) != null) {
            // The label view is made visible only when a label is set.
            labelView.setVisibility(VISIBLE);
            labelView.setText(FieldListenerRegistry.loadContent(getContext(), config.optString("label", ""), contentNode));
        }
        String labelColorKey = config.optString("labelColor", "label");
        String labelFontKey = config.optString("labelFont", "label");
        int margin = ViewUtils.dpToPx(getContext(), 15);
        // One layout params object with 15 dp side margins is shared by every button.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(getContext(), null);
        layoutParams.setMargins(margin, 0, margin, 0);
        JSONArray values = JsonUtils.getJsonArrayByPath(config, "values");
        // The listener is removed before clearing and rebuilding, so removing old buttons and
        // clearing the check do not report a selection to the field state; it is set again at the
        // end.
        radioGroup.setOnCheckedChangeListener(null);
        radioGroup.removeAllViews();
        radioGroup.clearCheck();
        if (values != null) {
            buttons = new RadioButton[values.length()];
            for (int i = 0; i < values.length(); i++) {
                final RadioButton button = new RadioButton(getContext());
                buttons[i] = button;
                try {
                    // If an entry has no "label", the error is logged and the button is still
                    // added with no text, so the indexes stay in step with the array.
                    CharSequence label = FieldListenerRegistry.loadContent(getContext(), values.getJSONObject(i).getString("label"), contentNode);
                    button.setText(label);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse configuration", e);
                }
                // The id equals the position, so checking the third button reports 2 to
                // setSelectedIndex, and setChecked(2) finds the same button with getChildAt(2).
                button.setId(i);
                styleButton(button, labelColorKey, labelFontKey);
                button.setLayoutParams(layoutParams);
                radioGroup.addView(button);
            }
        }
        radioGroup.setOnCheckedChangeListener(this);
    }

    private void styleButton(RadioButton button, String labelColorKey, String labelFontKey) {
        // Buttons take colours and fonts from the theme current at init, using the same label keys
        // as the group label, because bind styles only the group label.
        ThemeResources theme = ThemeManager.getTheme(getContext());
        button.setTextColor(theme.getColorOrDefault(labelColorKey));
        theme.applyFont(button, labelFontKey);
    }

    @Override
    public void bind(ThemeResources theme) {
        labelView.setTextColor(theme.getColorOrDefault(config.optString("labelColor", "label")));
        theme.applyFont(labelView, config.optString("labelFont", "label"));
    }

    @Override
    public void setChecked(int index) {
        // An index outside the group gives no child, and the call does nothing.
        View view = radioGroup.getChildAt(index);
        if (view instanceof RadioButton) {
            ((RadioButton)view).setChecked(true);
        }
    }

    @Override
    public void setError(String error) {
        labelView.setError(error);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only events from this view's own group reach the field state, and only after
        // setFieldState has been called.
        if (group == radioGroup && fieldState != null) {
            fieldState.setSelectedIndex(checkedId);
        }
    }

    public static class RadioFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("inputradiobutton");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.input_radio_button, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject contentJson, ContentNode contentNode, FormContext formContext) {
            // The SelectionField is built from the same field JSON and content node, so its
            // indexes match the order of the "values" array.
            return new SelectionField(context, contentJson, contentNode);
        }
    }
}
