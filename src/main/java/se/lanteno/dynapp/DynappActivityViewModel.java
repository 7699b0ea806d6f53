package se.lanteno.dynapp;

import android.arch.lifecycle.ViewModel;

/**
 * Keeps the page (root action) of a DynappActivity across recreation.
 */
public class DynappActivityViewModel extends ViewModel {

    private Action page;

    public Action getPage() {
        return page;
    }

    public void setPage(Action page) {
        this.page = page;
    }
}
