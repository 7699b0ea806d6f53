/*
 * Provides a button-like text view configured from JSON. setConfiguration first styles the text
 * and a two-state background from theme keys. It then loads optional content, builds an Action and
 * a label from the config, both resolved against that content. Clicks run the action only if it
 * reports itself supported. A null config keeps the default style and clears the click listener
 * and text.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ConfigurationReceiver;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

public class ViewCellButton extends AppCompatTextView implements ConfigurationReceiver {

    private static final String logTag = ViewCellButton.class.getSimpleName();
    /**
     * Last config received; applyStyle reads it, and null selects the default theme keys.
     */
    private JSONObject configuration;
    /**
     * Content from the most recent config, used to resolve the action and the label.
     */
    private ContentNode currentContent;

    public ViewCellButton(Context context) {
        super(context);
    }

    public ViewCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCellButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each value names a theme entry. Example: {"color":"accent"} gives a normal fill from
     * "accent", a pressed fill from the default "buttonPressed" and a 5dp corner radius.
     */
    private void applyStyle() {
        ThemeResources theme = ThemeManager.getTheme(getContext());
        String textColor, font, color, pressedColor;
        int cornerRadius = 5;

        if(configuration == null) {
            textColor = "buttonText";
            font = "buttonText";
            color = "button";
            pressedColor = "buttonPressed";
        } else {
            textColor = configuration.optString("textcolor", "buttonText");
            font = configuration.optString("font", "buttonText");
            color = configuration.optString("color", "button");
            pressedColor = configuration.optString("pressedColor", "buttonPressed");
            cornerRadius = configuration.optInt("buttoncornerradius", 5);
        }

        setTextColor(theme.getColorOrDefault(textColor));
        theme.applyFont(this, font);

        int actualColor = theme.getColorOrDefault(color);
        int actualPressedColor = theme.getColorOrDefault(pressedColor);

        // Each state gets two identical colors, so each state's gradient is a solid fill.
        Drawable background = ThemeViewStyler.createGradientBackground(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { actualColor, actualColor }, new int[] { actualPressedColor, actualPressedColor }, ViewUtils.dpToPx(getContext(), cornerRadius));
        ViewUtils.setBackgroundCompat(this, background);
    }

    /**
     * Style is applied before the null check, so a null config still restyles the button with
     * defaults.
     */
    @Override
    public void setConfiguration(JSONObject config) {
        configuration = config;
        applyStyle();

        if(config != null) {
            // Content must be loaded first, because the action and label below are resolved
            // against currentContent.
            loadContent(config);

            Action action = new Action.Builder().applyJson(getContext(), config, currentContent).setContent(currentContent).build(getContext());
            // Unsupported actions leave no listener, so tapping the button does nothing.
            if(action.isSupported(getContext())) {
                // Set click listener for button
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action.perform(getContext());
                    }
                });
            } else {
                setOnClickListener(null);
            }

            setText(BindingResolver.resolveString(getContext(), config.optString("label", null), currentContent));
        } else {
            setOnClickListener(null);
            setText("");
        }
    }


    /**
     * "content" is treated as a data store key when that key exists locally, read through
     * readVerifiedString. Otherwise it is parsed directly as JSON text, e.g. {"name":"x"}.
     */
    private void loadContent(JSONObject config) {
        // Reset first, so content from an earlier config is not reused when the key is empty or
        // loading fails.
        currentContent = null;
        String contentSource = config.optString("content", null);
        if(!TextUtils.isEmpty(contentSource)) {
            try {
                DynappDataStore dataStore = new DynappDataStore(getContext());
                if(dataStore.existsLocally(contentSource)) {
                    currentContent = new JsonContent(dataStore.readVerifiedString(contentSource));
                } else {
                    currentContent = new JsonContent(contentSource);
                }
            } catch (IOException e) {
                Log.w(logTag, "Could not read content", e);
            } catch (JSONException e) {
                Log.w(logTag, "Could not parse json content", e);
            }
        }
    }

}
