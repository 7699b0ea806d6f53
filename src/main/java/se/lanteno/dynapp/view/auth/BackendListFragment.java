/*
 * Shows a list of items loaded from a configured backend path, with pull-to-refresh, an empty
 * message, an error message and an optional search menu. A load starts on resume or refresh; its
 * result comes back through the registered result receiver. The receiver parses the items, stores
 * them in a tag-addressed ItemsFragment and rebuilds the CellListAdapter. Selection, expansion and
 * scroll state are saved into the instance Bundle and restored when the list is next built. The
 * receiver must be registered between onStart and onStop to get results, and the loading flag lets
 * onResume tell a running load from one that has not started.
 */
package se.lanteno.dynapp.view.auth;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.adapter.ContentLifecycle;
import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.dialog.MessageDialog;
import se.lanteno.dynapp.helpers.ContextUtils;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.CellListAdapter;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.SearchMenuHelper;

/**
 * Config-driven screen that is shown as the master side and is created through its Factory.
 */
public class BackendListFragment extends BaseDataFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = BackendListFragment.class.getSimpleName();

    protected TextView emptyView;
    protected TextView errorView;
    protected SwipeRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * Fragment-manager tag of the item holder; it is kept across recreation so the same holder is
     * found again.
     */
    private String listDataTag;
    /**
     * Holds the loaded items; the list is rebuilt from it rather than from the raw response.
     */
    private ItemsFragment listData;
    /**
     * Scroll state saved by onSaveInstanceState; it is used by the next list build only, then
     * cleared in renderAdapter.
     */
    private Parcelable listState;
    /**
     * Positions restored from saved state and passed to the next CellListAdapter; they stay null
     * when nothing was saved.
     */
    private ArrayList<Integer>  selectedCells;
    private ArrayList<Integer> expandedCells;

    /**
     * True from the start of a request until the receiver reports a result or an error.
     */
    private boolean loading;
    private SearchMenuHelper searchMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each key is read only if present, so a Bundle from an earlier state without a key
            // leaves that field null.
            if (savedInstanceState.containsKey("listDataFragmentTag")) {
                listDataTag = savedInstanceState.getString("listDataFragmentTag");
            }
            if (savedInstanceState.containsKey("selectedCells")) {
                selectedCells = savedInstanceState.getIntegerArrayList("selectedCells");
            }
            if (savedInstanceState.containsKey("expandedCells")) {
                expandedCells = savedInstanceState.getIntegerArrayList("expandedCells");
            }
            if (savedInstanceState.containsKey("listState")) {
                listState = savedInstanceState.getParcelable("listState");
            }
        }
        // A first creation gets a fresh random tag; a recreated fragment reuses the saved tag and
        // so finds its existing holder.
        if (listDataTag == null) {
            listDataTag = UUID.randomUUID().toString();
        }
        FragmentManager fm = getFragmentManager();
        listData = (ItemsFragment)fm.findFragmentByTag(listDataTag);
        // The holder is added with no container, so it owns data and no view.
        if (listData == null) {
            listData = new ItemsFragment();
            fm.beginTransaction().add(listData, listDataTag).commit();
        }
        // The options menu is requested only on a standalone screen whose config has a non-empty
        // "searchkeys" array and no non-empty "searchtriggers" array.
        if (isStandalone() && needsInset() && !buildBackgroundDrawable()) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * True when config has a "searchkeys" array with at least one element; a missing key or a
     * non-array value gives false.
     */
    private boolean needsInset() {
        if (getConfig() != null && getConfig().has("searchkeys")) {
            JSONArray keys = getConfig().optJSONArray("searchkeys");
            return keys != null && keys.length() > 0;
        }
        return false;
    }

    /**
     * True when config has a "searchtriggers" array with at least one element.
     */
    private boolean buildBackgroundDrawable() {
        if (getConfig() != null && getConfig().has("searchtriggers")) {
            JSONArray keys = getConfig().optJSONArray("searchtriggers");
            return keys != null && keys.length() > 0;
        }
        return false;
    }

    @Override
    @TargetApi(11)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Repeats the check from onCreate, so the search helper is built only when the menu was
        // requested for search.
        if (isStandalone() && needsInset() && !buildBackgroundDrawable()) {
            searchMenu = new SearchMenuHelper(menu, getActivity(), getBindingHelper());
            // Links the search field to the adapter that is already set; later adapters are linked
            // again in renderAdapter.
            attachFilter(listView);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing until a search menu exists or while the adapter cannot be filtered, for example
     * while no adapter is set.
     */
    private void attachFilter(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof Filterable && searchMenu != null) {
            searchMenu.setFilterable((Filterable) adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("listDataFragmentTag", listDataTag);
        // Cell selections are saved only while a CellListAdapter is shown; an empty list saves
        // none.
        if (listView != null && listView.getAdapter() instanceof CellListAdapter) {
            outState.putIntegerArrayList("selectedCells",
                    ((CellListAdapter)listView.getAdapter()).getSelectedPositions());
            outState.putIntegerArrayList("expandedCells",
                    ((CellListAdapter)listView.getAdapter()).getCellSelections());
        }
        if (listView != null) {
            outState.putParcelable("listState", listView.onSaveInstanceState());
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Handles results of the GET started in hasBackgroundOverride; each path first clears the
     * loading state and the refresh spinner.
     */
    private BackendResultReceiver responseCallback = new BackendResultReceiver() {
        @Override
        public void onResult(int statusCode, String result) {
            loading = false;
            hideLoading();
            refreshLayout.setRefreshing(false);

            // Any 2xx status counts as success; 401 asks for authentication; every other status
            // shows the configured error message.
            if (statusCode >= 200 && statusCode < 300) {
                JSONObject stateJson;
                try {
                    // A body shaped like {"items":[...]} with the default key is read as an object
                    // and its array is found by path; a bare array such as [1,2] makes this parse
                    // throw and is handled below.
                    stateJson = (result == null) ? new JSONObject() : new JSONObject(result);
                    JSONArray array = JsonUtils.getJsonArrayByPath(stateJson, getItemContentKey());
                    setItems(array);
                    getStateJson();
                }
                catch (JSONException e1) {
                    // Fallback for a body that is a top-level JSON array.
                    try {
                        setItems(new JSONArray(result));
                        getStateJson();
                        stateJson = new JSONObject();
                        stateJson.put(getItemContentKey(), isDirty());
                    }
                    catch (JSONException e2) {
                        // Reached only when the body is neither a JSON object nor a JSON array.
                        Log.e(TAG, "Could not read result as json array", e1);
                        showError("Could not read result as json array", loadContentProvider());
                    }
                }
            } else if (statusCode == 401) {
                showAuthDialog();
            } else {
                // Rebuilds the adapter from the stored items, which become an empty array if none
                // were loaded, before showing the error.
                renderAdapter(null);
                showError("Unexpected response(" + statusCode + ")", loadContentProvider());
            }
        }

        private void showAuthDialog() {
            // Asks the registry for the configured backend; a dialog is shown only when that
            // backend handles authentication, otherwise a 401 shows nothing.
            AuthRequirement authRequirement = BackendRegistry.getInstance(getActivity()).createBackend(attachParallaxScroll(), null);
            if (authRequirement.handlesAuth()) {
                AuthDialog.newInstance(AuthActivityHost.getInstance(getActivity()), authRequirement.getRealm())
                          .show(getActivity().getSupportFragmentManager(), "authdialog");
            }
        }

        @Override
        public void onError(String debugMessage) {
            loading = false;
            hideLoading();
            refreshLayout.setRefreshing(false);
            boolean isOnline = ContextUtils.isOnline(getActivity());
            // When items are already shown and the device is offline, a dialog appears over the
            // list and the list is kept; otherwise the error text replaces it.
            if (hasHeaderConfig() && !isOnline) {
                 needsHeaderInset();
            }
            else {
                // Online failures use "errormessage" and offline failures use "connectionmessage".
                String message = isOnline ? loadContentProvider() : updateTitle();
                showError(debugMessage, message);
            }
        }
    };

    private void needsHeaderInset() {
        MessageDialog dialog = MessageDialog.newInstance(LocalizationManager.getInstance().getString2(AppResources.StringIds.error_internet));
        dialog.show(getActivity().getSupportFragmentManager(), "messageDialog");
    }

    /**
     * True when the holder has items, so a list from an earlier load can be shown again.
     */
    private boolean hasHeaderConfig() {
        return listData.hasItems();
    }

    protected void setItems(JSONArray array) {
        listData.setItems(array);
    }

    /**
     * Returns the holder's item array, or null before anything was set.
     */
    protected JSONArray isDirty() {
        return listData.getItems();
    }

    /**
     * Shows the list with no saved scroll state, so renderAdapter keeps the list's current scroll
     * position.
     */
    protected void getStateJson() {
        showList(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results arrive only while started; a load that ends while stopped leaves loading true,
        // so onResume shows the loading indicator again.
        responseCallback.register(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        responseCallback.unregister(getActivity());
    }

    @Override
    protected int loadConfig() {
        return AppResources.LayoutIds.backend_list;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(AppResources.IdRes.ptr_layout);
        refreshLayout.setOnRefreshListener(this);

        // The list view is found by the platform list id within the inflated backend list layout.
        listView = (ListView) view.findViewById(android.R.id.list);
        applyInset(listView);
        errorView = (TextView) view.findViewById(AppResources.IdRes.error);
        emptyView = (TextView) view.findViewById(AppResources.IdRes.empty);

        // The empty view holds the resolved "emptymessage" text and is only made visible by
        // showList.
        emptyView.setText(resolveContentUrl());
        applyPadding(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items present and idle: show them again with the saved scroll state; a load running:
        // show its indicator; nothing loaded: start a request.
        if (hasHeaderConfig() && !loading) {
            showList(listState);
        }
        else if (loading) {
            showLoading();
        }
        else {
            refreshLayout.setRefreshing(true);
            hasBackgroundOverride();
        }
    }

    private void applyPadding(View navBarContainer) {
        ThemeViewStyler viewStyler = new ThemeViewStyler(getActivity(), getBindingHelper(), navBarContainer);
        viewStyler.setTextViewStyle(AppResources.IdRes.empty, "emptyMessage");
        viewStyler.setTextViewStyle(AppResources.IdRes.error, "error");
    }

    /**
     * Starts a load of the configured path. Both message views are hidden first so old text does
     * not stay over new results.
     */
    private void hasBackgroundOverride() {
        String url = getBackgroundImageKey();
        emptyView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        // The path is null only when there is no config.
        if (url == null) {
            refreshLayout.setRefreshing(false);
            showError("No path in configuration", loadContentProvider());
        }
        else {
            showLoading();
            loading = true;
            JSONObject cache = null;
            JSONObject config = getConfig();
            if (config != null) {
                // Optional "cache" object from config, handed on to the request unchanged.
                cache = config.optJSONObject("cache");
            }
            // The request goes to the backend named in config, or "default", and asks for the body
            // as a string.
            BackendRequests.startGet(getActivity(), url, responseCallback.getAction(),
                    attachParallaxScroll(), ResultType.STRING, cache);
        }
    }

    /**
     * Replaces the adapter with a new one over the current items. The old adapter is unbound
     * before it is dropped, and the new one is bound after it is set.
     */
    private void renderAdapter(Parcelable listState) {
        if (isDirty() == null) {
            setItems(new JSONArray());
        }
        if (listView.getAdapter() instanceof ContentLifecycle) {
            ((ContentLifecycle) listView.getAdapter()).unbindContent();
        }
        Parcelable cachedState = listState;
        // Without saved state the list's own current state is taken, so a rebuild after refresh
        // keeps the scroll position.
        if (cachedState == null) {
            cachedState = listView.onSaveInstanceState();
        }
        CellListAdapter adapter = new CellListAdapter(getActivity(), getConfig(),
                new JsonContentArray(isDirty()), getDisplayMode(), selectedCells, expandedCells);
        listView.setAdapter(adapter);
        attachFilter(listView);
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        listView.onRestoreInstanceState(cachedState);
        // A value of -1 means no position to scroll to; any other index is scrolled into view
        // after the state is restored.
        int index = adapter.getBoundaryPosition();
        if (index != -1) {
            ViewUtils.scrollToPosition(listView, index);
        }
        if (listView.getAdapter() instanceof ContentLifecycle) {
            ((ContentLifecycle) listView.getAdapter()).bindContent(getContentList());
        }
        // Clears the field, not the parameter, so saved scroll state is applied once only.
        this.listState = null;
    }

    private void showList(Parcelable listState) {
        JSONArray itemList = isDirty();
        // A non-empty array builds the list; an empty or missing array clears the adapter and
        // shows the empty message, and a missing one also logs the item key.
        if (itemList != null) {
            if (itemList.length() > 0) {
                renderAdapter(listState);
            }
            else {
                if (listView.getAdapter() instanceof ContentLifecycle) {
                    ((ContentLifecycle) listView.getAdapter()).unbindContent();
                }
                listView.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (listView.getAdapter() instanceof ContentLifecycle) {
                ((ContentLifecycle) listView.getAdapter()).unbindContent();
            }
            listView.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
            Log.w(TAG, "No array found at " + getItemContentKey());
        }
    }

    /**
     * Resolves the config "errormessage" against the screen content, falling back to a fixed text.
     */
    public String loadContentProvider() {
        JSONObject config = getConfig();
        return (config != null) ? BindingResolver.resolveString(getActivity(),
                config.optString("errormessage", "Failed to load content"), getContentList()) :
                "Failed to load content";
    }

    public String resolveContentUrl() {
        JSONObject config = getConfig();
        return (config != null) ? BindingResolver.resolveString(getActivity(),
                config.optString("emptymessage", "Empty"), getContentList()) :
                "Empty";
    }

    public String updateTitle() {
        JSONObject config = getConfig();
        return (config != null) ? BindingResolver.resolveString(getActivity(),
                config.optString("connectionmessage",
                        "Failed to load content, no internet connection"), getContentList()) :
                        "Failed to load content, no internet connection";
    }

    private void showError(String debugMessage, String message) {
        // Logs the debug message when given, else the user message; the view always shows the user
        // message.
        Log.e(TAG, (debugMessage == null) ? "" + message : debugMessage);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // A pull on the list reloads through the same path as the first load.
        hasBackgroundOverride();
    }

    /**
     * Resolves the config "path" against the current content to get the request URL; null without
     * config.
     */
    private String getBackgroundImageKey() {
        return (getConfig() != null) ?
                BindingResolver.resolveString(getActivity(), getConfig().optString("path"),
                        getContentList()) : null;
    }

    @Override
    public void refresh() {
        super.refresh();
        hasBackgroundOverride();
    }

    @Override
    protected void afterInsetChanged() {
        applyInset(listView);
    }

    public static class Factory implements ScreenProvider {
        @Override
        public android.support.v4.app.Fragment createFragment(Action returnAction) {
            return create(returnAction);
        }

        /**
         * Attaches the return action to a new instance, which onCreate reads through the base
         * class.
         */
        public BackendListFragment create(Action returnAction) {
            return (BackendListFragment) DynappBaseFragment.attachAction(new BackendListFragment(), returnAction);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.MASTER;
        }
    }
}
