/*
 * Publishes a check box's checked state as "true" or "false" on the scene event bus, under
 * "event:view/<tag>/value". It publishes on start and after every change. It needs a String tag
 * and a context that provides the bus.
 */
package se.lanteno.dynapp.binding;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;

public class SwitchBinding extends IndexedComponent implements CompoundButton.OnCheckedChangeListener {

    private AppCompatCheckBox switchView;

    public SwitchBinding(AppCompatCheckBox switchView, int index) {
        super(index);
        this.switchView = switchView;
    }

    @Override
    public void start() {
        switchView.setOnCheckedChangeListener(this);
        // Publishing on start lets subscribers see the current state before the user touches the
        // box.
        publishValue(switchView.isChecked());
    }

    @Override
    public void stop() {
        switchView.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        publishValue(isChecked);
    }

    private void publishValue(boolean value) {
        if (switchView.getContext() instanceof EventBusProvider
                && switchView.getTag() instanceof String) {

            String topic = "event:view/" + switchView.getTag() + "/value";
            // Both branches give String.valueOf(value), so the posted value is "true" or "false".
            Event event = new Event(EventScope.SCENE, topic, value
                    ? String.valueOf(value)
                    : String.valueOf(value), true, getIndex());
            ((EventBusProvider) switchView.getContext()).getEventBus().post(event);
        }
    }
}
