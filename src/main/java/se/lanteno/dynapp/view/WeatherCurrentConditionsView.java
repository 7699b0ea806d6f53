/*
 * Compound view that shows current weather from a ContentNode: location, condition icon, wind,
 * precipitation, temperature and description. Construction inflates the layout into this view,
 * caches the child views and styles them from the context's theme, so setWeather() can be called
 * repeatedly afterwards. setWeather() first applies ViewBinder bindings: a lookup for location and
 * a web action on sourceLink, with the origin affinity as the binder state. It then fills the
 * remaining views directly from the node's current object.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.helpers.WeatherUtils;

public class WeatherCurrentConditionsView extends LinearLayout {
    private static final String TAG = WeatherCurrentConditionsView.class.getSimpleName();

    private ThemeResources styler;
    /**
     * Passed as the binder state on each setWeather(); stays UNKNOWN unless setOriginAffinity() is
     * called first.
     */
    private ScreenType originAffinity = ScreenType.UNKNOWN;

    private TextView descriptionView;
    private TextView windView;
    private TextView precipitationView;
    private TextView temperatureView;
    private TextView locationView;
    private ImageView conditionView;
    private ImageView windIconView;
    private ImageView precipitationIconView;

    public WeatherCurrentConditionsView(Context context) {
        super(context);
        init(context);
    }

    public WeatherCurrentConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(11)
    public WeatherCurrentConditionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.currentconditions, this, true);
        setOrientation(VERTICAL);
        // The tag is TAG, the same string buildBindings uses as the element name of the sourceLink
        // binding.
        setTag(TAG);

        // Must follow inflation, because findViewById only finds the children once the layout is
        // attached to this view.
        bindViews();

        styler = ThemeManager.getTheme(context);
        applyTheme(styler);
    }

    public void setOriginAffinity(ScreenType type)
    {
        originAffinity = type;
    }

    public void setWeather(ContentNode data) throws ContentNotFoundException
    {
        // Null data is only logged, and the views keep whatever they showed before.
        if (data == null)
        {
            Log.w(TAG, "Null weather");
        }
        else
        {
            // Bindings are rebuilt on every call, not cached.
            ViewBinder binder = buildBindings();
            binder.setState(originAffinity);
            binder.applyBindings(getContext(), this, data);


            ContentNode current = data.getObject("current");

            // condition is read as an int code, which WeatherUtils turns into an icon using the
            // cached theme.
            conditionView.setImageDrawable(WeatherUtils.loadConditionIcon(getContext(), styler, current.getInt("condition")));

            String wind = current.optString("wind");
            // A missing value clears its view to an empty string, so stale text from an earlier
            // call does not remain.
            windView.setText(wind == null ? "" : wind );

            String precipitation = current.optString("precipitation");
            precipitationView.setText(precipitation == null ? "" : precipitation);

            String temperature = current.optString("temp");
            if (temperature != null)
            {
                // The unit comes from the top-level tempUnits, not from current; temp "12" shows
                // as 12 followed by WeatherUtils' text for that unit.
                temperatureView.setText(temperature + WeatherUtils.getTemperatureUnit(data.optString("tempUnits")));
            }
            else
            {
                temperatureView.setText("");
            }

            String description = current.optString("description");
            descriptionView.setText(description == null ? "" : description);
        }
    }


    private void bindViews() {
        descriptionView = (TextView) findViewById(AppResources.IdRes.description);
        precipitationView = (TextView) findViewById(AppResources.IdRes.precipitation);
        temperatureView = (TextView) findViewById(AppResources.IdRes.temp);
        locationView = (TextView) findViewById(AppResources.IdRes.location);
        conditionView = (ImageView) findViewById(AppResources.IdRes.condition);
        windView = (TextView) findViewById(AppResources.IdRes.wind);
        precipitationIconView = (ImageView) findViewById(AppResources.IdRes.iconprecipitation);
        windIconView = (ImageView) findViewById(AppResources.IdRes.iconwind);
    }

    private void applyTheme(ThemeResources theme) {
        // Each style is applied only when the theme defines it; otherwise the layout's own styling
        // stays.
        if (theme.hasFont("tableDetail"))
        {
            theme.applyFont(descriptionView, "tableDetail");

            theme.applyFont(windView, "tableDetail");
            theme.applyFont(precipitationView, "tableDetail");
        }

        // The weatherTemperature font and color come first; without that font, the title font and
        // the tableText color are used, and any weatherTemperature color is ignored.
        if (theme.hasFont("weatherTemperature"))
        {
            theme.applyFont(temperatureView, "weatherTemperature");
            if (theme.hasColor("weatherTemperature")) {
                temperatureView.setTextColor(theme.getColorOrDefault("weatherTemperature"));
            }
        }
        else if (theme.hasFont("title"))
        {
            theme.applyFont(temperatureView, "title");
            if (theme.hasColor("tableText")) {
                temperatureView.setTextColor(theme.getColorOrDefault("tableText"));
            }
        }

        if (theme.hasFont("tableText"))
        {
            theme.applyFont(locationView, "tableText");
        }

        // The tableText color covers four text views; the temperature view gets it only through
        // the title fallback above.
        if (theme.hasColor("tableText"))
        {
            int color = theme.getColorOrDefault("tableText");
            precipitationView.setTextColor(color);
            windView.setTextColor(color);
            locationView.setTextColor(color);
            descriptionView.setTextColor(color);
        }

        // One try covers both icons, so an IOException on the wind icon leaves the precipitation
        // icon unloaded too; a null drawable keeps the layout's icon.
        try {
            Drawable icon =  theme.loadImageDrawable(getContext(),"iconwind");
            if (icon != null)
            {
                windIconView.setImageDrawable(icon);
            }

            icon =  theme.loadImageDrawable(getContext(), "iconprecipitation");
            if (icon != null)
            {
                precipitationIconView.setImageDrawable(icon);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Could not load image", ex);
        }
    }

    private ViewBinder buildBindings() {
        List<ViewAction> bindings = new ArrayList<ViewAction>();

        try {
            // If the first binding throws, the second is never added, and the binder gets only
            // what was built.
            bindings.add(createLookupBinding("location"));
            // No value lookup; view-web is a literal action, and sourceLink is looked up as its
            // args.
            bindings.add(createBinding(TAG, null, "view-web", "sourceLink"));
        } catch (JSONException ex) {
            Log.e(TAG, "Could not create bindings", ex);
        }

        ViewBinder binder = new ViewBinder(bindings);
        return binder;
    }

    private ViewAction createLookupBinding(String value) throws JSONException {
        // The element and the looked-up value share one name, with no action and no args.
        return createBinding(value, value, null, null);
    }

    private ViewAction createBinding(String element, String value, String action, String args) throws JSONException {
        JSONObject valueRefBind = new JSONObject();
        valueRefBind.put("type", "lookup");
        // With a null value, org.json's put removes the key, leaving only the type.
        valueRefBind.put("value", value);

        JSONObject actionBind = null;
        if (action != null) {
            actionBind = new JSONObject();
            actionBind.put("type", "literal");
            actionBind.put("value", action);
        }

        JSONObject argsRefBind = null;
        if (args != null) {
            argsRefBind = new JSONObject();
            argsRefBind.put("type", "lookup");
            argsRefBind.put("value", args);
        }

        return new ViewAction(element, valueRefBind, actionBind, argsRefBind);
    }

}
