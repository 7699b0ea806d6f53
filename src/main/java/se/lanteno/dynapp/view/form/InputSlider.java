/*
 * Turns a configured numeric range into a SeekBar and shows the current value together with an
 * optional range-based description. init reads the min, max and step values and scales them by
 * 1/step, so the bar moves in whole steps over a range that starts at 0. Bar movements are passed
 * as raw positions to a NumberField. The field calls back setText and setProgress, and setText
 * picks the description to show: the one whose range contains the value, or else the one marked as
 * default. The nested factory registers the "inputslider" key and creates the NumberField.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

/**
 * UI component for a numeric slider field.
 */
public class InputSlider extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, NumberField.NumberFieldListener, FormField {
    private TextView label, valueText, descriptionText;
    private SeekBar seekBar;
    private NumberField fieldState;
    /**
     * Starts empty so updateDescription can run before init. It is replaced only when a
     * "descriptions" array is present.
     */
    private Set<SliderDescription> descriptions = new HashSet<>();
    private JSONObject config;
    /**
     * After applyScale these hold the scaled values in step units, not the raw config values.
     */
    private int maxValue, minValue;
    private double step;

    public InputSlider(Context context) {
        super(context);
        initViews();
    }

    public InputSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(11)
    public InputSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.input_slider_layout, this, true);
        label = (TextView) findViewById(IdRes.label);
        valueText = (TextView) findViewById(IdRes.value);
        seekBar = (SeekBar) findViewById(IdRes.seekBar);
        descriptionText = (TextView) findViewById(IdRes.description);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (NumberField) fieldState;
    }

    @Override
    public void init(FormListener formListener, JSONObject jsonObject, ContentNode actionModel) {
        config = jsonObject;
        maxValue = jsonObject.optInt("maxvalue", 100);
        minValue = jsonObject.optInt("minvalue", 0);
        step = jsonObject.optDouble("stepvalue", 1);

        // Must run before getMax. For example, max 10, min 2 and step 0.5 give a multiplier of 2,
        // so the bounds become 20 and 4 and the bar's max becomes 16.
        applyScale();

        seekBar.setMax(getMax());
        seekBar.setOnSeekBarChangeListener(this);

        String labelText = FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("label", ""), actionModel);
        label.setText(labelText);

        try {
            // getJSONArray throws when the key is missing or is not an array. In that case only a
            // debug line is logged and the current set is kept.
            descriptions = parseDescriptions(jsonObject.getJSONArray("descriptions"), actionModel);
        } catch (JSONException e) {
            Timber.d("No descriptions configured.");
        }
    }

    private double getMultiplier() {
        // A step of 0.5 gives 2 and a step of 0.25 gives 4.
        return 1 / step;
    }

    private void applyScale() {
        // The compound assignment narrows back to int and truncates. With step 0.3 the multiplier
        // is about 3.33, so a max of 100 becomes 333.
        maxValue *= getMultiplier();
        minValue *= getMultiplier();
    }

    private int getMax() {
        // SeekBar positions always start at 0, so the bar's max is the span between the bounds,
        // not the upper bound itself.
        return maxValue - minValue;
    }

    @Override
    public void bind(ThemeResources theme) {
        // The value text below reads the same labelColor and labelFont keys. Only the fallbacks
        // differ ("formText" here, "itemLabel" there), so a configured value styles both texts
        // alike.
        int color = theme.getColorOrDefault(config.optString("labelColor", "formText"));
        label.setTextColor(color);
        theme.applyFont(label, config.optString("labelFont", "formText"));

        color = theme.getColorOrDefault(config.optString("labelColor", "itemLabel"));
        valueText.setTextColor(color);
        theme.applyFont(valueText, config.optString("labelFont", "itemLabel"));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Forwards the raw bar position (0..getMax()) whether or not the user moved the bar.
        // SeekBar also calls this for programmatic changes such as setProgress below, so the
        // position set by the field is reported back to it.
        if (fieldState != null) {
            fieldState.setProgress(i);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void updateDescription(String sliderValueString) {
        if (descriptions == null) return;

        try {
            // A string that is not a number makes parseDouble throw NumberFormatException, which
            // is caught and logged below.
            SliderDescription sliderDescription = findDescription(sliderValueString);

            // If nothing matches and there is no default, the previously shown description text
            // and style stay in place.
            if (sliderDescription != null) {
                descriptionText.setText(sliderDescription.label);

                ThemeResources theme = ThemeManager.getTheme(getContext());

                // getColor and getFont return the description's key instead when one is set.
                int color = theme.getColorOrDefault(sliderDescription.getColor());
                descriptionText.setTextColor(color);
                String font = sliderDescription.getFont();
                theme.applyFont(descriptionText, font);

                theme.applyBackground(getContext(), descriptionText, sliderDescription.background);
            }
        } catch (NumberFormatException e) {
            Timber.e(e, "Could not update description.");
        }
    }

    /**
     * The slider value is compared against each range, and a range match is preferred over the
     * default. Example: with ranges 0..50 and 60..100 plus a default, 55 falls back to the
     * default. When several ranges match or several entries are marked default, the last one met
     * wins, and the order of a HashSet is unspecified.
     */
    private SliderDescription findDescription(String valueString) {
        double sliderValue = Double.parseDouble(valueString);
        SliderDescription matchingDescription = null;
        SliderDescription defaultDescription = null;
        for (SliderDescription description : descriptions) {
            if (description.matches(sliderValue)) {
                matchingDescription = description;
            }

            if (description.isDefault) {
                defaultDescription = description;
            }
        }

        if (matchingDescription == null) {
            matchingDescription = defaultDescription;
        }
        return matchingDescription;
    }

    /**
     * An entry that is not an object or has no "label" throws JSONException. That entry is logged
     * and skipped, and the remaining entries are still parsed.
     */
    private Set<SliderDescription> parseDescriptions(JSONArray descriptionArray, ContentNode actionModel) {
        Set<SliderDescription> parsed = new HashSet<>();
        for (int i = 0; i < descriptionArray.length(); i++) {
            try {
                JSONObject descriptionObject = descriptionArray.getJSONObject(i);
                parsed.add(SliderDescription.builder()
                        .label(BindingResolver.resolveString(getContext(), descriptionObject.getString("label"), actionModel))
                        .minValue(descriptionObject.optString("minvalue", null))
                        .maxValue(descriptionObject.optString("maxvalue", null))
                        .isDefault(descriptionObject.optBoolean("default", false))
                        .key(descriptionObject.optString("key", null))
                        .font(descriptionObject.optString("font", "formText"))
                        .color(descriptionObject.optString("color", "formText"))
                        .background(descriptionObject.optString("background", "inputBackground"))
                        .build());
            } catch (JSONException e) {
                Timber.e(e, "Invalid description configuration.");
            }
        }
        return parsed;
    }

    @Override
    public void setText(String sliderValueString) {
        valueText.setText(sliderValueString);
        updateDescription(sliderValueString);
    }

    @Override
    public void setProgress(int progress) {
        // This triggers onProgressChanged, so the field receives the same position back.
        seekBar.setProgress(progress);
    }

    /**
     * Holds one configured description: its label text, an optional inclusive value range, whether
     * it is the default, and the theme names used to style it.
     */
    private static class SliderDescription {
        private String label;
        private Double minValue;
        private Double maxValue;
        private boolean isDefault;
        private String font;
        private String color;
        private String background;
        private String key;

        private SliderDescription(DescriptionBuilder builder) {
            this.label = builder.label;
            this.minValue = builder.minValue;
            this.maxValue = builder.maxValue;
            this.isDefault = builder.isDefault;
            this.key = builder.key;
            this.font = builder.font;
            this.color = builder.color;
            this.background = builder.background;
        }

        public boolean matches(double value) {
            // Both bounds must be present and both are inclusive. An entry missing either bound
            // never matches and can only be shown as the default.
            return minValue != null && value >= minValue && maxValue != null && value <= maxValue;
        }

        public String getFont() {
            // A key, when present, replaces both the font and the color with one theme name.
            return key != null ? key : font;
        }

        public String getColor() {
            return key != null ? key : color;
        }

        public static DescriptionBuilder builder() {
            return new DescriptionBuilder();
        }


        private static final class DescriptionBuilder {
            private String label;
            private Double minValue;
            private Double maxValue;
            private boolean isDefault;
            private String key;
            private String font;
            private String color;
            private String background;

            public DescriptionBuilder label(String label) {
                this.label = label;
                return this;
            }

            /**
             * A missing or unparseable string leaves the bound null, so the description can never
             * match by range.
             */
            public DescriptionBuilder minValue(String minValue) {
                if (minValue != null) {
                    try {
                        this.minValue = Double.parseDouble(minValue);
                    } catch (NumberFormatException e) {
                        Timber.d("Description has no valid min value.");
                    }
                }
                return this;
            }

            public DescriptionBuilder maxValue(String maxValue) {
                if (maxValue != null) {
                    try {
                        this.maxValue = Double.parseDouble(maxValue);
                    } catch (NumberFormatException e) {
                        Timber.d("Description has no valid max value.");
                    }
                }

                return this;
            }

            public DescriptionBuilder isDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public DescriptionBuilder key(String key) {
                this.key = key;
                return this;
            }

            public DescriptionBuilder font(String font) {
                this.font = font;
                return this;
            }

            public DescriptionBuilder color(String color) {
                this.color = color;
                return this;
            }

            public DescriptionBuilder background(String background) {
                this.background = background;
                return this;
            }

            public SliderDescription build() {
                return new SliderDescription(this);
            }
        }
    }

    /**
     * Factory for InputSlider views and fields.
     */
    public static class InputSliderFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf(new String[]{"inputslider"});
        }

        @Override
        public View createView(ViewGroup container, LayoutInflater layoutInflater) {
            return layoutInflater.inflate(LayoutIds.input_slider, container, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject config, ContentNode actionModel, FormContext formContext) {
            return new NumberField(context, config, actionModel);
        }
    }
}
