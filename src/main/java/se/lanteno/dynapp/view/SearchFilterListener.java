package se.lanteno.dynapp.view;

import android.support.v7.widget.SearchView;
import android.widget.Filterable;

/**
 * Filters a list as the user types in its search view; closing the search shows all items again.
 */
public class SearchFilterListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private final Filterable target;

    public SearchFilterListener(Filterable target) {
        this.target = target;
    }

    public void applyFilter(String query) {
        target.getFilter().filter(query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applyFilter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        applyFilter(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        applyFilter("");
        return false;
    }
}
