/*
 * Publishes a ToggleView's expanded state as "true" or "false" on the scene event bus. The topic
 * is built from the cell's String tag. It publishes once on start and again on each toggle. The
 * bus is found through the activity that hosts the cell, not through the view's context.
 */
package se.lanteno.dynapp.binding;

import android.app.Activity;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;
import se.lanteno.dynapp.cell.dynamic.layout.ToggleView;
import se.lanteno.dynapp.helpers.ContextUtils;

public class CheckedStateBinding extends IndexedComponent implements ToggleView.ToggleListener {

    private final ToggleView cell;

    public CheckedStateBinding(ToggleView cell, int index) {
        super(index);
        this.cell = cell;
    }

    @Override
    public void start() {
        cell.addListener(this);
        publishState(cell.isExpanded());
    }

    @Override
    public void stop() {
        cell.removeListener(this);
    }

    @Override
    public void onToggle(boolean expanded) {
        publishState(expanded);
    }

    private void publishState(boolean expanded) {
        // If no hosting activity is found, or it is not an EventBusProvider, the condition below
        // fails and nothing is posted.
        Activity activity = ContextUtils.findActivity(cell);
        if (activity instanceof EventBusProvider
                && cell.getTag() instanceof String) {
            String topic = "event:view/" + cell.getTag() + "/value";
            // Both branches give String.valueOf(expanded), so the value is "true" or "false".
            Event event = new Event(EventScope.SCENE, topic, expanded
                    ? String.valueOf(expanded)
                    : String.valueOf(expanded), true, getIndex());
            ((EventBusProvider) activity).getEventBus().post(event);
        }
    }
}
