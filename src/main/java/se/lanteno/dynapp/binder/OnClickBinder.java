/*
 * Keeps one click listener proxy per view, stored in a view tag, that can post a click event,
 * forward to a regular listener, or both. setListener and setReportClicks create the proxy on
 * demand and change one of its two settings. updateClickState then drops the proxy and makes the
 * view unclickable once neither setting needs it.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.adapter.EventScope;

/**
 * Class used for emitting click events onto the event bus when a view is clicked.
 * The name of the event is "event:view/{name}/click"
 */
public class OnClickBinder implements View.OnClickListener {

    private View.OnClickListener listener;
    private boolean reportClicks;

    /**
     * Tag key under which the proxy is kept, so that later calls find and update the same
     * instance.
     */
    private static final int proxyTagKey = AppResources.IdRes.onclickproxy;

    public OnClickBinder(View view) {
        this(view, false);
    }

    /**
     * Installs itself as the view's click listener but does not store itself in the tag; the
     * static helpers do that.
     */
    public OnClickBinder(View view, boolean reportClicks) {
        view.setOnClickListener(this);
        this.reportClicks = reportClicks;
    }

    public static void setListener(View view, View.OnClickListener listener) {
        OnClickBinder binder = (OnClickBinder) view.getTag(proxyTagKey);
        if (binder == null && listener != null) {
            binder = new OnClickBinder(view);
            view.setTag(proxyTagKey, binder);
        } else if (binder == null) {
            // Listener was removed and no proxy, do nothing
            return;
        }
        binder.listener = listener;
        updateClickState(view, binder);
    }

    public static void setReportClicks(View view, boolean reportClicks) {
        OnClickBinder binder = (OnClickBinder) view.getTag(proxyTagKey);
        if (binder == null && reportClicks) {
            binder = new OnClickBinder(view, true);
            view.setTag(proxyTagKey, binder);
        } else if (binder == null) {
            // Report clicks was removed and no proxy, do nothing
            return;
        }
        binder.reportClicks = reportClicks;
        updateClickState(view, binder);
    }

    private static void updateClickState(View view, OnClickBinder binder) {
        if (binder.listener == null && !binder.reportClicks) {
            // Remove click handler if there is no reason to keep it
            view.setOnClickListener(null);
            view.setTag(proxyTagKey, null);
            view.setClickable(false);
        } else {
            view.setClickable(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (reportClicks) {
            String name = "";
            // The name is the view's keyless tag when that tag is a String; otherwise it stays
            // empty, giving "event:view//click".
            if (v.getTag() instanceof String) {
                name = (String) v.getTag();
            }
            Event event = new Event(EventScope.SCENE, "event:view/" + name + "/click", "true", false);
            // With no event bus reachable from the view the event is dropped, but the listener
            // below still runs.
            EventBus eventBus = EventBusHelper.findEventBus(v);
            if (eventBus != null) {
                eventBus.post(event);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
