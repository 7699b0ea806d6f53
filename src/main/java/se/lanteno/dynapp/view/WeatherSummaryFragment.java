/*
 * Shows current conditions and a forecast strip together in one themed layout. onCreateView
 * inflates the layout and finds the two views. It applies the inset to the current-conditions view
 * and the "weatherBackground" theme background to the whole layout, then fills both views through
 * isDirty(). isDirty() runs again after each theme update and does nothing when the screen has no
 * content.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentException;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

/**
 * {@link WeatherSummaryFragment} shows current weather conditions, as well as displaying
 * forecasts.
 */
public class WeatherSummaryFragment extends DynappBaseFragment {

    private static final String LOG_TAG = WeatherSummaryFragment.class.getSimpleName();
    private WeatherForecastsView forecastsView;
    private WeatherCurrentConditionsView currentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup contentParent = (ViewGroup) view.findViewById(IdRes.content);

        FrameLayout layout = (FrameLayout) inflater.inflate(LayoutIds.weathersummary, contentParent, true);
        forecastsView = (WeatherForecastsView) layout.findViewById(IdRes.forecasts);
        currentView = (WeatherCurrentConditionsView) layout.findViewById(IdRes.currentConditions);

        // Only the current-conditions view gets the inset; afterInsetChanged applies it there
        // again.
        applyInset(currentView);

        ThemeResources theme = ThemeManager.getTheme(getActivity());
        // The background covers the whole layout, not only one child view.
        theme.applyBackground(getActivity(), layout, "weatherBackground");

        isDirty();

        return configureContainer(view);
    }

    /**
     * Shows the weather content in the current conditions and forecast views.
     */
    public void isDirty() {
        ContentNode weather = getContentList();

        // Without content, both views keep what they showed before.
        if (weather != null) {

            try {
                // Each view has its own try block, so a failure in one still lets the other be
                // filled.
                currentView.setWeather(weather);
            } catch (ContentException e) {
                Log.e(LOG_TAG, "Could not set current weather conditions", e);
            }

            try {
                forecastsView.setWeather(weather);
            } catch (ContentNotFoundException e) {
                Log.e(LOG_TAG, "Could not set weather forecasts", e);
            }

        }
    }

    @Override
    public void onThemeUpdated(String resourcePath) {
        super.onThemeUpdated(resourcePath);

        // Something in styling may have changed. Let adapter update itself
        isDirty();
    }

    @Override
    protected void afterInsetChanged() {
        applyInset(currentView);
    }

    /**
     * Registers this screen as a DETAIL screen; each createFragment call builds a new fragment
     * with the action attached.
     */
    public static class Factory implements ScreenProvider {
        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }

        @Override
        public Fragment createFragment(Action action) {
            return newInstance(action);
        }

        public WeatherSummaryFragment newInstance(Action action) {
            WeatherSummaryFragment fragment = new WeatherSummaryFragment();

            return (WeatherSummaryFragment) DynappBaseFragment.attachAction(fragment, action);
        }
    }
}
