/*
 * ViewModel holding a fragment's Action host, so the host survives configuration changes.
 */
package se.lanteno.dynapp.view;

import android.arch.lifecycle.ViewModel;

import se.lanteno.dynapp.Action;

public class DynappBaseFragmentViewModel extends ViewModel {
    private Action host;

    public Action getHost() {
        return host;
    }

    public void setHost(Action host) {
        this.host = host;
    }
}
