/*
 * Shows the content list as a ListView table backed by TableAdapter. onCreateView inflates the
 * table layout, optionally adds a fixed header row built from the columns' "title" and "width",
 * applies any "bindings" to the table view, applies the inset, and then installs the adapter.
 * getStateJson performs the adapter swap, both at creation and after a theme update. It keeps the
 * scroll position, wires search, tap and long-press handling, scrolls to the boundary row and
 * binds the adapter's content lifecycle. Insets go to the header container when headers are shown,
 * otherwise to the list.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.adapter.ContentLifecycle;

public class TableFragment extends SearchableFragment {

    /**
     * Provider registered for this screen. newInstance attaches the action, and the screen is
     * placed as DETAIL.
     */
    public static class TableFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action action) {
            return newInstance(action);
        }

        public TableFragment newInstance(Action action) {
            return (TableFragment) attachAction(new TableFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
    
    private static final String TAG = TableFragment.class.getSimpleName();
    private ListView listView;
    private ThemeResources theme;
    /**
     * Non-null only when headers are shown, and it decides which view loadConfig applies the inset
     * to.
     */
    private FrameLayout headerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        View tableView = inflater.inflate(AppResources.LayoutIds.table,
                (ViewGroup) contentView.findViewById(AppResources.IdRes.content), true);
        theme = ThemeManager.getTheme(getActivity());

        listView = (ListView) tableView.findViewById(android.R.id.list);

        if (getConfig() != null) {
            try {
                JSONObject config = getConfig();

                JSONObject layoutConfig = config.optJSONObject("layout");
                // Headers are off unless the layout sets showheaders to true, and a missing layout
                // also means no headers.
                boolean showHeaders = layoutConfig != null && layoutConfig.optBoolean("showheaders", false);
                if (showHeaders) {
                    headerContainer = (FrameLayout) tableView.findViewById(AppResources.IdRes.tableHeaderContainer);
                    // A missing "columns" throws here, which also skips the "bindings" step below.
                    JSONArray columns = layoutConfig.getJSONArray("columns");
                    headerContainer.addView(createHeaderRow(columns));
                }

                if (config.has("bindings")) {
                    ViewBinder binder = new ViewBinder(config.getJSONArray("bindings"));
                    binder.setState(getDisplayMode());
                    binder.applyBindings(getActivity(), tableView, getContentList());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse configuration", e);
            }
        }


        // Called here so the inset lands on the header container when one was just created,
        // otherwise on the list.
        loadConfig();

        getStateJson();
        return configureContainer(contentView);
    }

    /**
     * Rebuilds and installs the table adapter. The old adapter is unbound first so its search
     * subscriptions stop before it is replaced.
     */
    private void getStateJson() {
        if (listView.getAdapter() instanceof ContentLifecycle) {
            ((ContentLifecycle) listView.getAdapter()).unbindContent();
        }
        
        // Keep the scroll position across the adapter swap
        Parcelable state = listView.onSaveInstanceState();
        
        TableAdapter adapter = new TableAdapter(getActivity(), getConfig(),
                getContentList(), getItemsContent());

        String animationName = getConfigString("animation");
        // The list may hold a wrapper around the adapter. Tap and long-press listeners are still
        // the raw TableAdapter.
        listView.setAdapter(se.lanteno.dynapp.helpers.ViewUtils.withAnimation(adapter, animationName, listView));
        attachSearchFilter(listView);

        listView.onRestoreInstanceState(state);
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        // -1 means there is no boundary row to scroll to.
        int boundaryPosition = adapter.getBoundaryPosition();
        if (boundaryPosition != -1) {
            ViewUtils.scrollToPosition(listView, boundaryPosition);
        }
        
        ThemeViewStyler.applyListDivider(getActivity(), getBindingHelper(), listView);

        // bindContent runs only if the adapter actually set on the list (possibly the animation
        // wrapper) implements ContentLifecycle.
        if (listView.getAdapter() instanceof ContentLifecycle) {
            ((ContentLifecycle) listView.getAdapter()).bindContent(getContentList());
        }
        
    }
 
    
    /**
     * Builds a 32dp header row with the "tableHeader" background and one cell per column from
     * "title" and "width". The first column that fails to parse stops the loop, and earlier cells
     * are kept.
     */
    private View createHeaderRow(JSONArray columns) {
        LinearLayout header = new LinearLayout(getActivity());
        theme.applyBackground(getActivity(), header, "tableHeader", ViewUtils.dpToPx(getActivity(), 32));
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), 32));
        header.setLayoutParams(headerParams);
        

        try {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject tag = columns.getJSONObject(i);
                String title = tag.getString("title");
                String width = tag.getString("width");
                header.addView(createHeaderCell(title, width, "tableHeaderText"));
            }

        } catch (Exception ex) {
            Log.d(TAG, "Failed to parse column configuration", ex);
        }

        return header;
    }

    /**
     * Uses the same width rules as the table's data cells: a "%" value becomes a layout weight, a
     * "px" value is converted as dp, and anything else gives a logged 0x0 cell. The text color is
     * set only when the theme defines tableHeaderText.
     */
    private View createHeaderCell(String title, String width, String font) {
        TextView textView = new TextView(getActivity());
        textView.setText(title);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        theme.applyFont(textView, font);
        if (theme.hasColor("tableHeaderText")) {
            textView.setTextColor(theme.getColorOrDefault("tableHeaderText"));
        }

        LinearLayout.LayoutParams cellParams;
        if (width.endsWith("%")) {
            String value = width.substring(0, width.length() - "%".length());
            float pixelValue =  Float.parseFloat(value);
            cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pixelValue);
        } else if (width.endsWith("px")) {
            String value = width.substring(0, width.length() - "px".length());
            int pixelValue = Integer.parseInt(value);
            cellParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(getActivity(), pixelValue), 
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
        } else {
            cellParams = new LinearLayout.LayoutParams(0, 0);
            Log.e(TAG, "Can not create cell " + title + " " + width);
        }

        
        textView.setLayoutParams(cellParams);
        
        return textView;
    }

    /**
     * The adapter is rebuilt so rows restyle with the new theme. The header row is not rebuilt
     * here.
     */
    @Override
    public void onThemeUpdated(String theme) {
        super.onThemeUpdated(theme);
        getStateJson();

    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    protected void afterInsetChanged() {
        loadConfig();
    }
    
    /**
     * Applies the inset to the header container when headers exist, otherwise to the list.
     */
    private void loadConfig() {
        if (headerContainer != null) {
            applyInset(headerContainer);   
        } else {
            applyInset(listView);
        }
    }
    
}
