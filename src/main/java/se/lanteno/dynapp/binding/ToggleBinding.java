/*
 * Publishes a SwitchCompat's checked state as "true" or "false" on the scene event bus, under
 * "event:view/<tag>/value". It publishes once on start and again after every change. It needs a
 * String tag and a context that provides the bus.
 */
package se.lanteno.dynapp.binding;

import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;

public class ToggleBinding extends IndexedComponent implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat toggle;

    public ToggleBinding(SwitchCompat toggle, int index) {
        super(index);
        this.toggle = toggle;
    }

    @Override
    public void start() {
        toggle.setOnCheckedChangeListener(this);
        // The initial post gives subscribers the current state before any user change.
        publishValue(toggle.isChecked());
    }

    @Override
    public void stop() {
        toggle.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        publishValue(isChecked);
    }

    private void publishValue(boolean value) {
        if (toggle.getContext() instanceof EventBusProvider
                && toggle.getTag() instanceof String) {

            String topic = "event:view/" + toggle.getTag() + "/value";
            // Both branches give String.valueOf(value), so the value is "true" or "false".
            Event event = new Event(EventScope.SCENE, topic, value
                    ? String.valueOf(value)
                    : String.valueOf(value), true, getIndex());
            ((EventBusProvider) toggle.getContext()).getEventBus().post(event);
        }
    }


}
