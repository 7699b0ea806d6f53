/*
 * A vertical footer that shows the weather source caption and the time of the last update. On
 * construction it inflates its layout, finds both text views and applies theme fonts and colors.
 * setWeather() binds the caption and a "view-web" action to the content, using bindings built in
 * code and the display mode set through setOriginAffinity. It then formats the "lastUpdated"
 * timestamp in the active locale's short date and time styles.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.AppResources.StringIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;

public class WeatherSourceFooterView extends LinearLayout {

    private static final String LOG_TAG = WeatherSourceFooterView.class.getSimpleName();
    private ThemeResources styles;
    private TextView lastUpdatedView;
    private TextView sourceCaptionView;

    /**
     * Stays UNKNOWN until setOriginAffinity is called; setWeather reads it on each call, so set it
     * first.
     */
    private ScreenType originAffinity = ScreenType.UNKNOWN;

    public WeatherSourceFooterView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Here we do any setup that we will have to do on any constructor.
     * @param context Activity context
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutIds.weathersourcefooter, this, true);
        setOrientation(VERTICAL);
        bindViews();
        setTag(LOG_TAG);

        styles = ThemeManager.getTheme(context);
        applyStyles(styles);
    }

    /**
     * Sets the display mode used when resolving bindings.
     */
    public void setOriginAffinity(ScreenType originAffinity) {
        this.originAffinity = originAffinity;
    }

    private void bindViews() {
        sourceCaptionView = (TextView) findViewById(IdRes.sourceCaption);
        lastUpdatedView = (TextView) findViewById(IdRes.lastUpdated);
    }

    private void applyStyles(ThemeResources styles) {
        // Each style is applied only when the theme defines it; otherwise the layout's own font
        // and color stay.
        if (styles.hasFont("tableDetail")) {
            styles.applyFont(lastUpdatedView, "tableDetail");
            styles.applyFont(sourceCaptionView, "tableDetail");
        }

        if (styles.hasColor("tableText")) {
            lastUpdatedView.setTextColor(styles.getColorOrDefault("tableText"));
            sourceCaptionView.setTextColor(styles.getColorOrDefault("tableText"));
        }
    }

    public void setWeather(ContentNode weather) {
        // A null node only logs and leaves both texts as they were.
        if (weather == null) {
            Log.w(LOG_TAG, "Null weather");
        } else {
            // The bindings are rebuilt on every call.
            ViewBinder vb = buildBindings();
            vb.setState(originAffinity);
            vb.applyBindings(getContext(), this, weather);

            String lastUpdate = weather.optString("lastUpdated");
            // A missing timestamp clears the text.
            if (lastUpdate != null) {
                // Expects a date and time separated by a literal T, with no zone; the parse uses
                // the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date updated = sdf.parse(lastUpdate);
                    // Resolve date & time format for currently active locale

                    Locale loc = LocalizationManager.getInstance().getLocale();
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, loc);
                    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, loc);
                    // The date and the time are formatted separately, each in the short style of
                    // the locale from LocalizationManager, and inserted into the localized
                    // last_updated_format string.
                    lastUpdatedView.setText(getResources().getString(StringIds.last_updated_format,
                            dateFormat.format(updated), timeFormat.format(updated)));
                } catch (ParseException e) {
                    // A timestamp that cannot be parsed clears the text instead of showing the raw
                    // input.
                    Log.e(LOG_TAG, "Could not parse date", e);
                    lastUpdatedView.setText("");
                }
            } else {
                lastUpdatedView.setText("");
            }
        }
    }

    private ViewBinder buildBindings() {
        List<ViewAction> bindings = new ArrayList<ViewAction>();

        try {
            // If the first binding throws, the second is not added; the binder is still created
            // with whatever was added.
            bindings.add(createLookupBinding("sourceCaption"));
            // Uses the tag name as the view id, with no lookup parameter, a literal "view-web"
            // action and a value looked up from "sourceLink".
            bindings.add(createBinding(LOG_TAG, null, "view-web", "sourceLink"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not create bindings", e);
        }

        ViewBinder vb = new ViewBinder(bindings);

        return vb;
    }

    /**
     * Builds a binding whose view id and looked-up key are the same name, with no action and no
     * value.
     */
    private ViewAction createLookupBinding(String name) throws JSONException {
        return createBinding(name, name, null, null);
    }

    /**
     * Each part becomes a small JSON object with a "type" and a "value". The parameter object is
     * always built as a lookup, even when params is null. The action becomes a literal and the
     * value a lookup, and a null action or value is passed on as null.
     */
    private ViewAction createBinding(String id, String params, String action, String value) throws JSONException {
        JSONObject paramValueJson = new JSONObject();
        paramValueJson.put("type", "lookup");
        paramValueJson.put("value", params);

        JSONObject actionValueJson = null;
        if (action != null) {
            actionValueJson = new JSONObject();
            actionValueJson.put("type", "literal");
            actionValueJson.put("value", action);
        }

        JSONObject valueValueJson = null;
        if (value != null) {
            valueValueJson = new JSONObject();
            valueValueJson.put("type", "lookup");
            valueValueJson.put("value", value);
        }

        return new ViewAction(id, paramValueJson, actionValueJson, valueValueJson);
    }
}
