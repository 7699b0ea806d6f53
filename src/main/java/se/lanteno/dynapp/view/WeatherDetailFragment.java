/*
 * Shows weather as a list: a current-conditions view as header, forecast rows from
 * WeatherForecastAdapter, and a footer with the data source and last update time. The header and
 * footer are built once in onCreateView. isDirty() then builds a new adapter and rebinds the
 * header and footer from the screen's content; it runs on creation and after every theme update.
 * Both the header and the footer get the "weatherBackground" theme background.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentException;
import se.lanteno.dynapp.content.ContentNode;

/**
 * {@link WeatherDetailFragment} shows current conditions and forecasts in a list.
 */
public class WeatherDetailFragment extends DynappBaseFragment {

    private static final String LOG_TAG = WeatherDetailFragment.class.getSimpleName();
    private ListView listView;
    private WeatherCurrentConditionsView currentView;
    private WeatherSourceFooterView footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup contentParent = (ViewGroup) view.findViewById(IdRes.content);
        View layout = inflater.inflate(LayoutIds.list, contentParent, true);
        listView = (ListView) layout.findViewById(android.R.id.list);
        currentView = new WeatherCurrentConditionsView(getActivity());
        currentView.setOriginAffinity(getDisplayMode());
        // The header is full width and fixed at 160 dp high; ViewUtils converts dp to pixels for
        // the screen density.
        ListView.LayoutParams headerLayoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), 160));
        currentView.setLayoutParams(headerLayoutParams);
        // The same 8 dp padding on all sides is used for both the header and the footer.
        int paddingDP = 8;
        int paddingPx = ViewUtils.dpToPx(getActivity(), paddingDP);
        currentView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        // Only the header gets the inset, both here and again in afterInsetChanged.
        applyInset(currentView);

        // Theme the header differently
        ThemeResources theme = getBindingHelper();
        theme.applyBackground(getActivity(), currentView, "weatherBackground");
        // Added before isDirty first calls setAdapter, as older platform versions require.
        listView.addHeaderView(currentView);

        footerView = new WeatherSourceFooterView(getActivity());
        footerView.setOriginAffinity(getDisplayMode());
        // The footer is fixed at 80 dp high.
        ListView.LayoutParams footerLayoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), 80));
        footerView.setLayoutParams(footerLayoutParams);
        footerView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        // Theme the footer differently
        theme.applyBackground(getActivity(), footerView, "weatherBackground");
        listView.addFooterView(footerView);

        // Fills the list for the first time; the header and footer must already be in place.
        isDirty();
        return configureContainer(view);
    }

    /**
     * Tells ListView adapter to notify when data changes.
     */
    private void isDirty() {
        // The scroll state is saved before the new adapter replaces the old one and is restored
        // right after it.
        Parcelable state = listView.onSaveInstanceState();
        JSONObject config = getConfig();
        WeatherForecastAdapter adapter = new WeatherForecastAdapter(getActivity(), config, getContentList(), getItemsContent(), getDisplayMode());

        try {
            // Both views get the same content node; if the header throws, the footer is not
            // updated in that call.
            currentView.setWeather(getStateJson());
            footerView.setWeather(getStateJson());
        } catch (ContentException e) {
            Log.e(LOG_TAG, "Could not set weather content", e);
        }
        listView.setAdapter(adapter);
        listView.onRestoreInstanceState(state);

        // The scroll to the boundary runs after the state restore, so a found boundary overrides
        // the restored position; -1 means the adapter has no boundary row.
        int boundary = adapter.getBoundaryPosition();
        if (boundary != -1) {
            ViewUtils.scrollToPosition(listView, boundary);
        }

        // Separators are applied again for each new adapter.
        applySeparators(listView);
    }

    /**
     * Returns the weather content.
     */
    private ContentNode getStateJson() {
        ContentNode stateJson = getContentList();

        return stateJson;
    }

    @Override
    public void onThemeUpdated(String resourcePath) {
        super.onThemeUpdated(resourcePath);

        // Something in styling may have changed. Let adapter update itself
        isDirty();
    }

    @Override
    protected void afterInsetChanged() {
        // Keeps the header clear of the new inset; the footer and the rows are not touched.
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

        public WeatherDetailFragment newInstance(Action action) {
            WeatherDetailFragment fragment = new WeatherDetailFragment();

            return (WeatherDetailFragment) DynappBaseFragment.attachAction(fragment, action);
        }
    }
}
