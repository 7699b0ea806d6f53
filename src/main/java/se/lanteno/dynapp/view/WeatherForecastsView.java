/*
 * Fills a vertical layout with forecast rows taken from a content node's "forecast" array.
 * setWeather clears the old rows and calls populateForecasts. populateForecasts inflates a row for
 * each of the first four forecasts and gives the rows alternating backgrounds. It binds values
 * through WeatherUtils using the node's temperature unit, applies theme fonts and colors, and adds
 * the row. A row that fails to bind is logged and skipped.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.helpers.WeatherUtils;

/**
 * Shows up to four weather forecasts as a vertical list of rows.
 */
public class WeatherForecastsView extends LinearLayout {
    private static final String TAG = WeatherForecastsView.class.getSimpleName();

    public WeatherForecastsView(Context context) {
        super(context);
    }

    public WeatherForecastsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public WeatherForecastsView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Assigns the content to this view and initializes it again.
     *
     * @param content where the forecast is got from.
     * @throws se.lanteno.dynapp.content.ContentNotFoundException
     */
    public void setWeather(final ContentNode content) throws ContentNotFoundException {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        removeAllViews();
        populateForecasts(content);
    }

    /**
     * Populates up to four forecast views inside this view.
     *
     * @throws se.lanteno.dynapp.content.ContentNotFoundException
     */
    private void populateForecasts(ContentNode content) throws ContentNotFoundException {
        // Any exception here reaches the caller before a row is built, which leaves the view empty
        // after setWeather's clear.
        final ContentArray forecasts = content.getArray("forecast");

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ThemeResources theme = ThemeManager.getTheme(getContext());
        // Five forecasts still give four rows, and an empty array gives none.
        for(int i = 0; i < Math.min(forecasts.size(), 4); i++) {
            // The row is not attached yet, so it is added only after binding succeeds.
            final View forecastView = inflater.inflate(AppResources.LayoutIds.weatherforcast, this, false);

            // Style forecastView.
            final String backgroundKey = (i % 2 == 0) ? "weatherBackground" : "weatherBackgroundAlt";
            theme.applyBackground(getContext(), forecastView, backgroundKey);

            // Populate forecastView.
            try {
                final ContentNode forecast = forecasts.getItem(i);
                // Any exception while binding, styling or reading tempUnits drops just this row.
                WeatherUtils.bindForecast(getContext(), theme, forecastView, forecast, content.getString("tempUnits"));
                styleForecastView(forecastView, theme);
                addView(forecastView);
            } catch(Exception e) {
                Log.e(TAG, "Could not populate forecast", e);
            }
        }
    }

    /**
     * Each style is applied only when the theme defines it, so undefined keys leave the layout's
     * own fonts and colors in place.
     */
    private void styleForecastView(View forecastView, ThemeResources theme) {
        final TextView infoText = (TextView) forecastView.findViewById(AppResources.IdRes.date);
        final TextView highTemp = (TextView) forecastView.findViewById(AppResources.IdRes.high);
        final TextView lowTemp = (TextView) forecastView.findViewById(AppResources.IdRes.low);

        // Apply fonts.
        if(theme.hasFont("tableText")) {
            theme.applyFont(infoText, "tableText");
        }
        if(theme.hasFont("tableDetail")) {
            theme.applyFont(highTemp, "tableDetail");
            theme.applyFont(lowTemp, "tableDetail");
        }

        // Apply colors.
        if(theme.hasColor("tableText")) {
            // A single tableText color covers the date and both temperatures.
            infoText.setTextColor(theme.getColorOrDefault("tableText"));
            highTemp.setTextColor(theme.getColorOrDefault("tableText"));
            lowTemp.setTextColor(theme.getColorOrDefault("tableText"));
        }
    }
}
