package se.lanteno.dynapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import se.lanteno.dynapp.DynappEnvironment;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;

/**
 * A ConnectivityReceiver enables an application to receive notifications that
 * the network connection has changed.
 *
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * getActiveNetworkInfo returns null when no network is active; that case is reported as
     * offline rather than dereferenced.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        notifyInternetState(context, active != null && active.isConnected());
    }

    /**
     * Notify subscribers about network connectivity changes using
     * EventScope.APPLICATION and state names.
     *
     * @param context the context used for notifications if the context
     *            implements EventBusProvider.
     * @param internetAvailable true if an internet connection is available,
     *            otherwise false.
     */
    private void notifyInternetState(Context context, boolean internetAvailable) {
        // Both the environment entry and the published event carry the text "true" or "false", not
        // a boolean.
        String internetOnline = String.valueOf(internetAvailable);
        // Store the internet availability in the environment
        DynappEnvironment.getInstance().put("env_device_internet_available", internetOnline);

        // Notify the subscribers about the internet availability
        if (context instanceof EventBusProvider) {
            // The environment is always updated first; the event is published only when the
            // context is an EventBusProvider.
            EventBusProvider eventProvider = (EventBusProvider) context;
            eventProvider.getEventBus().post(new Event(EventScope.APPLICATION, "event:device/internet/connected", internetOnline, true));
        }
    }
}
