/*
 * Adds a search menu to list screens whose configuration has a non-empty "searchkeys" array and no
 * non-empty "searchtriggers" array. onCreate requests the options menu only in that case.
 * onCreateOptionsMenu then creates the search helper and hands it the list adapter when that
 * adapter can filter.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.AbsListView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;

public class SearchableFragment extends DynappBaseFragment {

    /**
     * Created in onCreateOptionsMenu; null before that or when search is not enabled.
     */
    private SearchMenuHelper searchHelper;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (isDirty() && !getStateJson()) {
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isDirty() && !getStateJson()) {
            searchHelper = new SearchMenuHelper(menu, getActivity(), getBindingHelper());
            AbsListView view = getListView();
            if (view != null) {
                ListAdapter adapter = view.getAdapter();
                if (adapter instanceof Filterable) {
                    searchHelper.setFilterable((Filterable) adapter);
                }
            }
        }
    }

    /** Attach the list's adapter to the search menu if both are available. */
    protected void attachSearchFilter (ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Wires in an adapter set after the menu was built; before the helper exists this does
        // nothing.
        if (adapter instanceof Filterable && searchHelper != null) {
            searchHelper.setFilterable((Filterable) adapter);
        }
    }

    /** @return true if searchkeys has been set. */
    protected boolean isDirty() {
        // A "searchkeys" entry that is not an array, or is an empty array, counts as unset.
        return getConfig() != null && getConfig().has("searchkeys") ?
                getConfig().optJSONArray("searchkeys") != null &&
                getConfig().optJSONArray("searchkeys").length() > 0 :
                false;
    }

    /** @return true if {@code searchtriggers} has been set. */
    private boolean getStateJson () {
        // Same rule as isDirty, applied to the "searchtriggers" entry.
        return getConfig() != null && getConfig().has("searchtriggers") ?
                getConfig().optJSONArray("searchtriggers") != null &&
                getConfig().optJSONArray("searchtriggers").length() > 0 :
                false;
    }

    @Override
    public void onThemeUpdated(String newTheme) {
        // Only delegates, so the search menu is not rebuilt on a theme change.
        super.onThemeUpdated(newTheme);
    }

    @Override
    protected boolean usesParallax() { return true; }
}
