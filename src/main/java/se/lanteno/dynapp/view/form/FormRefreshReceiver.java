/*
 * Wraps a broadcast receiver that lets code elsewhere in the app ask a named form to refresh. Each
 * instance is created with a form name and listens for that name's action and for a shared "-ALL"
 * action. On either broadcast it reports its own name to a callback. register and unregister are
 * guarded by a flag and synchronized, so a repeated call is ignored and each registration is
 * paired with exactly one unregister.
 */
package se.lanteno.dynapp.view.form;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FormRefreshReceiver extends BroadcastReceiver {

    /**
     * May be set or replaced at any time; a broadcast that arrives while it is null is dropped.
     */
    private RefreshCallback callback;
    private String name;
    private Context context;
    private boolean registered = false;

    public void setCallback(RefreshCallback callback) {
        this.callback = callback;
    }

    public static FormRefreshReceiver create(Context context, String name) {
        FormRefreshReceiver frr = new FormRefreshReceiver();
        // Registration and unregistration both go through this application context, so they always
        // use the same context whatever context create was given.
        frr.context = context.getApplicationContext();
        frr.name = name;
        return frr;
    }

    public synchronized void register() {
        if (!registered) {
            // Actions look like "se.lanteno.dynapp.view.form.FormRefreshReceiver-<name>".
            IntentFilter filter = new IntentFilter(FormRefreshReceiver.class.getName() + "-" + name);
            filter.addAction(FormRefreshReceiver.class.getName() + "-ALL");
            // From Android 13 a receiver says whether other apps may reach it; only this app resets forms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            // Set only after registration succeeds, so a throwing registerReceiver leaves the
            // receiver marked as unregistered.
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // The intent is ignored; the callback always receives this receiver's name, even for the
        // "-ALL" action.
        if (callback != null) {
            callback.onRefresh(name);
        }
    }

    public interface RefreshCallback {
        void onRefresh(String key);
    }

}
