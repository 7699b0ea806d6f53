/*
 * Ties bound views to event topics on their screen's EventBus. bind asks BindingResolver which
 * keys a binding's source reads and subscribes one Rebinder to each "event:" topic; the Rebinder
 * binds the view again on every post. Views are held weakly, both as WeakHashMap keys and inside
 * the Rebinder, so tracking alone does not keep a view alive. This class unsubscribes a Rebinder
 * only when the same view and binding are bound again.
 */
package se.lanteno.dynapp.binder.view;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Tracks the bound views: a view whose source reads event topics ("event:...", as the form
 * fields publish them) is bound again, untracked, whenever one of those topics is posted on the
 * bus of its screen. Binding a view again with the same binding replaces its earlier tracking.
 */
public class BinderRegistry {

    private static final String TAG = BinderRegistry.class.getSimpleName();

    private static final BinderRegistry instance = new BinderRegistry();

    private final Map<View, Map<ViewAction, Rebinder>> tracked = new WeakHashMap<View, Map<ViewAction, Rebinder>>();

    public static BinderRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized because the singleton's one map serves every screen and WeakHashMap is not
     * thread-safe.
     */
    public synchronized void bind(View view, ContentNode node, se.lanteno.dynapp.ViewBinder viewBinder, ViewAction action) {
        Map<ViewAction, Rebinder> bindings = tracked.get(view);
        if (bindings == null) {
            bindings = new HashMap<ViewAction, Rebinder>();
            tracked.put(view, bindings);
        }
        // The old subscription is removed first, so even when no bus is found or the new source
        // reads no events, the view stops reacting to the topics of its earlier binding.
        Rebinder old = bindings.remove(action);
        if (old != null) {
            old.bus.unsubscribe(old);
        }
        EventBus bus = EventBusHelper.findEventBus(view);
        if (bus == null) {
            return;
        }
        Set<String> keys = BindingResolver.getInstance().resolveKeys(action.getSource(), node, "value");
        // Created lazily, so a source without event keys leaves no entry; one Rebinder serves all
        // topics of the binding, with one rebind per post.
        Rebinder rebinder = null;
        for (String key : keys) {
            if (key != null && key.startsWith("event:")) {
                if (rebinder == null) {
                    rebinder = new Rebinder(bus, view, node, viewBinder, action);
                }
                // "event:topic:query" reads the event "event:topic", as EventBusHelper does.
                int query = key.indexOf(':', "event:".length());
                // For "event:form:name" the colon search starts at index 6 and finds index 10, so
                // the subscription is to "event:form"; a key with no second colon is used whole.
                bus.subscribe(rebinder, query == -1 ? key : key.substring(0, query));
            }
        }
        if (rebinder != null) {
            bindings.put(action, rebinder);
        }
    }

    private static class Rebinder implements Subscriber {
        final EventBus bus;
        final WeakReference<View> view;
        final ContentNode node;
        final se.lanteno.dynapp.ViewBinder viewBinder;
        final ViewAction action;

        Rebinder(EventBus bus, View view, ContentNode node, se.lanteno.dynapp.ViewBinder viewBinder, ViewAction action) {
            this.bus = bus;
            this.view = new WeakReference<View>(view);
            this.node = node;
            this.viewBinder = viewBinder;
            this.action = action;
        }

        @Override
        public void onEvent(Event e) {
            View v = view.get();
            if (v != null) {
                // The view is bound again untracked, so this Rebinder keeps its subscriptions.
                // When the view has been collected, the event does nothing.
                viewBinder.bindCellWithoutTracking(v.getContext(), v, action, node);
            }
        }
    }
}
