/*
 * Shows a JSON array of MenuEntry read from the page context under the content key. isDirty stores
 * that key under sessionKey, parses the entries, updates the badge keys and builds a
 * MenuItemAdapter from the subclass hooks. onCreateView installs it and registers the badge
 * listener; each badge or theme callback calls hasOnShowAction to swap in a new adapter. A tap
 * performs the entry's action with the display mode as fallback affinity.
 */
package se.lanteno.dynapp.menu;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.BadgeReceiver;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * Base for menu screens that render a JSON array of MenuEntry. Subclasses supply the layouts and
 * theme keys. Badge and theme changes rebuild the adapter.
 */
public abstract class MenuListFragment extends DynappBaseFragment implements AdapterView.OnItemClickListener, ThemeUpdateListener {

    private static final String TAG = MenuListFragment.class.getSimpleName();
    private AbsListView listView;
    /**
     * Padding from the layout, kept so the inset is added to it rather than stacking.
     */
    private int listBasePaddingTop;
    /**
     * Null while the content cannot be loaded.
     */
    private BaseAdapter adapter;
    /**
     * Every badge event rebuilds the whole adapter, not just the affected row.
     */
    private BadgeReceiver badgeListener = new BadgeReceiver() {

        @Override
        public void onUnreadKeysChanged(Set<String> keys) {
            hasOnShowAction();
        }

        @Override
        public void onItemKeyChanged(String key) {
            hasOnShowAction();
        }

        @Override
        public void onItemKeysChanged(Set<String> keys) {
            hasOnShowAction();
        }
    };

    protected abstract int getCellLayoutRes();

    protected abstract int getListLayoutRes();

    /**
     * These six keys reach MenuItemAdapter as, in declaration order: title colour, subtitle
     * colour, background style, layout style, title font and subtitle font.
     */
    protected String getStateJson() {
        return "menuTitle";
    }

    protected String loadConfig() {
        return "menuSubtitle";
    }

    protected String loadContentProvider() {
        return "menuBackground";
    }

    protected String resolveContentUrl() {
        return "stretch_y_tile_x";
    }

    protected String updateTitle() {
        return "menuTitle";
    }

    protected String showOnAction() {
        return "menuSubtitle";
    }

    /**
     * Returns null instead of throwing when the content is missing or is not a valid array, which
     * leaves the list empty.
     */
    protected BaseAdapter isDirty() {
        BaseAdapter adapter;
	    String contentKey = resolveContentKey();
	    try {
            //store the key so that it can be explicitly removed
            DynappDataStore.syncKeyValue(getActivity(), sessionKey, contentKey);
		    JSONArray json = new JSONArray(getPageContext().readVerifiedString(contentKey));
		    List<MenuEntry> items = MenuEntry.parseList(getActivity(), json);
		    // Badge keys are refreshed before the adapter so the listener follows the entries now
		    // shown.
		    updateBadges(items);
		    adapter = new MenuItemAdapter(getActivity(),
			    getPageContext(),
			    items,
			    getCellLayoutRes(),
			    loadContentProvider(),
			    getStateJson(),
			    loadConfig(),
			    resolveContentUrl(),
			    updateTitle(),
			    showOnAction(),
			    attachParallaxScroll());
            // The animation wrapper is added only once the list view exists.
            if (listView != null) {
                adapter = ViewUtils.withAnimation(adapter, getConfigString("animation"), listView);
            }
	    } catch (Exception ex) {
		    adapter = null;
		    Log.e(TAG, "Unable to load content " + contentKey, ex);
	    }
        return adapter;
    }

    private void updateBadges(List<MenuEntry> items) {
        // Old keys are dropped first; for example, two UNREAD_COUNT entries with values a and b
        // leave exactly those two keys.
        badgeListener.clearKeys();
        for (MenuEntry item : items) {
            if (item.hasBadge() && BadgeType.UNREAD_COUNT.equals(item.getBadgeType())) {
                badgeListener.addUnreadKey(item.getBadgeValue());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup contentContainer = (ViewGroup) root.findViewById(AppResources.IdRes.content);
        // With attachToRoot true, inflate returns contentContainer, so the lookup below searches
        // the whole container.
        View content = inflater.inflate(
                getListLayoutRes(),
                contentContainer,
                true);

        listView = (AbsListView) content.findViewById(AppResources.IdRes.menu);
        listBasePaddingTop = listView.getPaddingTop();
        try {
            adapter = isDirty();
        } catch (Exception ex) {
            Log.d(TAG, "Unable to load configuration" + getRouteKey(), ex);
        }
        // On first install there is no previous adapter, so only the saved instance state is
        // restored.
        setAdapterPreservingScroll(listView, adapter, getInset());
        listView.setOnItemClickListener(this);
        // The matching unregister happens in onDestroyView().
        badgeListener.register(getActivity());
        return configureContainer(root);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        badgeListener.unregister(getActivity());
    }

    private static void setAdapterPreservingScroll(AbsListView listView, BaseAdapter adapter, int inset) {
        ListAdapter oldAdapter = listView.getAdapter();
        Parcelable scrollState = listView.onSaveInstanceState();
        int index = listView.getFirstVisiblePosition();
        int top = getFirstItemTop(listView);
        listView.setAdapter(adapter);
        listView.onRestoreInstanceState(scrollState);
        // For a ListView that had an adapter, the first visible row is also restored at its pixel
        // offset plus the inset; for example, index 3 at top -20 with inset 56 calls
        // setSelectionFromTop(3, 36).
        if (listView instanceof ListView && oldAdapter != null) {
            ((ListView) listView).setSelectionFromTop(index, top + inset);
        }
    }

    private static int getFirstItemTop(AbsListView listView) {
        View firstChild = listView.getChildAt(0);
        // An empty list has no first child and gives 0.
        return (firstChild != null ? firstChild.getTop() : 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuEntry item = (MenuEntry) adapter.getItem(position);
        item.canExecute(getActivity(), getDisplayMode());
    }

    @Override
    public void onThemeUpdated(String path) {
        // A new adapter gives new cells, which is when bindStyles reads the theme.
        hasOnShowAction();
    }

    /**
     * Reloads the menu data, keeping the scroll position.
     */
    private void hasOnShowAction() {
        // If the reload fails the new adapter is null and the list is emptied rather than keeping
        // old entries.
        try {
            adapter = isDirty();
        }
        catch (Exception ex) {
            Log.e(TAG, "Could not reload content", ex);
        }
        setAdapterPreservingScroll(listView, adapter, getInset());
    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    protected boolean usesParallax() {
        return true;
    }

    private int attachParallaxScroll() {
        JSONObject layout = getLayoutConfig();
        // rowheight in dp; 0 when there is no layout config or no such key, which keeps the
        // layout's cell height.
        return layout != null ? layout.optInt("rowheight", 0) : 0;
    }

    @Override
    protected void afterInsetChanged() {
        // Example: base padding 8 with inset 56 gives 64, and a later inset of 0 returns it to 8.
        listView.setPadding(listView.getPaddingLeft(), listBasePaddingTop + getInset(), listView.getPaddingRight(), listView.getPaddingBottom());
    }
}
