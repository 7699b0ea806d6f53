/*
 * Styles a SliderView from its JSON config. Colors come from the theme object first, then
 * decimals, step, min and max are applied, each only when its key is present.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

/**
 * A styler for Slider ui component.
 */
public class SliderCell extends DynamicViewStyle {
    private JSONObject config;

    /**
     * Constructor.
     *
     * @param context The context of the controller.
     * @param config The configuration for the controller.
     */
    public SliderCell(Context context, JSONObject config) {
        super(context, config);
        this.config = config;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);

        // The view must be a SliderView, or this cast throws.
        SliderView slider = (SliderView) view;
        applyTheme(slider, theme);

        if (config.has("decimals")) {
            // Sets how many fraction digits the reported value shows.
            slider.setDecimals(config.optInt("decimals"));
        }
        if (config.has("stepvalue")) {
            // Each of the step, min and max setters recomputes the seek bar's maximum, so the
            // final range reflects all three whatever their order.
            slider.setStepValue(config.optDouble("stepvalue"));
        }
        if (config.has("minvalue")) {
            // optInt truncates, so a minvalue of 2.5 becomes 2, and the same applies to maxvalue.
            slider.setMinValue(config.optInt("minvalue"));
        }
        if (config.has("maxvalue")) {
            slider.setMaxValue(config.optInt("maxvalue"));
        }
    }

    private void applyTheme(SliderView slider, ThemeResources theme) {
        JSONObject sliderObj = config.optJSONObject("theme");
        if (sliderObj != null) {
            // Color names are resolved through theme.getColorOrDefault, and missing keys leave the
            // slider's colors unchanged.
            String value = sliderObj.optString("thumbcolor", null);
            if (value != null) {
                slider.setThumbColor(theme.getColorOrDefault(value));
            }
            value = sliderObj.optString("mintrackcolor", null);
            if (value != null) {
                slider.setMinTrackColor(theme.getColorOrDefault(value));
            }
            value = sliderObj.optString("maxtrackcolor", null);
            if (value != null) {
                slider.setMaxTrackColor(theme.getColorOrDefault(value));
            }
        }
    }
}
