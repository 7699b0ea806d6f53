package se.lanteno.dynapp.helpers;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;

/**
 * Questions about the running app and the screen a view sits on.
 */
public class ContextUtils {

    /** True for a debug build (android:debuggable). */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file://");
    }

    /** True when a network connection is up. */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The activity hosting the view, or null. */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The hosting activity when it has a lifecycle, or null. */
    public static LifecycleOwner findLifecycleOwner(View view) {
        Activity activity = findActivity(view);
        return activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
    }

    /** The event bus of the screen showing the view, or null. */
    public static EventBus findScreen(View view) {
        Activity activity = findActivity(view);
        return activity instanceof EventBusProvider ? ((EventBusProvider) activity).getEventBus() : null;
    }

    /** A view id no other generated id has. */
    public static int nextId() {
        return View.generateViewId();
    }
}
