/*
 * Base for components that need the shared event bus: the constructor resolves the application
 * context once, and both getters return what it stored, so subclasses can use them from
 * construction onward.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;

public abstract class AbstractComponent implements Component {
    private final EventBus eventBus;
    private final Context appContext;

    public AbstractComponent(Context context) {
        // Only the application context is kept and queried, so a component does not hold on to the
        // caller's shorter-lived context.
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof EventBusProvider)) {
            throw new RuntimeException("Unexpected application context, should be instance of " + EventBusProvider.class.getName());
        }
        this.eventBus = ((EventBusProvider) appContext).getEventBus();
        this.appContext = appContext;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Context getAppContext() {
        return appContext;
    }
}
